/*
 * Checks under Robolectric that the render filter set up at app start runs its three GL stages for
 * a frame, and that once its global disable setting is on, the panel background draws a flat
 * rounded rectangle instead. The test builds the panel's ShadowDrawable and renders one frame
 * through RenderHost while ShadowTrace records section names. It then writes the setting and idles
 * the main looper so RenderFilter sees it, and finally draws onto a canvas that records each round
 * rect.
 */
package com.meizu.flyme.toolbox.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.provider.Settings;

import com.meizu.flyme.toolbox.host.RenderHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrace;

import java.util.ArrayList;
import java.util.List;

import app.shadow.ShadowDrawable;
import renderfilter.RenderFilter;

/**
 * The mirror control panel's background below API 31: ControlPanelAnimLayout.attachBlur builds
 * ShadowDrawable(SHADOW_RADIUS 110, 1.0f) and sets its colour 0x000a0a0a.
 */
@RunWith(RobolectricTestRunner.class)
public class BlurBackgroundTest {
    /**
     * Built the same way as the panel's background, with 1080 by 600 bounds so the recorded rect
     * can be compared as plain text.
     */
    private static ShadowDrawable panelBackground() {
        ShadowDrawable background = new ShadowDrawable(110f, 1.0f);
        background.setColor(0x000a0a0a);
        background.setBounds(0, 0, 1080, 600);
        return background;
    }

    @Test
    public void startedFilterDrawsThePlainRoundRectWhenDisabledAndBlursOtherwise() {
        // InitializationProvider ran at the app start and RenderFilter follows its switches.
        assertSame(RuntimeEnvironment.getApplication(), RenderFilter.getInstance().getAppContext());
        // The later check that the disable setting turns this flag on only means something if the
        // flag starts off.
        assertFalse(RenderFilter.disabled);

        // Clears earlier trace sections so the list below holds only this frame's.
        ShadowTrace.reset();
        ShadowDrawable blurred = panelBackground();
        RenderHost.renderFrame(RenderHost.drawInfo(1080, 1920));
        List<String> sections = new ArrayList<>(ShadowTrace.getPreviousSections());
        // Each stage made its GL resources (shaders from the assets) and ran.
        assertTrue(sections.toString(), sections.containsAll(List.of("BackdropContentMaker", "makeContent",
                "KawaseBlurFilter", "filterInput", "DecorFilter", "decor")));
        // Three onCreate sections, one for each of the three stages above.
        assertEquals(sections.toString(), 3, sections.stream().filter("onCreate"::equals).count());

        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "render_filter_disable", 1);
        // The setting reaches RenderFilter through work run on the main looper, so the looper must
        // run before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RenderFilter.disabled);

        RoundRects canvas = new RoundRects();
        panelBackground().draw(canvas);
        // The drawable built before the switch draws the same plain rect as a fresh one, so the
        // disabled check happens at draw time, not at construction.
        blurred.draw(canvas);
        // Full bounds, radius 0 and colour 0x000a0a0a, which Integer.toHexString prints without
        // leading zeros as a0a0a.
        assertEquals("[0.0,0.0,1080.0,600.0 r0.0 #a0a0a, 0.0,0.0,1080.0,600.0 r0.0 #a0a0a]", canvas.drawn.toString());
    }

    /** Records the round rects drawn on it. */
    static class RoundRects extends Canvas {
        final List<String> drawn = new ArrayList<>();

        RoundRects() {
            super(Bitmap.createBitmap(1080, 600, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry, Paint paint) {
            // Each entry is left,top,right,bottom, then r with the x radius, then the paint colour
            // in hex; ry is not recorded.
            drawn.add(left + "," + top + "," + right + "," + bottom + " r" + rx + " #" + Integer.toHexString(paint.getColor()));
        }
    }
}

/*
 * Checks three pieces under the render filter: the Gaussian kernel that RenderFilter.createFilter
 * builds, the #include resolution GlRenderUtils applies to shader assets, and
 * GlobalBooleanSetting, which mirrors a global integer setting as a boolean. Kernel arrays are
 * read by reflection from a created filter, and shader text comes from the app's assets. Setting
 * changes are written through the content resolver and reach listeners only after the main looper
 * is idled.
 */
package com.meizu.flyme.toolbox.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.error.RenderException;
import renderfilter.RenderFilter;
import renderfilter.effect.SingleInputFilter;
import util.GlRenderUtils;
import util.GlobalBooleanSetting;

@RunWith(RobolectricTestRunner.class)
public class BlurRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Creates a filter with the given radius and reads one of its private float arrays by name;
     * the other arguments stay fixed so only the radius varies.
     */
    private static float[] gaussian(float radius, String field) {
        SingleInputFilter filter = RenderFilter.createFilter(1, radius, 1f, 7);
        return ReflectionHelpers.getField(filter, field);
    }

    @Test
    public void gaussianKernelSumsToOneMergesTapPairsAndFitsTheShaderArray() {
        // Radius below 5 scales under 2: a single tap, no blur.
        assertArrayEquals(new float[]{1}, gaussian(4f, "weights"), 0f);

        // Radius 10 gives sigma 4 and a kernel of 10: the centre and 5 merged pairs.
        float[] weights = gaussian(10f, "weights");
        float[] offsets = gaussian(10f, "offsets");
        assertEquals(6, weights.length);
        float sum = weights[0];
        for (int i = 1; i < weights.length; i++) {
            // Pair weights count twice because each pair covers both sides of the centre, so the
            // sum matches a full symmetric kernel.
            sum += 2 * weights[i];
            // Each merged tap lies between its two texels, nearer the heavier, inner one.
            assertTrue(offsets[i] > 2 * i - 1 && offsets[i] < 2 * i - 0.5f);
        }
        // The 1e-5 tolerance absorbs float rounding from summing six weights.
        assertEquals(1f, sum, 1e-5f);

        // Radius 60 is capped at sigma 12 (the rest by downscaling): 13 taps, as many as the
        // shader's arrays hold.
        Matcher taps = Pattern.compile("#define MAX_TAPS (\\d+)").matcher(
                GlRenderUtils.loadAssetText(app, "renderfilter/blur/gaussian/gaussian_frag.glsl"));
        // find must succeed before group(1) can be read.
        assertTrue(taps.find());
        // The tap count at radius 60 equals the shader's MAX_TAPS, so the kernel built on the CPU
        // never outgrows the arrays the shader declares.
        assertEquals(Integer.parseInt(taps.group(1)), gaussian(60f, "weights").length);
        // With sigma capped at 12, a downscaleFactor of 2 shrinks the input before blurring to
        // make up the remaining radius.
        assertEquals(2f, (float) ReflectionHelpers.getField(RenderFilter.createFilter(1, 60f, 1f, 7), "downscaleFactor"), 0f);
    }

    @Test
    public void shaderIncludesResolveFromTheAssetsInBothForms() {
        String frag = GlRenderUtils.loadAssetText(app, "renderfilter/common/quad_frag.glsl");
        String vert = GlRenderUtils.loadAssetText(app, "renderfilter/common/quad_vertex.glsl");
        // Both include forms resolve, the quoted one even with two spaces after #include; each
        // directive is replaced in place by the file's text and the surrounding newlines are kept.
        assertEquals(frag + "\n" + vert + "\nvoid main() {}", GlRenderUtils.resolveIncludes(app,
                "#include <renderfilter/common/quad_frag.glsl>\n#include  \"renderfilter/common/quad_vertex.glsl\"\nvoid main() {}"));

        // Every shader the filters load is there and leaves no #include behind.
        for (String name : new String[]{"decor/decor", "downscaling/downscaling", "blur/kawase/kawase",
                "blur/kawase/mix", "blur/gaussian/gaussian"}) {
            for (String stage : new String[]{"_vertex.glsl", "_frag.glsl"}) {
                String path = "renderfilter/" + name + stage;
                // Resolution runs on the loaded text, so any #include the result would still
                // carry, including ones brought in by an included file, makes the check below
                // fail.
                String text = GlRenderUtils.resolveIncludes(app, GlRenderUtils.loadAssetText(app, path));
                assertFalse(path, text.contains("#include"));
                assertTrue(path, text.contains("void main()"));
            }
        }
        // A path with no asset behind it throws RenderException rather than staying in the text.
        assertThrows(RenderException.class,
                () -> GlRenderUtils.resolveIncludes(app, "#include <renderfilter/common/missing.glsl>"));
    }

    @Test
    public void globalSwitchIsOnOnlyAtOneAndFollowsOnlyItsOwnSettingUntilDisposed() {
        ContentResolver resolver = app.getContentResolver();
        List<Boolean> seen = new ArrayList<>();
        // Absent, a setting reads as its default; the listener first gets the current value, once
        // the main looper runs, and that is the default too.
        assertTrue(new GlobalBooleanSetting(app, "render_filter_assert_no_errors", null, true).getValue());
        List<Boolean> first = new ArrayList<>();
        GlobalBooleanSetting withDefault = new GlobalBooleanSetting(app, "render_filter_assert_no_errors", first::add, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), first);
        // Disposed so this listener plays no part in the writes below.
        withDefault.dispose();
        // Default false, so the first delivery, made before any write, is false.
        GlobalBooleanSetting setting = new GlobalBooleanSetting(app, "render_filter_assert_no_errors", seen::add, false);
        // Of 2, 1 and 0 only 1 reads as true; each round also writes the other key,
        // render_filter_debug_functor, with 1 - value (-1, 0, 1), and those writes must not reach
        // this listener.
        for (int value : new int[]{2, 1, 0}) {
            Settings.Global.putInt(resolver, "render_filter_assert_no_errors", value);
            Settings.Global.putInt(resolver, "render_filter_debug_functor", 1 - value);
            shadowOf(Looper.getMainLooper()).idle();
        }
        setting.dispose();
        Settings.Global.putInt(resolver, "render_filter_assert_no_errors", 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Trace: false from the default, false for 2 (the listener fires even when the value is
        // unchanged), true for 1, false for 0; the write of 1 after dispose adds nothing.
        assertEquals(List.of(false, false, true, false), seen);

        // RenderFilter's own switches follow theirs.
        assertTrue(RenderFilter.debugFunctor);
        assertTrue(RenderFilter.assertNoErrors);
    }
}

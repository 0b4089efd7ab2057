package com.meizu.flyme.toolbox.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;

import com.meizu.flyme.toolbox.activity.ToolBoxActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not part of the test run: sets up the host's part, starts the
 * launcher activity from the manifest and writes target/screens/home.png; given
 * -Dstart.screen=(grid position | activity class name) it starts that screen as the app would and
 * writes its PNG too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi", shadows = {TorchHost.FlashUnit.class, DecibelHost.Recorder.class})
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.setUp();
        Launcher.giveConsent();
        ToolBoxActivity home = Launcher.home();
        write(home, "home");
        String screen = System.getProperty("start.screen", "");
        if (screen.isEmpty()) {
            return;
        }
        Intent intent = screen.matches("\\d+") ? Launcher.clickGridItem(home, Integer.parseInt(screen))
                : new Intent().setClassName(home, screen.contains(".") ? screen
                        : "com.meizu.flyme.toolbox.activity." + screen);
        Activity activity = Launcher.open(intent);
        Host.feedSensors();
        write(activity, activity.getClass().getSimpleName());
    }

    private static void write(Activity activity, String name) throws Exception {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2340);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
        try {
            root.draw(new Canvas(bitmap));
        } catch (IllegalArgumentException softwareRefused) {
            // A drawable that only a hardware canvas draws (the mirror panel's blur): Robolectric's
            // hardware renderer draws the window instead.
            System.setProperty("robolectric.pixelCopyRenderMode", "hardware");
            PixelCopy.request(activity.getWindow(), bitmap, result -> { }, new Handler(Looper.getMainLooper()));
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("wrote " + out.getAbsolutePath());
    }
}

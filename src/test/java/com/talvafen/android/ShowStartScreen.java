package com.talvafen.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command (not part of the test run): launches the manifest's launcher activity
 * in Robolectric, lets its looper run and saves a picture of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowStartScreen {
    @Test
    public void show() throws Exception {
        TalvaFenActivity a = Robolectric.buildActivity(TalvaFenActivity.class, StartTest.launcherIntent())
                .setup().get();
        // Lets work posted during start-up run before the screen is drawn.
        ShadowLooper.idleMainLooper();
        View root = a.getWindow().getDecorView();
        // Uses the size set by the layout in setup. Native graphics mode makes draw give real
        // pixels.
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        // Resolved against the directory the test runs in.
        File file = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen saved to " + file);
    }
}

/*
 * Draws the decor view into an ARGB_8888 bitmap of its laid-out size and saves it as a lossless
 * PNG, with target/title-screen.png used when the screenshot property is unset.
 */
package com.velnovik.pokertpv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (run by run-app.sh): does the Android host's part and no more. It starts the
 * manifest's launcher activity with MApp as the application, lets the splash finish and writes a
 * PNG screenshot of the title screen to the path in -Dscreenshot.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity activity = StartAppTest.launch();
        // Two seconds of looper time let the splash layout hide, as StartAppTest checks, before
        // the screen is drawn.
        StartAppTest.idleFor(2000);
        View v = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        // getAbsoluteFile makes the printed path absolute.
        File out = new File(System.getProperty("screenshot", "target/title-screen.png")).getAbsoluteFile();
        try (FileOutputStream f = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("screenshot of the title screen: " + out);
    }
}

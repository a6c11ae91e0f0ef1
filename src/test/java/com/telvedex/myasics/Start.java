/*
 * Launches one activity through Host.launch and reports what it shows. The resolved intent is
 * followed until the app stops starting activities. The final screen's texts then go to standard
 * output, and its pixels, drawn in Robolectric's native graphics mode, go to a PNG file.
 */
package com.telvedex.myasics;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see the README): starts the app under Robolectric as Android does, the
 * application from the manifest and then the activity named by -Dstart (a class name, or one
 * relative to com.telvedex.myasics; the launcher when none is given), prints the texts on its
 * screen and writes the screen to target/screen.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
            if (intent == null) {
                throw new IllegalStateException("The manifest has no launcher activity: name one with -Dstart");
            }
        } else {
            // A dotted name is used as it is only when that class exists; otherwise the package is
            // prefixed. So "activity.phone.SplashActivity" and "SplashActivity" both become names
            // under com.telvedex.myasics.
            intent = new Intent().setClassName(Host.app(), name.contains(".") && classExists(name) ? name : "com.telvedex.myasics." + name);
        }
        Activity activity = Host.launch(intent);
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        for (String text : Host.texts(screen)) {
            System.out.println("  " + text);
        }
        // A decor view that was never laid out has size 0, and a bitmap needs at least 1 × 1,
        // hence the Math.max.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // for the stream to open.
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}

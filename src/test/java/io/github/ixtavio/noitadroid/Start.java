package io.github.ixtavio.noitadroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as the launcher would, follows each activity it opens, and prints each one's
 * visible texts and writes a PNG of its window into target/. Run by `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // The device's storage volume.
        ShadowEnvironment.addExternalDir("emulated");
        Intent launch = Play.app().getPackageManager().getLaunchIntentForPackage(Play.app().getPackageName());
        for (int step = 1; launch != null && step <= 5; step++) {
            Activity a = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            if (a instanceof NoitaActivity) Play.surface(a, 1920, 1080);
            // Lets the checks and the game run a moment.
            long end = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < end) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            String name = a.getClass().getSimpleName();
            System.out.println("== " + name);
            for (String text : Play.texts(a)) System.out.println(text);
            View root = a.getWindow().getDecorView();
            Bitmap png = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(png));
            try (OutputStream out = new FileOutputStream("target/" + step + "-" + name + ".png")) {
                png.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            launch = shadowOf(a).getNextStartedActivity();
        }
    }
}

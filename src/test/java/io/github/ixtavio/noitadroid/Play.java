package io.github.ixtavio.noitadroid;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.libsdl.app.SDLSurface;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;

/** What the tests do as a user and as the system would. */
final class Play {
    private Play() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants or refuses all-files access, as the system's settings page would. */
    static void access(boolean granted) {
        Application app = app();
        // The device's one storage volume, which the system asks about.
        ShadowEnvironment.addExternalDir("emulated");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Writes the required game files into `dir`. */
    static File gameFiles(File dir) throws IOException {
        for (String rel : GameCheck.REQUIRED) write(new File(dir, rel), rel);
        return dir;
    }

    static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    /** Puts the stand-in game library where a device build leaves it, as the build did. */
    static void built() throws IOException {
        File lib = NativeBuild.gameLib(app());
        lib.getParentFile().mkdirs();
        // A link to the one stand-in, so every start in this process loads the same library.
        Files.createSymbolicLink(lib.toPath(), new File("target/native/libmain.so").getAbsoluteFile().toPath());
        write(NativeBuild.gameInfo(app()), "{}");
    }

    /** Lets the main looper run, its clock going with the real one, until `done` holds, for ten seconds at most. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** The visible texts under `v`, in layout order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The visible view showing `text`, or null. */
    static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /** String `id` in the app's language. */
    static String s(Activity a, int id, Object... args) {
        return Lang.wrap(a).getString(id, args);
    }

    /** Clicks the visible button labelled with string `label` in the app's language. */
    static void click(Activity a, int label) {
        click(a, s(a, label));
    }

    static void click(Activity a, String label) {
        TextView b = find(a.getWindow().getDecorView(), label);
        assertNotNull("no button " + label + " in " + texts(a), b);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity that `from` started last. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        if (!type.getName().equals(next.getComponent().getClassName())) fail("started " + next);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Starts the game screen as setup does, gives its surface a size and waits for the game's frames. */
    static NoitaActivity game() {
        NoitaActivity a = Robolectric.buildActivity(NoitaActivity.class).setup().get();
        // The game runs once per process: a hold left by an earlier test is lifted.
        NoitaActivity.nativeHold(false, 0);
        View root = a.getWindow().getDecorView();
        surface(a, root.getWidth(), root.getHeight());
        until(() -> NoitaActivity.nativeFrames() > 0);
        return a;
    }

    /** A finger on the screen at (x, y). */
    static void touch(Activity a, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        a.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A key pressed and let go on a device with the given source. */
    static void key(Activity a, int code, int source) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            a.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, code, 0, 0,
                    1, 0, 0, source));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game's surface, as the window system gives it a size. */
    static SDLSurface surface(Activity a, int width, int height) {
        SDLSurface s = find(a.getWindow().getDecorView(), SDLSurface.class);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(s)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
        return s;
    }

    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }
}

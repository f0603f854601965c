/*
 * Tests the performance settings and the restart screen. One test sets options in the drawer's
 * performance page. It then checks that a new game screen passes each of them as an --env pair and
 * scales the surface and mouse input. Another toggles the FPS overlay and checks that a destroyed
 * screen shows no FPS text. The last sets the shadow process list to decide when RestartActivity
 * goes on to setup.
 */
package io.github.ixtavio.noitadroid;

import static io.github.ixtavio.noitadroid.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PerfTest {
    @Test
    public void settingsReachTheGameAtTheNextStartAndCoresAtOnce() {
        NoitaActivity a = game();
        DrawerTest.drag(a);
        click(a, R.string.menu_perf_edit);
        // The chosen profile is marked by a trailing "   ✓".
        click(a, R.string.profile_stable);
        assertTrue(texts(a).contains(s(a, R.string.profile_stable) + "   ✓"));
        click(a, "30%");
        click(a, s(a, R.string.perf_hint_off));
        click(a, R.string.perf_fps_30);
        String cores = Perf.cores(a);
        ShadowLog.clear();
        // The label clicked is the one for the current cores value: SYSTEM gives perf_system,
        // SPLIT gives perf_two with two core kinds and perf_split otherwise, and anything else
        // gives perf_boost.
        click(a, s(a, cores.equals(Perf.SYSTEM) ? R.string.perf_system : cores.equals(Perf.SPLIT)
                ? (Perf.coreKinds().size() == 2 ? R.string.perf_two : R.string.perf_split) : R.string.perf_boost) + "   ✓");
        // The log was cleared just before, so an empty noitadroid tag means the cores reached the
        // game at once without logging.
        assertTrue("nativeSetCores reached the game", ShadowLog.getLogsForTag("noitadroid").isEmpty());

        NoitaActivity b = Robolectric.buildActivity(NoitaActivity.class).setup().get();
        DisplayMetrics m = new DisplayMetrics();
        b.getWindowManager().getDefaultDisplay().getRealMetrics(m);
        // Both sides are scaled to 30%, with w from the longer side and h from the shorter.
        int w = Perf.scaled(Math.max(m.widthPixels, m.heightPixels), 30), h = Perf.scaled(Math.min(m.widthPixels, m.heightPixels), 30);
        List<String> args = Arrays.asList(b.getArguments());
        for (String env : new String[] {"NOITADROID_CORES=" + cores, "NOITADROID_HINT=1", "NOITADROID_FPS=30",
                "NOITADROID_PRELOAD=1", "NOITADROID_SIZE=" + w + "x" + h})
            assertEquals(env, "--env", args.get(args.indexOf(env) - 1));

        SDLSurface surface = surface(b, w, h);
        assertEquals(w, SDLActivity.surfaceWidth);
        long now = SystemClock.uptimeMillis();
        MotionEvent mouse = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0);
        mouse.setSource(InputDevice.SOURCE_MOUSE);
        b.dispatchTouchEvent(mouse);
        // Mouse x is scaled by w over the view width: with a view 1000 px wide and w of 300, a
        // click at 100 lands at 30.
        assertEquals(100f * w / surface.getWidth(), SDLActivity.mouseX, 0.01f);
    }

    @Test
    public void statsShowFpsWhileOn() {
        NoitaActivity a = game();
        DrawerTest.drag(a);
        // The item shows menu_overlay_off while the overlay is off; clicking it turns the overlay
        // on, and FPS text appears after resume.
        click(a, R.string.menu_overlay_off);
        click(a, R.string.menu_resume);
        until(() -> texts(a).stream().anyMatch(t -> t.matches("\\d+ FPS.*")));
        DrawerTest.drag(a);
        click(a, R.string.menu_overlay_on);
        // Turning the overlay off hides the FPS text at once, without waiting for a tick.
        assertFalse(texts(a).stream().anyMatch(t -> t.matches("\\d+ FPS.*")));
        click(a, R.string.menu_overlay_off);
        // A game screen destroyed with the overlay on leaves no one-second tick behind.
        ActivityController<NoitaActivity> gone = Robolectric.buildActivity(NoitaActivity.class).setup().destroy();
        // The looper clock runs two seconds past the destroy, enough for any one-second tick that
        // was left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(texts(gone.get()).stream().anyMatch(t -> t.matches("\\d+ FPS.*")));
    }

    /** Waits for `r` to finish; only its own sleeps move the clock. */
    private static void finished(RestartActivity r) throws InterruptedException {
        // Polls every 5 ms for up to ten real seconds; the assertion after the loop reports a
        // timeout.
        for (long end = System.currentTimeMillis() + 10000; !r.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(5))
            shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(r.isFinishing());
    }

    @Test
    public void restartWaitsForTheGameProcessThenOpensSetup() throws InterruptedException {
        ActivityManager am = app().getSystemService(ActivityManager.class);
        // The package's main process is listed, so RestartActivity must wait, and the measured
        // time shows it waited at least 5000 ms.
        shadowOf(am).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(app().getPackageName(), 1, null)));
        long start = SystemClock.elapsedRealtime();
        RestartActivity r = Robolectric.buildActivity(RestartActivity.class).setup().get();
        finished(r);
        assertTrue("waited five seconds for the game", SystemClock.elapsedRealtime() - start >= 5000);
        // The restart's own process is left.
        shadowOf(am).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(app().getPackageName() + ":restart", 2, null)));
        start = SystemClock.elapsedRealtime();
        r = Robolectric.buildActivity(RestartActivity.class).setup().get();
        finished(r);
        // With only the :restart process left, it goes on within a second.
        assertTrue("went on once the game was gone", SystemClock.elapsedRealtime() - start < 1000);
        Intent setup = shadowOf(r).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        // Setup opens as a new task that clears the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, setup.getFlags());
    }
}

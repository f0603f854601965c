/*
 * Builds a small text readout pinned to the top centre of the parent layout and, while the "on"
 * preference is set, refreshes it once a second with frames per second and CPU, GPU and battery
 * temperatures. The constructor scans the thermal zones once into the cpu, gpu and battery fields.
 * tick then re-reads those files on every run, works out FPS from how far the supplied frame
 * counter moved since the previous tick, and reposts itself on the main-thread handler. show and
 * stop remove the pending tick first, so repeated calls never stack a second loop.
 */
package io.github.ixtavio.noitadroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;

/** Pinned FPS and temperature readout. Temperatures come from /sys/class/thermal;
 *  every node is optional, and sensors are sorted by the name in their zone's type file. */
final class StatsOverlay {
    private final SharedPreferences prefs;
    private final TextView view;
    private final LongSupplier frames;
    /**
     * Bound to the main looper, so every delayed tick runs on the UI thread that owns the view.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<File> cpu = new ArrayList<>();
    private final List<File> gpu = new ArrayList<>();
    private File battery;
    /**
     * -1 means there is no earlier sample, so the first tick after show prints temperatures but no
     * FPS.
     */
    private long lastFrames = -1;
    private long lastTime;
    /**
     * Kept as a single Runnable instance so removeCallbacks can match the one that was posted; a
     * fresh method reference on each post would not match.
     */
    private final Runnable tick = this::tick;

    StatsOverlay(Context context, FrameLayout parent, LongSupplier nativeFrames) {
        frames = nativeFrames;
        prefs = context.getSharedPreferences("overlay", Context.MODE_PRIVATE);
        view = Ui.text(context, "", 13, 0xfff4efe6, true);
        view.setPadding(Ui.dp(context, 10), Ui.dp(context, 3), Ui.dp(context, 10), Ui.dp(context, 3));
        view.setBackground(Ui.rounded(context, 0x99000000, 0, 0));
        view.setFocusable(false);
        view.setClickable(false);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        p.topMargin = Ui.dp(context, 6);
        parent.addView(view, p);
        discover();
        show(isOn());
    }

    boolean isOn() { return prefs.getBoolean("on", false); }

    void setOn(boolean on) {
        prefs.edit().putBoolean("on", on).apply();
        show(on);
    }

    /** Ends the one-second loop when the game screen is destroyed; the setting stays. */
    void stop() { handler.removeCallbacks(tick); }

    private void show(boolean on) {
        handler.removeCallbacks(tick);
        view.setVisibility(on ? View.VISIBLE : View.GONE);
        // Reset so FPS is never computed across the time the readout was hidden.
        lastFrames = -1;
        if (on) {
            // Stays on screen if the first tick has nothing to print: it never has an FPS, and
            // there may be no readable sensors.
            view.setText("…");
            tick();
        }
    }

    private void tick() {
        long now = SystemClock.elapsedRealtime();
        long count = frames.getAsLong();
        StringBuilder sb = new StringBuilder();
        // The now > lastTime check avoids dividing by zero when two ticks land in the same
        // millisecond. Example: the counter goes from 1200 to 1260 over 1020 ms, giving 60 * 1000
        // / 1020 = 58.8, which rounds to 59 FPS.
        if (lastFrames >= 0 && now > lastTime) {
            long fps = Math.round((count - lastFrames) * 1000.0 / (now - lastTime));
            sb.append(fps).append(" FPS");
        }
        lastFrames = count;
        lastTime = now;
        appendTemp(sb, "CPU", hottest(cpu));
        appendTemp(sb, "GPU", hottest(gpu));
        appendTemp(sb, "🔋", battery != null ? milli(battery) : Integer.MIN_VALUE);
        // An empty builder leaves the previous text in place rather than blanking the view.
        if (sb.length() > 0) view.setText(sb);
        handler.postDelayed(tick, 1000L);
    }

    /**
     * Integer.MIN_VALUE is the "no reading" marker, and such a label is skipped entirely. A
     * reading of 45300 millidegrees becomes 45.3, which is printed as 45°C.
     */
    private static void appendTemp(StringBuilder sb, String what, int milliC) {
        if (milliC == Integer.MIN_VALUE) return;
        if (sb.length() > 0) sb.append("   ");
        sb.append(what).append(' ').append(Math.round(milliC / 1000.0)).append("°C");
    }

    /**
     * An empty list returns the marker, so the label disappears. A file that can't be read also
     * yields the marker, which always loses the max to any real reading.
     */
    private static int hottest(List<File> temps) {
        int max = Integer.MIN_VALUE;
        for (File temp : temps) max = Math.max(max, milli(temp));
        return max;
    }

    private static int milli(File temp) {
        String raw = read(temp);
        if (raw == null) return Integer.MIN_VALUE;
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Reads at most the first 64 bytes in the platform charset. Returns null for an empty file or
     * any I/O error.
     */
    private static String read(File f) {
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[64];
            int n = in.read(buf);
            return n > 0 ? new String(buf, 0, n).trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    private void discover() {
        // listFiles returns null when the directory is missing or can't be listed; in that case
        // nothing is discovered.
        File[] zones = new File("/sys/class/thermal").listFiles((dir, name) -> name.startsWith("thermal_zone"));
        if (zones == null) return;
        for (File zone : zones) {
            String type = read(new File(zone, "type"));
            File temp = new File(zone, "temp");
            // Zones whose temp file can't be read at startup are dropped for good, because
            // discover runs only once.
            if (type == null || read(temp) == null) continue;
            // Zones are matched by a prefix of their type name, and several zones can join cpu or
            // gpu. If more than one zone is named battery, the last one listed wins.
            if (type.startsWith("cpu-") || type.startsWith("cpuss-")) {
                cpu.add(temp);
            } else if (type.startsWith("gpuss-") || type.startsWith("gpu")) {
                gpu.add(temp);
            } else if (type.equals("battery")) {
                battery = temp;
            }
        }
    }
}

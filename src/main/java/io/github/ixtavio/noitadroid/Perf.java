package io.github.ixtavio.noitadroid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The performance preferences behind Setup's Performance panel. Perf only stores and
 * reads the values; it applies nothing itself.
 */
final class Perf {
  private Perf() {}

  static final String SYSTEM = "system";
  static final String SPLIT = "split";
  static final String FAST = "fast";
  static final String BOOST = "boost";
  /**
   * Boost is offered only on devices with three or more core kinds. Elsewhere the lookups below
   * fall back to system.
   */
  static final String DEFAULT_CORES = BOOST;

  // Render scale choices, in percent of the real window.
  static final int[] SCALES = {100, 80, 67, 50, 40, 30, 20};
  // 0 is "no cap".
  static final int[] FPS_CAPS = {0, 60, 30};

  /** Built-in presets. */
  static final Profile[] PROFILES = {
      new Profile(R.string.profile_potato, R.string.profile_potato_text, 30, FAST, false),
      new Profile(R.string.profile_speed, R.string.profile_speed_text, 50, FAST, false),
      new Profile(R.string.profile_stable, R.string.profile_stable_text, 50, SPLIT, true),
  };

  /**
   * A preset is just a set of the knobs above. It stores nothing of its own. {@code cores}
   * is a request: when the device doesn't offer it, boost or else system is used.
   */
  static final class Profile {
    final int title;
    final int text;
    final int scale;
    final int fps;
    final String cores;
    final boolean preload;

    private Profile(int title, int text, int scale, String cores, boolean preload) {
      this.title = title;
      this.text = text;
      this.scale = scale;
      // Every preset clears the fps cap, so applying one removes any cap the user set.
      this.fps = 0;
      this.cores = cores;
      this.preload = preload;
    }

    private String coresHere() {
      // For example, a FAST preset on a three-kind device, where FAST isn't offered, resolves to
      // boost.
      return modes().contains(cores) ? cores : modes().contains(DEFAULT_CORES) ? DEFAULT_CORES : SYSTEM;
    }

    boolean isOn(Context ctx) {
      // Compares against the substituted mode, so a preset still shows as on when its core request
      // was swapped. It also requires the hint to be off.
      return renderScale(ctx) == scale && fpsCap(ctx) == fps && cores(ctx).equals(coresHere())
          && preload(ctx) == preload && !hint(ctx);
    }

    String apply(Context ctx) {
      String cores = coresHere();
      setRenderScale(ctx, scale);
      setFpsCap(ctx, fps);
      setCores(ctx, cores);
      setPreload(ctx, preload);
      setHint(ctx, false);
      // The mode actually stored, which may differ from the one the preset asked for.
      return cores;
    }
  }

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("perf", Context.MODE_PRIVATE);
  }

  static String cores(Context ctx) {
    List<String> modes = modes();
    String saved = prefs(ctx).getString("cores", DEFAULT_CORES);
    // A saved mode this device no longer offers is not used; boost or else system stands in.
    return modes.contains(saved) ? saved : modes.contains(DEFAULT_CORES) ? DEFAULT_CORES : SYSTEM;
  }

  static void setCores(Context ctx, String mode) {
    prefs(ctx).edit().putString("cores", mode).apply();
  }

  static int renderScale(Context ctx) {
    // Without a saved scale, the older "height" key picks the default: 0 maps to 100%,
    // 540 to 50%, anything else to 67%.
    int old = prefs(ctx).getInt("height", 720);
    // For example, height 540 with no saved scale reads as 50.
    return prefs(ctx).getInt("scale", old == 0 ? 100 : old == 540 ? 50 : 67);
  }

  static void setRenderScale(Context ctx, int percent) {
    prefs(ctx).edit().putInt("scale", percent).apply();
  }

  static int scaled(int side, int percent) {
    // Rounded, then forced even.
    return Math.round(side * percent / 100f) & ~1;
  }

  static boolean hint(Context ctx) {
    return prefs(ctx).getBoolean("hint", false);
  }

  static void setHint(Context ctx, boolean on) {
    prefs(ctx).edit().putBoolean("hint", on).apply();
  }

  static boolean preload(Context ctx) {
    return prefs(ctx).getBoolean("preload", false);
  }

  static void setPreload(Context ctx, boolean on) {
    prefs(ctx).edit().putBoolean("preload", on).apply();
  }

  static int fpsCap(Context ctx) {
    return prefs(ctx).getInt("fps", FPS_CAPS[0]);
  }

  static void setFpsCap(Context ctx, int fps) {
    prefs(ctx).edit().putInt("fps", fps).apply();
  }

  static boolean vibration(Context ctx) {
    return prefs(ctx).getBoolean("vibration", false);
  }

  static void setVibration(Context ctx, boolean on) {
    prefs(ctx).edit().putBoolean("vibration", on).apply();
  }

  /** The settings as {@code name=value} environment strings. */
  static List<String> env(Context ctx) {
    return Arrays.asList(
        "NOITADROID_CORES=" + cores(ctx),
        "NOITADROID_HINT=" + (hint(ctx) ? 1 : 0),
        "NOITADROID_FPS=" + fpsCap(ctx),
        "NOITADROID_PRELOAD=" + (preload(ctx) ? 1 : 0));
  }

  /**
   * Core counts per distinct core "kind" (grouped by cpu_capacity, or by the maximum
   * frequency when that is missing), largest kind first. Falls back to a single kind
   * holding every processor when sysfs can't be read.
   */
  static List<Integer> coreKinds() {
    // Largest capacity first.
    Map<Long, Integer> kinds = new TreeMap<>(Collections.reverseOrder());
    // CPU directories are probed in order from cpu0, and the walk stops at the first missing
    // number.
    for (int i = 0; ; i++) {
      File cpu = new File("/sys/devices/system/cpu/cpu" + i);
      if (!cpu.isDirectory()) break;
      long capacity = readLong(new File(cpu, "cpu_capacity"));
      if (capacity <= 0) capacity = readLong(new File(cpu, "cpufreq/cpuinfo_max_freq"));
      if (capacity <= 0) {
        // One core with neither value abandons the grouping entirely.
        return Collections.singletonList(Math.max(1, Runtime.getRuntime().availableProcessors()));
      }
      kinds.merge(capacity, 1, Integer::sum);
    }
    if (kinds.isEmpty()) {
      return Collections.singletonList(Runtime.getRuntime().availableProcessors());
    }
    // Counts come out by descending capacity: 1 big, 3 mid and 4 little cores give [1, 3, 4].
    return new ArrayList<>(kinds.values());
  }

  /** The core modes offered for this device, depending on how many core kinds it has. */
  static List<String> modes() {
    List<String> modes = new ArrayList<>(Collections.singletonList(SYSTEM));
    // One kind offers system only. Two kinds add split and fast, three or more add split and
    // boost.
    if (coreKinds().size() == 2) {
      modes.add(SPLIT);
      modes.add(FAST);
    }
    if (coreKinds().size() >= 3) {
      modes.add(SPLIT);
      modes.add(BOOST);
    }
    return modes;
  }

  private static long readLong(File file) {
    try (BufferedReader in = new BufferedReader(new FileReader(file))) {
      String line = in.readLine();
      // An empty file counts as unreadable (-1), the same as a missing one.
      return line == null ? -1 : Long.parseLong(line.trim());
    } catch (IOException | NumberFormatException ignored) {
      return -1;
    }
  }
}

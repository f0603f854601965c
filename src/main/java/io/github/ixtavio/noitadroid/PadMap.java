package io.github.ixtavio.noitadroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-button gamepad remap ("what you press" to "what the game gets"). Applied only to
 * events whose source is a gamepad; everything else passes through unchanged.
 */
final class PadMap {
  // Order fixes the slot index and the saved mapping layout.
  static final int[] KEYS = {
    KeyEvent.KEYCODE_BUTTON_A,
    KeyEvent.KEYCODE_BUTTON_B,
    KeyEvent.KEYCODE_BUTTON_X,
    KeyEvent.KEYCODE_BUTTON_Y,
    KeyEvent.KEYCODE_BUTTON_L1,
    KeyEvent.KEYCODE_BUTTON_R1,
    KeyEvent.KEYCODE_BUTTON_THUMBL,
    KeyEvent.KEYCODE_BUTTON_THUMBR,
    KeyEvent.KEYCODE_BUTTON_SELECT,
    KeyEvent.KEYCODE_BUTTON_START,
  };
  // Labeled by Xbox-layout position, one per entry of KEYS.
  static final String[] NAMES = {"A", "B", "X", "Y", "LB", "RB", "L3", "R3", "Back", "Start"};

  private final SharedPreferences prefs;
  // to[i] is the slot whose command now answers slot i's button. Always a permutation,
  // so no two buttons can ever fire the same command.
  private final int[] to = new int[KEYS.length];

  PadMap(Context ctx) {
    prefs = ctx.getSharedPreferences("pad", Context.MODE_PRIVATE);
    for (int i = 0; i < KEYS.length; i++) to[i] = i;
    String saved = prefs.getString("map", "");
    String[] parts = saved.split(",");
    // An empty save splits to one part, so a missing or short save keeps the identity mapping set
    // just above.
    if (parts.length != KEYS.length) return;
    int[] m = new int[KEYS.length];
    boolean[] used = new boolean[KEYS.length];
    try {
      for (int i = 0; i < KEYS.length; i++) {
        m[i] = Integer.parseInt(parts[i]);
        // A broken or hand-edited save must never reach the game half a mapping: reject
        // the whole thing and fall back to pass-through instead.
        if (m[i] < 0 || m[i] >= KEYS.length || used[m[i]]) {
          // Range plus duplicate checks mean a save that passes holds every slot exactly once, so
          // the loaded mapping stays a permutation.
          throw new NumberFormatException();
        }
        used[m[i]] = true;
      }
      // Copied only after every entry passes, so a rejected save leaves the identity mapping
      // untouched.
      System.arraycopy(m, 0, to, 0, KEYS.length);
    } catch (NumberFormatException broken) {
    }
  }

  /** The event to actually send; pass-through for non-pads and untouched buttons. */
  KeyEvent apply(KeyEvent e) {
    // Requires every SOURCE_GAMEPAD bit, not just any overlap with it.
    if ((e.getSource() & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD) return e;
    int i = index(e.getKeyCode());
    // Unlisted keys and buttons left at their own slot return the original event object.
    if (i < 0 || to[i] == i) return e;
    // Same event with only the key code replaced.
    return new KeyEvent(e.getDownTime(), e.getEventTime(), e.getAction(), KEYS[to[i]],
        e.getRepeatCount(), e.getMetaState(), e.getDeviceId(), e.getScanCode(),
        e.getFlags(), e.getSource());
  }

  /** Which slot's command physical button {@code i} now answers. */
  int target(int i) {
    return to[i];
  }

  /**
   * Points button {@code i} at slot {@code t}. Whichever button held {@code t} takes over
   * button {@code i}'s old command, so reassigning never orphans or duplicates anything.
   */
  void set(int i, int t) {
    // t must be a valid slot index (0 to KEYS.length - 1).
    for (int j = 0; j < KEYS.length; j++) {
      if (to[j] == t) {
        // Must run before to[i] is overwritten, since it reads i's old command. If i already held
        // t, then j is i and nothing changes.
        to[j] = to[i];
        break;
      }
    }
    to[i] = t;
    save();
  }

  void reset() {
    for (int i = 0; i < KEYS.length; i++) to[i] = i;
    save();
  }

  /**
   * Compact description of what has moved, as cycles: "A↔B, LB→RB→Back→LB". Empty when
   * the arrangement is stock.
   */
  String summary() {
    StringBuilder out = new StringBuilder();
    boolean[] walked = new boolean[KEYS.length];
    for (int i = 0; i < KEYS.length; i++) {
      if (walked[i] || to[i] == i) continue;
      StringBuilder line = new StringBuilder(NAMES[i]);
      int len = 1;
      // Ends only because `to` is a permutation; each cycle returns to i.
      for (int j = to[i]; j != i; j = to[j]) {
        line.append("→").append(NAMES[j]);
        walked[j] = true;
        len++;
      }
      walked[i] = true;
      // A cycle of two is a plain swap, written as "A↔B".
      out.append(out.length() == 0 ? "" : ", ");
      // Longer cycles close back on the start, for example to = {2,0,1,...} gives "A→X→B→A".
      if (len == 2) out.append(NAMES[i]).append("↔").append(NAMES[to[i]]);
      else out.append(line).append("→").append(NAMES[i]);
    }
    return out.toString();
  }

  private static int index(int key) {
    for (int i = 0; i < KEYS.length; i++) if (KEYS[i] == key) return i;
    return -1;
  }

  private void save() {
    StringBuilder s = new StringBuilder();
    // Written as "1,0,2,3,..." with one index per KEYS entry, the form the constructor parses.
    for (int i = 0; i < KEYS.length; i++) s.append(i > 0 ? "," : "").append(to[i]);
    prefs.edit().putString("map", s.toString()).apply();
  }
}

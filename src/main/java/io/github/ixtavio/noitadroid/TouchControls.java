/*
 * Holds the set of on-screen controls and the global touch settings. The constructor loads them
 * from the "touch" preferences, and each change is written back with apply. Each Control pairs
 * fixed defaults with mutable x, y, scale and shown fields, stored under keys made from its id
 * plus ".x", ".y", ".scale" or ".shown". Global size and per-control scale share one stepping
 * rule, held in tenths between 0.6 and 2.0; opacity moves in tens between 20 and 100. Callers
 * change Control fields directly and must call save to persist them.
 */
package io.github.ixtavio.noitadroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.List;

/** Which on-screen controls exist, where they are, how big, and how see-through — all
 *  persisted. Positions are fractions of the screen. */
final class TouchControls {
    /**
     * Bounds and step shared by the global size and by each control's scale.
     */
    private static final float MIN_SCALE = 0.6f;
    private static final float MAX_SCALE = 2.0f;
    private static final float SCALE_STEP = 0.1f;

    /**
     * MOVE and AIM count as sticks in isStick. In the default list only BUTTON controls carry a
     * nonzero key code.
     */
    enum Kind { MOVE, AIM, BUTTON, FLY }

    static final class Control {
        final String id;
        final Kind kind;
        /**
         * Android KeyEvent key code for BUTTON controls; 0 for the sticks and fly.
         */
        final int code;
        final int label;    // string resource
        /**
         * Null for the move stick in the default list.
         */
        final String[] icon;
        /**
         * Used when no position is saved and again by resetLayout.
         */
        final float defaultX, defaultY;
        final int sizeDp;
        final boolean shownByDefault;

        /**
         * Filled from preferences in the TouchControls constructor, falling back to the defaults.
         */
        float x, y;          // fractions of the screen
        float scale;         // per-control size factor
        boolean shown;

        Control(String id, Kind kind, int code, int label, String[] icon,
                float defaultX, float defaultY, int sizeDp, boolean shownByDefault) {
            this.id = id;
            this.kind = kind;
            this.code = code;
            this.label = label;
            this.icon = icon;
            this.defaultX = defaultX;
            this.defaultY = defaultY;
            this.sizeDp = sizeDp;
            this.shownByDefault = shownByDefault;
        }

        boolean isStick() { return kind == Kind.MOVE || kind == Kind.AIM; }
    }

    // Default layout: movement on the left, aiming on the right, the action buttons
    // around the right thumb.
    private static final int STICK = 124;
    /**
     * Base sizes in dp, passed to each Control as sizeDp.
     */
    private static final int BUTTON = 54;
    private static final int SMALL = 44;

    /**
     * The ids double as preference key prefixes, so renaming one sends that control back to its
     * defaults.
     */
    final List<Control> all = Arrays.asList(
            new Control("move", Kind.MOVE, 0, R.string.touch_move, null, 0.125f, 0.70f, STICK, true),
            new Control("aim", Kind.AIM, 0, R.string.touch_aim, TouchIcons.AIM, 0.875f, 0.70f, STICK, true),
            new Control("kick", Kind.BUTTON, KeyEvent.KEYCODE_BUTTON_B, R.string.touch_kick, TouchIcons.KICK, 0.715f, 0.86f, BUTTON, true),
            new Control("throw", Kind.BUTTON, KeyEvent.KEYCODE_BUTTON_Y, R.string.touch_throw, TouchIcons.THROW, 0.695f, 0.62f, BUTTON, true),
            new Control("interact", Kind.BUTTON, KeyEvent.KEYCODE_BUTTON_A, R.string.touch_interact, TouchIcons.INTERACT, 0.755f, 0.40f, BUTTON, true),
            new Control("inventory", Kind.BUTTON, KeyEvent.KEYCODE_BUTTON_SELECT, R.string.touch_inventory, TouchIcons.BAG, 0.845f, 0.31f, BUTTON, true),
            new Control("prev", Kind.BUTTON, KeyEvent.KEYCODE_BUTTON_L1, R.string.touch_prev, TouchIcons.PREV, 0.060f, 0.33f, SMALL, true),
            new Control("next", Kind.BUTTON, KeyEvent.KEYCODE_BUTTON_R1, R.string.touch_next, TouchIcons.NEXT, 0.135f, 0.33f, SMALL, true),
            new Control("pause", Kind.BUTTON, KeyEvent.KEYCODE_BUTTON_START, R.string.touch_pause, TouchIcons.PAUSE, 0.740f, 0.09f, SMALL, true),
            // Fly is hidden until the player turns it on.
            new Control("fly", Kind.FLY, 0, R.string.touch_fly, TouchIcons.FLY, 0.625f, 0.40f, BUTTON, false)
    );

    private final SharedPreferences prefs;
    private int mode;
    private int opacity;
    private float size;

    TouchControls(Context context) {
        prefs = context.getSharedPreferences("touch", Context.MODE_PRIVATE);
        // Holds AUTO, ON or OFF; falls back to AUTO when nothing is saved.
        mode = prefs.getInt("mode", AUTO);
        // Defaults to 60. A loaded value is not clamped; only changeOpacity enforces 20–100.
        opacity = prefs.getInt("opacity", 60);
        size = prefs.getFloat("size", 1.0f);
        for (Control control : all) {
            control.x = prefs.getFloat(control.id + ".x", control.defaultX);
            control.y = prefs.getFloat(control.id + ".y", control.defaultY);
            control.scale = prefs.getFloat(control.id + ".scale", 1.0f);
            control.shown = prefs.getBoolean(control.id + ".shown", control.shownByDefault);
        }
    }

    /** Whether this control is the inventory button. */
    boolean closesInventory(Control control) {
        return control.id.equals("inventory");
    }

    static final int AUTO = 0;
    static final int ON = 1;
    static final int OFF = 2;

    int mode() { return mode; }

    void setMode(int value) {
        // Stored as given, with no check against AUTO, ON or OFF.
        mode = value;
        prefs.edit().putInt("mode", value).apply();
    }

    int opacity() { return opacity; }

    void changeOpacity(int steps) {
        // Example: 60 plus 5 steps is 110, clamped to 100; 60 minus 5 steps is 10, raised to 20.
        opacity = Math.max(20, Math.min(100, opacity + steps * 10));
        prefs.edit().putInt("opacity", opacity).apply();
    }

    float size() { return size; }

    void changeSize(int steps) {
        size = stepped(size, steps);
        prefs.edit().putFloat("size", size).apply();
    }

    void changeScale(Control control, int steps) {
        // save writes all four keys of the control, position included, not just the scale.
        control.scale = stepped(control.scale, steps);
        save(control);
    }

    private static float stepped(float value, int steps) {
        // Round hard to the step, so repeated taps don't drift into fractions.
        float scaled = Math.round((value + steps * SCALE_STEP) * 10f) / 10f;
        // The clamp comes after rounding. Example: 1.0 plus 3 steps is 1.3000001, which rounds to
        // 1.3. 1.9 plus 2 steps is 2.1, which is clamped to 2.0.
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, scaled));
    }

    void save(Control control) {
        prefs.edit()
                .putFloat(control.id + ".x", control.x)
                .putFloat(control.id + ".y", control.y)
                .putFloat(control.id + ".scale", control.scale)
                .putBoolean(control.id + ".shown", control.shown)
                .apply();
    }

    /**
     * Resets the global size and every control, but leaves mode and opacity as they are.
     */
    void resetLayout() {
        size = 1.0f;
        prefs.edit().putFloat("size", 1.0f).apply();
        for (Control control : all) {
            control.x = control.defaultX;
            control.y = control.defaultY;
            control.scale = 1.0f;
            control.shown = control.shownByDefault;
            save(control);
        }
    }
}

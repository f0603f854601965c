/*
 * Runs an in-game pause menu as a panel that slides in over the game view. interceptTouch claims a
 * gesture that starts in the left edge strip, reveals the panel and makes it follow the finger,
 * and open and close then animate it to rest while Host.hold keeps the game paused. The menu shows
 * one page at a time, chosen by page. Every change updates state and calls render, which empties
 * content and rebuilds the whole page, so a button that caused the change is found again by its
 * tag to get focus back. Save export and import go through Host.pick and then onResult, which does
 * the file work on a worker thread and reports back through done, with busy keeping the menu from
 * closing meanwhile.
 */
package io.github.ixtavio.noitadroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

import org.libsdl.app.NoitaHaptics;

/**
 * The pause menu that slides in from the game's left edge. The game is held while it is up.
 */
final class GameDrawer {

    /**
     * Callbacks the drawer makes into the activity that owns it; the drawer only calls them and
     * keeps no other link to the activity's game logic.
     */
    interface Host {
        /** Start or stop holding Noita paused while the menu is open. */
        void hold(boolean on);

        /** Show a system picker; the chosen uri comes back through {@link #onResult}. */
        void pick(Intent intent, int requestCode);

        /** Relaunch Noita. */
        void restart();

        /** Apply a changed core mode. */
        void setCores(String mode);

        /** Hand the keyboard back to the game after focus moved to the panel. */
        void gameFocus();
    }

    /**
     * Request codes handed to Host.pick and checked again in onResult; any other code makes
     * onResult return false so the caller can handle that result itself.
     */
    static final int REQ_EXPORT = 7101, REQ_IMPORT = 7102;

    /**
     * Page ids kept in page; render and back both switch on them, and any value not listed there
     * is treated as the main page.
     */
    private static final int MAIN = 0, PAD = 1, PAD_TARGET = 2, IMPORT = 3,
                             PERF = 4, TOUCH = 5;

    private final Activity activity;
    private final Host host;
    private final PadMap pad;
    private final StatsOverlay stats;
    private final TouchControls controls;
    private final TouchOverlay touch;

    /**
     * Not final because the language toggle replaces it with a freshly wrapped context, so later
     * getString calls return the new language; views themselves are always built from activity.
     */
    private Context context;

    /**
     * Width of the panel in pixels, which is also how far it travels: translationX runs from
     * -panelWidth when closed to 0 when open.
     */
    private final int panelWidth;
    /**
     * Width of the left strip in which a down event may start a drag.
     */
    private final int edge;
    /**
     * Horizontal distance a tracked finger must move before the panel starts following it.
     */
    private final int slop;

    /**
     * root is GONE while the menu is closed; the scrim dims the game and closes the menu on a tap;
     * content is what render clears and refills.
     */
    private final FrameLayout root;
    private final View scrim;
    private final ScrollView panel;
    private final LinearLayout content;

    private final TouchEditor editor;

    /**
     * True from reveal until the slide-out animation in close finishes, so it stays true while the
     * panel is still animating away.
     */
    private boolean shown;
    /**
     * True while the touch layout editor replaces the panel; back then leaves the editor instead
     * of changing page.
     */
    private boolean editing;
    private int page = MAIN;
    /**
     * Set while a save transfer runs or a restart has been requested; close does nothing while it
     * is set.
     */
    private boolean busy;

    /**
     * downX is the x of the accepted down event, tracking means the gesture is being consumed, and
     * dragging means it has passed slop and the panel follows it.
     */
    private float downX;
    private boolean tracking;
    private boolean dragging;

    // Status line for save export and import.
    private CharSequence saveMessage;
    /**
     * ARGB color used for saveMessage; starts as the same muted color that hints use.
     */
    private int saveColor = 0xFFB3ADBF;
    /**
     * An import that has been read and staged but not applied; it is set just before the IMPORT
     * page is shown and discarded on cancel or close.
     */
    private SaveTransfer.Staged staged;
    /**
     * Index of the pad key whose target is being chosen; it is also used to return focus to that
     * key's entry.
     */
    private int padSource;


    /**
     * The content parameter here is the game's container, not the content field, which is why the
     * field is written as this.content; root is added over that container hidden.
     */
    GameDrawer(Activity a, FrameLayout content, Host host, PadMap pad, StatsOverlay stats,
               TouchControls controls, TouchOverlay touch) {
        this.activity = a;
        this.context = Lang.wrap(a);
        this.host = host;
        this.pad = pad;
        this.stats = stats;
        this.controls = controls;
        this.touch = touch;

        int screen = a.getResources().getDisplayMetrics().widthPixels;
        // The panel takes the smaller of 380 dp and 45% of the screen width; on a 1000 px wide
        // screen the second limit is 450 px.
        panelWidth = Math.min(dp(380), screen * 9 / 20);
        edge = dp(28);
        slop = dp(10);

        root = new FrameLayout(a);
        root.setVisibility(View.GONE);
        // A clickable root consumes touches that land on it, so taps on the open drawer never
        // reach the game beneath.
        root.setClickable(true);

        scrim = new View(a);
        scrim.setBackgroundColor(0x99000000);
        scrim.setOnClickListener(v -> close());
        root.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        panel = new ScrollView(a);
        panel.setBackgroundColor(0xF2141119);
        // Clickable so taps on empty parts of the panel are consumed there instead of reaching the
        // scrim and closing the menu.
        panel.setClickable(true);

        this.content = new LinearLayout(a);
        this.content.setOrientation(LinearLayout.VERTICAL);
        this.content.setPadding(dp(22), dp(18), dp(22), dp(18));
        panel.addView(this.content);

        // Gravity.START pins the panel to the leading edge, and only its translationX is changed
        // after this.
        root.addView(panel, new FrameLayout.LayoutParams(panelWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));

        content.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        // The editor gets the game container and endEdit as its finish callback, so leaving the
        // editor returns to the touch page.
        editor = new TouchEditor(a, content, controls, touch, this::endEdit);
    }

    boolean isShown() {
        return shown;
    }

    int edgeWidth() {
        return edge;
    }

    // --- find the finger early ---------------------------------------------------------------------

    /**
     * Take only the drag that starts on the left edge, from the down event on.
     */
    boolean interceptTouch(MotionEvent ev) {
        // Once a down is accepted, every later event of that gesture returns true even if it never
        // turns into a drag, so the game never sees half a gesture.
        int act = ev.getActionMasked();

        if (tracking) {
            float dx = ev.getX() - downX;
            if (act == MotionEvent.ACTION_MOVE) {
                // The first move past slop turns the gesture into a drag, builds the menu and puts
                // the panel at its closed position before it starts following the finger.
                if (!dragging && dx > slop) {
                    dragging = true;
                    reveal();
                }
                if (dragging) {
                    offset(dx);
                }
            } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                tracking = false;
                if (dragging) {
                    // On release the menu opens only if the finger moved more than a third of the
                    // panel width, e.g. more than 150 px for a 450 px panel; a shorter drag or a
                    // cancel closes it.
                    if (act == MotionEvent.ACTION_UP && dx > panelWidth / 3f) {
                        open();
                    } else {
                        close();
                    }
                }
            }
            return true;
        }

        // A gesture is tracked only when the menu is closed and the down lands inside the edge
        // strip; anything else returns false and goes to the game.
        if (act == MotionEvent.ACTION_DOWN && !shown && ev.getX() <= edge) {
            tracking = true;
            dragging = false;
            downX = ev.getX();
            return true;
        }
        return false;
    }

    /**
     * Build the main page, put the panel at its closed position and hold the game.
     */
    private void reveal() {
        // Calling this while the menu is already up keeps the current page instead of resetting to
        // the main page.
        if (shown) {
            return;
        }
        shown = true;
        page = MAIN;
        render();
        root.setVisibility(View.VISIBLE);
        // Starts fully closed with the scrim transparent, so the panel does not flash open before
        // the drag moves it.
        offset(0);
        host.hold(true);
    }

    /**
     * Maps finger travel to panel position, clamped between -panelWidth and 0, and fades the scrim
     * in step. For a 400 px panel, dx 100 gives x -300 and scrim alpha 0.25, and dx 500 is clamped
     * to x 0 and alpha 1.
     */
    private void offset(float dx) {
        float x = Math.max(-panelWidth, Math.min(0, dx - panelWidth));
        panel.setTranslationX(x);
        scrim.setAlpha(1f + x / panelWidth);
    }

    /**
     * After a drag the menu is already shown, so reveal does nothing and the animation continues
     * from wherever the finger left the panel.
     */
    void open() {
        reveal();
        panel.animate().translationX(0).setDuration(160).start();
        scrim.animate().alpha(1f).setDuration(160).start();
        // Gives gamepad and keyboard users a focused button as soon as the menu opens.
        focusFirst();
    }

    void close() {
        // Ignored while busy, so the menu stays up while a save transfer is running or a restart
        // is pending.
        if (!shown || busy) {
            return;
        }
        // Closing the menu with an import still staged drops it, the same as cancelling on the
        // import page.
        if (staged != null) {
            SaveTransfer.discardStaged();
            staged = null;
        }
        // shown, the hold and keyboard focus change only when the slide-out ends, so a new edge
        // drag cannot begin while the panel is still moving.
        panel.animate().translationX(-panelWidth).setDuration(140).withEndAction(() -> {
            root.setVisibility(View.GONE);
            shown = false;
            host.hold(false);
            host.gameFocus();
        }).start();
        scrim.animate().alpha(0f).setDuration(140).start();
    }

    // --- pages --------------------------------------------------------------------------------------

    boolean onKey(KeyEvent e) {
        // Back, gamepad B and Escape are consumed on both down and up but acted on only at key up,
        // so one press moves exactly one step back; any other key returns false.
        int k = e.getKeyCode();
        if (k != KeyEvent.KEYCODE_BACK && k != KeyEvent.KEYCODE_BUTTON_B
            && k != KeyEvent.KEYCODE_ESCAPE) {
            return false;
        }
        if (e.getAction() == KeyEvent.ACTION_UP) {
            back();
        }
        return true;
    }

    /**
     * Moves one step up: editor to touch page, target chooser to the pad list with the edited key
     * focused, sub-pages to the main page, import to a discarded staging, and the main page closes
     * the menu.
     */
    private void back() {
        if (editing) {
            // Getting out of the editor goes back to the pages, not all the way into the game.
            endEdit();
            return;
        }
        switch (page) {
            case PAD_TARGET:
                showPad(padSource);
                break;
            case PAD:
            case PERF:
            case TOUCH:
                show(MAIN);
                break;
            case IMPORT:
                cancelImport();
                break;
            default:
                close();
        }
    }

    private void show(int p) {
        page = p;
        render();
        focusFirst();
    }

    /** Each page is rebuilt wholesale rather than edited in place. */
    private void render() {
        // The scroll reset is posted so it runs after the new children are laid out, and every
        // rebuilt page starts at its top.
        content.removeAllViews();
        panel.post(() -> panel.scrollTo(0, 0));
        switch (page) {
            case PERF:
                renderPerf();
                break;
            case PAD:
                renderPad();
                break;
            case PAD_TARGET:
                renderPadTarget();
                break;
            case IMPORT:
                renderImport();
                break;
            case TOUCH:
                renderTouch();
                break;
            default:
                renderMain();
        }
    }

    /**
     * Each section shows the current setting as a hint and either opens a sub-page or toggles the
     * setting in place.
     */
    private void renderMain() {
        content.addView(Ui.text(activity, "noitadroid", 22, 0xFFFFCF66, true));
        content.addView(Ui.text(activity, context.getString(R.string.menu_paused), 13, 0xFFB3ADBF, false));

        // --- saves ---
        section(R.string.menu_saves);
        hint(context.getString(R.string.menu_saves_hint));
        buttons(
            button(R.string.menu_export, v -> pickExport()),
            button(R.string.menu_import, v -> pickImport()));
        // The last export or import status stays in saveMessage across page changes and closing,
        // and appears under the save buttons until a new one replaces it.
        if (saveMessage != null) {
            content.addView(Ui.text(activity, saveMessage, 13, saveColor, false),
                Ui.full(0, dp(8), 0, 0));
        }

        // --- controller ---
        section(R.string.menu_pad);
        // An empty summary means no pad key is remapped.
        String swaps = pad.summary();
        hint(swaps.isEmpty()
            ? context.getString(R.string.menu_pad_default)
            : context.getString(R.string.menu_pad_swapped, swaps));
        // MAIN is 0 and pad entries are tagged with their key index, so this opens the pad page
        // with the first key's entry focused.
        buttons(button(R.string.menu_pad_edit, v -> showPad(MAIN)));

        // --- touch controls ---
        section(R.string.menu_touch);
        hint(context.getString(touchState()));
        buttons(button(R.string.menu_touch_edit, v -> show(TOUCH)));

        // --- performance ---
        section(R.string.menu_perf);
        hint(context.getString(R.string.menu_perf_cores, coresLabel(Perf.cores(activity))));
        buttons(button(R.string.menu_perf_edit, v -> show(PERF)));

        // --- sound ---
        if (GameCheck.canAddSound(activity)) {
            section(R.string.menu_sound);
            hint(context.getString(R.string.menu_sound_hint));
            buttons(button(R.string.menu_sound_setup, v -> {
                GameCheck.setSilent(activity, false);
                busy = true;
                host.restart();
            }));
        }

        // --- vibration ---
        section(R.string.menu_vibration);
        buttons(button(Perf.vibration(activity) ? R.string.vibration_on : R.string.vibration_off,
            v -> {
                // Reads the stored setting rather than the button text, writes the flipped value,
                // updates NoitaHaptics.enabled so it takes effect at once, and relabels only this
                // button without a rebuild.
                boolean on = !Perf.vibration(activity);
                Perf.setVibration(activity, on);
                NoitaHaptics.enabled = on;
                ((Button) v).setText(context.getString(on ? R.string.vibration_on : R.string.vibration_off));
            }));

        // --- display ---
        section(R.string.menu_display);
        buttons(button(stats.isOn() ? R.string.menu_overlay_on : R.string.menu_overlay_off,
            v -> {
                // The overlay toggle also just relabels this button from the new state instead of
                // rebuilding the page.
                stats.setOn(!stats.isOn());
                ((Button) v).setText(context.getString(
                    stats.isOn() ? R.string.menu_overlay_on : R.string.menu_overlay_off));
            }));

        // --- language ---
        Button lang = button(R.string.menu_language, v -> {
            // Stores the other language, rewraps context so strings resolve in it, and rebuilds
            // the page; the pressed button no longer exists, so its replacement is found by the
            // "lang" tag after layout.
            Lang.set(activity, Lang.other(activity));
            context = Lang.wrap(activity);
            render();
            // Re-rendering replaces every button, including the one that was just activated.
            content.post(() -> {
                View again = content.findViewWithTag("lang");
                if (again != null) {
                    again.requestFocus();
                }
            });
        });
        lang.setTag("lang");
        buttons(lang);

        // --- resume ---
        Button resume = button(R.string.menu_resume, v -> close());
        // Resume sits in its own full-width row with a larger top gap than the other sections.
        content.addView(resume, Ui.full(0, dp(22), 0, 0));
    }

    /**
     * One entry per pad key showing where it is mapped now; remapped keys are highlighted, and
     * each entry is tagged with its key index so showPad can focus it.
     */
    private void renderPad() {
        content.addView(Ui.text(activity, context.getString(R.string.pad_title),
            20, 0xFFFFCF66, true));
        hint(context.getString(R.string.pad_hint));

        for (int i = 0; i < PadMap.KEYS.length; i++) {
            int src = i;
            int dst = pad.target(i);
            Button b = button(PadMap.NAMES[i] + "   →   " + PadMap.NAMES[dst],
                v -> showPadTarget(src));
            if (dst != i) {
                b.setTextColor(0xFFFFCF66);
            }
            b.setTag(i);
            content.addView(b, Ui.full(0, dp(6), 0, 0));
        }

        buttons(
            button(R.string.pad_reset, v -> {
                pad.reset();
                // After a reset the list is rebuilt with the first key's entry focused, because
                // MAIN equals index 0.
                showPad(MAIN);
            }),
            button(R.string.menu_back, v -> show(MAIN)));
    }

    // --- performance --------------------------------------------------------------------------------

    private void renderPerf() {
        content.addView(Ui.text(activity, context.getString(R.string.perf_title),
            20, 0xFFFFCF66, true));

        // --- profiles ---------------------------------------------------------------------------
        section(R.string.profiles);
        hint(context.getString(R.string.profiles_hint));
        // Each profile reports whether its settings are currently active; applying one stores its
        // settings and returns the core mode, which is passed to the host before the page is
        // rebuilt.
        for (Perf.Profile p : Perf.PROFILES) {
            boolean on = p.isOn(activity);
            Button b = button(context.getString(p.title) + (on ? "   ✓" : ""), v -> {
                host.setCores(p.apply(activity));
                render();
            });
            if (on) {
                b.setTextColor(0xFFFFCF66);
            }
            content.addView(b, Ui.full(0, dp(10), 0, 0));
            hint(context.getString(p.text));
        }

        // --- render scale -----------------------------------------------------------------------
        section(R.string.perf_res);
        hint(context.getString(R.string.perf_res_hint));
        {
            DisplayMetrics m = new DisplayMetrics();
            // Real metrics cover the whole physical display, and the longer side is always printed
            // first so the size reads the same in either orientation.
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(m);
            int pct = Perf.renderScale(activity);
            content.addView(Ui.text(activity, context.getString(R.string.perf_res_now,
                pct, Perf.scaled(Math.max(m.widthPixels, m.heightPixels), pct),
                Perf.scaled(Math.min(m.widthPixels, m.heightPixels), pct)),
                13, 0xFFF4EFE6, false), Ui.full(0, dp(8), 0, 0));

            // Scale buttons go in rows of four using one reused buffer; a row is flushed at every
            // fourth button or at the last one. With six scales, buttons 0 to 3 flush at i 3, then
            // i 5 flushes a copy of length 2, which leaves out the stale entries still in the
            // buffer.
            Button[] row = new Button[4];
            for (int i = 0; i < Perf.SCALES.length; i++) {
                int s = Perf.SCALES[i];
                Button b = button(s + "%" + (s == pct ? " ✓" : ""), v -> {
                    Perf.setRenderScale(activity, s);
                    render();
                });
                if (s == pct) {
                    b.setTextColor(0xFFFFCF66);
                }
                row[i % 4] = b;
                if (i % 4 == 3 || i == Perf.SCALES.length - 1) {
                    buttons(Arrays.copyOf(row, i % 4 + 1));
                }
            }
        }

        // --- preload ----------------------------------------------------------------------------
        section(R.string.perf_preload);
        hint(context.getString(R.string.perf_preload_hint));
        buttons(button(context.getString(Perf.preload(activity)
                ? R.string.perf_hint_on : R.string.perf_hint_off), v -> {
            Perf.setPreload(activity, !Perf.preload(activity));
            render();
        }));

        // --- frame rate cap ---------------------------------------------------------------------
        section(R.string.perf_fps);
        hint(context.getString(R.string.perf_fps_hint));
        for (int f : Perf.FPS_CAPS) {
            boolean on = f == Perf.fpsCap(activity);
            // A cap of 0 means no limit and 60 has its own label; any other value is labelled as
            // the 30 fps cap.
            String name = context.getString(f == 0 ? R.string.perf_fps_none
                : f == 60 ? R.string.perf_fps_60 : R.string.perf_fps_30);
            Button b = button(name + (on ? "   ✓" : ""), v -> {
                Perf.setFpsCap(activity, f);
                render();
            });
            if (on) {
                b.setTextColor(0xFFFFCF66);
            }
            content.addView(b, Ui.full(0, dp(10), 0, 0));
        }

        // --- hint text --------------------------------------------------------------------------
        section(R.string.perf_hint);
        hint(context.getString(R.string.perf_hint_text));
        buttons(button(context.getString(Perf.hint(activity)
                ? R.string.perf_hint_on : R.string.perf_hint_off), v -> {
            Perf.setHint(activity, !Perf.hint(activity));
            render();
        }));

        // --- cores ------------------------------------------------------------------------------
        section(R.string.perf_cores);
        // The first and last core kinds are shown on their own and every kind in between is
        // summed. For kinds 2, 4, 2, 1 the loop adds 4 and 2, giving 6; with only two kinds the
        // loop never runs.
        List<Integer> kinds = Perf.coreKinds();
        int big = 0;
        for (int i = 1; i < kinds.size() - 1; i++) {
            big += kinds.get(i);
        }
        String what;
        if (kinds.size() >= 3) {
            what = context.getString(R.string.perf_device_3, kinds.get(0), big, kinds.get(kinds.size() - 1));
        } else if (kinds.size() == 2) {
            what = context.getString(R.string.perf_device_2, kinds.get(0), kinds.get(1));
        } else {
            what = context.getString(R.string.perf_device_1, kinds.get(0));
        }
        hint(what);

        String current = Perf.cores(activity);
        for (String m : Perf.modes()) {
            boolean on = m.equals(current);
            // Picking a mode stores it, hands it to the host and rebuilds the page, then focuses
            // the new button that carries the same mode tag.
            Button b = button(coresLabel(m) + (on ? "   ✓" : ""), v -> {
                Perf.setCores(activity, m);
                host.setCores(m);
                render();
                // The page is rebuilt when a mode is picked; find this button again.
                View a = content.findViewWithTag(m);
                if (a != null) {
                    a.requestFocus();
                }
            });
            if (on) {
                b.setTextColor(0xFFFFCF66);
            }
            b.setTag(m);
            content.addView(b, Ui.full(0, dp(10), 0, 0));
            // On a device with exactly two core kinds the split mode gets its own hint, matching
            // the label coresLabel gives it.
            hint(context.getString("fast".equals(m) ? R.string.perf_fast_hint
                : "split".equals(m) ? (kinds.size() == 2
                    ? R.string.perf_two_hint : R.string.perf_split_hint)
                : "boost".equals(m) ? R.string.perf_boost_hint
                : R.string.perf_system_hint));
        }

        // The note about when core changes apply is shown only when more than one mode can be
        // chosen.
        if (Perf.modes().size() > 1) {
            content.addView(Ui.text(activity, context.getString(R.string.perf_applies),
                13, 0xFFF4EFE6, false), Ui.full(0, dp(14), 0, 0));
        }

        buttons(button(R.string.menu_back, v -> show(MAIN)));
    }

    // --- touch controls -------------------------------------------------------------------------------

    private int touchState() {
        // ON always shows the controls and OFF never does. Any other value is auto, which reports
        // whether the overlay is currently active.
        switch (controls.mode()) {
            case TouchControls.ON:
                return R.string.touch_state_on;
            case TouchControls.OFF:
                return R.string.touch_state_off;
            default:
                return touch.isActive() ? R.string.touch_state_auto_shown : R.string.touch_state_auto_hidden;
        }
    }

    /**
     * Mode buttons, layout editing with size and opacity steppers, and a two-column grid of
     * per-control visibility toggles; every change redraws the overlay and rebuilds the page.
     */
    private void renderTouch() {
        content.addView(Ui.text(activity, context.getString(R.string.touch_title),
            20, 0xFFFFCF66, true));

        hint(context.getString(touchState()));

        buttons(
            touchMode(TouchControls.AUTO, R.string.touch_mode_auto),
            touchMode(TouchControls.ON, R.string.touch_mode_on),
            touchMode(TouchControls.OFF, R.string.touch_mode_off));

        // --- layout -----------------------------------------------------------------------------
        section(R.string.touch_layout);
        hint(context.getString(R.string.touch_layout_hint));

        Button edit = button(R.string.touch_edit, v -> startEdit());
        edit.setTag("edit");
        buttons(edit);

        // size() is a fraction shown as a whole percent, so 1.25 reads as 125.
        stepper(context.getString(R.string.touch_size, Math.round(controls.size() * 100)),
            "size", s -> {
                controls.changeSize(s);
                touch.invalidate();
            });
        stepper(context.getString(R.string.touch_opacity, controls.opacity()),
            "opacity", s -> {
                controls.changeOpacity(s);
                touch.invalidate();
            });

        // --- which buttons ----------------------------------------------------------------------
        section(R.string.touch_which);
        // col counts buttons placed so far; a new row starts at each even count, and the increment
        // before the margin check gives every second button in a row the 8 dp gap.
        LinearLayout row = null;
        int col = 0;
        for (TouchControls.Control k : controls.all) {
            if (col % 2 == 0) {
                row = new LinearLayout(activity);
                content.addView(row, Ui.full(0, dp(6), 0, 0));
            }
            Button b = button(context.getString(k.label)
                + (k.shown ? "   ✓" : ""), v -> {
                // Flips the visibility on the control object itself, saves only that control,
                // redraws the overlay and rebuilds the page with focus returned by the control's
                // id.
                k.shown = !k.shown;
                controls.save(k);
                touch.invalidate();
                render();
                refocus(k.id);
            });
            if (k.shown) {
                b.setTextColor(0xFFFFCF66);
            }
            b.setTag(k.id);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (++col % 2 == 0) {
                lp.leftMargin = dp(8);
            }
            row.addView(b, lp);
        }

        buttons(
            button(R.string.touch_reset, v -> {
                // After a layout reset the page is rebuilt with focus on its first button instead
                // of the pressed one.
                controls.resetLayout();
                touch.invalidate();
                render();
                focusFirst();
            }),
            button(R.string.menu_back, v -> show(MAIN)));
    }

    /**
     * Builds one mode button tagged "mode" plus its value so it can be focused again after the
     * rebuild; a mode change calls touch.refresh rather than the invalidate used by the steppers.
     */
    private Button touchMode(int mode, int label) {
        boolean on = controls.mode() == mode;
        Button b = button(context.getString(label) + (on ? " ✓" : ""), v -> {
            controls.setMode(mode);
            touch.refresh();
            render();
            refocus("mode" + mode);
        });
        if (on) {
            b.setTextColor(0xFFFFCF66);
        }
        b.setTag("mode" + mode);
        return b;
    }

    /** A value with − and + buttons. */
    private void stepper(String what, String tag, IntConsumer change) {
        TextView text = Ui.text(activity, what, 14, 0xFFF4EFE6, false);
        text.setGravity(Gravity.CENTER);

        Button minus = button("−", v -> {
            change.accept(-1);
            render();
            refocus(tag + "-");
        });
        minus.setTag(tag + "-");

        Button plus = button("+", v -> {
            change.accept(1);
            render();
            refocus(tag + "+");
        });
        plus.setTag(tag + "+");

        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(minus, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        row.addView(plus, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(row, Ui.full(0, dp(8), 0, 0));
    }

    /** A tap on a button re-renders the page and thereby destroys that button; put focus back on it. */
    private void refocus(Object tag) {
        View a = content.findViewWithTag(tag);
        if (a != null) {
            a.requestFocus();
        }
    }

    /**
     * editing is set before the animation so a back press during it ends editing; shown stays true
     * and the hold is never released, so the game remains paused under the editor.
     */
    private void startEdit() {
        editing = true;
        panel.animate().translationX(-panelWidth).setDuration(140).withEndAction(() -> {
            root.setVisibility(View.GONE);
            editor.show(context);
        }).start();
        scrim.animate().alpha(0f).setDuration(140).start();
    }

    /**
     * Always returns to the touch page, slides the panel back in, and posts the refocus so it runs
     * after the rebuilt page is laid out.
     */
    private void endEdit() {
        editing = false;
        editor.hide();
        page = TOUCH;
        render();
        root.setVisibility(View.VISIBLE);
        panel.animate().translationX(0).setDuration(160).start();
        scrim.animate().alpha(1f).setDuration(160).start();
        panel.post(() -> refocus("edit"));
    }

    /**
     * Any mode other than fast, split or boost gets the system label, and split is labelled
     * differently on devices with exactly two core kinds.
     */
    private String coresLabel(String mode) {
        return context.getString("fast".equals(mode) ? R.string.perf_fast
            : "split".equals(mode) ? (Perf.coreKinds().size() == 2
                ? R.string.perf_two : R.string.perf_split)
            : "boost".equals(mode) ? R.string.perf_boost : R.string.perf_system);
    }

    /**
     * focus is matched against the key-index tags of the pad entries; if no entry has it, the
     * first button is focused.
     */
    private void showPad(int focus) {
        page = PAD;
        render();
        // Focus the entry tagged with the given key, or the first button.
        View target = content.findViewWithTag(focus);
        if (target != null) {
            target.requestFocus();
        } else {
            focusFirst();
        }
    }

    private void showPadTarget(int source) {
        padSource = source;
        show(PAD_TARGET);
    }

    /**
     * All keys in a two-column grid with the current target highlighted; choosing one stores the
     * mapping for padSource and returns to the list focused on that key.
     */
    private void renderPadTarget() {
        content.addView(Ui.text(activity,
            context.getString(R.string.pad_choose, PadMap.NAMES[padSource]), 20, 0xFFFFCF66, true));
        hint(context.getString(R.string.pad_choose_hint));

        LinearLayout row = null;
        for (int i = 0; i < PadMap.KEYS.length; i++) {
            if (i % 2 == 0) {
                row = new LinearLayout(activity);
                content.addView(row, Ui.full(0, dp(6), 0, 0));
            }
            int target = i;
            Button b = button(PadMap.NAMES[i], v -> {
                pad.set(padSource, target);
                showPad(padSource);
            });
            if (i == pad.target(padSource)) {
                b.setTextColor(0xFFFFCF66);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (i % 2 == 1) {
                lp.leftMargin = dp(8);
            }
            row.addView(b, lp);
        }

        buttons(button(R.string.menu_back, v -> showPad(padSource)));
    }

    // --- save import --------------------------------------------------------------------------------

    private void renderImport() {
        // Reached only through onResult, which sets staged before showing this page, so staged is
        // not null here.
        content.addView(Ui.text(activity, context.getString(R.string.import_title),
            20, 0xFFFFCF66, true));

        List<String> what = new ArrayList<>();
        if (staged.run) {
            what.add(context.getString(R.string.import_has_run));
        }
        if (staged.progress) {
            what.add(context.getString(R.string.import_has_progress));
        }
        if (staged.stats) {
            what.add(context.getString(R.string.import_has_stats));
        }

        // Lists which kinds of data the archive holds, joined with the localized separator,
        // together with its file count and formatted size.
        hint(context.getString(R.string.import_what, String.join(context.getString(R.string.list_sep), what),
            staged.files, Formatter.formatFileSize(activity, staged.bytes)));
        content.addView(Ui.text(activity, context.getString(R.string.import_warning), 13, 0xFFF4EFE6, false),
            Ui.full(0, dp(10), 0, 0));

        buttons(
            button(R.string.import_go, v -> {
                // If requestApply throws, the staging is discarded and the main page shows a red
                // failure line; on success busy blocks closing while the host relaunches.
                try {
                    SaveTransfer.requestApply();
                    busy = true;
                    host.restart();
                } catch (IOException e) {
                    cancelImport();
                    message(context.getString(R.string.import_failed, e.getMessage()), 0xFFFF6B5A);
                }
            }),
            button(R.string.cancel, v -> cancelImport()));
    }

    /**
     * Drops the staged import and returns to the main page; back and the cancel button both land
     * here.
     */
    private void cancelImport() {
        SaveTransfer.discardStaged();
        staged = null;
        show(MAIN);
    }

    private void pickExport() {
        // Opens the system document creator with a suggested zip name built from
        // SaveTransfer.stamp().
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/zip")
            .putExtra(Intent.EXTRA_TITLE, "noita-save-" + SaveTransfer.stamp() + ".zip");
        host.pick(i, REQ_EXPORT);
    }

    private void pickImport() {
        // Accepts any type but asks the picker for three MIME types under which zip files are
        // commonly reported.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "application/zip", "application/x-zip-compressed", "application/octet-stream"});
        host.pick(i, REQ_IMPORT);
    }

    /**
     * Returns true for both of its own codes even when the user cancelled or no uri came back, so
     * the caller stops routing the result; in that case nothing changes.
     */
    boolean onResult(int req, int result, Intent data) {
        if (req != REQ_EXPORT && req != REQ_IMPORT) {
            return false;
        }
        Uri uri = result == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) {
            return true;
        }
        // busy is set before the worker starts, and the progress line shows at once on the main
        // page.
        busy = true;
        message(context.getString(req == REQ_EXPORT ? R.string.export_running : R.string.import_reading), 0xFFB3ADBF);
        // File work runs off the UI thread; every state or view change goes back through done.
        new Thread(() -> {
            if (req == REQ_EXPORT) {
                try (OutputStream out = activity.getContentResolver().openOutputStream(uri, "w")) {
                    long bytes = SaveTransfer.export(out);
                    done(() -> message(context.getString(R.string.export_done,
                        Formatter.formatFileSize(activity, bytes)), 0xFF7BD88F));
                } catch (Exception e) {
                    done(() -> message(context.getString(R.string.export_failed, e.getMessage()), 0xFFFF6B5A));
                }
            } else {
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                    // On success the staged summary is stored, the old status line cleared and the
                    // confirmation page shown, all on the UI thread.
                    SaveTransfer.Staged s = SaveTransfer.stage(in);
                    done(() -> {
                        staged = s;
                        saveMessage = null;
                        show(IMPORT);
                    });
                } catch (Exception e) {
                    done(() -> message(context.getString(R.string.import_failed, e.getMessage()), 0xFFFF6B5A));
                }
            }
        }, "noitadroid-saves").start();
        return true;
    }

    /**
     * Clears busy on the UI thread before running r, so r itself may close the menu or rebuild
     * pages.
     */
    private void done(Runnable r) {
        activity.runOnUiThread(() -> {
            busy = false;
            r.run();
        });
    }

    /**
     * The text is always stored; the page is rebuilt only when the main page is showing, and
     * otherwise the message appears the next time the main page is rendered.
     */
    private void message(CharSequence text, int color) {
        saveMessage = text;
        saveColor = color;
        if (shown && page == MAIN) {
            render();
            focusFirst();
        }
    }

    // --- widgets ------------------------------------------------------------------------------------

    private void section(int label) {
        content.addView(Ui.text(activity, context.getString(label), 15, 0xFFF4EFE6, true),
            Ui.full(0, dp(18), 0, 0));
    }

    private void hint(String text) {
        content.addView(Ui.text(activity, text, 13, 0xFFB3ADBF, false),
            Ui.full(0, dp(4), 0, 0));
    }

    /**
     * Resolves the label through the current context so it follows the language toggle.
     */
    private Button button(int label, View.OnClickListener l) {
        return Ui.button(activity, context.getString(label), l);
    }

    private Button button(String label, View.OnClickListener l) {
        return Ui.button(activity, label, l);
    }

    /**
     * Puts the buttons in one row with equal widths and an 8 dp gap before each button after the
     * first.
     */
    private void buttons(Button... bs) {
        LinearLayout row = new LinearLayout(activity);
        for (int i = 0; i < bs.length; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (i > 0) {
                lp.leftMargin = dp(8);
            }
            row.addView(bs[i], lp);
        }
        content.addView(row, Ui.full(0, dp(8), 0, 0));
    }

    /**
     * Posted so it runs after the rebuilt views are attached and laid out.
     */
    private void focusFirst() {
        content.post(() -> {
            View first = firstButton(content);
            if (first != null) {
                first.requestFocus();
            }
        });
    }

    /**
     * Searches depth-first in child order and returns the first Button it meets, or null if the
     * tree has none.
     */
    private static View firstButton(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof Button) {
                return v;
            }
            if (v instanceof ViewGroup) {
                View inner = firstButton((ViewGroup) v);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    private int dp(float v) {
        return Ui.dp(activity, v);
    }
}

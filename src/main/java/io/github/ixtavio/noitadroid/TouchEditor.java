/*
 * Shows an editing bar over the game layer that lets the player resize or hide the control
 * TouchOverlay reports as selected, and finish editing. show switches the overlay into editing
 * mode with selected as its callback, and every action redraws the bar through selected. resize
 * and hideSelected take the selection from touch, change the Control, persist it through
 * TouchControls and invalidate the overlay. The constructor leaves the bar hidden with empty Hide
 * and Done labels, so show must run before the bar is meaningful.
 */
package io.github.ixtavio.noitadroid;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The layout editor: a bar with the selected control's name, resize
 *  buttons, and hide/done. */
final class TouchEditor {
    private final Activity activity;
    /**
     * Replaced in show; all bar strings are read from whichever context is current.
     */
    private Context context;
    private final TouchControls controls;
    private final TouchOverlay touch;
    private final LinearLayout bar;
    private final TextView name;
    private final Button less, more, hide, done;

    TouchEditor(Activity activity, FrameLayout parent, TouchControls controls,
                TouchOverlay touch, Runnable onDone) {
        this.activity = activity;
        this.controls = controls;
        this.touch = touch;
        this.context = activity;
        bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Ui.dp(activity, 8);
        bar.setPadding(pad * 2, pad, pad, pad);
        bar.setBackground(Ui.rounded(activity, 0xf2141119, 0, 0));
        bar.setClickable(true); // keep taps from passing through the bar
        bar.setVisibility(View.GONE);

        name = Ui.text(activity, "", 14, 0xfff4efe6, true);
        less = Ui.button(activity, "−", v -> resize(-1));
        more = Ui.button(activity, "+", v -> resize(1));
        hide = Ui.button(activity, "", v -> hideSelected());
        // Done only runs the caller's callback and doesn't call hide itself.
        done = Ui.button(activity, "", v -> onDone.run());

        bar.addView(name, Ui.wrap(0, 0, pad, 0));
        for (Button button : new Button[] { less, more, hide, done }) {
            bar.addView(button, Ui.wrap(pad / 2, 0, 0, 0));
        }
        parent.addView(bar, placed(Gravity.TOP));
    }

    /**
     * Built fresh on each call so switching between top and bottom replaces the gravity. Both
     * margins are set so either edge gets the 6 dp gap.
     */
    private FrameLayout.LayoutParams placed(int vertical) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                vertical | Gravity.CENTER_HORIZONTAL);
        p.topMargin = p.bottomMargin = Ui.dp(activity, 6);
        return p;
    }

    void show(Context overlayContext) {
        context = overlayContext;
        hide.setText(context.getString(R.string.touch_edit_hide));
        done.setText(context.getString(R.string.touch_edit_done));
        touch.setEditing(true, this::selected);
        // Starts with the hint text and the resize and hide buttons hidden.
        selected(null);
        bar.setVisibility(View.VISIBLE);
        // Gives Done the focus, so key navigation starts there.
        done.requestFocus();
    }

    void hide() {
        bar.setVisibility(View.GONE);
        touch.setEditing(false, null);
    }

    private void selected(TouchControls.Control control) {
        boolean picked = control != null;
        // The scale is shown as a percentage, for example 1.3 becomes 130.
        name.setText(picked
                ? context.getString(R.string.touch_edit_selected,
                        context.getString(control.label), Math.round(control.scale * 100))
                : context.getString(R.string.touch_edit_hint));
        less.setVisibility(picked ? View.VISIBLE : View.GONE);
        more.setVisibility(picked ? View.VISIBLE : View.GONE);
        hide.setVisibility(picked ? View.VISIBLE : View.GONE);
        if (picked) {
            // Move the bar to the bottom when the selection sits in the top third.
            View parent = (View) bar.getParent();
            // Example: a parent 900 px tall with control.y 0.2 gives 180 < 300, so the bar moves
            // to the bottom. A parent of height 0 gives 0 < 0, which is false, so the bar stays at
            // the top.
            int edge = control.y * parent.getHeight() < parent.getHeight() / 3f
                    ? Gravity.BOTTOM : Gravity.TOP;
            bar.setLayoutParams(placed(edge));
        }
    }

    private void resize(int steps) {
        TouchControls.Control control = touch.selected();
        if (control == null) return;
        controls.changeScale(control, steps);
        touch.keepOnScreen(control);
        // changeScale has already saved the control; this second save persists whatever position
        // keepOnScreen leaves.
        controls.save(control);
        touch.invalidate();
        selected(control);
    }

    private void hideSelected() {
        TouchControls.Control control = touch.selected();
        if (control == null) return;
        control.shown = false;
        controls.save(control);
        touch.invalidate();
        // setEditing is called again with the same callback, and the bar goes back to the hint
        // with its buttons hidden.
        touch.setEditing(true, this::selected);
        selected(null);
    }
}

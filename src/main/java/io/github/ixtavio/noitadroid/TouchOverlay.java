package io.github.ixtavio.noitadroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.libsdl.app.NoitaHaptics;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLControllerManager;

/**
 * Draws the on-screen controls over the game and turns fingers into input: fingers on a
 * control drive a virtual SDL gamepad, any other finger drives the mouse. Hides itself
 * while a physical gamepad is connected (in automatic mode), polls the game for the
 * current screen and shows only the controls that screen needs, and holds short taps
 * down long enough for the game to read them.
 */
final class TouchOverlay extends View {

    /* The virtual SDL joystick fed by the on-screen controls. */
    private static final int PAD = 0x4E440001;
    private static final int PAD_VENDOR = 0x1209, PAD_PRODUCT = 0x4E44;
    /** Axis mask: the six axes below. */
    private static final int PAD_AXES = 0x3F;
    /** Button mask: the first fifteen buttons. */
    private static final int PAD_BUTTONS = 0x7FFF;
    private static final int AXIS_LX = 0, AXIS_LY = 1, AXIS_RX = 2, AXIS_RY = 3,
                             AXIS_LT = 4, AXIS_RT = 5;
    /** Upward push on the move stick past which it turns flying on. */
    private static final float MOVE_FLY = 0.5f;
    /** Move stick deadzones: sideways, and downward. */
    private static final float MOVE_WALK = 0.25f, MOVE_DOWN = 0.75f;
    /** Aim stick: deadzone, lowest axis level past it, and fire threshold. */
    private static final float AIM_DEAD = .15f, AIM_LEAST = .6f, AIM_FIRE = .55f;
    private static final int MAX_POINTERS = 32;
    /** Shortest press sent to the game; hover time before a mouse finger presses. */
    private static final long MIN_PRESS_MS = 100, MOUSE_HOVER_MS = 70;
    /** How often the game screen is polled. */
    private static final long POLL_MS = 100;
    private static final float HIT_MARGIN = 1.15f;   // extra grab area so small pads stay tappable

    private final TouchControls controls;
    private final Paint paint = new Paint();
    private final Paint frame = new Paint();     // selection / edit-mode border
    private final RectF rect = new RectF();
    private final Map<String, Bitmap> sprites = new HashMap<>();
    private final TouchControls.Control[] held = new TouchControls.Control[MAX_POINTERS];
    private final Map<TouchControls.Control, float[]> knobs = new HashMap<>();
    /** When each button was pressed. */
    private final Map<TouchControls.Control, Long> pressedAt = new HashMap<>();
    /** Releases held back until the press has lasted MIN_PRESS_MS. */
    private final Map<TouchControls.Control, Runnable> pendingUp = new HashMap<>();
    private final Runnable attachRunnable = this::attachPad;
    private final Runnable pollRunnable = this::poll;
    private final GameState game = new GameState();
    private GameState.Screen screen = GameState.Screen.MENU;
    private final Runnable pressDown = this::touchDown;
    private final Runnable pressUp = this::touchUp;

    private final InputManager input;
    private final InputManager.InputDeviceListener devices;
    private final int cell, frameWidth;

    private boolean active, editing, padAdded;
    private boolean stickFlies, buttonFlies;   // who turned fly mode on
    /** Pointer id driving the mouse, or -1. */
    private int mouseFinger = -1;
    private boolean mousePending, mouseDown;   // pending: press scheduled, not yet sent to SDL
    private long mouseDownAt;
    private float mouseX, mouseY;
    private TouchControls.Control selected;
    private float dragX, dragY;
    private Consumer<TouchControls.Control> onSelect;

    TouchOverlay(Context c, TouchControls controls) {
        super(c);
        this.controls = controls;
        input = (InputManager) c.getSystemService(Context.INPUT_SERVICE);
        devices = new InputManager.InputDeviceListener() {
            @Override public void onInputDeviceAdded(int id) { refresh(); }
            @Override public void onInputDeviceRemoved(int id) { refresh(); }
            @Override public void onInputDeviceChanged(int id) { refresh(); }
        };
        input.registerInputDeviceListener(devices, new Handler(Looper.getMainLooper()));
        // One texel is at least 2 physical pixels.
        cell = Math.max(2, Ui.dp(c, 1.25f));   // one sprite texel in physical pixels
        frameWidth = Ui.dp(c, 2);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(frameWidth);
        frame.setColor(0xFFFFCF66);
        setFocusable(false);
        refresh();
    }

    boolean isActive() {
        return active;
    }

    /** True when a real (non-virtual) gamepad or joystick is connected. */
    private static boolean gamepadConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            // Virtual devices are not counted as a connected gamepad.
            if (d != null && !d.isVirtual()
                    && ((d.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                    || (d.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)) {
                return true;
            }
        }
        return false;
    }

    void refresh() {
        int mode = controls.mode();
        // ON: always shown; AUTO: shown while no gamepad is connected.
        active = mode == TouchControls.ON
                || mode == TouchControls.AUTO && !gamepadConnected();
        // poll() re-posts itself, so any running chain is cancelled first. Without this, each
        // refresh would start another polling loop.
        removeCallbacks(pollRunnable);
        if (active) {
            attachPad();
            poll();
        } else {
            // Fingers on screen when a gamepad shows up must not stay down.
            for (int id = 0; id < held.length; id++) {
                if (held[id] != null) {
                    fireUp(held[id]);
                    held[id] = null;
                }
            }
            // The pad is detached only after the held controls are released, so their release
            // events still reach it.
            detachPad();
        }
        setVisibility(active || editing ? VISIBLE : INVISIBLE);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        input.unregisterInputDeviceListener(devices);
        removeCallbacks(pollRunnable);
        removeCallbacks(attachRunnable);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            refresh();
        } else {
            removeCallbacks(pollRunnable);
        }
    }

    /** Polls the game's current screen and redraws when it changes. */
    private void poll() {
        GameState.Screen now = game.read();
        if (now != screen) {
            screen = now;
            invalidate();
        }
        postDelayed(pollRunnable, POLL_MS);
    }

    /** Whether a control is shown: always while editing, otherwise by game screen. */
    private boolean present(TouchControls.Control k) {
        if (!k.shown) {
            return false;
        }
        return editing || screen == GameState.Screen.PLAY
                || screen == GameState.Screen.INVENTORY && controls.closesInventory(k);
    }

    private void attachPad() {
        removeCallbacks(attachRunnable);
        // Safe to call repeatedly: the pad is added at most once and only while active.
        if (padAdded || !active) {
            return;
        }
        // The engine hasn't rendered a frame yet: try again shortly.
        if (NoitaActivity.nativeFrames() == 0) {
            postDelayed(attachRunnable, 500);
            return;
        }
        // Sends fifteen buttons (PAD_BUTTONS) and six axes (PAD_AXES), matching the AXIS_ indices
        // above.
        SDLControllerManager.nativeAddJoystick(PAD, "noitadroid touch controls",
                "noitadroid-touch", PAD_VENDOR, PAD_PRODUCT, false,
                PAD_BUTTONS, 6, PAD_AXES, 0, 0);
        padAdded = true;
    }

    private void detachPad() {
        removeCallbacks(attachRunnable);
        if (!padAdded) {
            return;
        }
        SDLControllerManager.nativeRemoveJoystick(PAD);
        padAdded = false;
    }

    /**
     * Handles a touch on the game surface: fingers on controls press them, another
     * finger drives the mouse.
     */
    boolean onGameTouch(MotionEvent ev) {
        if (!ev.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)) {
            return false;          // non-touchscreen events pass through
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts with no fingers down, so anything still held from a gesture
                // that never ended is released first.
                releaseAll();
                down(ev, 0);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                down(ev, ev.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                // One ACTION_MOVE carries every pointer, so each one is updated.
                for (int i = 0; i < ev.getPointerCount(); i++) {
                    move(ev, i);
                }
                break;
            case MotionEvent.ACTION_UP:
                up(ev.getPointerId(0));
                break;
            case MotionEvent.ACTION_POINTER_UP:
                up(ev.getPointerId(ev.getActionIndex()));
                break;
            case MotionEvent.ACTION_CANCEL:
                for (int i = 0; i < ev.getPointerCount(); i++) {
                    up(ev.getPointerId(i));
                }
                break;
        }
        // Every touchscreen event is consumed here, including fingers that are ignored.
        return true;
    }

    private void down(MotionEvent ev, int i) {
        int id = ev.getPointerId(i);
        // Pointer ids index held[], so ids of MAX_POINTERS or more are ignored.
        if (id >= MAX_POINTERS) {
            return;
        }
        float x = ev.getX(i), y = ev.getY(i);
        // While inactive no control can be hit, and a free finger drives the mouse.
        TouchControls.Control k = active ? hit(x, y) : null;
        if (k != null) {
            held[id] = k;
            fireDown(k);
            if (k.isStick()) {
                moveStick(k, x, y);
            }
            invalidate();
        } else if (mouseFinger < 0) {
            // Not on a control: this finger becomes the mouse, pressing after a short hover.
            endMouse();
            mouseFinger = id;
            moveMouse(x, y);
            mousePending = true;
            // The hover lets the game see the cursor at the new spot before the button goes down.
            postDelayed(pressDown, MOUSE_HOVER_MS);
        }
    }

    private void move(MotionEvent ev, int i) {
        int id = ev.getPointerId(i);
        if (id >= MAX_POINTERS) {
            return;
        }
        if (id == mouseFinger) {
            moveMouse(ev.getX(i), ev.getY(i));
        } else if (held[id] != null && held[id].isStick()) {
            moveStick(held[id], ev.getX(i), ev.getY(i));
        }
    }

    private void up(int id) {
        if (id >= MAX_POINTERS) {
            return;
        }
        if (id == mouseFinger) {
            mouseFinger = -1;
            if (mouseDown) {
                // Keep the button down for at least the minimum press.
                postDelayed(pressUp, Math.max(0,
                        mouseDownAt + MIN_PRESS_MS - SystemClock.uptimeMillis()));
            }
        } else if (held[id] != null) {
            fireUp(held[id]);
            held[id] = null;
            invalidate();
        }
    }

    private void moveMouse(float x, float y) {
        mouseX = x;
        mouseY = y;
        // While the button is down, movement is reported as a drag; otherwise it is a hover.
        SDLActivity.onNativeMouse(mouseDown ? 1 : 0,
                mouseDown ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_HOVER_MOVE,
                ScaledSurface.x(x), ScaledSurface.y(y), false);
    }

    private void touchDown() {
        mousePending = false;
        mouseDown = true;
        mouseDownAt = SystemClock.uptimeMillis();
        SDLActivity.onNativeMouse(
                1, MotionEvent.ACTION_DOWN, ScaledSurface.x(mouseX), ScaledSurface.y(mouseY), false);
        // The finger was lifted during the hover, so up() saw mouseDown false and scheduled
        // nothing. The release has to be posted here.
        if (mouseFinger < 0) {
            // The finger is already lifted: release after the minimum press.
            postDelayed(pressUp, MIN_PRESS_MS);
        }
    }

    private void touchUp() {
        mouseDown = false;
        SDLActivity.onNativeMouse(
                0, MotionEvent.ACTION_UP, ScaledSurface.x(mouseX), ScaledSurface.y(mouseY), false);
    }

    private void endMouse() {
        removeCallbacks(pressDown);
        removeCallbacks(pressUp);
        if (mousePending) {
            touchDown();           // send the pending press before releasing
        }
        // Removed a second time: when the finger is already gone, touchDown above posts its own
        // delayed release, and the touchUp below must be the only one.
        removeCallbacks(pressUp);
        if (mouseDown) {
            touchUp();
        }
    }

    private void fireDown(TouchControls.Control k) {
        // Sticks have no button. Their axes come from moveStick.
        if (k.isStick()) {
            return;
        }
        // A re-tap inside the minimum press: the earlier release is run now so down and up still
        // alternate. Otherwise the old delayed release would cut the new press short.
        Runnable pending = pendingUp.remove(k);
        if (pending != null) {
            // A re-tap: flush the earlier release first.
            removeCallbacks(pending);
            pending.run();
        }
        pressedAt.put(k, SystemClock.uptimeMillis());
        if (k.kind == TouchControls.Kind.FLY) {
            // The fly button drives the left trigger through setFlying instead of a pad button.
            setFlying(stickFlies, true);      // the stick keeps its own vote
        } else {
            SDLControllerManager.onNativePadDown(PAD, k.code);
        }
        if (NoitaHaptics.enabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    private void fireUp(TouchControls.Control k) {
        switch (k.kind) {
            case MOVE:
                axis(AXIS_LX, 0);
                axis(AXIS_LY, 0);
                // Retract the stick's vote, keep the button's.
                setFlying(false, buttonFlies);
                knobs.remove(k);
                break;
            case AIM:
                axis(AXIS_RX, 0);
                axis(AXIS_RY, 0);
                trigger(AXIS_RT, false);
                knobs.remove(k);
                break;
            default:
                Runnable up = () -> {
                    pendingUp.remove(k);
                    if (k.kind == TouchControls.Kind.FLY) {
                        setFlying(stickFlies, false);    // the button's vote retracts
                    } else {
                        SDLControllerManager.onNativePadUp(PAD, k.code);
                    }
                };
                // fireDown always records a time for non-stick controls, and sticks never reach
                // this branch, so the lookup has a value.
                long heldFor = SystemClock.uptimeMillis() - pressedAt.get(k);
                if (heldFor >= MIN_PRESS_MS) {
                    up.run();
                } else {
                    pendingUp.put(k, up);
                    // Example: released after 30 ms, the up is sent 70 ms later. A re-tap before
                    // then flushes it in fireDown.
                    postDelayed(up, MIN_PRESS_MS - heldFor);
                }
                break;
        }
    }

    /** Triggers are either fully pressed or fully released. */
    private static void trigger(int axis, boolean down) {
        // Axis value -1 is fully released and 1 is fully pressed.
        axis(axis, down ? 1 : -1);
    }

    /** Flying is on while either the move stick or the fly button asks for it. */
    private void setFlying(boolean fromStick, boolean fromButton) {
        stickFlies = fromStick;
        buttonFlies = fromButton;
        // The left trigger means flying.
        trigger(AXIS_LT, fromStick || fromButton);
    }

    private void moveStick(TouchControls.Control k, float x, float y) {
        float r = sizePx(k) / 2f;
        // Offsets are in stick radii from the control's centre. Example: radius 100 px, finger 150
        // px right of centre, so dx is 1.5 before clamping.
        float dx = (x - k.x * getWidth()) / r, dy = (y - k.y * getHeight()) / r;
        float len = (float) Math.hypot(dx, dy);
        // Pushing past the rim keeps the direction but caps the length at 1.
        if (len > 1) {
            dx /= len;
            dy /= len;
            len = 1;
        }
        knobs.put(k, new float[]{dx, dy});
        if (k.kind == TouchControls.Kind.MOVE) {
            // Sideways is full or nothing; a small downward push reads as none; a strong
            // upward push turns on flying.
            axis(AXIS_LX, Math.abs(dx) < MOVE_WALK ? 0 : Math.signum(dx));
            // Positive dy points down. Upward pushes pass through unchanged; downward pushes below
            // MOVE_DOWN give 0.
            axis(AXIS_LY, dy > 0 && dy < MOVE_DOWN ? 0 : dy);
            // Only the stick's vote changes; the fly button's vote is kept.
            setFlying(dy < -MOVE_FLY, buttonFlies);
        } else if (len < AIM_DEAD) {
            axis(AXIS_RX, 0);
            axis(AXIS_RY, 0);
            trigger(AXIS_RT, false);
        } else {
            // Past the deadzone the aim level starts at AIM_LEAST; firing starts at AIM_FIRE.
            float level = AIM_LEAST + (1 - AIM_LEAST) * len;
            // dx / len is the unit direction; len is at least AIM_DEAD here, so the division is
            // never by zero.
            axis(AXIS_RX, dx / len * level);
            axis(AXIS_RY, dy / len * level);
            trigger(AXIS_RT, len >= AIM_FIRE);
        }
        invalidate();
    }

    private static void axis(int axis, float v) {
        SDLControllerManager.onNativeJoy(PAD, axis, v);
    }

    /** Releases every held control, flushes delayed releases and ends the mouse. */
    void releaseAll() {
        for (int id = 0; id < held.length; id++) {
            if (held[id] != null) {
                fireUp(held[id]);
                held[id] = null;
            }
        }
        // Copied: each release removes itself from the map.
        for (Runnable pending : new ArrayList<>(pendingUp.values())) {
            removeCallbacks(pending);
            pending.run();
        }
        // The mouse finger counts as lifted, so a pending press is sent and released at once.
        mouseFinger = -1;
        endMouse();
        invalidate();
    }

    void setEditing(boolean editing, Consumer<TouchControls.Control> onSelect) {
        this.editing = editing;
        this.onSelect = onSelect;
        selected = null;
        refresh();
    }

    TouchControls.Control selected() {
        return selected;
    }

    /** Keeps the whole control inside the view. */
    void keepOnScreen(TouchControls.Control k) {
        float r = sizePx(k) / 2;
        // Example: width 1000, radius 50, x 0.98. The centre is clamped from 980 to 950, giving
        // 0.95.
        k.x = clampFraction(k.x * getWidth(), r, getWidth());
        k.y = clampFraction(k.y * getHeight(), r, getHeight());
    }

    private static float clampFraction(float pos, float radius, int extent) {
        // Math.max(extent, 1) avoids dividing by zero before the view has a size.
        return Math.max(radius, Math.min(extent - radius, pos)) / Math.max(extent, 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!editing) {
            // Game touches arrive through onGameTouch instead.
            return false;          // touches are only handled here while editing
        }
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selected = hit(x, y);
                if (selected != null) {
                    // The offset keeps the grabbed point under the finger while dragging.
                    dragX = selected.x * getWidth() - x;
                    dragY = selected.y * getHeight() - y;
                }
                onSelect.accept(selected);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (selected != null) {
                    selected.x = (dragX + x) / getWidth();
                    selected.y = (dragY + y) / getHeight();
                    keepOnScreen(selected);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (selected != null) {
                    // The position is saved only when the finger lifts, not on every move.
                    controls.save(selected);
                    onSelect.accept(selected);
                }
                break;
        }
        return true;
    }

    /* ----------------------------------------------------------- rendering */

    private float sizePx(TouchControls.Control k) {
        // Size in pixels is the control's dp size times its own scale times the global size
        // setting.
        return Ui.dp(getContext(), k.sizeDp) * k.scale * controls.size();
    }

    private TouchControls.Control hit(float x, float y) {
        TouchControls.Control best = null;
        // Distances are in control radii, so a control is hit within 1.15 radii of its centre.
        // Where controls overlap, the one with the closest relative centre wins.
        float bestDist = HIT_MARGIN;
        for (TouchControls.Control k : controls.all) {
            if (!present(k)) {
                continue;
            }
            float d = (float) Math.hypot(x - k.x * getWidth(), y - k.y * getHeight())
                    / (sizePx(k) / 2);
            if (d < bestDist) {      // nearest centre relative to size wins
                bestDist = d;
                best = k;
            }
        }
        return best;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setFilterBitmap(false);        // pixel art stays pixel art
        // Opacity is a percentage; example: 50 gives alpha 127.
        int alpha = controls.opacity() * 255 / 100;
        for (TouchControls.Control k : controls.all) {
            if (!present(k)) {
                continue;
            }
            boolean fired = !editing && isHeld(k);
            // Held controls are drawn 60 alpha steps brighter, capped at 255.
            paint.setAlpha(fired ? Math.min(255, alpha + 60) : alpha);
            int grid = gridSize(k);
            float cx = k.x * getWidth(), cy = k.y * getHeight();
            draw(canvas, sprite(k, grid, fired), cx, cy, grid);
            float[] knob = knobs.get(k);
            if (k.isStick()) {
                // "| 1" makes the knob size odd so it has a centre texel. Example: grid 25 gives
                // 10, then 11.
                int knobGrid = grid * 2 / 5 | 1;
                // The knob moves up to 70% of half the base sprite's width.
                float travel = cell * grid / 2f;
                draw(canvas, knobSprite(k, knobGrid, fired),
                        cx + (knob == null ? 0 : knob[0] * travel * .7f),
                        cy + (knob == null ? 0 : knob[1] * travel * .7f), knobGrid);
            }
            if (editing && k == selected) {
                // The frame sits frameWidth outside the sprite.
                float r = grid * cell / 2f + frameWidth;
                rect.set(cx - r, cy - r, cx + r, cy + r);
                canvas.drawRect(rect, frame);
            }
        }
    }

    private boolean isHeld(TouchControls.Control k) {
        for (TouchControls.Control h : held) {
            if (h == k) {
                return true;
            }
        }
        return false;
    }

    /** Sprite size in texels, at least 9. */
    private int gridSize(TouchControls.Control k) {
        // Example: 100 px at cell 3 gives a 33-texel sprite.
        return Math.max(9, Math.round(sizePx(k) / cell));
    }

    /** Blits on the sprite's own texel grid, at whole-pixel positions. */
    private void draw(Canvas canvas, Bitmap b, float cx, float cy, int grid) {
        float half = grid * cell / 2f;
        // Rounding the corner to whole pixels, with a whole-pixel size, keeps every texel the same
        // width on screen.
        float left = Math.round(cx - half), top = Math.round(cy - half);
        rect.set(left, top, left + grid * cell, top + grid * cell);
        canvas.drawBitmap(b, null, rect, paint);
    }

    private Bitmap sprite(TouchControls.Control k, int grid, boolean fired) {
        // One bitmap is cached per control, texel size and pressed state.
        return sprites.computeIfAbsent(k.id + "/" + grid + "/" + fired,
                key -> makeSprite(k, grid, fired));
    }

    private Bitmap knobSprite(TouchControls.Control k, int grid, boolean fired) {
        return sprites.computeIfAbsent(k.id + "/knob/" + grid + "/" + fired,
                key -> makeKnob(k, grid, fired));
    }

    /* --------------------------------------------------------- pixel sprites */

    private static final int OUTLINE = 0xFF140B1E;
    private static final int FILL = 0xB01A1222, FILL_PRESSED = 0xF0FF8A3A;
    private static final int RING = 0xFFFFDD73, RING_DIM = 0xFFA08A5C;
    /** Icon colour ramp, applied by row from the top. */
    private static final int[] RAMP = {
        0xFFFFF4C4, 0xFFFFDD73, 0xFFFFB443, 0xFFFF8A3A, 0xFFF2603F
    };
    private static final int ICON_PRESSED = 0xFF2A1638;
    private static final int STICK_FILL = 0x661A1222;

    private static Bitmap makeSprite(TouchControls.Control k, int grid, boolean fired) {
        int[] px = new int[grid * grid];
        boolean stick = k.isStick();
        disc(px, grid, grid / 2f, stick ? (fired ? RING : RING_DIM) : fired ? RAMP[0] : RING,
                stick ? STICK_FILL : fired ? FILL_PRESSED : FILL);
        if (k.kind == TouchControls.Kind.MOVE) {
            chevrons(px, grid);
        } else if (k.kind == TouchControls.Kind.AIM) {
            /* A dashed ring at the fire threshold's radius. */
            dashedRing(px, grid, grid / 2f * AIM_FIRE, fired ? RAMP[4] : RING_DIM);
        } else if (k.icon != null) {
            icon(px, grid, k.icon, fired ? ICON_PRESSED : 0);
        }
        return bitmap(px, grid);
    }

    private static Bitmap makeKnob(TouchControls.Control k, int grid, boolean fired) {
        int[] px = new int[grid * grid];
        disc(px, grid, grid / 2f, fired ? RAMP[0] : RING, fired ? FILL_PRESSED : FILL);
        if (k.icon != null) {
            icon(px, grid, k.icon, fired ? ICON_PRESSED : 0);
        }
        return bitmap(px, grid);
    }

    private static Bitmap bitmap(int[] px, int grid) {
        Bitmap b = Bitmap.createBitmap(grid, grid, Bitmap.Config.ARGB_8888);
        b.setPixels(px, 0, grid, 0, 0, grid, grid);
        return b;
    }

    /** Filled disc: outline at the edge, then a ring colour, then the fill. */
    private static void disc(int[] px, int grid, float radius, int ringColor, int fillColor) {
        for (int y = 0; y < grid; y++) {
            for (int x = 0; x < grid; x++) {
                // Distances are taken from texel centres, hence the +.5.
                float d = (float) Math.hypot(x + .5f - grid / 2f, y + .5f - grid / 2f);
                if (d > radius) {
                    continue;
                }
                // The outermost texel band is the outline, the next band is the ring, and the rest
                // is fill.
                px[y * grid + x] = d > radius - 1 ? OUTLINE
                        : d > radius - 2 ? ringColor : fillColor;
            }
        }
    }

    private static void dashedRing(int[] px, int grid, float radius, int color) {
        for (int y = 0; y < grid; y++) {
            for (int x = 0; x < grid; x++) {
                float dx = x + .5f - grid / 2f, dy = y + .5f - grid / 2f;
                // Keeps texels whose centres lie within half a texel of the radius.
                if (Math.abs(Math.hypot(dx, dy) - radius) > .5) {
                    continue;
                }
                // Splits the circle into 24 sectors of 15 degrees and fills every other one,
                // giving 12 dashes.
                if ((int) ((Math.atan2(dy, dx) + Math.PI) / (Math.PI / 12)) % 2 == 0) {
                    px[y * grid + x] = color;
                }
            }
        }
    }

    /** Arrow marks on the four cardinals. */
    private static void chevrons(int[] px, int grid) {
        // Example: grid 28 gives arm 2 and centre 9, so each tip sits 9 texels from the middle.
        int arm = Math.max(2, grid / 14), centre = grid / 2 - 3 - arm;
        for (int dir = 0; dir < 4; dir++) {
            for (int i = 0; i < arm * 2; i++) {
                // across runs from -centre at the tip outward as along moves away from zero,
                // making a V that points to the rim.
                int along = i - arm, across = -centre + Math.abs(along);
                for (int depth = 0; depth < 2; depth++) {
                    // dir 0 points up, 1 left, 2 down and 3 right; depth makes each stroke two
                    // texels thick.
                    int ax = dir == 0 ? along : dir == 1 ? -across - depth : dir == 2 ? along : across + depth;
                    int ay = dir == 0 ? across + depth : dir == 1 ? along : dir == 2 ? -across - depth : along;
                    int x = grid / 2 + ax, y = grid / 2 + ay;
                    if (x >= 0 && x < grid && y >= 0 && y < grid) {
                        px[y * grid + x] = RAMP[1];
                    }
                }
            }
        }
    }

    /** Draws '#' art centred, scaled by a whole factor; colour 0 means the ramp by row. */
    private static void icon(int[] px, int grid, String[] art, int color) {
        // Expects at least one row, all as wide as the first.
        int h = art.length, w = art[0].length();
        // The longer side of the art fills about 62% of the sprite. Example: grid 33 with art 8
        // wide gives round(2.56) = 3.
        int scale = Math.max(1, Math.round(grid * .62f / Math.max(w, h)));
        int ox = (grid - w * scale) / 2, oy = (grid - h * scale) / 2;
        for (int r = 0; r < h; r++) {
            // Example: 8 rows, row 7 gives (4 * 7) / 8 = 3, so RAMP[3].
            int ink = color != 0 ? color : RAMP[Math.min((RAMP.length - 1) * r / h, RAMP.length - 1)];
            for (int c = 0; c < w; c++) {
                if (art[r].charAt(c) != '#') {
                    continue;
                }
                for (int sy = 0; sy < scale; sy++) {
                    for (int sx = 0; sx < scale; sx++) {
                        int x = c * scale + ox + sx, y = r * scale + oy + sy;
                        if (x >= 0 && x < grid && y >= 0 && y < grid) {
                            px[y * grid + x] = ink;
                        }
                    }
                }
            }
        }
    }
}

/*
 * Plays NoitaActivity with the touch overlay and checks how it feeds SDL. Controls press keys and
 * move axes on the virtual pad PAD in SDLControllerManager, while touches away from the controls
 * move and click the SDL mouse. The helpers look controls up by id in a fresh TouchControls and
 * turn their fractional positions into overlay pixels. Tests also use the drawer menu, opened by
 * DrawerTest.drag, to change touch mode, edit the layout and switch vibration. Some then open a
 * new game activity to see what was kept.
 */
package io.github.ixtavio.noitadroid;

import static io.github.ixtavio.noitadroid.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLControllerManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.InputDeviceBuilder;

@RunWith(RobolectricTestRunner.class)
public class TouchTest {
    /**
     * The device id under which the virtual pad appears in SDLControllerManager's joystick and key
     * maps.
     */
    private static final int PAD = 0x4E440001;

    /** The game with its touch controls shown for play. */
    private static NoitaActivity playing() {
        NoitaActivity a = game();
        // The virtual pad appears only after the game starts, so the test waits for it before
        // touching.
        until(() -> SDLControllerManager.joysticks.containsKey(PAD));
        // Past a poll of the game's screen, which shows the controls for play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return a;
    }

    private static TouchOverlay overlay(NoitaActivity a) {
        return find(a.getWindow().getDecorView(), TouchOverlay.class);
    }

    /** Where control `id` sits on the screen, and its radius. */
    private static float[] at(NoitaActivity a, String id) {
        // Position is the fraction times the overlay size. The radius is half the control's dp
        // size in pixels times its scale. For example, x 0.9 on a 1000-pixel overlay sits at 900.
        TouchOverlay o = overlay(a);
        for (TouchControls.Control k : new TouchControls(a).all)
            if (k.id.equals(id))
                return new float[] {k.x * o.getWidth(), k.y * o.getHeight(), Ui.dp(a, k.sizeDp) * k.scale / 2};
        throw new AssertionError(id);
    }

    private static Set<Integer> padKeys() {
        // A missing pad gives an empty set, so the assertions need no null check.
        return SDLControllerManager.padKeys.getOrDefault(PAD, Set.of());
    }

    private static TouchControls.Control control(NoitaActivity a, String id) {
        for (TouchControls.Control k : new TouchControls(a).all) if (k.id.equals(id)) return k;
        throw new AssertionError(id);
    }

    @Test
    public void controlsDriveTheVirtualPadAndAFreeFingerTheMouse() {
        NoitaActivity a = playing();
        float[] kick = at(a, "kick");
        touch(a, MotionEvent.ACTION_DOWN, kick[0], kick[1]);
        assertTrue(padKeys().contains(KeyEvent.KEYCODE_BUTTON_B));
        // A quick tap still holds B for a minimum time after release, and then lets it go.
        touch(a, MotionEvent.ACTION_UP, kick[0], kick[1]);
        assertTrue("held for the minimum press", padKeys().contains(KeyEvent.KEYCODE_BUTTON_B));
        until(() -> !padKeys().contains(KeyEvent.KEYCODE_BUTTON_B));

        float[] move = at(a, "move");
        touch(a, MotionEvent.ACTION_DOWN, move[0], move[1]);
        // Dragging the stick right by its full radius sets axis 0 to 1, and lifting the finger
        // centres it at 0.
        touch(a, MotionEvent.ACTION_MOVE, move[0] + move[2], move[1]);
        assertEquals(1f, SDLControllerManager.joysticks.get(PAD).axes[0], 0);
        touch(a, MotionEvent.ACTION_UP, move[0] + move[2], move[1]);
        assertEquals(0f, SDLControllerManager.joysticks.get(PAD).axes[0], 0);

        int presses = SDLActivity.mousePresses;
        // A touch away from every control becomes one mouse click at x 150, with all buttons
        // released afterwards.
        touch(a, MotionEvent.ACTION_DOWN, 150, 30);
        touch(a, MotionEvent.ACTION_UP, 150, 30);
        until(() -> SDLActivity.mousePresses == presses + 1 && SDLActivity.mouseButtons == 0);
        assertEquals(150f, SDLActivity.mouseX, 0.5f);

        DrawerTest.drag(a);
        click(a, R.string.menu_touch_edit);
        // Turns touch mode off, then closes the editor and the menu.
        click(a, s(a, R.string.touch_mode_off));
        key(a, KeyEvent.KEYCODE_BACK, 0);
        click(a, R.string.menu_resume);
        until(() -> !overlay(a).isShown() && !a.getWindow().getDecorView().findViewWithTag("lang").isShown());
        // With the mode off, the overlay hides, the pad is removed, and a touch on the kick spot
        // is a mouse click instead of a pad key.
        assertNull(SDLControllerManager.joysticks.get(PAD));
        touch(a, MotionEvent.ACTION_DOWN, kick[0], kick[1]);
        touch(a, MotionEvent.ACTION_UP, kick[0], kick[1]);
        until(() -> SDLActivity.mousePresses == presses + 2 && SDLActivity.mouseButtons == 0);
        assertTrue(padKeys().isEmpty());
    }

    @Test
    public void touchSettingsAreKeptAndResetLayoutKeepsModeAndOpacity() {
        NoitaActivity a = playing();
        DrawerTest.drag(a);
        click(a, R.string.menu_touch_edit);
        click(a, s(a, R.string.touch_mode_off));
        assertTrue(texts(a).contains(s(a, R.string.touch_state_off)));
        // Size goes up one step and opacity down one step. A ✓ suffix marks a shown control, so
        // kick is hidden and shown again, and throw is hidden.
        a.getWindow().getDecorView().findViewWithTag("size+").performClick();
        a.getWindow().getDecorView().findViewWithTag("opacity-").performClick();
        click(a, s(a, R.string.touch_kick) + "   ✓");
        click(a, s(a, R.string.touch_kick));
        click(a, s(a, R.string.touch_throw) + "   ✓");

        // A new game activity reads the same preferences back: mode off, size 1.1, opacity 50,
        // kick shown and throw hidden.
        NoitaActivity b = game();
        TouchControls kept = new TouchControls(b);
        assertEquals(TouchControls.OFF, kept.mode());
        assertEquals(1.1f, kept.size(), 0.001f);
        assertEquals(50, kept.opacity());
        assertTrue(control(b, "kick").shown);
        assertFalse(control(b, "throw").shown);
        DrawerTest.drag(b);
        click(b, R.string.menu_touch_edit);
        // Reset restores size and the shown controls, but keeps the mode and the opacity.
        click(b, R.string.touch_reset);
        kept = new TouchControls(b);
        assertEquals(1f, kept.size(), 0);
        assertTrue(control(b, "throw").shown);
        assertEquals(TouchControls.OFF, kept.mode());
        assertEquals(50, kept.opacity());
    }

    @Test
    public void editorSelectsDragsResizesAndHides() {
        NoitaActivity a = playing();
        DrawerTest.drag(a);
        click(a, R.string.menu_touch_edit);
        click(a, R.string.touch_edit);
        until(() -> texts(a).contains(s(a, R.string.touch_edit_hint)));
        float[] kick = at(a, "kick");
        // A touch in the editor selects kick, and the status shows its scale as 100.
        touch(a, MotionEvent.ACTION_DOWN, kick[0], kick[1]);
        assertTrue(texts(a).contains(s(a, R.string.touch_edit_selected, s(a, R.string.touch_kick), 100)));
        int width = overlay(a).getWidth();
        // Dragged past the right edge, kick is clamped so its whole circle stays inside: x =
        // (width − radius) / width. For example, width 1000 and radius 50 give 0.95.
        touch(a, MotionEvent.ACTION_MOVE, width + 100, kick[1]);
        touch(a, MotionEvent.ACTION_UP, width + 100, kick[1]);
        assertEquals((width - kick[2]) / width, control(a, "kick").x, 0.001f);
        // + adds one 0.1 step to the selected control's scale.
        click(a, "+");
        assertEquals(1.1f, control(a, "kick").scale, 0.001f);
        // Hiding the control clears the selection, and the editor hint shows again.
        click(a, R.string.touch_edit_hide);
        assertFalse(control(a, "kick").shown);
        assertTrue(texts(a).contains(s(a, R.string.touch_edit_hint)));
        click(a, R.string.touch_edit_done);
        until(() -> texts(a).contains(s(a, R.string.touch_title)));
    }

    @Test
    public void vibrationGatesTouchFeedbackAndTheGamesRumble() {
        NoitaActivity a = playing();
        Vibrator vibrator = a.getSystemService(Vibrator.class);
        float[] kick = at(a, "kick");
        touch(a, MotionEvent.ACTION_DOWN, kick[0], kick[1]);
        touch(a, MotionEvent.ACTION_UP, kick[0], kick[1]);
        // At first a tap gives no haptic feedback, and the game's rumble does not reach the
        // vibrator.
        assertEquals(-1, shadowOf(overlay(a)).lastHapticFeedbackPerformed());
        SDLControllerManager.hapticRun(PAD, 1f, 300);
        assertFalse(shadowOf(vibrator).isVibrating());

        DrawerTest.drag(a);
        // Clicking the item labelled with the off state turns vibration on. After that the overlay
        // gives VIRTUAL_KEY feedback, and a 300 ms rumble runs for 300 ms.
        click(a, R.string.vibration_off);
        click(a, R.string.menu_resume);
        until(() -> !a.getWindow().getDecorView().findViewWithTag("lang").isShown());
        touch(a, MotionEvent.ACTION_DOWN, kick[0], kick[1]);
        touch(a, MotionEvent.ACTION_UP, kick[0], kick[1]);
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(overlay(a)).lastHapticFeedbackPerformed());
        SDLControllerManager.hapticRun(PAD, 1f, 300);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void automaticModeHidesTheControlsWhileAGamepadIsConnected() {
        NoitaActivity a = playing();
        InputManager input = a.getSystemService(InputManager.class);
        // In automatic mode, a connected gamepad hides the overlay and removes the virtual pad.
        // Removing the gamepad brings both back.
        shadowOf(input).addInputDevice(InputDeviceBuilder.newBuilder().setId(5).setName("pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        // Robolectric tells no device listener: the overlay hears of it as its listener would.
        overlay(a).refresh();
        until(() -> !overlay(a).isShown() && !SDLControllerManager.joysticks.containsKey(PAD));
        shadowOf(input).removeInputDevice(5);
        overlay(a).refresh();
        until(() -> overlay(a).isShown() && SDLControllerManager.joysticks.containsKey(PAD));
    }
}

/*
 * Stand-in for SDL's controller manager (org.libsdl.app.SDLControllerManager), written from the
 * app's calls: the joysticks SDL knows, with their axes, and the pad keys held on each device,
 * in plain Java state; a rumble the game asks for goes to the haptic handler.
 */
package org.libsdl.app;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SDLControllerManager {
    /** A joystick added to SDL. */
    public static final class Joystick {
        public final String name;
        public final int buttonMask;
        public final float[] axes;

        Joystick(String name, int buttonMask, int axes) {
            this.name = name;
            this.buttonMask = buttonMask;
            this.axes = new float[axes];
        }
    }

    static SDLHapticHandler mHapticHandler = new SDLHapticHandler();

    public static final Map<Integer, Joystick> joysticks = new ConcurrentHashMap<>();
    /** The keys held on each device, by device id. */
    public static final Map<Integer, Set<Integer>> padKeys = new ConcurrentHashMap<>();

    public static int nativeAddJoystick(int deviceId, String name, String desc, int vendorId, int productId,
                                        boolean isAccelerometer, int buttonMask, int naxes, int axisMask,
                                        int nhats, int nballs) {
        joysticks.put(deviceId, new Joystick(name, buttonMask, naxes));
        return 0;
    }

    public static int nativeRemoveJoystick(int deviceId) {
        padKeys.remove(deviceId);
        return joysticks.remove(deviceId) != null ? 0 : -1;
    }

    public static int onNativePadDown(int deviceId, int keycode) {
        padKeys.computeIfAbsent(deviceId, id -> new HashSet<>()).add(keycode);
        return 0;
    }

    public static int onNativePadUp(int deviceId, int keycode) {
        padKeys.computeIfAbsent(deviceId, id -> new HashSet<>()).remove(keycode);
        return 0;
    }

    public static void onNativeJoy(int deviceId, int axis, float value) {
        Joystick joystick = joysticks.get(deviceId);
        if (joystick != null && axis < joystick.axes.length) joystick.axes[axis] = value;
    }

    /** Called by the game for a rumble of `length` ms at `intensity` (0 to 1). */
    public static void hapticRun(int deviceId, float intensity, int length) {
        mHapticHandler.run(deviceId, intensity, length);
    }
}

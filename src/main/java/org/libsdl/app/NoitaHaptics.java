package org.libsdl.app;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

/** SDL's haptic handler for the app: the game's rumble vibrates the phone while enabled. */
public final class NoitaHaptics extends SDLHapticHandler {
    /** Whether rumble and the touch buttons' feedback are on. */
    public static boolean enabled;

    /** Makes this SDL's haptic handler. */
    public static void install() {
        SDLControllerManager.mHapticHandler = new NoitaHaptics();
    }

    @Override
    public void run(int deviceId, float intensity, int length) {
        Context context = SDLActivity.getContext();
        if (!enabled || context == null || length <= 0) return;
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        int amplitude = Math.max(1, Math.min(255, Math.round(intensity * 255)));
        vibrator.vibrate(VibrationEffect.createOneShot(length, amplitude));
    }
}

/*
 * Stand-in for SDL's haptic handler (org.libsdl.app.SDLHapticHandler), written from the app's
 * calls. It knows no haptic input devices, so a rumble reaches nothing unless a subclass takes it.
 */
package org.libsdl.app;

public class SDLHapticHandler {
    public void run(int deviceId, float intensity, int length) {}
}

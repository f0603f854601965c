/*
 * Stand-in for FMOD's Java class org.fmod.AudioDevice, FMOD's audio output. The app only checks
 * that it is present, so it has no members.
 */
package org.fmod;

public final class AudioDevice {
    private AudioDevice() {}
}

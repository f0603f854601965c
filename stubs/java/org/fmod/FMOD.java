/*
 * Stand-in for FMOD's Java class org.fmod.FMOD, written from the app's calls: init keeps the
 * context that FMOD's native side asks for the device's audio, close lets it go.
 */
package org.fmod;

import android.content.Context;

public final class FMOD {
    private static Context context;

    private FMOD() {}

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static void close() {
        context = null;
    }
}

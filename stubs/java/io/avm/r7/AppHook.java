/* Stand-in for io.avm.r7.AppHook, outside code the game activity calls on start: attach does nothing. */
package io.avm.r7;

import android.content.Context;

public final class AppHook {
    private AppHook() {}

    public static void attach(Context context) {}
}

package io.github.ixtavio.noitadroid;

import java.io.RandomAccessFile;

/** Which screen the game shows; for now told only by whether a frame has been drawn. */
final class GameState {
    enum Screen {
        MENU,
        PLAY,
        INVENTORY,
    }

    private static final boolean STEAM_BUILD = true;

    private RandomAccessFile mem;

    /**
     * Only MENU or PLAY ever comes back. INVENTORY is never returned.
     */
    Screen read() {
        // No frame drawn yet: still on the menu.
        long frames = NoitaActivity.nativeFrames();
        // nativeFrames() counts the frames drawn: 0 means none yet.
        return frames == 0 ? Screen.MENU : Screen.PLAY;
    }

    private static final long GAME_OVER = 18896792L;
    private static final long INVENTORY_OPEN = 19007024L;
    private static final long MENU = 18896624L;
    private static final long MEM = 68719493120L;
}

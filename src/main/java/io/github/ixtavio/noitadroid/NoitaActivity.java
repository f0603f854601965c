/*
 * Runs the game through SDL. onCreate starts FMOD's Java part before SDL's own setup, then stacks
 * touch controls, stats and a drawer over the surface. Touches and keys reach the drawer first,
 * then the touch overlay or the gamepad map, and only then SDL. Library loading is split:
 * getLibraries names the bundled libraries for SDL, and loadLibraries then loads an imported FMOD
 * and any game library built on the device by path. getArguments builds the game's command line
 * from GameCheck's folders, Perf's environment, the surface size and any relaunch arguments.
 */
package io.github.ixtavio.noitadroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import io.avm.r7.AppHook;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.libsdl.app.NoitaHaptics;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

/** The game's activity: SDL's, with touch controls, a gamepad map and a side drawer over the game. */
public class NoitaActivity extends SDLActivity implements GameDrawer.Host {
    private static final String TAG = "noitadroid", RELAUNCH_ARGS = "args";
    private TouchOverlay touch;
    private GameDrawer drawer;
    private StatsOverlay stats;
    private PadMap pad;
    /**
     * The last state asked for through hold(). onPause turns the hold off natively and onResume
     * turns it back on, so the field outlives the pause even though the native hold doesn't.
     */
    private boolean held;

    @Override
    protected void onCreate(Bundle state) {
        Toast.makeText(this, "APKVISION.ORG", Toast.LENGTH_SHORT).show();
        AppHook.attach(this);
        SaveTransfer.applyPending();
        // FMOD's Java part may be absent, so it is looked up by name.
        try {
            Class.forName("org.fmod.FMOD").getMethod("init", Context.class).invoke(null, this);
        } catch (ReflectiveOperationException e) {
            Log.i(TAG, "no FMOD Java runtime: " + e);
        }
        super.onCreate(state);
        // SDL's onCreate can stop early when libraries failed to load. The overlay fields then
        // stay null, which is why the later methods check them for null.
        if (mBrokenLibraries || mLayout == null) return;
        NoitaHaptics.enabled = Perf.vibration(this);
        NoitaHaptics.install();
        mSurface.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Overlays above the game surface: touch controls, stats and the drawer.
        FrameLayout overlays = new FrameLayout(this);
        mLayout.addView(overlays, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pad = new PadMap(this);
        TouchControls controls = new TouchControls(this);
        touch = new TouchOverlay(this, controls);
        overlays.addView(touch, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        drawer = new GameDrawer(this, overlays, this, pad,
                stats = new StatsOverlay(this, overlays, NoitaActivity::nativeFrames), controls, touch);
        mLayout.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // Keeps system edge gestures off a vertically centred strip along the drawer's edge.
            int gripZone = Math.min(b - t, Ui.dp(this, 200f));
            // Example: a layout 1000 pixels tall with a 400-pixel grip zone gives mid 300, so the
            // excluded strip runs from 300 to 700.
            int mid = (b - t - gripZone) / 2;
            v.setSystemGestureExclusionRects(Collections.singletonList(
                    new Rect(0, mid, drawer.edgeWidth(), mid + gripZone)));
        });
    }

    @Override
    protected SDLSurface createSDLSurface(Context context) {
        return new ScaledSurface(context);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (stats != null) stats.stop();
        try {
            Class.forName("org.fmod.FMOD").getMethod("close").invoke(null);
        } catch (ReflectiveOperationException e) {}
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The drawer can claim any touch first. The touch controls see events only while the
        // drawer is hidden, and the rest go on to the SDL views.
        if (drawer != null && drawer.interceptTouch(ev)) return true;
        if (drawer != null && !drawer.isShown() && touch.onGameTouch(ev)) return true;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // An open drawer gets the keys first; otherwise they go through the gamepad map.
        if (drawer != null && drawer.isShown()) return drawer.onKey(event) || super.dispatchKeyEvent(event);
        // The pad map may hand back a different event from the one it received, and SDL gets that
        // one.
        return super.dispatchKeyEvent(pad != null ? pad.apply(event) : event);
    }

    @Override
    protected void onPause() {
        // Held touch controls are let go before SDL pauses.
        if (touch != null) touch.releaseAll();
        if (held) nativeHold(false, 0);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (held) nativeHold(true, 4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (drawer == null || !drawer.onResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void hold(boolean on) {
        held = on;
        nativeHold(on, 0);
    }

    @Override
    public void pick(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void restart() {
        startActivity(new Intent(this, RestartActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The process is killed after the restart activity is launched in a new task, so the next
        // start loads every native library again.
        Process.killProcess(Process.myPid());
    }

    /** Restarts with the words of `args` after the first as extra game arguments. */
    void relaunch(String args) {
        // Example: "noita -x y" gives ["-x", "y"], which is stored as "-x y". The first word is
        // dropped.
        List<String> extra = words(args);
        if (!extra.isEmpty()) extra.remove(0);
        // commit() writes synchronously, so the arguments are saved before restart() kills the
        // process.
        relaunchPrefs().edit().putString(RELAUNCH_ARGS, String.join(" ", extra)).commit();
        restart();
    }

    private SharedPreferences relaunchPrefs() {
        return getSharedPreferences("relaunch", MODE_PRIVATE);
    }

    @Override
    public void gameFocus() {
        if (mSurface != null) mSurface.requestFocus();
    }

    @Override
    public void setCores(String mode) {
        try {
            nativeSetCores(mode);
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "nativeSetCores: " + e);
        }
    }

    @Override
    protected String[] getLibraries() {
        List<String> libraries = new ArrayList<>(Collections.singletonList("SDL2"));
        // FMOD shipped in the APK is loaded by name together with SDL2. An imported FMOD is loaded
        // later in loadLibraries.
        if (new File(getApplicationInfo().nativeLibraryDir, "libfmodstudio.so").exists()) {
            libraries.add("fmod");
            libraries.add("fmodstudio");
        }
        // A game library built on the device is loaded from its own path instead.
        if (!localGame(this).exists()) libraries.add("main");
        return libraries.toArray(new String[0]);
    }

    static File localGame(Context c) {
        return NativeBuild.gameLib(c);
    }

    @Override
    public void loadLibraries() {
        super.loadLibraries();
        // The imported libfmod is loaded before libfmodstudio, after SDL's libraries.
        if (importedFmod() != null) {
            File fmod = FmodImport.dir(this);
            System.load(new File(fmod, "libfmod.so").getPath());
            System.load(new File(fmod, "libfmodstudio.so").getPath());
        }
        File game = localGame(this);
        if (game.exists()) {
            game.setReadOnly();
            System.load(game.getPath());
        }
    }

    /** The folder of an imported FMOD, or null if FMOD ships in the APK, none was imported or its classes are missing. */
    private File importedFmod() {
        if (new File(getApplicationInfo().nativeLibraryDir, "libfmodstudio.so").exists()) return null;
        if (FmodImport.version(this) == null) return null;
        try {
            // The class is looked up without initialising it, so the probe only tests that the
            // class is present.
            Class.forName("org.fmod.AudioDevice", false, getClassLoader());
            return FmodImport.dir(this);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "FMOD is imported, but its classes aren't in the class loader: silent");
            return null;
        }
    }

    @Override
    protected String getMainSharedObject() {
        File local = localGame(this);
        // SDL looks up the game's entry point in this file, so it must match the library loaded by
        // path in loadLibraries.
        return local.exists() ? local.getPath() : super.getMainSharedObject();
    }

    @Override
    protected String[] getArguments() {
        File fmod = importedFmod();
        // --fmod-dir falls back to nativeLibraryDir when FMOD ships in the APK or none can be
        // used.
        List<String> args = new ArrayList<>(Arrays.asList("--home", GameCheck.home().getPath(), "--game", GameCheck.gameDir(this).getPath(), "--fmod-dir", fmod != null ? fmod.getPath() : getApplicationInfo().nativeLibraryDir));
        for (String e : Perf.env(this)) args.addAll(Arrays.asList("--env", e));
        if (ScaledSurface.size() != null) args.addAll(Arrays.asList("--env", "NOITADROID_SIZE=" + ScaledSurface.size()));
        // Arguments left by relaunch() are used once.
        SharedPreferences relaunch = relaunchPrefs();
        List<String> extra = words(relaunch.getString(RELAUNCH_ARGS, null));
        // The stored arguments are cleared synchronously before the game starts, so a later normal
        // launch doesn't repeat them.
        relaunch.edit().clear().commit();
        Intent intent = getIntent();
        // Debuggable builds also take environment and arguments from the launching intent.
        boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (debug && intent != null) {
            for (String e : words(intent.getStringExtra("noitadroid.env")))
                args.addAll(Arrays.asList("--env", e));
            extra.addAll(words(intent.getStringExtra("noitadroid.args")));
        }
        // Extra arguments come after every --env pair: relaunch arguments first, then any from a
        // debug intent.
        args.addAll(extra);
        return args.toArray(new String[0]);
    }

    /** The whitespace-separated words of `text`; none for null. */
    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        // Example: "  a  b " gives ["a", "b"]. An empty or blank text splits into one empty word,
        // which is skipped, so the list comes out empty.
        if (text != null) for (String w : text.trim().split("\\s+")) if (!w.isEmpty()) words.add(w);
        return words;
    }

    /**
     * The number of frames the native game has drawn. GameState reads zero as still on the menu,
     * and the stats overlay is given this method as well.
     */
    static native long nativeFrames();

    static native void nativeHold(boolean on, int amount);

    /**
     * Called only through setCores, which logs an UnsatisfiedLinkError if the loaded library lacks
     * it.
     */
    static native void nativeSetCores(String cores);
}

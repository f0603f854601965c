/*
 * Stand-in for SDL's Java activity (org.libsdl.app.SDLActivity), written from the app's calls.
 * It loads the libraries, puts the surface in a RelativeLayout and starts the game once per
 * process; what the native side of SDL would receive (screen size, mouse) is kept here in plain
 * Java fields, so a run can read what the game would get.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class SDLActivity extends Activity {
    protected static SDLActivity mSingleton;
    protected static SDLSurface mSurface;
    protected static RelativeLayout mLayout;
    /** True until the libraries are loaded. */
    public static boolean mBrokenLibraries = true;

    private static boolean mainStarted;
    /** What the game was started with. */
    public static String mainLibrary;
    public static String[] mainArguments;

    /** SDL's screen: the surface size, the display size, its refresh rate and how often it was resized. */
    public static int surfaceWidth, surfaceHeight, deviceWidth, deviceHeight, resizes;
    public static float refreshRate;

    /** SDL's mouse: where it is, the buttons held, the last action and how many presses it got. */
    public static float mouseX, mouseY;
    public static int mouseButtons, mouseAction, mousePresses;

    public static Context getContext() {
        return mSingleton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mLayout = null;
        try {
            loadLibraries();
            mBrokenLibraries = false;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            mBrokenLibraries = true;
            TextView error = new TextView(this);
            error.setText("The game's libraries could not be loaded: " + e.getMessage());
            setContentView(error);
            return;
        }
        mSurface = createSDLSurface(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    public void loadLibraries() {
        for (String library : getLibraries()) System.loadLibrary(library);
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    /** The last library of getLibraries(), looked up where the JVM loads libraries from. */
    protected String getMainSharedObject() {
        String[] libraries = getLibraries();
        String name = System.mapLibraryName(libraries[libraries.length - 1]);
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            File f = new File(dir, name);
            if (f.isFile()) return f.getPath();
        }
        return new File(getApplicationInfo().nativeLibraryDir, name).getPath();
    }

    protected String[] getArguments() {
        return new String[0];
    }

    /** Runs the game's SDL_main on a thread of its own, once per process. */
    static synchronized void startMain() {
        if (mainStarted || mSingleton == null) return;
        mainStarted = true;
        mainLibrary = mSingleton.getMainSharedObject();
        mainArguments = mSingleton.getArguments();
        String library = mainLibrary;
        Object arguments = mainArguments;
        Thread thread = new Thread(() -> nativeRunMain(library, "SDL_main", arguments), "SDLThread");
        thread.setDaemon(true);
        thread.start();
    }

    /** In libSDL2.so: loads `library` and calls its `function` with the arguments. */
    public static native int nativeRunMain(String library, String function, Object arguments);

    public static void nativeSetScreenResolution(int surfaceWidth, int surfaceHeight, int deviceWidth,
                                                 int deviceHeight, float rate) {
        SDLActivity.surfaceWidth = surfaceWidth;
        SDLActivity.surfaceHeight = surfaceHeight;
        SDLActivity.deviceWidth = deviceWidth;
        SDLActivity.deviceHeight = deviceHeight;
        refreshRate = rate;
    }

    public static void onNativeResize() {
        resizes++;
    }

    public static void onNativeMouse(int button, int action, float x, float y, boolean relative) {
        mouseX = x;
        mouseY = y;
        mouseAction = action;
        // `button` is the state of all buttons: a down presses what it adds, an up releases what it drops.
        if (action == android.view.MotionEvent.ACTION_DOWN || action == android.view.MotionEvent.ACTION_UP) {
            if ((button & ~mouseButtons) != 0) mousePresses++;
            mouseButtons = button;
        }
    }
}

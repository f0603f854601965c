/*
 * Stand-in for SDL's game surface (org.libsdl.app.SDLSurface), written from the app's calls: it
 * tells SDLActivity the screen size and starts the game when first changed, and forwards gamepad
 * keys to SDLControllerManager and mouse events to SDLActivity.onNativeMouse.
 */
package org.libsdl.app;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

public class SDLSurface extends SurfaceView
        implements SurfaceHolder.Callback, View.OnKeyListener, View.OnTouchListener {
    protected final Display mDisplay;

    public SDLSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        setOnKeyListener(this);
        setOnTouchListener(this);
        mDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    /**
     * Empty in this stub, whereas SDL's own surface pauses the game and tells its native side the
     * surface is gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        DisplayMetrics m = new DisplayMetrics();
        mDisplay.getRealMetrics(m);
        SDLActivity.nativeSetScreenResolution(width, height, m.widthPixels, m.heightPixels, mDisplay.getRefreshRate());
        SDLActivity.onNativeResize();
        SDLActivity.startMain();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        int source = event.getSource();
        boolean pad = (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        // Keyboard keys go unhandled here, unlike in SDL, which also sends them to native code.
        if (!pad) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            return SDLControllerManager.onNativePadDown(event.getDeviceId(), keyCode) == 0;
        if (event.getAction() == KeyEvent.ACTION_UP)
            return SDLControllerManager.onNativePadUp(event.getDeviceId(), keyCode) == 0;
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Finger touches are dropped here, whereas SDL also passes them to native code.
        if (!event.isFromSource(InputDevice.SOURCE_MOUSE)) return false;
        SDLActivity.onNativeMouse(event.getButtonState(), event.getActionMasked(), event.getX(), event.getY(), false);
        return true;
    }
}

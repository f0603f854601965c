package io.github.ixtavio.noitadroid;

import android.content.Context;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

/**
 * A surface the game draws into at a fraction of the screen, stretched
 * back out to the whole view.
 */
final class ScaledSurface extends SDLSurface {
    /** The ratio between the surface buffer size and the view size. */
    private static float scaleX = 1f, scaleY = 1f;

    /** The buffer size, e.g. "2496x1404", or null when it is not scaled. */
    private static String size;

    private final boolean scaled;

    ScaledSurface(Context ctx) {
        super(ctx);

        final DisplayMetrics m = new DisplayMetrics();
        // Real metrics include the system bars, so the buffer is sized from the whole display.
        mDisplay.getRealMetrics(m);
        final int longSide = Math.max(m.widthPixels, m.heightPixels);
        final int shortSide = Math.min(m.widthPixels, m.heightPixels);

        final int pct = Perf.renderScale(ctx);
        scaled = pct < 100;
        // The scales are static and shared, so a new surface starts them at 1 until its first
        // surfaceChanged.
        scaleX = scaleY = 1f;

        final int w = Perf.scaled(longSide, pct), h = Perf.scaled(shortSide, pct);
        size = scaled ? w + "x" + h : null;
        if (scaled) {
            getHolder().setFixedSize(w, h);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always takes the full size offered, so the view fills the screen while the smaller fixed
        // buffer is stretched to it.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
                View.MeasureSpec.getSize(heightMeasureSpec));
    }

    /** The scaled buffer size as "WxH", or null at full size. */
    static String size() {
        return size;
    }

    /** Maps a coordinate in the view onto the surface buffer. */
    static float x(float viewX) {
        return scaleX * viewX;
    }

    static float y(float viewY) {
        return scaleY * viewY;
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int reqWidth, final int reqHeight) {
        // The buffer size against the view size gives the touch scale.
        if (getWidth() > 0 && getHeight() > 0) {
            // Buffer over view size gives the touch scale. A 2496-pixel buffer on a 3120-pixel
            // view gives 0.8, so a touch at x 1000 lands at 800.
            scaleX = (float) reqWidth / getWidth();
            scaleY = (float) reqHeight / getHeight();
        }
        super.surfaceChanged(holder, format, reqWidth, reqHeight);

        // Tell SDL the scaled buffer is the screen, once in landscape.
        if (scaled && reqWidth > reqHeight) {
            SDLActivity.nativeSetScreenResolution(reqWidth, reqHeight,
                    reqWidth, reqHeight, mDisplay.getRefreshRate());
            SDLActivity.onNativeResize();
        }
    }

    /**
     * Passes a copy of the event, scaled from view coordinates to buffer
     * coordinates, to the base class, then recycles the copy.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Works on a copy so the original event is left unscaled for anyone else handling it.
        final MotionEvent m = MotionEvent.obtain(event);
        final Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        m.transform(matrix);
        final boolean ret = super.onTouch(v, m);
        m.recycle();
        return ret;
    }
}

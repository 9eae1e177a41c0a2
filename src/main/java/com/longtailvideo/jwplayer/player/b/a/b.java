/*
 * A SurfaceView that registers itself as its own holder's callback and tells an optional listener
 * when a surface is created, through a(), and destroyed, through b(). The Surface it returns comes
 * from the holder, so it is only valid between those two callbacks. Size changes and redraw
 * requests are accepted but do nothing.
 */
package com.longtailvideo.jwplayer.player.b.a;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.Nullable;

import com.longtailvideo.jwplayer.player.b.a_2;

public final class b extends SurfaceView implements SurfaceHolder.Callback2, a {

    /**
     * Null means nobody is told; each surface callback checks it before calling.
     */
    @Nullable
    private a_2 surfaceReadyListener;

    public b(Context context) {
        super(context);
        // Without this registration none of the surface callbacks would reach this view, so the
        // listener would never be called.
        getHolder().addCallback(this);
    }

    @Override
    public final Surface getSurface() {
        return getHolder().getSurface();
    }

    @Override
    public final View getView() {
        return this;
    }

    @Override
    public final void setSurfaceReadyListener(@Nullable a_2 surfaceReadyListener) {
        this.surfaceReadyListener = surfaceReadyListener;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        if (surfaceReadyListener != null) {
            surfaceReadyListener.a();
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        if (surfaceReadyListener != null) {
            surfaceReadyListener.b();
        }
    }

    @Override
    public final void surfaceRedrawNeeded(SurfaceHolder holder) {
    }
}

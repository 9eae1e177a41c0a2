/*
 * A TextureView that listens to its own SurfaceTexture, tells an optional listener when the
 * texture becomes available, through a(), and when it is destroyed, through b(), and hands out a
 * Surface wrapping that texture. getSurface and the destroy callback are both synchronized on the
 * view, so the cached Surface is created and released under one lock. After a destroy the cache is
 * cleared, so the next getSurface wraps whatever texture is current then.
 */
package com.longtailvideo.jwplayer.player.b.a;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.Nullable;

import com.longtailvideo.jwplayer.player.b.a_2;

public final class c extends TextureView implements TextureView.SurfaceTextureListener, a {

    @Nullable
    private a_2 surfaceReadyListener;

    /**
     * Null until the first getSurface and again after each destroy; otherwise it wraps the live
     * texture.
     */
    private Surface cachedSurface;

    public c(Context context) {
        super(context);
        this.setSurfaceTextureListener(this);
    }

    @Override
    public final synchronized Surface getSurface() {
        // Lazily wrap the current SurfaceTexture once per texture
        if (cachedSurface == null) {
            cachedSurface = new Surface(this.getSurfaceTexture());
        }
        return cachedSurface;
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
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (surfaceReadyListener != null) {
            surfaceReadyListener.a();
        }
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public final synchronized boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The listener hears of the loss before the cached Surface is released.
        if (surfaceReadyListener != null) {
            surfaceReadyListener.b();
        }
        // The cached surface wraps the texture going away: the next getSurface wraps the new one.
        if (cachedSurface != null) {
            cachedSurface.release();
            cachedSurface = null;
        }
        // Returning true lets TextureView release the SurfaceTexture itself, so no code here may
        // touch it afterwards.
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}

// Stand-in for the JW Player SDK's video-surface interface that the project's b and c views implement.
package com.longtailvideo.jwplayer.player.b.a;

import android.view.Surface;
import android.view.View;

import com.longtailvideo.jwplayer.player.b.a_2;

public interface a {
    Surface getSurface();

    View getView();

    void setSurfaceReadyListener(a_2 surfaceReadyListener);
}

// Stand-in for the JW Player SDK's surface-ready listener that the project's b and c views call.
package com.longtailvideo.jwplayer.player.b;

public interface a_2 {
    /** The surface can be drawn on. */
    void a();

    /** The surface is gone. */
    void b();
}

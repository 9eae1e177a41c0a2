// Stand-in for the JW Player SDK's PlayerState (written from its callers).
package com.longtailvideo.jwplayer.core;

public enum PlayerState {
    IDLE,
    BUFFERING,
    PLAYING,
    PAUSED,
    COMPLETE,
    ERROR
}

// Stand-in for the JW Player SDK's ControlBarVisibilityEvent (written from its callers).
package com.longtailvideo.jwplayer.events;

public class ControlBarVisibilityEvent {
    private final boolean visible;

    public ControlBarVisibilityEvent(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}

// Stand-in for the JW Player SDK's TimeEvent (written from its callers).
package com.longtailvideo.jwplayer.events;

public class TimeEvent {
    private final double position;
    private final double duration;

    public TimeEvent(double position, double duration) {
        this.position = position;
        this.duration = duration;
    }

    /** Playback position in seconds. */
    public double getPosition() {
        return position;
    }

    /** Duration of the current item in seconds. */
    public double getDuration() {
        return duration;
    }
}

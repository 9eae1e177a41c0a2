// Stand-in for the JW Player SDK's MuteEvent (written from its callers): carries no data here.
package com.longtailvideo.jwplayer.events;

public class MuteEvent {
}

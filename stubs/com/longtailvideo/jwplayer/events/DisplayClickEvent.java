// Stand-in for the JW Player SDK's DisplayClickEvent (written from its callers): carries no data here.
package com.longtailvideo.jwplayer.events;

public class DisplayClickEvent {
}

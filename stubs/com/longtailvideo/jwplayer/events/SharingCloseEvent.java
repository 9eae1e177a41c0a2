// Stand-in for the JW Player SDK's SharingCloseEvent (written from its callers): carries no data here.
package com.longtailvideo.jwplayer.events;

public class SharingCloseEvent {
}

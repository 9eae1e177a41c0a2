// Stand-in for the JW Player SDK's SharingOpenListener: the dispatcher calls nothing on it.
package com.longtailvideo.jwplayer.events.listeners.sharing;

public interface SharingOpenListener {
}

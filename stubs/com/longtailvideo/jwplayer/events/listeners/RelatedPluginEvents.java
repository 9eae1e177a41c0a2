// Stand-in for the JW Player SDK's RelatedPluginEvents listener interfaces (written from their callers).
package com.longtailvideo.jwplayer.events.listeners;

import com.longtailvideo.jwplayer.events.*;

public interface RelatedPluginEvents {
    interface OnRelatedCloseListener {
        void onRelatedClose(RelatedCloseEvent event);
    }

    interface OnRelatedOpenListener {
        void onRelatedOpen(RelatedOpenEvent event);
    }

    interface OnRelatedPlayListener {
        void onRelatedPlay(RelatedPlayEvent event);
    }
}

/*
 * Receives player events from JavaScript as JSON strings or primitives, turns each into a typed
 * event or value, and passes it to the Java listeners registered for that event type. Each event
 * type has its own listener set. The EventRegistry add and remove methods edit these sets, and the
 * JsEventReceiver on* methods, exposed to JavaScript through the JavascriptInterface annotation,
 * read them. Errors take a two-step path: Java code stores an Exception with registerException and
 * gets an integer id, and onError later reads an id from its JSON, takes the matching Exception
 * out of the map and hands it to dispatchError. The playlist, playlist item and captions list
 * handlers start media preloading before any listener is called.
 */
package com.longtailvideo.jwplayer.core.dispatch;

import android.webkit.JavascriptInterface;

import androidx.collection.ArraySet;

import com.longtailvideo.jwplayer.core.JsEventReceiver;
import com.longtailvideo.jwplayer.util.MediaPreloader;
import com.longtailvideo.jwplayer.events.AdBreakEndEvent;
import com.longtailvideo.jwplayer.events.AdBreakStartEvent;
import com.longtailvideo.jwplayer.events.AdClickEvent;
import com.longtailvideo.jwplayer.events.AdCompanionsEvent;
import com.longtailvideo.jwplayer.events.AdCompleteEvent;
import com.longtailvideo.jwplayer.events.AdErrorEvent;
import com.longtailvideo.jwplayer.events.AdImpressionEvent;
import com.longtailvideo.jwplayer.events.AdPauseEvent;
import com.longtailvideo.jwplayer.events.AdPlayEvent;
import com.longtailvideo.jwplayer.events.AdRequestEvent;
import com.longtailvideo.jwplayer.events.AdScheduleEvent;
import com.longtailvideo.jwplayer.events.AdSkippedEvent;
import com.longtailvideo.jwplayer.events.AdStartedEvent;
import com.longtailvideo.jwplayer.events.AdTimeEvent;
import com.longtailvideo.jwplayer.events.AudioTrackChangedEvent;
import com.longtailvideo.jwplayer.events.AudioTracksEvent;
import com.longtailvideo.jwplayer.events.BeforeCompleteEvent;
import com.longtailvideo.jwplayer.events.BeforePlayEvent;
import com.longtailvideo.jwplayer.events.BufferChangeEvent;
import com.longtailvideo.jwplayer.events.BufferEvent;
import com.longtailvideo.jwplayer.events.CaptionsChangedEvent;
import com.longtailvideo.jwplayer.events.CaptionsListEvent;
import com.longtailvideo.jwplayer.events.CompleteEvent;
import com.longtailvideo.jwplayer.events.ControlBarVisibilityEvent;
import com.longtailvideo.jwplayer.events.ControlsEvent;
import com.longtailvideo.jwplayer.events.DisplayClickEvent;
import com.longtailvideo.jwplayer.events.ErrorEvent;
import com.longtailvideo.jwplayer.events.FirstFrameEvent;
import com.longtailvideo.jwplayer.events.FullscreenEvent;
import com.longtailvideo.jwplayer.events.IdleEvent;
import com.longtailvideo.jwplayer.events.LevelsChangedEvent;
import com.longtailvideo.jwplayer.events.LevelsEvent;
import com.longtailvideo.jwplayer.events.MetaEvent;
import com.longtailvideo.jwplayer.events.MuteEvent;
import com.longtailvideo.jwplayer.events.PauseEvent;
import com.longtailvideo.jwplayer.events.PlayEvent;
import com.longtailvideo.jwplayer.events.PlaylistCompleteEvent;
import com.longtailvideo.jwplayer.events.PlaylistEvent;
import com.longtailvideo.jwplayer.events.PlaylistItemEvent;
import com.longtailvideo.jwplayer.events.ReadyEvent;
import com.longtailvideo.jwplayer.events.RelatedCloseEvent;
import com.longtailvideo.jwplayer.events.RelatedOpenEvent;
import com.longtailvideo.jwplayer.events.RelatedPlayEvent;
import com.longtailvideo.jwplayer.events.SeekEvent;
import com.longtailvideo.jwplayer.events.SeekedEvent;
import com.longtailvideo.jwplayer.events.SetupErrorEvent;
import com.longtailvideo.jwplayer.events.SharingCloseEvent;
import com.longtailvideo.jwplayer.events.SharingOpenEvent;
import com.longtailvideo.jwplayer.events.TimeEvent;
import com.longtailvideo.jwplayer.events.VisualQualityEvent;
import com.longtailvideo.jwplayer.events.parser.EventParser;
import com.longtailvideo.jwplayer.events.listeners.AdvertisingEvents;
import com.longtailvideo.jwplayer.events.listeners.RelatedPluginEvents;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.events.listeners.sharing.SharingClickListener;
import com.longtailvideo.jwplayer.events.listeners.sharing.SharingCloseListener;
import com.longtailvideo.jwplayer.events.listeners.sharing.SharingOpenListener;
import com.longtailvideo.jwplayer.media.captions.Caption;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An EventRegistry which is also JS-compatible.
 */
public final class JsEventDispatcher implements EventRegistry, JsEventReceiver {

    /**
     * Each listener set is an androidx ArraySet, so adding the same listener object twice keeps
     * one entry and that listener is notified once per event. Iteration follows the set's internal
     * hash ordering, so listeners are not called in the order they were added. The add methods do
     * not reject null, which is why the dispatch loops below check each entry for null before
     * calling it.
     */
    private final Set<VideoPlayerEvents.OnReadyListener> readyListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnSetupErrorListener> setupErrorListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnPlaylistListener> playlistListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnPlaylistItemListener> playlistItemListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnPlayListener> playListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnPauseListener> pauseListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnBufferListener> bufferListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnIdleListener> idleListeners = new ArraySet<>();
    /**
     * Error listeners are reached only through dispatchError, which is called both directly by
     * Java code and by the JavaScript onError handler.
     */
    private final Set<VideoPlayerEvents.OnErrorListener> errorListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnSeekListener> seekListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnTimeListener> timeListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnFullscreenListener> fullscreenListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnLevelsListener> levelsListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnLevelsChangedListener> levelsChangedListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnVisualQualityListener> visualQualityListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnAudioTracksListener> audioTracksListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnAudioTrackChangedListener> audioTrackChangedListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnMuteListener> muteListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnCaptionsListListener> captionsListListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnCaptionsChangedListener> captionsChangedListeners = new ArraySet<>();
    private final Set<AdvertisingEvents.OnAdClickListener> adClickListeners = new ArraySet<>();
    private final Set<AdvertisingEvents.OnAdCompleteListener> adCompleteListeners = new ArraySet<>();
    private final Set<AdvertisingEvents.OnAdSkippedListener> adSkippedListeners = new ArraySet<>();
    private final Set<AdvertisingEvents.OnAdErrorListener> adErrorListeners = new ArraySet<>();
    private final Set<AdvertisingEvents.OnAdImpressionListener> adImpressionListeners = new ArraySet<>();
    private final Set<AdvertisingEvents.OnAdTimeListener> adTimeListeners = new ArraySet<>();
    private final Set<AdvertisingEvents.OnAdBreakStartListener> adBreakStartListeners = new ArraySet<>();
    private final Set<AdvertisingEvents.OnAdBreakEndListener> adBreakEndListeners = new ArraySet<>();
    private final Set<AdvertisingEvents.OnAdPauseListener> adPauseListeners = new ArraySet<>();
    private final Set<AdvertisingEvents.OnAdPlayListener> adPlayListeners = new ArraySet<>();
    /**
     * Meta listeners are shared by the JavaScript onMeta path and the public dispatchMeta method,
     * so they hear meta events from both sources.
     */
    private final Set<VideoPlayerEvents.OnMetaListener> metaListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnPlaylistCompleteListener> playlistCompleteListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnCompleteListener> completeListeners = new ArraySet<>();
    private final Set<AdvertisingEvents.OnBeforePlayListener> beforePlayListeners = new ArraySet<>();
    private final Set<AdvertisingEvents.OnBeforeCompleteListener> beforeCompleteListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnFirstFrameListener> firstFrameListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnSeekedListener> seekedListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnDisplayClickListener> displayClickListeners = new ArraySet<>();
    private final Set<AdvertisingEvents.OnAdRequestListener> adRequestListeners = new ArraySet<>();
    private final Set<AdvertisingEvents.OnAdStartedListener> adStartedListeners = new ArraySet<>();
    private final Set<RelatedPluginEvents.OnRelatedOpenListener> relatedOpenListeners = new ArraySet<>();
    private final Set<RelatedPluginEvents.OnRelatedCloseListener> relatedCloseListeners = new ArraySet<>();
    private final Set<RelatedPluginEvents.OnRelatedPlayListener> relatedPlayListeners = new ArraySet<>();
    private final Set<AdvertisingEvents.OnAdScheduleListener> adScheduleListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnControlsListener> controlsListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnControlBarVisibilityListener> controlBarVisibilityListeners = new ArraySet<>();
    private final Set<VideoPlayerEvents.OnBufferChangeListener> bufferChangeListeners = new ArraySet<>();
    private final Set<AdvertisingEvents.OnAdCompanionsListener> adCompanionsListeners = new ArraySet<>();
    private final Set<SharingOpenListener> sharingOpenListeners = new ArraySet<>();
    private final Set<SharingCloseListener> sharingCloseListeners = new ArraySet<>();
    private final Set<SharingClickListener> sharingClickListeners = new ArraySet<>();
    /**
     * Backs addPlaybackRateChangedListener and removePlaybackRateChangedListener. Its listeners
     * receive a bare float from onPlaybackRateChanged rather than an event object.
     */
    private final Set<VideoPlayerEvents.OnPlaybackRateChangedListener> playbackRateListeners = new ArraySet<>();
    /**
     * Holds each Exception until JavaScript reports the matching error. registerException puts it
     * in under its id, and onError takes it out when that id comes back, so an id is used at most
     * once.
     */
    private final Map<Integer, Exception> exceptions = new HashMap<>();
    /**
     * The next id to hand out. It starts at 0 as the int field default and rises by one for each
     * non-null registration.
     */
    private int exceptionCounter;

    /**
     * Stores the exception under a fresh id so that an error reported later from JavaScript can be
     * linked back to it. onError reads an exceptionIdentifier field from its JSON and looks that
     * value up here, so that field must carry the returned id for the two to connect. A null
     * exception is not stored and yields -1, the same value onError treats as "no exception". For
     * example, registering e1 and then e2 returns 0 and then 1, leaving the map as {0: e1, 1: e2}
     * and the counter at 2.
     */
    @Override
    public final int registerException(Exception exception) {
        if (exception == null) {
            return -1;
        }

        // The post-increment returns the id just used as the key and leaves the counter one higher
        // for the next call.
        exceptions.put(exceptionCounter, exception);
        return exceptionCounter++;
    }

    /**
     * Dispatch a global generic error event.
     *
     * @param message The error message
     */
    @Override
    public final void dispatchError(String message, Exception exception) {
        // One ErrorEvent carries the message and the exception, and the same instance goes to
        // every non-null listener. The exception is null when nothing was registered for the
        // reported id or the id was already used.
        final ErrorEvent event = new ErrorEvent(message, exception);
        for (VideoPlayerEvents.OnErrorListener listener : errorListeners) {
            if (listener != null) {
                listener.onError(event);
            }
        }
    }

    /**
     * Notifies meta listeners with an event built by the caller. onMeta sends its parsed event
     * through here. Because this method is public, Java code can also raise a meta event through
     * the same listener set without a round trip through JavaScript.
     */
    public final void dispatchMeta(MetaEvent event) {
        for (VideoPlayerEvents.OnMetaListener listener : metaListeners) {
            if (listener != null) {
                listener.onMeta(event);
            }
        }
    }

    // EventRegistry

    @Override
    public final void addAdBreakEndListener(AdvertisingEvents.OnAdBreakEndListener listener) {
        // Set semantics apply: a listener that is already present is not added again, so one later
        // remove is enough to detach it.
        adBreakEndListeners.add(listener);
    }

    /**
     * The listener is stored as given, with no null check. A null entry stays in the set and is
     * skipped by the loop in onAdBreakStart.
     */
    @Override
    public final void addAdBreakStartListener(AdvertisingEvents.OnAdBreakStartListener listener) {
        adBreakStartListeners.add(listener);
    }

    /**
     * Ad click listeners are notified only from the JavaScript onAdClick path. No Java-side
     * dispatch method feeds this set.
     */
    @Override
    public final void addAdClickListener(AdvertisingEvents.OnAdClickListener listener) {
        adClickListeners.add(listener);
    }

    @Override
    public final void addAdCompanionsListener(AdvertisingEvents.OnAdCompanionsListener listener) {
        adCompanionsListeners.add(listener);
    }

    @Override
    public final void addAdCompleteListener(AdvertisingEvents.OnAdCompleteListener listener) {
        adCompleteListeners.add(listener);
    }

    @Override
    public final void addAdErrorListener(AdvertisingEvents.OnAdErrorListener listener) {
        adErrorListeners.add(listener);
    }

    @Override
    public final void addAdImpressionListener(AdvertisingEvents.OnAdImpressionListener listener) {
        adImpressionListeners.add(listener);
    }

    @Override
    public final void addAdPauseListener(AdvertisingEvents.OnAdPauseListener listener) {
        adPauseListeners.add(listener);
    }

    @Override
    public final void addAdPlayListener(AdvertisingEvents.OnAdPlayListener listener) {
        adPlayListeners.add(listener);
    }

    @Override
    public final void addAdRequestListener(AdvertisingEvents.OnAdRequestListener listener) {
        adRequestListeners.add(listener);
    }

    @Override
    public final void addAdScheduleListener(AdvertisingEvents.OnAdScheduleListener listener) {
        adScheduleListeners.add(listener);
    }

    @Override
    public final void addAdSkippedListener(AdvertisingEvents.OnAdSkippedListener listener) {
        adSkippedListeners.add(listener);
    }

    @Override
    public final void addAdStartedListener(AdvertisingEvents.OnAdStartedListener listener) {
        adStartedListeners.add(listener);
    }

    @Override
    public final void addAdTimeListener(AdvertisingEvents.OnAdTimeListener listener) {
        adTimeListeners.add(listener);
    }

    @Override
    public final void addBeforeCompleteListener(AdvertisingEvents.OnBeforeCompleteListener listener) {
        beforeCompleteListeners.add(listener);
    }

    @Override
    public final void addBeforePlayListener(AdvertisingEvents.OnBeforePlayListener listener) {
        beforePlayListeners.add(listener);
    }

    @Override
    public final void addRelatedCloseListener(RelatedPluginEvents.OnRelatedCloseListener listener) {
        relatedCloseListeners.add(listener);
    }

    @Override
    public final void addRelatedOpenListener(RelatedPluginEvents.OnRelatedOpenListener listener) {
        relatedOpenListeners.add(listener);
    }

    @Override
    public final void addRelatedPlayListener(RelatedPluginEvents.OnRelatedPlayListener listener) {
        relatedPlayListeners.add(listener);
    }

    @Override
    public final void addAudioTrackChangedListener(VideoPlayerEvents.OnAudioTrackChangedListener listener) {
        audioTrackChangedListeners.add(listener);
    }

    @Override
    public final void addAudioTracksListener(VideoPlayerEvents.OnAudioTracksListener listener) {
        audioTracksListeners.add(listener);
    }

    @Override
    public final void addBufferChangeListener(VideoPlayerEvents.OnBufferChangeListener listener) {
        bufferChangeListeners.add(listener);
    }

    @Override
    public final void addBufferListener(VideoPlayerEvents.OnBufferListener listener) {
        bufferListeners.add(listener);
    }

    @Override
    public final void addCaptionsChangedListener(VideoPlayerEvents.OnCaptionsChangedListener listener) {
        captionsChangedListeners.add(listener);
    }

    /**
     * Captions list listeners run only after the parsed tracks have been handed to MediaPreloader
     * in onCaptionsList.
     */
    @Override
    public final void addCaptionsListListener(VideoPlayerEvents.OnCaptionsListListener listener) {
        captionsListListeners.add(listener);
    }

    @Override
    public final void addCompleteListener(VideoPlayerEvents.OnCompleteListener listener) {
        completeListeners.add(listener);
    }

    /**
     * These listeners receive events built from a boolean that JavaScript passes directly, not
     * from parsed JSON.
     */
    @Override
    public final void addControlBarVisibilityListener(VideoPlayerEvents.OnControlBarVisibilityListener listener) {
        controlBarVisibilityListeners.add(listener);
    }

    @Override
    public final void addControlsListener(VideoPlayerEvents.OnControlsListener listener) {
        controlsListeners.add(listener);
    }

    @Override
    public final void addDisplayClickListener(VideoPlayerEvents.OnDisplayClickListener listener) {
        displayClickListeners.add(listener);
    }

    /**
     * Error listeners hear JavaScript error reports through onError and direct dispatchError calls
     * from Java alike.
     */
    @Override
    public final void addErrorListener(VideoPlayerEvents.OnErrorListener listener) {
        errorListeners.add(listener);
    }

    @Override
    public final void addFirstFrameListener(VideoPlayerEvents.OnFirstFrameListener listener) {
        firstFrameListeners.add(listener);
    }

    @Override
    public final void addFullscreenListener(VideoPlayerEvents.OnFullscreenListener listener) {
        fullscreenListeners.add(listener);
    }

    @Override
    public final void addIdleListener(VideoPlayerEvents.OnIdleListener listener) {
        idleListeners.add(listener);
    }

    @Override
    public final void addLevelsChangedListener(VideoPlayerEvents.OnLevelsChangedListener listener) {
        levelsChangedListeners.add(listener);
    }

    @Override
    public final void addLevelsListener(VideoPlayerEvents.OnLevelsListener listener) {
        levelsListeners.add(listener);
    }

    /**
     * Meta listeners receive events from onMeta and from direct dispatchMeta calls through the
     * same set.
     */
    @Override
    public final void addMetaListener(VideoPlayerEvents.OnMetaListener listener) {
        metaListeners.add(listener);
    }

    @Override
    public final void addMuteListener(VideoPlayerEvents.OnMuteListener listener) {
        muteListeners.add(listener);
    }

    @Override
    public final void addPauseListener(VideoPlayerEvents.OnPauseListener listener) {
        pauseListeners.add(listener);
    }

    @Override
    public final void addPlayListener(VideoPlayerEvents.OnPlayListener listener) {
        playListeners.add(listener);
    }

    /**
     * The listener is stored in playbackRateListeners, and its callback gets a float rate instead
     * of an event object.
     */
    @Override
    public final void addPlaybackRateChangedListener(VideoPlayerEvents.OnPlaybackRateChangedListener listener) {
        playbackRateListeners.add(listener);
    }

    @Override
    public final void addPlaylistCompleteListener(VideoPlayerEvents.OnPlaylistCompleteListener listener) {
        playlistCompleteListeners.add(listener);
    }

    /**
     * Playlist item listeners are called after the item has been passed to MediaPreloader in
     * onPlaylistItem.
     */
    @Override
    public final void addPlaylistItemListener(VideoPlayerEvents.OnPlaylistItemListener listener) {
        playlistItemListeners.add(listener);
    }

    /**
     * Playlist listeners are called after each item of the new playlist has been passed to
     * MediaPreloader in onPlaylist.
     */
    @Override
    public final void addPlaylistListener(VideoPlayerEvents.OnPlaylistListener listener) {
        playlistListeners.add(listener);
    }

    /**
     * Registration takes effect only for ready events that arrive afterwards. A listener added
     * after onReady has run is not called for that earlier event.
     */
    @Override
    public final void addReadyListener(VideoPlayerEvents.OnReadyListener listener) {
        readyListeners.add(listener);
    }

    @Override
    public final void addSeekListener(VideoPlayerEvents.OnSeekListener listener) {
        seekListeners.add(listener);
    }

    @Override
    public final void addSeekedListener(VideoPlayerEvents.OnSeekedListener listener) {
        seekedListeners.add(listener);
    }

    @Override
    public final void addSetupErrorListener(VideoPlayerEvents.OnSetupErrorListener listener) {
        setupErrorListeners.add(listener);
    }

    @Override
    public final void addTimeListener(VideoPlayerEvents.OnTimeListener listener) {
        timeListeners.add(listener);
    }

    @Override
    public final void addVisualQualityListener(VideoPlayerEvents.OnVisualQualityListener listener) {
        visualQualityListeners.add(listener);
    }

    @Override
    public final void addSharingClickListener(SharingClickListener listener) {
        sharingClickListeners.add(listener);
    }

    @Override
    public final void addSharingCloseListener(SharingCloseListener listener) {
        sharingCloseListeners.add(listener);
    }

    @Override
    public final void addSharingOpenListener(SharingOpenListener listener) {
        sharingOpenListeners.add(listener);
    }

    /**
     * The boolean from Set.remove is dropped here, so the caller gets no signal about whether the
     * listener was present.
     */
    @Override
    public final void removePlaybackRateChangedListener(VideoPlayerEvents.OnPlaybackRateChangedListener listener) {
        playbackRateListeners.remove(listener);
    }

    /**
     * Returns true only when the listener was in the set. Removing a listener that was never
     * added, or removing it a second time, returns false and changes nothing.
     */
    @Override
    public final boolean removeAdBreakEndListener(AdvertisingEvents.OnAdBreakEndListener listener) {
        return adBreakEndListeners.remove(listener);
    }

    @Override
    public final boolean removeAdBreakStartListener(AdvertisingEvents.OnAdBreakStartListener listener) {
        return adBreakStartListeners.remove(listener);
    }

    @Override
    public final boolean removeAdClickListener(AdvertisingEvents.OnAdClickListener listener) {
        return adClickListeners.remove(listener);
    }

    @Override
    public final boolean removeAdCompanionsListener(AdvertisingEvents.OnAdCompanionsListener listener) {
        return adCompanionsListeners.remove(listener);
    }

    @Override
    public final boolean removeAdCompleteListener(AdvertisingEvents.OnAdCompleteListener listener) {
        return adCompleteListeners.remove(listener);
    }

    @Override
    public final boolean removeAdErrorListener(AdvertisingEvents.OnAdErrorListener listener) {
        return adErrorListeners.remove(listener);
    }

    @Override
    public final boolean removeAdImpressionListener(AdvertisingEvents.OnAdImpressionListener listener) {
        return adImpressionListeners.remove(listener);
    }

    @Override
    public final boolean removeAdPauseListener(AdvertisingEvents.OnAdPauseListener listener) {
        return adPauseListeners.remove(listener);
    }

    @Override
    public final boolean removeAdPlayListener(AdvertisingEvents.OnAdPlayListener listener) {
        return adPlayListeners.remove(listener);
    }

    @Override
    public final boolean removeAdRequestListener(AdvertisingEvents.OnAdRequestListener listener) {
        return adRequestListeners.remove(listener);
    }

    @Override
    public final boolean removeAdScheduleListener(AdvertisingEvents.OnAdScheduleListener listener) {
        return adScheduleListeners.remove(listener);
    }

    @Override
    public final boolean removeAdSkippedListener(AdvertisingEvents.OnAdSkippedListener listener) {
        return adSkippedListeners.remove(listener);
    }

    @Override
    public final boolean removeAdStartedListener(AdvertisingEvents.OnAdStartedListener listener) {
        return adStartedListeners.remove(listener);
    }

    @Override
    public final boolean removeAdTimeListener(AdvertisingEvents.OnAdTimeListener listener) {
        return adTimeListeners.remove(listener);
    }

    @Override
    public final boolean removeBeforeCompleteListener(AdvertisingEvents.OnBeforeCompleteListener listener) {
        return beforeCompleteListeners.remove(listener);
    }

    @Override
    public final boolean removeBeforePlayListener(AdvertisingEvents.OnBeforePlayListener listener) {
        return beforePlayListeners.remove(listener);
    }

    @Override
    public final boolean removeRelatedCloseListener(RelatedPluginEvents.OnRelatedCloseListener listener) {
        return relatedCloseListeners.remove(listener);
    }

    @Override
    public final boolean removeRelatedOpenListener(RelatedPluginEvents.OnRelatedOpenListener listener) {
        return relatedOpenListeners.remove(listener);
    }

    @Override
    public final boolean removeRelatedPlayListener(RelatedPluginEvents.OnRelatedPlayListener listener) {
        return relatedPlayListeners.remove(listener);
    }

    @Override
    public final boolean removeAudioTrackChangedListener(VideoPlayerEvents.OnAudioTrackChangedListener listener) {
        return audioTrackChangedListeners.remove(listener);
    }

    @Override
    public final boolean removeAudioTracksListener(VideoPlayerEvents.OnAudioTracksListener listener) {
        return audioTracksListeners.remove(listener);
    }

    @Override
    public final boolean removeBufferChangeListener(VideoPlayerEvents.OnBufferChangeListener listener) {
        return bufferChangeListeners.remove(listener);
    }

    @Override
    public final boolean removeBufferListener(VideoPlayerEvents.OnBufferListener listener) {
        return bufferListeners.remove(listener);
    }

    @Override
    public final boolean removeCaptionsChangedListener(VideoPlayerEvents.OnCaptionsChangedListener listener) {
        return captionsChangedListeners.remove(listener);
    }

    @Override
    public final boolean removeCaptionsListListener(VideoPlayerEvents.OnCaptionsListListener listener) {
        return captionsListListeners.remove(listener);
    }

    @Override
    public final boolean removeCompleteListener(VideoPlayerEvents.OnCompleteListener listener) {
        return completeListeners.remove(listener);
    }

    @Override
    public final boolean removeControlBarVisibilityListener(VideoPlayerEvents.OnControlBarVisibilityListener listener) {
        return controlBarVisibilityListeners.remove(listener);
    }

    @Override
    public final boolean removeControlsListener(VideoPlayerEvents.OnControlsListener listener) {
        return controlsListeners.remove(listener);
    }

    @Override
    public final boolean removeDisplayClickListener(VideoPlayerEvents.OnDisplayClickListener listener) {
        return displayClickListeners.remove(listener);
    }

    /**
     * After removal this listener no longer hears errors from either onError or dispatchError,
     * because both reach errorListeners.
     */
    @Override
    public final boolean removeErrorListener(VideoPlayerEvents.OnErrorListener listener) {
        return errorListeners.remove(listener);
    }

    @Override
    public final boolean removeFirstFrameListener(VideoPlayerEvents.OnFirstFrameListener listener) {
        return firstFrameListeners.remove(listener);
    }

    @Override
    public final boolean removeFullscreenListener(VideoPlayerEvents.OnFullscreenListener listener) {
        return fullscreenListeners.remove(listener);
    }

    @Override
    public final boolean removeIdleListener(VideoPlayerEvents.OnIdleListener listener) {
        return idleListeners.remove(listener);
    }

    @Override
    public final boolean removeLevelsChangedListener(VideoPlayerEvents.OnLevelsChangedListener listener) {
        return levelsChangedListeners.remove(listener);
    }

    @Override
    public final boolean removeLevelsListener(VideoPlayerEvents.OnLevelsListener listener) {
        return levelsListeners.remove(listener);
    }

    /**
     * Removing detaches the listener from both meta sources at once, since onMeta and dispatchMeta
     * share metaListeners.
     */
    @Override
    public final boolean removeMetaListener(VideoPlayerEvents.OnMetaListener listener) {
        return metaListeners.remove(listener);
    }

    @Override
    public final boolean removeMuteListener(VideoPlayerEvents.OnMuteListener listener) {
        return muteListeners.remove(listener);
    }

    @Override
    public final boolean removePauseListener(VideoPlayerEvents.OnPauseListener listener) {
        return pauseListeners.remove(listener);
    }

    @Override
    public final boolean removePlayListener(VideoPlayerEvents.OnPlayListener listener) {
        return playListeners.remove(listener);
    }

    @Override
    public final boolean removePlaylistCompleteListener(VideoPlayerEvents.OnPlaylistCompleteListener listener) {
        return playlistCompleteListeners.remove(listener);
    }

    @Override
    public final boolean removePlaylistItemListener(VideoPlayerEvents.OnPlaylistItemListener listener) {
        return playlistItemListeners.remove(listener);
    }

    @Override
    public final boolean removePlaylistListener(VideoPlayerEvents.OnPlaylistListener listener) {
        return playlistListeners.remove(listener);
    }

    @Override
    public final boolean removeReadyListener(VideoPlayerEvents.OnReadyListener listener) {
        return readyListeners.remove(listener);
    }

    @Override
    public final boolean removeSeekListener(VideoPlayerEvents.OnSeekListener listener) {
        return seekListeners.remove(listener);
    }

    @Override
    public final boolean removeSeekedListener(VideoPlayerEvents.OnSeekedListener listener) {
        return seekedListeners.remove(listener);
    }

    /**
     * Setup error listeners live in a set separate from errorListeners, so removing one here does
     * not affect general error delivery.
     */
    @Override
    public final boolean removeSetupErrorListener(VideoPlayerEvents.OnSetupErrorListener listener) {
        return setupErrorListeners.remove(listener);
    }

    @Override
    public final boolean removeTimeListener(VideoPlayerEvents.OnTimeListener listener) {
        return timeListeners.remove(listener);
    }

    @Override
    public final boolean removeVisualQualityListener(VideoPlayerEvents.OnVisualQualityListener listener) {
        return visualQualityListeners.remove(listener);
    }

    @Override
    public final boolean removeSharingClickListener(SharingClickListener listener) {
        return sharingClickListeners.remove(listener);
    }

    @Override
    public final boolean removeSharingCloseListener(SharingCloseListener listener) {
        return sharingCloseListeners.remove(listener);
    }

    @Override
    public final boolean removeSharingOpenListener(SharingOpenListener listener) {
        return sharingOpenListeners.remove(listener);
    }

    // JsEventReceiver

    @JavascriptInterface
    @Override
    public final void onAdBreakEnd(String json) {
        // The JSON is parsed once into a single event before the loop, even when no listeners are
        // registered, and that same instance is passed to each listener in turn.
        final AdBreakEndEvent event = EventParser.parseAdBreakEnd(json);
        for (AdvertisingEvents.OnAdBreakEndListener listener : adBreakEndListeners) {
            if (listener != null) {
                listener.onAdBreakEnd(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onAdBreakStart(String json) {
        // Parsing is delegated to EventParser. This method only routes the result to the
        // ad-break-start set.
        final AdBreakStartEvent event = EventParser.parseAdBreakStart(json);
        for (AdvertisingEvents.OnAdBreakStartListener listener : adBreakStartListeners) {
            if (listener != null) {
                listener.onAdBreakStart(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onAdClick(String json) {
        // Listeners are called synchronously, one after another, so a slow listener delays every
        // listener that comes after it for this event.
        final AdClickEvent event = EventParser.parseAdClick(json);
        for (AdvertisingEvents.OnAdClickListener listener : adClickListeners) {
            if (listener != null) {
                listener.onAdClick(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onAdCompanions(String json) {
        // Companion data arrives as JSON and is turned into an AdCompanionsEvent before any
        // listener sees it.
        final AdCompanionsEvent event = EventParser.parseAdCompanions(json);
        for (AdvertisingEvents.OnAdCompanionsListener listener : adCompanionsListeners) {
            if (listener != null) {
                listener.onAdCompanions(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onAdComplete(String json) {
        // If a listener throws, the exception leaves the loop, and listeners later in the set are
        // not called for this event.
        final AdCompleteEvent event = EventParser.parseAdComplete(json);
        for (AdvertisingEvents.OnAdCompleteListener listener : adCompleteListeners) {
            if (listener != null) {
                listener.onAdComplete(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onAdError(String json) {
        // Ad errors use their own listener set and a parsed AdErrorEvent. They never pass through
        // dispatchError, so general error listeners do not receive them.
        final AdErrorEvent event = EventParser.parseAdError(json);
        for (AdvertisingEvents.OnAdErrorListener listener : adErrorListeners) {
            if (listener != null) {
                listener.onAdError(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onAdImpression(String json) {
        // Impression events reach adImpressionListeners only. Content playback listeners are not
        // involved.
        final AdImpressionEvent event = EventParser.parseAdImpression(json);
        for (AdvertisingEvents.OnAdImpressionListener listener : adImpressionListeners) {
            if (listener != null) {
                listener.onAdImpression(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onAdPause(String json) {
        // Ad pause is kept apart from the content pause path: only adPauseListeners are notified
        // here, never pauseListeners.
        final AdPauseEvent event = EventParser.parseAdPause(json);
        for (AdvertisingEvents.OnAdPauseListener listener : adPauseListeners) {
            if (listener != null) {
                listener.onAdPause(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onAdPlay(String json) {
        // Ad play likewise reaches adPlayListeners and not playListeners, so content play
        // listeners do not see ad playback starting.
        final AdPlayEvent event = EventParser.parseAdPlay(json);
        for (AdvertisingEvents.OnAdPlayListener listener : adPlayListeners) {
            if (listener != null) {
                listener.onAdPlay(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onAdRequest(String json) {
        final AdRequestEvent event = EventParser.parseAdRequest(json);
        for (AdvertisingEvents.OnAdRequestListener listener : adRequestListeners) {
            if (listener != null) {
                listener.onAdRequest(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onAdSchedule(String json) {
        // Schedule events are parsed from the JSON and delivered to adScheduleListeners in the
        // same parse-then-notify pattern as the other ad callbacks.
        final AdScheduleEvent event = EventParser.parseAdSchedule(json);
        for (AdvertisingEvents.OnAdScheduleListener listener : adScheduleListeners) {
            if (listener != null) {
                listener.onAdSchedule(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onAdSkipped(String json) {
        final AdSkippedEvent event = EventParser.parseAdSkipped(json);
        for (AdvertisingEvents.OnAdSkippedListener listener : adSkippedListeners) {
            if (listener != null) {
                listener.onAdSkipped(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onAdStarted(String json) {
        final AdStartedEvent event = EventParser.parseAdStarted(json);
        for (AdvertisingEvents.OnAdStartedListener listener : adStartedListeners) {
            if (listener != null) {
                listener.onAdStarted(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onAdTime(String json) {
        // The parse and the loop run on every ad time call, so the work per call grows with the
        // number of registered ad time listeners.
        final AdTimeEvent event = EventParser.parseAdTime(json);
        for (AdvertisingEvents.OnAdTimeListener listener : adTimeListeners) {
            if (listener != null) {
                listener.onAdTime(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onAudioTrackChanged(String json) {
        // Audio track changes use their own set, separate from audioTracksListeners, which receive
        // the full track list through onAudioTracks.
        final AudioTrackChangedEvent event = EventParser.parseAudioTrackChanged(json);
        for (VideoPlayerEvents.OnAudioTrackChangedListener listener : audioTrackChangedListeners) {
            if (listener != null) {
                listener.onAudioTrackChanged(event);
            }
        }
    }

    @Override
    @JavascriptInterface
    public final void onAudioTracks(String json) {
        // The full list of audio tracks is parsed and delivered here, while single-track changes
        // go through onAudioTrackChanged.
        final AudioTracksEvent event = EventParser.parseAudioTracks(json);
        for (VideoPlayerEvents.OnAudioTracksListener listener : audioTracksListeners) {
            if (listener != null) {
                listener.onAudioTracks(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onBeforeComplete(String json) {
        // The JSON argument is not read. Each call creates a new empty BeforeCompleteEvent, so
        // listeners learn only that the moment occurred.
        final BeforeCompleteEvent event = new BeforeCompleteEvent();
        for (AdvertisingEvents.OnBeforeCompleteListener listener : beforeCompleteListeners) {
            if (listener != null) {
                listener.onBeforeComplete(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onBeforePlay(String json) {
        // The JSON argument is also ignored here, and a fresh BeforePlayEvent is built on each
        // call. The listener set belongs to the advertising interfaces even though the event
        // concerns content play.
        final BeforePlayEvent event = new BeforePlayEvent();
        for (AdvertisingEvents.OnBeforePlayListener listener : beforePlayListeners) {
            if (listener != null) {
                listener.onBeforePlay(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onBuffer(String json) {
        // Buffer state events are parsed and sent to bufferListeners. Buffer progress changes go
        // to a separate set through onBufferChange.
        final BufferEvent event = EventParser.parseBuffer(json);
        for (VideoPlayerEvents.OnBufferListener listener : bufferListeners) {
            if (listener != null) {
                listener.onBuffer(event);
            }
        }
    }

    @Override
    @JavascriptInterface
    public final void onBufferChange(String json) {
        // Buffer progress is parsed into a BufferChangeEvent and delivered only to
        // bufferChangeListeners.
        final BufferChangeEvent event = EventParser.parseBufferChange(json);
        for (VideoPlayerEvents.OnBufferChangeListener listener : bufferChangeListeners) {
            if (listener != null) {
                listener.onBufferChange(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onCaptionsChanged(String json) {
        // A change of the active captions track is parsed through EventParser, while the track
        // list itself arrives through onCaptionsList.
        final CaptionsChangedEvent event = EventParser.parseCaptionsChanged(json);
        for (VideoPlayerEvents.OnCaptionsChangedListener listener : captionsChangedListeners) {
            if (listener != null) {
                listener.onCaptionsChanged(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onCaptionsList(String json) {
        // Caption.listFromJson builds the track list directly rather than going through
        // EventParser, and the event wraps that list.
        final CaptionsListEvent event = new CaptionsListEvent(Caption.listFromJson(json));
        // getTracks may be null. In that case preloading is skipped, but listeners are still
        // notified with the same event.
        if (event.getTracks() != null) {
            // Preloading is started before the loop, so it begins before any listener reacts to
            // the list.
            MediaPreloader.preload(event.getTracks());
        }
        for (VideoPlayerEvents.OnCaptionsListListener listener : captionsListListeners) {
            if (listener != null) {
                listener.onCaptionsList(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onComplete(String json) {
        // The JSON is ignored, and each completion produces a new empty CompleteEvent.
        final CompleteEvent event = new CompleteEvent();
        for (VideoPlayerEvents.OnCompleteListener listener : completeListeners) {
            if (listener != null) {
                listener.onComplete(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onControlBarVisibilityChanged(boolean visible) {
        // The visibility flag comes from JavaScript as a primitive boolean, so there is no JSON to
        // parse. true and false each produce one event carrying that value.
        final ControlBarVisibilityEvent event = new ControlBarVisibilityEvent(visible);
        for (VideoPlayerEvents.OnControlBarVisibilityListener listener : controlBarVisibilityListeners) {
            if (listener != null) {
                listener.onControlBarVisibilityChanged(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onControls(String json) {
        // Controls events are parsed from the JSON and sent to controlsListeners. They are
        // unrelated to the control bar visibility set.
        final ControlsEvent event = EventParser.parseControls(json);
        for (VideoPlayerEvents.OnControlsListener listener : controlsListeners) {
            if (listener != null) {
                listener.onControls(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onDisplayClick(String json) {
        // A display click carries no data from the JSON. Each call creates a new empty
        // DisplayClickEvent.
        final DisplayClickEvent event = new DisplayClickEvent();
        for (VideoPlayerEvents.OnDisplayClickListener listener : displayClickListeners) {
            if (listener != null) {
                listener.onDisplayClick(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onError(String json) {
        // The JSON is read directly with org.json to pull out just two fields instead of going
        // through EventParser.
        try {
            final JSONObject jsonObj = new JSONObject(json);
            // A missing message becomes the empty string rather than null.
            final String msg = jsonObj.optString("message", "");
            // A missing identifier falls back to -1, the same value registerException returns for
            // a null exception, so both mean no exception is attached.
            final int id = jsonObj.optInt("exceptionIdentifier", -1);

            // Removing rather than reading means each stored Exception is delivered at most once,
            // and an id that was never registered or was already used yields null. Example: after
            // registerException(e) returned 0, the JSON {"message":"boom","exceptionIdentifier":0}
            // dispatches ("boom", e) and empties the map, and the same JSON sent again dispatches
            // ("boom", null).
            final Exception exception = id == -1 ? null : this.exceptions.remove(id);
            // Routing through dispatchError gives JavaScript errors the same ErrorEvent shape and
            // listener set as errors raised from Java.
            this.dispatchError(msg, exception);
        } catch (JSONException je) {
            // Malformed JSON is only printed. No ErrorEvent is dispatched, and any Exception
            // stored for that report stays in the map.
            je.printStackTrace();
        }
    }

    @JavascriptInterface
    @Override
    public final void onFirstFrame(String json) {
        // First-frame events are parsed and delivered once per call. Whether that happens once per
        // item depends on how often JavaScript calls this method.
        final FirstFrameEvent event = EventParser.parseFirstFrame(json);
        for (VideoPlayerEvents.OnFirstFrameListener listener : firstFrameListeners) {
            if (listener != null) {
                listener.onFirstFrame(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onFullscreen(String json) {
        // Fullscreen changes are parsed into a FullscreenEvent and sent to fullscreenListeners.
        final FullscreenEvent event = EventParser.parseFullscreen(json);
        for (VideoPlayerEvents.OnFullscreenListener listener : fullscreenListeners) {
            if (listener != null) {
                listener.onFullscreen(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onIdle(String json) {
        // Idle events are parsed and fanned out. The same event instance is shared by all
        // listeners for this call.
        final IdleEvent event = EventParser.parseIdle(json);
        for (VideoPlayerEvents.OnIdleListener listener : idleListeners) {
            if (listener != null) {
                listener.onIdle(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onLevels(String json) {
        // The available quality levels are parsed here, and a change of the selected level arrives
        // through onLevelsChanged.
        final LevelsEvent event = EventParser.parseLevels(json);
        for (VideoPlayerEvents.OnLevelsListener listener : levelsListeners) {
            if (listener != null) {
                listener.onLevels(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onLevelsChanged(String json) {
        // A level change is parsed separately from the full levels list and reaches only
        // levelsChangedListeners.
        final LevelsChangedEvent event = EventParser.parseLevelsChanged(json);
        for (VideoPlayerEvents.OnLevelsChangedListener listener : levelsChangedListeners) {
            if (listener != null) {
                listener.onLevelsChanged(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onMeta(String json) {
        // Meta events are parsed here and then sent through dispatchMeta, the same path Java
        // callers use, so both sources reach metaListeners the same way.
        final MetaEvent event = EventParser.parseMeta(json);
        this.dispatchMeta(event);
    }

    @JavascriptInterface
    @Override
    public final void onMute(String json) {
        // Mute changes are parsed into a MuteEvent and delivered to muteListeners.
        final MuteEvent event = EventParser.parseMute(json);
        for (VideoPlayerEvents.OnMuteListener listener : muteListeners) {
            if (listener != null) {
                listener.onMute(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onPause(String json) {
        // Content pause events reach pauseListeners only. Ad pauses are handled in onAdPause.
        final PauseEvent event = EventParser.parsePause(json);
        for (VideoPlayerEvents.OnPauseListener listener : pauseListeners) {
            if (listener != null) {
                listener.onPause(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onPlay(String json) {
        // Content play events reach playListeners only. Ad playback is handled in onAdPlay.
        final PlayEvent event = EventParser.parsePlay(json);
        for (VideoPlayerEvents.OnPlayListener listener : playListeners) {
            if (listener != null) {
                listener.onPlay(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onPlaybackRateChanged(String json) {
        // The rate is parsed to a primitive float and passed as is. No event object is created, so
        // each listener gets the number directly.
        final float playbackRate = EventParser.parsePlaybackRate(json);
        for (VideoPlayerEvents.OnPlaybackRateChangedListener listener : playbackRateListeners) {
            if (listener != null) {
                listener.onPlaybackRateChanged(playbackRate);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onPlaylist(String json) {
        // PlaylistItem.listFromJson builds the items, and the event wraps that list. getPlaylist
        // must return a non-null list here, because the loop below dereferences it without a
        // check.
        final PlaylistEvent event = new PlaylistEvent(PlaylistItem.listFromJson(json));
        // Each item is preloaded before any playlist listener runs. An empty playlist preloads
        // nothing and still notifies the listeners.
        for (PlaylistItem item : event.getPlaylist()) {
            MediaPreloader.preload(item);
        }
        for (VideoPlayerEvents.OnPlaylistListener listener : playlistListeners) {
            if (listener != null) {
                listener.onPlaylist(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onPlaylistComplete(String json) {
        // Playlist completion carries no data from the JSON, and a new empty event is built on
        // each call.
        final PlaylistCompleteEvent event = new PlaylistCompleteEvent();
        for (VideoPlayerEvents.OnPlaylistCompleteListener listener : playlistCompleteListeners) {
            if (listener != null) {
                listener.onPlaylistComplete(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onPlaylistItem(String json) {
        final PlaylistItemEvent event = EventParser.parsePlaylistItem(json);
        // The single current item is preloaded before listeners see it, matching the per-item
        // preloading in onPlaylist.
        MediaPreloader.preload(event.getPlaylistItem());
        for (VideoPlayerEvents.OnPlaylistItemListener listener : playlistItemListeners) {
            if (listener != null) {
                listener.onPlaylistItem(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onReady(String json) {
        // Only listeners in the set at the time of this call receive the ready event. Nothing is
        // kept for listeners added later.
        final ReadyEvent event = EventParser.parseReady(json);
        for (VideoPlayerEvents.OnReadyListener listener : readyListeners) {
            if (listener != null) {
                listener.onReady(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onRelatedClose(String json) {
        // Related-content close events are parsed and delivered to relatedCloseListeners.
        final RelatedCloseEvent event = EventParser.parseRelatedClose(json);
        for (RelatedPluginEvents.OnRelatedCloseListener listener : relatedCloseListeners) {
            if (listener != null) {
                listener.onRelatedClose(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onRelatedOpen(String json) {
        // Related-content open events are parsed and delivered to relatedOpenListeners.
        final RelatedOpenEvent event = EventParser.parseRelatedOpen(json);
        for (RelatedPluginEvents.OnRelatedOpenListener listener : relatedOpenListeners) {
            if (listener != null) {
                listener.onRelatedOpen(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onRelatedPlay(String json) {
        // A play started from related content is parsed into a RelatedPlayEvent and sent to
        // relatedPlayListeners.
        final RelatedPlayEvent event = EventParser.parseRelatedPlay(json);
        for (RelatedPluginEvents.OnRelatedPlayListener listener : relatedPlayListeners) {
            if (listener != null) {
                listener.onRelatedPlay(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onSeek(String json) {
        // Seek events mark the start of a seek, and completion is reported separately through
        // onSeeked to a different set.
        final SeekEvent event = EventParser.parseSeek(json);
        for (VideoPlayerEvents.OnSeekListener listener : seekListeners) {
            if (listener != null) {
                listener.onSeek(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onSeeked(String json) {
        // Seek completion is parsed and delivered only to seekedListeners, apart from the onSeek
        // listeners.
        final SeekedEvent event = EventParser.parseSeeked(json);
        for (VideoPlayerEvents.OnSeekedListener listener : seekedListeners) {
            if (listener != null) {
                listener.onSeeked(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onSetupError(String json) {
        // Setup errors have their own listener set and do not pass through dispatchError or the
        // exceptions map.
        final SetupErrorEvent event = EventParser.parseSetupError(json);
        for (VideoPlayerEvents.OnSetupErrorListener listener : setupErrorListeners) {
            if (listener != null) {
                listener.onSetupError(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onSharingClick(String json) {
        EventParser.parseSharingClick(json);
        for (SharingClickListener listener : sharingClickListeners) {
        }
    }

    @JavascriptInterface
    @Override
    public final void onSharingClose(String json) {
        SharingCloseEvent event = new SharingCloseEvent();
        for (SharingCloseListener listener : sharingCloseListeners) {
        }
    }

    @JavascriptInterface
    @Override
    public final void onSharingOpen(String json) {
        SharingOpenEvent event = new SharingOpenEvent();
        for (SharingOpenListener listener : sharingOpenListeners) {
        }
    }

    @JavascriptInterface
    @Override
    public final void onTime(String json) {
        // Time updates follow the same parse-then-notify pattern. With no time listeners
        // registered, the JSON is still parsed on each call.
        final TimeEvent event = EventParser.parseTime(json);
        for (VideoPlayerEvents.OnTimeListener listener : timeListeners) {
            if (listener != null) {
                listener.onTime(event);
            }
        }
    }

    @JavascriptInterface
    @Override
    public final void onVisualQuality(String json) {
        // Visual quality events are parsed and sent to visualQualityListeners, separate from the
        // levels and levels-changed sets.
        final VisualQualityEvent event = EventParser.parseVisualQuality(json);
        for (VideoPlayerEvents.OnVisualQualityListener listener : visualQualityListeners) {
            if (listener != null) {
                listener.onVisualQuality(event);
            }
        }
    }
}

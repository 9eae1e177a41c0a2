/*
 * Shows a live-stream player with overlay controls that appear on tap, and a web widget panel
 * below it that can be expanded over the player. The play button sets the stream URI from
 * CachedData on the first start, then toggles between play and pause. A tap on the player brings
 * the overlay back, and a shared Handler fades it out later, but only while video is playing. The
 * expand button moves the panel's top constraint between the sponsors image and the player
 * container. onCreateView inflates the layout, loads the web view and then makes this fragment the
 * listener for every control.
 */
package au.com.eldezo.eldezo.fragments

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.res.Resources
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.VideoView
import androidx.constraintlayout.widget.ConstraintLayout
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.utils.Crashlytics
import java.util.Locale

class BluePrintLiveEventFragment : BaseFragment(), View.OnClickListener, MediaPlayer.OnErrorListener {

    // region Private variables
    private lateinit var contentView: View
    val name: String
        get() = "BluePrintLiveEventFragment"

    /**
     * True while the panel's top is aligned with the player's top. Only
     * expandOrCollapsePigeonholeView toggles it.
     */
    private var pigeonholeExpanded = false
    /**
     * Set once a URI has been handed to the VideoView, so later starts resume instead of resetting
     * the source. It stays false while CachedData has no URL, so the next play tap tries again.
     */
    private var urlSet = false
    /**
     * Runs the delayed hides of the controls, so a new tap can drop the one still pending.
     */
    private val hideHandler = Handler()
    // endregion

    // region Private functions
    private fun expandOrCollapsePigeonholeView() {

        // When collapsed, the panel sits below the sponsors image and shows the expand icon. When
        // expanded, its top aligns with the player container's top and it shows the down icon.
        // Each branch unsets the other top constraint, so only one of them is ever active.
        if (pigeonholeExpanded) {
            pigeonholeExpanded = false
            contentView.findViewById<ImageButton>(R.id.expandPigeonholeButton).setImageResource(R.drawable.expand_icon)
            val layoutParams = contentView.findViewById<RelativeLayout>(R.id.pigeonholeContainerRelativeLayout).layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET
            layoutParams.topToBottom = R.id.bpSponsorsImageView
        } else {
            pigeonholeExpanded = true
            contentView.findViewById<ImageButton>(R.id.expandPigeonholeButton).setImageResource(R.drawable.icon_down)
            val layoutParams = contentView.findViewById<RelativeLayout>(R.id.pigeonholeContainerRelativeLayout).layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
            layoutParams.topToTop = contentView.findViewById<RelativeLayout>(R.id.bpPlayerContainerRelativeLayout).id
        }

        // Editing the layoutParams fields in place does not trigger a new layout, so requestLayout
        // is needed to apply the changed constraint.
        contentView.findViewById<RelativeLayout>(R.id.pigeonholeContainerRelativeLayout).requestLayout()
    }

    private fun hideControls() {
        // The controls stay visible while paused or stopped, so a delayed hide that fires after a
        // pause does nothing.
        if (!contentView.findViewById<VideoView>(R.id.bpPlayerVideoView).isPlaying) return

        // Clears any view animation on the overlay, then fades it to alpha 0 over 200 ms.
        contentView.findViewById<View>(R.id.bpFakePlayerControls).clearAnimation()
        contentView.findViewById<View>(R.id.bpFakePlayerControls).animate()
            .alpha(0f)
            .setDuration(200)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    // INVISIBLE stops the overlay from drawing but keeps its place in the layout.
                    // onClick restores both the alpha and the visibility.
                    contentView.findViewById<View>(R.id.bpFakePlayerControls).visibility = View.INVISIBLE
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }

            })
            .start()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebView() {

        // The widget is sized at half the system display in pixels. For example, a 1080×2340
        // screen gives 540px by 1170px, which is written into the HTML below.
        val width = Resources.getSystem().displayMetrics.widthPixels / 2
        val height = Resources.getSystem().displayMetrics.heightPixels / 2

        // The page has a black body with no margin and an empty div. The inline script makes phl a
        // function that queues its arguments until the external widget script loads. The create
        // call then targets that div by its class name.
        val html =  " <html>\n" +
                "            <head>\n" +
                "                <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no'>\n" +
                "                <style>\n" +
                "                    body {\n" +
                "                        margin: 0;\n" +
                "                        background-color:black;\n" +
                "                    }\n" +
                "                </style>\n" +
                "            </head>\n" +
                "            <body>\n" +
                "                <div class=\"pigeonhole-iframe\"></div>\n" +
                "                <script type=\"text/javascript\">\n" +
                "                    (function(p,i,g,e,o,n,s){p[o]=p[o]||function(){(p[o].q=p[o].q||[]).push(arguments)},\n" +
                "                        n=i.createElement(g),s=i.getElementsByTagName(g)[0];n.async=1;n.src=e;\n" +
                "                        s.parentNode.insertBefore(n,s);})\n" +
                "                        (window,document,'script','https://static.pigeonhole.at/widget/pigeon-widget.js','phl');\n" +
                "                    phl(\"create\", {\n" +
                "                                width: \"${width}px\",\n" +
                "                                height: \"${height}px\",\n" +
                "                        passcode: \"PIGEONHOLE_PASSCODE\",\n" +
                "                        className: \"pigeonhole-iframe\",\n" +
                "                        sessionId: 2533708,\n" +
                "                        current: false,\n" +
                "                        disableBackButton: true\n" +
                "                    });\n" +
                "                </script>\n" +
                "            </body>\n" +
                "        </html>"

        // JavaScript must be enabled for the widget script to run. Overview mode and wide viewport
        // let the page fit the view's width. Loading the inline HTML with a base URL gives the
        // page a web origin.
        contentView.findViewById<WebView>(R.id.pigeonholeWebView).settings.javaScriptEnabled = true
        contentView.findViewById<WebView>(R.id.pigeonholeWebView).setInitialScale(1)
        contentView.findViewById<WebView>(R.id.pigeonholeWebView).settings.loadWithOverviewMode = true
        contentView.findViewById<WebView>(R.id.pigeonholeWebView).settings.useWideViewPort = true
        contentView.findViewById<WebView>(R.id.pigeonholeWebView).loadDataWithBaseURL("https://www.google.com", html, "text/html; charset=utf-8", "UTF-8", null)
    }
    // endregion

    // region Interface Actions
    override fun onClick(view: View) {
        when (view.id) {
            R.id.bpPlayerContainerRelativeLayout -> {
                // Both alpha and visibility are reset here because hideControls leaves the overlay
                // at alpha 0 and INVISIBLE.
                contentView.findViewById<View>(R.id.bpFakePlayerControls).alpha = 1f
                contentView.findViewById<View>(R.id.bpFakePlayerControls).visibility = View.VISIBLE
                // Hides the controls 3 s after the latest tap, and only if playback is running then.
                hideHandler.removeCallbacksAndMessages(null)
                hideHandler.postDelayed({
                    hideControls()
                }, 3000)
            }

            R.id.expandPigeonholeButton -> {
                expandOrCollapsePigeonholeView()
            }

            R.id.bpPlayerPlayImageButton -> {
                // After a pause the controls stay shown, because hideControls returns early when
                // nothing is playing, and the icon changes back to play.
                if (contentView.findViewById<VideoView>(R.id.bpPlayerVideoView).isPlaying) {
                    contentView.findViewById<VideoView>(R.id.bpPlayerVideoView).pause()
                    contentView.findViewById<View>(R.id.bpFakePlayerControls).findViewById<ImageButton>(R.id.bpPlayerPlayImageButton).setImageResource(R.drawable.ic_player_play)
                } else {
                    // The URI is set only on the first successful start. If CachedData has no URL,
                    // start is still called on the VideoView without a source.
                    if (!urlSet) CachedData.blueprintLiveStreamUrl?.let {
                        contentView.findViewById<VideoView>(R.id.bpPlayerVideoView).setVideoURI(Uri.parse(it))
                        urlSet = true
                    }
                    contentView.findViewById<VideoView>(R.id.bpPlayerVideoView).start()
                    contentView.findViewById<View>(R.id.bpFakePlayerControls).findViewById<ImageButton>(R.id.bpPlayerPlayImageButton).setImageResource(R.drawable.ic_player_pause)

                    // Hides the overlay 1 s after playback starts. This uses the same handler, so
                    // a later tap on the player cancels it.
                    hideHandler.postDelayed({
                        hideControls()
                    }, 1000)
                }
            }

            R.id.bpPlayerFullscreenButton -> {
                // The tap is ignored when no activity is attached. Otherwise the current playback
                // position in milliseconds is handed to the activity.
                val mainActivity = parentActivity ?: return

                mainActivity.enterBluePrintFullscreen(contentView.findViewById<VideoView>(R.id.bpPlayerVideoView).currentPosition)
            }
        }
    }

    /**
     * Returning true marks the error as handled, so VideoView neither shows its own error dialog
     * nor reports completion. The error is not used any further.
     */
    override fun onError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        return true
    }
    // endregion

    // region Fragment Life Cycle
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        contentView = inflater.inflate(R.layout.fragment_blueprint_live_event, container, false) ?: return null

        Crashlytics.log(name, "onCreateView")

        // The title is the blue_print string in upper case for the default locale, or null when no
        // activity is attached.
        fragmentTitle = parentActivity?.getString(R.string.blue_print)?.toUpperCase(Locale.getDefault())

        setUpWebView()

        // All four controls route to onClick. The play and fullscreen buttons are looked up inside
        // the overlay view.
        contentView.findViewById<RelativeLayout>(R.id.bpPlayerContainerRelativeLayout).setOnClickListener(this)
        contentView.findViewById<View>(R.id.bpFakePlayerControls).findViewById<ImageButton>(R.id.bpPlayerPlayImageButton).setOnClickListener(this)
        contentView.findViewById<View>(R.id.bpFakePlayerControls).findViewById<ImageButton>(R.id.bpPlayerFullscreenButton).setOnClickListener(this)
        contentView.findViewById<ImageButton>(R.id.expandPigeonholeButton).setOnClickListener(this)
        contentView.findViewById<VideoView>(R.id.bpPlayerVideoView).setOnErrorListener(this)

        return contentView
    }
    // endregion
}

/*
 * Plays a looping intro video behind the login and sign-up buttons and opens the matching screen
 * when one is tapped. The video follows the surface lifecycle: surfaceCreated builds and starts
 * the MediaPlayer sized to the screen width, and surfaceDestroyed releases it. onCreate sends a
 * settings request, and its "settingsLoaded" success decides from the eventAccessEnabled
 * preference whether the bp button appears. Launch extras can forward straight to login or
 * sign-up, and back must be pressed twice within two seconds to leave.
 */
package au.com.eldezo.eldezo.activity

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.apis.ApiClient
import au.com.eldezo.eldezo.apis.RequestListener
import au.com.eldezo.eldezo.utils.Crashlytics
import au.com.eldezo.eldezo.utils.PreferencesHelper
import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.android.synthetic.main.activity_intro.*
import retrofit2.Response

class IntroActivity : AppCompatActivity(), SurfaceHolder.Callback, View.OnClickListener, RequestListener {

    private val name: String = "IntroActivity"
    /**
     * Created on demand in playVideo and nulled on surface destruction, so each new surface gets a
     * fresh player.
     */
    private var mp: MediaPlayer? = null
    private lateinit var apiClient: ApiClient

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        Crashlytics.log(name, "onCreate")

        apiClient = ApiClient(this)

        // Uses whatever flag is already stored, so the bp button stays hidden until the settings
        // response can show it.
        if (PreferencesHelper().getBoolean("eventAccessEnabled")) {
            // do nothing
        } else {
            bpSignUpButton.visibility = View.GONE
        }

        introBackground.holder.addCallback(this)

        introLoginButton.setOnClickListener(this)
        introSignUpButton.setOnClickListener(this)
        bpSignUpButton.setOnClickListener(this)

        // Only the first true flag is acted on, and this activity stays beneath the opened screen
        // in the back stack.
        if (intent.extras != null) {
            if (intent.getBooleanExtra("goToLogin", false)) {
                val login = Intent(this, LoginActivity::class.java)
                startActivity(login)
            } else if (intent.getBooleanExtra("goToCreateAccount", false)) {
                val createAccount = Intent(this, SignupActivity::class.java)
                startActivity(createAccount)
            }
        }

        // The result comes back through onSuccess with action "settingsLoaded".
        ApiClient(this).getSettings()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        playVideo(holder)
    }

    /**
     * Releasing here stops playback from outliving the surface it draws on.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (mp != null) {
            mp!!.release()
            mp = null
        }
    }

    /**
     * Prepares synchronously, so videoWidth and videoHeight are known before the surface view is
     * resized to keep the video's aspect ratio.
     */
    private fun playVideo(holder: SurfaceHolder) {
        val uripath = "android.resource://" + packageName + "/" + R.raw.intro_loop_v2

        val uri = Uri.parse(uripath)
        if (mp == null) {
            mp = MediaPlayer()
        }
        try {
            mp?.isLooping = true
            mp?.setDataSource(applicationContext, uri)
            mp?.prepare()
        } catch (e: IOException) {
            e.printStackTrace()
            Crashlytics.recordError(e, name, "playVideo")
        }

        val videoWidth = mp?.videoWidth ?: 0
        val videoHeight = mp?.videoHeight ?: 0
        val screenWidth = resources.displayMetrics.widthPixels
        // Width is 110% of the screen. With a 1080 px screen and a 1920x1080 video, width is
        // 1188.0 and height is 1080/1920*1188 = 668.25, which becomes 668 px.
        val width = screenWidth * 1.1
        val height = (videoHeight.toFloat() / videoWidth.toFloat()) * width.toFloat()

        introBackground.layoutParams.let { layoutParams ->
            layoutParams.width = width.toInt()
            layoutParams.height = height.toInt()
            introBackground.layoutParams = layoutParams
        }

        // The player needs a display surface before start, or it would play with no picture.
        mp?.setDisplay(holder)
        mp?.start()
    }

    override fun onSuccess(response: Response<JsonObject>?, action: String?) {
        if (action == "settingsLoaded") {
            // View changes are posted to the main thread whatever thread delivers the callback.
            runOnUiThread {
                if (PreferencesHelper().getBoolean("eventAccessEnabled")) {
                    bpSignUpButton.visibility = View.VISIBLE
                }
                if (!PreferencesHelper().getBoolean("eventAccessEnabled")) {
                    // A height of 0 collapses the button but keeps it in the layout.
                    introSignUpButton.layoutParams.height = 0
                } else {
                    introSignUpButton.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
        }
    }

    override fun onFailure(response: Response<JsonObject>?, stringResID: Int) {
        Crashlytics.recordError(response?.toString(), name, "onFailure")
    }

    override fun onValidationFailure(response: Response<JsonObject>?) {
        Crashlytics.recordError(response?.toString(), name, "onValidationFailure")
    }

    override fun onExpired() {

    }

    override fun onLoading() {

    }

    override fun onClick(v: View) {

        // Ids not listed return early, so no activity is started.
        val intent = when (v.id) {
            R.id.introLoginButton -> Intent(this, LoginActivity::class.java)
            R.id.introSignUpButton -> Intent(this, SignupActivity::class.java)
            R.id.bpSignUpButton -> Intent(this, BPLoginActivity::class.java)
            else -> return
        }
        startActivity(intent)
    }

    private var doubleBackToExitPressedOnce = false

    /**
     * The first press only arms the flag and shows a hint, and the second press within the window
     * runs the normal back behaviour.
     */
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }

        this.doubleBackToExitPressedOnce = true
        Toast.makeText(this, R.string.double_back_press, Toast.LENGTH_SHORT).show()

        // Disarms the flag after 2000 ms, so a later single press asks again.
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }
}

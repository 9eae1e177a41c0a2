/*
 * Reads a username and password, validates them and runs a two-step login through ApiClient
 * callbacks. A "login" success passes the returned access token to getUser, and the "currentUser"
 * success stores the display name and opens MainActivity or MembershipActivity depending on the
 * subscription preference. When the username differs from the last stored user, local download
 * state is reset first: Realm albums and tracks are marked not downloaded, cached data is cleared
 * and media files are deleted. The login button is hidden while a request runs and comes back on
 * failure, while onLoading shows the progress bar.
 */
package au.com.eldezo.eldezo.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.Validator
import au.com.eldezo.eldezo.apis.ApiClient
import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.apis.RequestListener
import au.com.eldezo.eldezo.models.realm.RealmAlbum
import au.com.eldezo.eldezo.models.realm.RealmTrack
import au.com.eldezo.eldezo.utils.Crashlytics
import au.com.eldezo.eldezo.utils.PreferencesHelper
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_login.*
import retrofit2.Response

class LoginActivity : AppCompatActivity(), View.OnClickListener, RequestListener {

    private lateinit var apiClient: ApiClient
    private val name = "LoginActivity"
    private var username = ""
    private var password = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        Crashlytics.log(name, "onCreate")

        apiClient = ApiClient(this)

        if (PreferencesHelper().getBoolean("eventAccessEnabled")) {
            // do nothing
        } else {
            bpLoginRedirectView.visibility = View.GONE
        }

        forgotYourPasswordLink.setOnClickListener(this)
        loginButton.setOnClickListener(this)
        accessBluePrintLoginButton.setOnClickListener(this)
    }

    /**
     * Shows the button again each time the screen returns, in case a previous attempt left it
     * hidden.
     */
    override fun onStart() {
        super.onStart()

        loginButton.visibility = View.VISIBLE
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.accessBluePrintLoginButton -> {
                startActivity(Intent(this, BPLoginActivity::class.java))
            }
            R.id.forgotYourPasswordLink -> resetPassword()
            R.id.loginButton -> {
                username = usernameEditText.text.toString()
                password = passwordEditText.text.toString()

                // Short-circuits, so the password is only checked once the username passes.
                if (Validator.validateUsername(this, username) && Validator.validatePassword(this, password)) {
                    runOnUiThread { loginButton.visibility = View.INVISIBLE }
                    apiClient.login(username, password)
                }
            }
        }
    }

    /**
     * Logs the error, restores the button and shows the enum's message text.
     */
    private fun onLoginError(error: LoginError) {
        Crashlytics.log(error.action, name, "onLoginError")

        loginProgressBar.visibility = View.INVISIBLE
        loginButton.visibility = View.VISIBLE

        Toast.makeText(this, error.action, Toast.LENGTH_LONG).show()
    }

    override fun onLoading() {
        runOnUiThread { loginProgressBar.visibility = View.VISIBLE }
    }

    override fun onSuccess(response: Response<JsonObject>?, action: String?) {
        // The progress bar is hidden for every action before branching.
        runOnUiThread { loginProgressBar.visibility = View.INVISIBLE }

        if (action == "login") {
            val enteredUsername = usernameEditText.text.toString()
            val lastLoggedInUser = apiClient.getUserData("keyLastUser")

            // A null last user, meaning none is stored, skips the reset, as does the same user
            // logging in again.
            if (lastLoggedInUser != null && lastLoggedInUser != enteredUsername) {
                PreferencesHelper().putString("keyDatabaseDownloaded", "1")
                PreferencesHelper().putString("keyApiUsername", enteredUsername)
                PreferencesHelper().putString("keyLastUser", enteredUsername)

                val realm = Realm.getDefaultInstance()
                // All album and track updates are committed in one transaction before the instance
                // is closed.
                realm.beginTransaction()

                for (album: RealmAlbum in realm.where(RealmAlbum::class.java).findAll()) {
                    album.download_status = "none"
                    realm.insertOrUpdate(album)
                }

                for (track: RealmTrack in realm.where(RealmTrack::class.java).findAll()) {
                    track.isDownloaded = false
                    realm.insertOrUpdate(track)
                }

                realm.commitTransaction()
                realm.close()

                CachedData.clear()

                val files = applicationContext.fileList()
                for (file in files) {
                    // Names are matched by substring anywhere in the file name, not by extension.
                    if (file.contains("m3u8") || file.contains("mp3") || file.contains("ts")) {
                        applicationContext.deleteFile(file)
                    }
                }

                // Both branches clear the previous task or finish this screen, so the user cannot
                // return to login with back.
                if (PreferencesHelper().getBoolean("keyHasActiveSubscription")) {
                    val main = Intent(this, SplashActivity::class.java)
                    main.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                    runOnUiThread { startActivity(main) }

                    finish()
                    return
                } else {

                    runOnUiThread { startActivity(Intent(this, MembershipActivity::class.java)) }

                    finish()
                }
            }

            // Gson's toString gives the JSON text, so a string token keeps its quotes, and a
            // missing token becomes the text "null".
            val token = response?.body()?.get("access_token")
            val userToken = token.toString()
            apiClient.getUser(userToken, enteredUsername)
        } else if (action == "currentUser") {
            // The name sits under data, then data, then attributes, and any missing level ends the
            // callback without navigating.
            val jsonObject = response?.body()?.getAsJsonObject("data")?.getAsJsonObject("data")
                ?.getAsJsonObject("attributes") ?: return
            var jsonUserName = jsonObject.get("name") ?: return
            // Fall back to the first name when no full name is set
            if (jsonUserName is JsonNull) {
                jsonUserName = jsonObject.get("first_name") ?: return
            }
            // The chosen name is saved under keyCurrentUserName before navigation.
            val currentUserName: String = jsonUserName.asString
            PreferencesHelper().putString("keyCurrentUserName", currentUserName)

            val runnable: Runnable

            if (PreferencesHelper().getBoolean("keyHasActiveSubscription")) {
                // setup your app

                val main = Intent(this, MainActivity::class.java)
                // NEW_TASK with CLEAR_TASK makes the target the only activity in the task.
                main.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                runnable = Runnable { startActivity(main) }

            } else {

                val main = Intent(this, MembershipActivity::class.java)
                main.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                runnable = Runnable { startActivity(main) }
            }
            runOnUiThread(runnable)
        }
    }

    /**
     * Shows the message from the string resource the caller passes, such as the 401 text used by
     * onExpired.
     */
    override fun onFailure(response: Response<JsonObject>?, stringResID: Int) {
        runOnUiThread {
            loginProgressBar.visibility = View.INVISIBLE
            loginButton.visibility = View.VISIBLE
        }

        response?.let {
            Crashlytics.recordError(it.toString(), name, "onFailure")
        }

        loginProgressBar.visibility = View.INVISIBLE
        loginButton.visibility = View.VISIBLE

        Toast.makeText(this, getString(stringResID), Toast.LENGTH_LONG).show()

    }

    override fun onValidationFailure(response: Response<JsonObject>?) {
        runOnUiThread {
            loginProgressBar.visibility = View.INVISIBLE
            loginButton.visibility = View.VISIBLE
        }

        response?.let {
            Crashlytics.recordError(it.toString(), name, "onValidationFailure")
        }
    }

    override fun onExpired() {
        onFailure(null, R.string.error_login_401)
    }

    private fun resetPassword() {
        // Opens the password reset page in whatever app handles ACTION_VIEW for the link.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://learning.example/auth/password")))
    }
}

/*
 * Decides where the app goes on each start. It clears notifications, then `onSyncDatabase` routes
 * by the stored token. A token equal to "BP_Token" goes straight to `MainActivity` if event access
 * is enabled, and otherwise to the intro. Any other non-empty token with a stored username calls
 * `apiClient.getUser`. Its outcome arrives in the `RequestListener` callbacks, where "currentUser"
 * stores the user's name, registers Intercom, marks the user authorized and chooses between
 * `MainActivity` and `MembershipActivity` by the subscription flag. With no stored session,
 * `IntroActivity` is shown.
 */
package au.com.eldezo.eldezo.activity

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.apis.ApiClient
import au.com.eldezo.eldezo.apis.RequestListener
import au.com.eldezo.eldezo.utils.Crashlytics
import au.com.eldezo.eldezo.utils.PreferencesHelper
import au.com.eldezo.eldezo.utils.Utils
import com.google.gson.JsonObject
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.identity.Registration
import retrofit2.Response
import java.io.IOException

class SplashActivity : AppCompatActivity(), RequestListener {

    private val name = SplashActivity::class.java.simpleName
    private lateinit var apiClient: ApiClient
    /**
     * Gates the launch of `IntroActivity` when no session is stored.
     */
    private var displayIntro: Boolean = true
    /**
     * Cached by `onSyncDatabase` and used for the Intercom identity on the "BP_Token" path.
     */
    private var username: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        Crashlytics.log(name, "onCreate")

        apiClient = ApiClient(this)
    }

    /**
     * Routing runs in `onStart`, so it runs again each time this activity becomes visible, for
     * example on return from `IntroActivity`.
     */
    override fun onStart() {
        super.onStart()
        // remove all notifications
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
        onSyncDatabase()
    }

    private fun onSyncDatabase() {
        val token = apiClient.getUserData("keyApiToken")
        username = apiClient.getUserData("keyApiUsername") ?: ""

        // This token skips the server lookup entirely.
        if (token != null && token == "BP_Token") {
            PreferencesHelper().getBoolean("eventAccessEnabled").also {
                if (it) { //it -> event access enabled
                    val intent = Intent(this, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    Intercom.client().registerIdentifiedUser(Registration.create().withEmail(username).withUserId(username))
                    runOnUiThread { startActivity(intent) }
                }else onFailure(null,0)
            }
        } else {
            // Both the token and the username must be non-empty before the user is fetched.
            if (token != null && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(username)) {
                try {
                    apiClient.getUser(token, username)
                } catch (e: IOException) {
                    Crashlytics.recordError(e, name, "onSyncDatabase")
                    // -1 is not one of the two error ids checked in `onFailure`, so an I/O error
                    // also ends at `IntroActivity`.
                    onFailure(null, -1)
                }
            } else {
                if (displayIntro) {
                    startActivity(Intent(this, IntroActivity::class.java))
                }
            }
        }
    }

    override fun onSuccess(response: Response<JsonObject>?, action: String?) {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        // After login, the username is read through `apiClient` but the token straight from
        // `PreferencesHelper`. The `getUser` call then leads to a "currentUser" callback.
        if ("login" == action) {
            val username = apiClient.getUserData("keyApiUsername")
            val token = PreferencesHelper().getString("keyApiToken")
            if (token != null && username != null) {
                apiClient.getUser(token, username)
            }
            // set Intercom user here
            if (username != null){
                val registration = Registration
                        .create()
                        .withUserId(username)
                        .withEmail(username)
                Intercom.client().registerIdentifiedUser(registration)
            }
        } else if ("currentUser" == action) {
            // Reads `data` → `data` → `attributes`. Any missing level yields null, which skips
            // both the name and the e-mail steps.
            val attributes = response?.body()?.getAsJsonObject("data")?.getAsJsonObject("data")?.getAsJsonObject("attributes")
            if (attributes != null) {
                val nameElement = attributes.get("name")
                // The JsonNull check matters because Gson's `asString` throws on `JsonNull`.
                if (nameElement != null && !nameElement.isJsonNull) {
                    PreferencesHelper().putString("keyCurrentUserName", nameElement.asString)
                }
            }

            // set Intercom user here
            if (attributes != null) {
                val emailElement = attributes["email"]
                if (emailElement != null && !emailElement.isJsonNull){
                    val email = emailElement.asString
                    if (email != null){
                        val registration = Registration
                                .create()
                                .withUserId(email)
                                .withEmail(email)
                        Intercom.client().registerIdentifiedUser(registration)
                    }
                }
            }

            // The user is marked authorized before either destination is chosen.
            PreferencesHelper().putString("keyUserAuthorized", "1")
            // The subscription flag comes from preferences, not from this response.
            if (PreferencesHelper().getBoolean("keyHasActiveSubscription")) {
                startActivity(intent)
            } else {
               runOnUiThread { startActivity(Intent(this, MembershipActivity::class.java)) }
            }
        }
    }

    override fun onFailure(response: Response<JsonObject>?, stringResID: Int) {
        Crashlytics.log(response?.toString(),name,"onFailure")
        // Only connection or general errors keep the user in the app; every other id, including 0
        // and -1, goes to the intro.
        if (stringResID == R.string.error_connection_fail || stringResID == R.string.error_general) {
            val token = apiClient.getUserData("keyApiToken")
            // With no token, a retry dialog is shown. Positive reruns `onSyncDatabase`. Negative
            // finishes only when "keyDatabaseDownloaded" is null; otherwise the splash stays open.
            if (token == null) {
                Utils.showNoConnectionDialog(this, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        when (which) {
                            DialogInterface.BUTTON_POSITIVE -> onSyncDatabase()
                            DialogInterface.BUTTON_NEGATIVE -> {
                                val databaseDownloaded = apiClient.getUserData("keyDatabaseDownloaded")
                                if (databaseDownloaded == null) {
                                    finish()
                                }
                            }
                        }
                    }
                })
                return
            }
            // With a stored token, the app proceeds to `MainActivity` even though the user data
            // was not refreshed.
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            return
        }
        startActivity(Intent(this, IntroActivity::class.java))
    }

    override fun onValidationFailure(response: Response<JsonObject>?) {
        // Only logs, so a validation failure leaves the splash open with no navigation.
        Crashlytics.log(response?.toString(),name,"onValidationFailure")
    }

    override fun onExpired() {
        // An expired session sends the user to `IntroActivity`.
        startActivity(Intent(this, IntroActivity::class.java))
    }

    override fun onLoading() {}
}

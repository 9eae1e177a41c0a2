package au.com.eldezo.eldezo

import android.app.Activity
import android.os.Looper

import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.apis.RequestListener
import au.com.eldezo.eldezo.utils.PreferencesHelper

import com.google.gson.JsonObject

import org.robolectric.Shadows.shadowOf

import retrofit2.Response

import stubserver.StubServer

/**
 * Runs the main looper until the condition holds: the API answers on other threads.
 */
fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The process-wide stores outlive one test's Application: start each test with nothing stored.
 */
fun resetApp() {
    PreferencesHelper().clear()
    PreferencesHelper().clearTrackProgress()
    CachedData.clear()
}

/**
 * Adds a user to the stub server and stores it as the app does after logging in.
 */
fun signIn(email: String, subscribed: Boolean = true, permissions: List<String> = listOf("user", "subscriber")): String {
    val token = StubServer.addUser(email, PASSWORD, subscribed, permissions)
    PreferencesHelper().putString("keyApiToken", token)
    PreferencesHelper().putString("keyApiUsername", email)
    PreferencesHelper().putStringSet("keyApiPermissions", permissions.toSet())
    PreferencesHelper().putBoolean("keyHasActiveSubscription", subscribed)
    return token
}

const val PASSWORD = "pass-1234"

/**
 * An activity that records what ApiClient tells it.
 */
class RecordingActivity : Activity(), RequestListener {
    val actions: MutableList<String?> = java.util.Collections.synchronizedList(ArrayList())
    val responses: MutableList<Response<JsonObject>?> = java.util.Collections.synchronizedList(ArrayList())

    override fun onSuccess(response: Response<JsonObject>?, action: String?) {
        responses.add(response)
        actions.add(action)
    }

    override fun onFailure(response: Response<JsonObject>?, stringResID: Int) {
        responses.add(response)
        actions.add("failure:$stringResID")
    }

    override fun onValidationFailure(response: Response<JsonObject>?) {
        responses.add(response)
        actions.add("validationFailure")
    }

    override fun onExpired() {
        actions.add("expired")
    }

    override fun onLoading() {}
}

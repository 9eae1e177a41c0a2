/*
 * Robolectric tests of the entry screens against the stub server that AppTestRunner starts:
 * splash, intro, login, sign-up, blueprint login, membership and Validator. Each test builds an
 * activity, types into its fields and clicks its buttons. It then checks the next started
 * activity, the latest toast, the stored preferences or what the server recorded. Server calls
 * answer on other threads, so waitForStart and waitUntil idle the main looper until a result
 * shows, while started reads only a start that has already happened.
 */
package au.com.eldezo.eldezo.activity

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.Spinner
import android.view.View

import au.com.eldezo.eldezo.AppTestRunner
import au.com.eldezo.eldezo.PASSWORD
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.Validator
import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.models.realm.RealmAlbum
import au.com.eldezo.eldezo.resetApp
import au.com.eldezo.eldezo.signIn
import au.com.eldezo.eldezo.utils.PreferencesHelper
import au.com.eldezo.eldezo.waitUntil

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase

import io.realm.Realm

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import stubserver.StubServer

@RunWith(AppTestRunner::class)
class EntryScreensTest {

    @After
    fun tearDown() {
        // Puts back a billing store that answers null, so a purchase set up by one test can't
        // reach the next.
        BillingClient.store = BillingClient.Store { null }
    }

    /**
     * Removes the next started intent from the shadow's queue and gives its class name, or null if
     * there is none. Each call consumes one start.
     */
    private fun started(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

    /**
     * Waits up to waitUntil's default of 20 seconds for the first start and returns its class
     * name. It fails with "timed out waiting" if no start comes.
     */
    private fun waitForStart(activity: Activity): String {
        var next: Intent? = null
        waitUntil { next = shadowOf(activity).nextStartedActivity; next != null }
        return next!!.component!!.className
    }

    /**
     * Sets the field's text directly, with no key events.
     */
    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    @Test
    fun splashRoutesByStoredUser() {
        // AppTestLifecycle clears the preferences before each test, so this splash finds no user
        // and starts the intro at once.
        val nobody = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(IntroActivity::class.java.name, started(nobody))

        signIn("splash-member@example.com")
        // For a subscriber the splash starts MainActivity only after the server answers, hence
        // waitForStart.
        assertEquals(MainActivity::class.java.name, waitForStart(Robolectric.buildActivity(SplashActivity::class.java).setup().get()))

        signIn("splash-free@example.com", subscribed = false, permissions = listOf("user"))
        // signIn overwrites the stored token, username, permissions and subscription flag, so this
        // splash sees the unsubscribed user.
        assertEquals(MembershipActivity::class.java.name, waitForStart(Robolectric.buildActivity(SplashActivity::class.java).setup().get()))

        PreferencesHelper().putString("keyApiToken", "BP_Token")
        PreferencesHelper().putBoolean("eventAccessEnabled", true)
        // The BP_Token with event access turned on is checked with started, because the splash
        // starts MainActivity during setup without waiting for the server.
        assertEquals(MainActivity::class.java.name, started(Robolectric.buildActivity(SplashActivity::class.java).setup().get()))
    }

    @Test
    fun splashOfflineGoesToMainWithATokenAndAsksWithout() {
        signIn("splash-offline@example.com")
        // Only create runs. Calling onFailure by hand stands for a failed connection.
        val withToken = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        withToken.onFailure(null, R.string.error_connection_fail)
        assertEquals(MainActivity::class.java.name, started(withToken))

        // resetApp removes the token, so the second splash has no stored user.
        resetApp()
        val withoutToken = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        withoutToken.onFailure(null, R.string.error_connection_fail)
        assertNull(started(withoutToken))
        // Without a token the splash shows a dialog instead of starting an activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun introOffersItsButtonsAndExitsOnDoubleBack() {
        PreferencesHelper().putBoolean("eventAccessEnabled", false)
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        // With event access off, the blueprint sign-up button is GONE.
        assertEquals(View.GONE, intro.findViewById<View>(R.id.bpSignUpButton).visibility)

        intro.findViewById<View>(R.id.introLoginButton).performClick()
        assertEquals(LoginActivity::class.java.name, started(intro))
        intro.findViewById<View>(R.id.introSignUpButton).performClick()
        assertEquals(SignupActivity::class.java.name, started(intro))

        // The goToLogin extra sends the intro straight to login during setup.
        val toLogin = Robolectric.buildActivity(IntroActivity::class.java, Intent().putExtra("goToLogin", true)).setup().get()
        assertEquals(LoginActivity::class.java.name, started(toLogin))

        // The first back press only shows a toast, and the second one finishes the activity.
        intro.onBackPressed()
        assertEquals(intro.getString(R.string.double_back_press), ShadowToast.getTextOfLatestToast())
        assertFalse(intro.isFinishing)
        intro.onBackPressed()
        assertTrue(intro.isFinishing)
    }

    @Test
    fun loginRoutesASubscriberToMainAndRefusesAWrongPassword() {
        StubServer.addUser("login-member@example.com", PASSWORD, true, listOf("user", "subscriber"))
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        type(login, R.id.usernameEditText, "login-member@example.com")
        type(login, R.id.passwordEditText, "wrong")
        login.findViewById<View>(R.id.loginButton).performClick()
        // A wrong password gives the general error toast. The wait is needed because the login
        // call answers off the main thread.
        waitUntil { ShadowToast.getTextOfLatestToast() == login.getString(R.string.error_general) }

        type(login, R.id.passwordEditText, PASSWORD)
        login.findViewById<View>(R.id.loginButton).performClick()
        assertEquals(MainActivity::class.java.name, waitForStart(login))
        assertEquals("login-member@example.com", PreferencesHelper().getString("keyApiUsername"))

        login.findViewById<View>(R.id.forgotYourPasswordLink).performClick()
        // The forgot-password link starts an ACTION_VIEW intent rather than one of the app's own
        // activities.
        assertEquals(Intent.ACTION_VIEW, shadowOf(login).nextStartedActivity.action)
    }

    @Test
    fun anotherUserThanLastTimeClearsTheDownloads() {
        // Sets up a different last user, a Realm album marked as downloaded and a file in app
        // storage. Logging in as a new user must set download_status to none, delete the file and
        // store the new user as keyLastUser.
        StubServer.addUser("login-next@example.com", PASSWORD, true, listOf("user", "subscriber"))
        PreferencesHelper().putString("keyLastUser", "login-before@example.com")
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.createObject(RealmAlbum::class.java).download_status = "downloaded"
        realm.commitTransaction()
        RuntimeEnvironment.getApplication().openFileOutput("track.mp3", 0).use { it.write(1) }

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        type(login, R.id.usernameEditText, "login-next@example.com")
        type(login, R.id.passwordEditText, PASSWORD)
        login.findViewById<View>(R.id.loginButton).performClick()
        // Only the finished login matters here. The started class isn't checked.
        waitForStart(login)

        assertEquals("none", realm.where(RealmAlbum::class.java).findFirst()?.download_status)
        assertFalse(RuntimeEnvironment.getApplication().fileList().contains("track.mp3"))
        assertEquals("login-next@example.com", PreferencesHelper().getString("keyLastUser"))
    }

    @Test
    fun signUpTakesTwoStepsAndAsksForEveryField() {
        val signup = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        type(signup, R.id.emailEditText, "signup-new@example.com")
        type(signup, R.id.createPasswordEditText, PASSWORD)
        signup.findViewById<View>(R.id.signUpNextButton).performClick()
        // Idling lets the move to the second step happen before its fields are filled.
        shadowOf(android.os.Looper.getMainLooper()).idle()

        type(signup, R.id.lastNameEditText, "Newman")
        type(signup, R.id.mobileNumberEditText, "0400000000")
        signup.findViewById<View>(R.id.signUpCreateAccountButton).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == signup.getString(R.string.all_fields_are_required) }

        type(signup, R.id.firstNameEditText, "Nina")
        signup.findViewById<View>(R.id.signUpCreateAccountButton).performClick()
        assertEquals(LoginActivity::class.java.name, waitForStart(signup))
        assertEquals(signup.getString(R.string.successfully_registered), ShadowToast.getTextOfLatestToast())
        assertNotNull(StubServer.tokenOf("signup-new@example.com"))
    }

    @Test
    fun blueprintLoginTakesAnEmailAndAccessCode() {
        // EVENT-7 is the access code registered for this email, so WRONG gets the blueprint login
        // error toast.
        StubServer.addBlueprintUser("bp-guest@example.com", "EVENT-7", listOf("blueprint"))
        val bpLogin = Robolectric.buildActivity(BPLoginActivity::class.java).setup().get()
        type(bpLogin, R.id.bpEmailEditText, "bp-guest@example.com")
        type(bpLogin, R.id.bpAccessCodeEditText, "WRONG")
        bpLogin.findViewById<View>(R.id.bpLoginButton).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == bpLogin.getString(R.string.error_bp_login) }

        type(bpLogin, R.id.bpAccessCodeEditText, "EVENT-7")
        bpLogin.findViewById<View>(R.id.bpLoginButton).performClick()
        assertEquals(MainActivity::class.java.name, waitForStart(bpLogin))
        // A blueprint login stores the token BP_Token and keeps the permissions the server gave,
        // blueprint among them.
        assertEquals("BP_Token", PreferencesHelper().getString("keyApiToken"))
        assertTrue(PreferencesHelper().getStringSet("keyApiPermissions").contains("blueprint"))
    }

    @Test
    fun membershipStaysUnpaidAndSendsAPaidPurchaseForValidation() {
        signIn("membership@example.com", subscribed = false, permissions = listOf("user"))
        val membership = Robolectric.buildActivity(MembershipActivity::class.java).setup().get()
        // With no purchase from the billing store, a not-completed toast shows and nothing is sent
        // for validation.
        membership.findViewById<View>(R.id.membershipPurchaseButton).performClick()
        assertEquals(membership.getString(R.string.error_purchase_not_completed), ShadowToast.getTextOfLatestToast())
        assertNull(StubServer.lastReceiptValidation())

        // The store now answers each request with a Purchase carrying this token. The app sends
        // the token for validation, the server replies that there is no active subscription, and
        // the screen starts nothing.
        BillingClient.store = BillingClient.Store { Purchase(it, "token-from-the-store") }
        membership.findViewById<View>(R.id.membershipPurchaseButton).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == membership.getString(R.string.error_no_active_subscription) }
        assertEquals("token-from-the-store", StubServer.lastReceiptValidation()?.get("purchase_token")?.asString)
        assertNull(started(membership))
    }

    @Test
    fun validatorExplainsWhatIsWrong() {
        // A plain Activity serves as the context for the toasts that are checked.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A lone space gets the empty-username message, not the invalid-email one.
        assertFalse(Validator.validateUsername(activity, " "))
        assertEquals(activity.getString(R.string.error_empty_username), ShadowToast.getTextOfLatestToast())
        assertFalse(Validator.validateUsername(activity, "not-an-address"))
        assertEquals(activity.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast())
        assertTrue(Validator.validateUsername(activity, "someone@example.com"))
        assertFalse(Validator.validatePassword(activity, ""))
        assertEquals(activity.getString(R.string.error_empty_password), ShadowToast.getTextOfLatestToast())
        // A one-character password passes.
        assertTrue(Validator.validatePassword(activity, "x"))
    }
}

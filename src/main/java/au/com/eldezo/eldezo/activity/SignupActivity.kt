/*
 * Runs a two-step sign-up and submits it. `onCreate` shows `SignupFirstFragment`. The Next button
 * checks `username` and `password`, which come in through `setUserName` and `setPassword`, then
 * swaps in `SignupSecondFragment`. Create Account sends the public name, company, phone and
 * billing fields, null or not, through `ApiClient.register`. Results come back through the
 * `RequestListener` callbacks, which hide the `suloader` overlay and the second fragment's loading
 * state. A "register" success registers the user with Intercom and restarts the task at
 * `LoginActivity`.
 */
package au.com.eldezo.eldezo.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.Validator
import au.com.eldezo.eldezo.apis.ApiClient
import au.com.eldezo.eldezo.apis.RequestListener
import au.com.eldezo.eldezo.fragments.SignupFirstFragment
import au.com.eldezo.eldezo.fragments.SignupSecondFragment
import au.com.eldezo.eldezo.utils.Crashlytics
import com.google.gson.JsonObject
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.identity.Registration
import retrofit2.Response

class SignupActivity : AppCompatActivity(), View.OnClickListener, AdapterView.OnItemSelectedListener, RequestListener {

    /**
     * Typed as `Fragment`, so `onCreate` casts it back before adding it.
     */
    private var signupFirstFragment: Fragment? = null
    /**
     * Kept as `SignupSecondFragment` so its `showLoading`/`hideLoading` can be called. Each Next
     * press replaces the container with this same instance.
     */
    private var signupSecondFragment: SignupSecondFragment? = null

    private lateinit var apiClient: ApiClient
    private val name = SignupActivity::class.java.simpleName
    var firstName: String? = null
    var lastName: String? = null

    var mobileNumber: String? = null

    var company: String? = null

    var billingCountry: String? = null
    var billingAddress: String? = null
    var billingPostcode: String? = null
    var billingCity: String? = null

    var billingState: String? = null

    /**
     * Both start as "" and the setters turn null into "", so validation never sees null.
     */
    private var username: String = ""
    private var password: String = ""

    override fun onClick(view: View) {
        when (view.id) {
            R.id.backButtonContainerRelativeLayout -> finish()
            R.id.signUpNextButton -> {
                // The checks short-circuit, so the password is only validated once the username
                // passes.
                if (Validator.validateUsername(this, username) && Validator.validatePassword(this, password)) {
                    // Added to the back stack, so Back returns to the first fragment instead of
                    // finishing the activity.
                    signupSecondFragment?.also {
                        supportFragmentManager.beginTransaction()
                                .replace(R.id.fragmentContainerFrameLayout, it)
                                .addToBackStack(null)
                                .commit()
                    }

                }
            }
            R.id.signUpCreateAccountButton -> {
                // Loading is shown before the request and hidden again in `onSuccess`, `onFailure`
                // or `onValidationFailure`.
                signupSecondFragment?.showLoading()
                // the username doubles as the e-mail, and each value is also sent as its confirmation
                apiClient.register(firstName, lastName, company, mobileNumber, username, username, password,
                        password, billingAddress, billingCountry, billingPostcode, billingCity, billingState)
            }

        }
    }

    /**
     * Both selection callbacks are empty bodies required by `OnItemSelectedListener`.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {}

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)

        Crashlytics.log(name,"onCreate")

        apiClient = ApiClient(this)

        signupFirstFragment = SignupFirstFragment()
        signupSecondFragment = SignupSecondFragment()

        // Not added to the back stack, so the first fragment is the root and Back from it leaves
        // the activity.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragmentContainerFrameLayout, signupFirstFragment as SignupFirstFragment)
                .commit()

        // Only the back container is registered here; the Next and Create Account ids handled in
        // `onClick` are not wired up in this file.
        findViewById<RelativeLayout>(R.id.backButtonContainerRelativeLayout).setOnClickListener(this)
    }

    fun setUserName(userName: String?) {
        username = userName ?: ""
    }

    fun setPassword(password: String?) {
        this.password = password ?: ""
    }

    override fun onSuccess(response: Response<JsonObject>?, action: String?) {
        // The overlay change goes through `runOnUiThread`, as do the other view and navigation
        // calls in these callbacks.
        runOnUiThread { findViewById<RelativeLayout>(R.id.suloader).visibility = View.GONE }
        if ("register" == action) {
            // The username serves as both the Intercom e-mail and the user id.
            Intercom.client().registerIdentifiedUser(Registration.create().withEmail(username).withUserId(username))
            signupSecondFragment?.hideLoading()
            runOnUiThread { Toast.makeText(this, getString(R.string.successfully_registered), Toast.LENGTH_LONG).show() }
            val intent = Intent(this, LoginActivity::class.java)
            // Clearing the task means Back from the login screen cannot return to sign-up.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            runOnUiThread { startActivity(intent)  }
        }
    }

    override fun onFailure(response: Response<JsonObject>?, stringResID: Int) {
        runOnUiThread { findViewById<RelativeLayout>(R.id.suloader).visibility = View.GONE }
        Crashlytics.log(response?.toString(),name,"onFailure")
        signupSecondFragment?.hideLoading()
        // `stringResID` is ignored, so every failure shows the user-exists message.
        Toast.makeText(this, R.string.user_exists, Toast.LENGTH_LONG).show()
    }

    override fun onValidationFailure(response: Response<JsonObject>?) {
        runOnUiThread { findViewById<RelativeLayout>(R.id.suloader).visibility = View.GONE }
        Crashlytics.log(response?.toString(),name,"onValidationFailure")
        Toast.makeText(this, R.string.all_fields_are_required, Toast.LENGTH_LONG).show()
        signupSecondFragment?.hideLoading()
    }

    /**
     * Expiry is ignored here.
     */
    override fun onExpired() {}

    override fun onLoading() {
        runOnUiThread { findViewById<RelativeLayout>(R.id.suloader).visibility = View.VISIBLE }
    }
}

/*
 * The activity listens to both the billing client and ApiClient, and each step starts only after
 * the previous one answers. onPurchasesUpdated hands the first purchase to validateStoreReceipt.
 * The "validate_purchase" success asks for the user with the stored token and username. The
 * "currentUser" success reads the stored subscription flag to decide whether to open the main
 * screen or show an error.
 */
package au.com.eldezo.eldezo.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.apis.ApiClient
import au.com.eldezo.eldezo.apis.RequestListener
import au.com.eldezo.eldezo.utils.Crashlytics
import au.com.eldezo.eldezo.utils.PreferencesHelper

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.gson.JsonObject

import retrofit2.Response

/**
 * Where a user without an active subscription lands: the subscription is bought through the
 * store, the receipt is validated by the API, and the user is read again. Only an active
 * subscription opens the main screen.
 */
class MembershipActivity : AppCompatActivity(), RequestListener, BillingClient.PurchasesUpdatedListener {

    private val name = "MembershipActivity"
    private lateinit var apiClient: ApiClient
    private lateinit var billingClient: BillingClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_membership)
        Crashlytics.log(name, "onCreate")
        apiClient = ApiClient(this)
        billingClient = BillingClient(this, this)
        findViewById<View>(R.id.membershipPurchaseButton).setOnClickListener {
            // PRODUCT_ID is the only product this screen offers.
            billingClient.launchBillingFlow(this, PRODUCT_ID)
        }
    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        // Only the first purchase in the list is validated; any others are ignored.
        val purchase = purchases?.firstOrNull()
        // A non-OK response code and a missing purchase end the same way: a toast, and no request.
        if (responseCode != BillingClient.OK || purchase == null) {
            Toast.makeText(this, R.string.error_purchase_not_completed, Toast.LENGTH_LONG).show()
            return
        }
        apiClient.validateStoreReceipt(purchase.productId, purchase.purchaseToken)
    }

    override fun onLoading() {
        runOnUiThread { findViewById<ProgressBar>(R.id.membershipProgressBar).visibility = View.VISIBLE }
    }

    override fun onSuccess(response: Response<JsonObject>?, action: String?) {
        // The spinner hides on every success, including the intermediate validation step.
        runOnUiThread { findViewById<ProgressBar>(R.id.membershipProgressBar).visibility = View.INVISIBLE }
        if (action == "validate_purchase") {
            val token = apiClient.getUserData("keyApiToken")
            val username = apiClient.getUserData("keyApiUsername")
            // If either stored value is missing, the chain stops here with no message.
            if (token != null && username != null) apiClient.getUser(token, username)
        } else if (action == "currentUser") {
            runOnUiThread {
                // The flag is read only after the user request has answered.
                if (PreferencesHelper().getBoolean("keyHasActiveSubscription")) {
                    val main = Intent(this, MainActivity::class.java)
                    main.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(main)
                    finish()
                } else {
                    Toast.makeText(this, R.string.error_no_active_subscription, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onFailure(response: Response<JsonObject>?, stringResID: Int) {
        Crashlytics.log(response?.toString(), name, "onFailure")
        runOnUiThread {
            findViewById<ProgressBar>(R.id.membershipProgressBar).visibility = View.INVISIBLE
            Toast.makeText(this, stringResID, Toast.LENGTH_LONG).show()
        }
    }

    override fun onValidationFailure(response: Response<JsonObject>?) {
        // Validation failures show the general error, not a specific message.
        onFailure(response, R.string.error_general)
    }

    override fun onExpired() {
        // An expired session returns to the intro screen and closes this one.
        startActivity(Intent(this, IntroActivity::class.java))
        finish()
    }

    companion object {
        const val PRODUCT_ID = "membership_monthly"
    }
}

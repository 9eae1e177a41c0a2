/*
 * Collects an e-mail and an access code, checks them and sends them to the blueprint user endpoint
 * through ApiClient. The activity is its own RequestListener, so ApiClient reports loading,
 * success and failure back to it. Success opens MainActivity as a new task. Validation failure and
 * expiry both pass through onFailure, so every failure hides the spinner and shows the same
 * message. Each view change runs inside runOnUiThread, so the callbacks can arrive on any thread.
 */
package au.com.eldezo.eldezo.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.Validator
import au.com.eldezo.eldezo.apis.ApiClient
import au.com.eldezo.eldezo.apis.RequestListener
import au.com.eldezo.eldezo.utils.Crashlytics

import com.google.gson.JsonObject

import retrofit2.Response

/**
 * Blueprint login: an e-mail and the event's access code.
 */
class BPLoginActivity : AppCompatActivity(), RequestListener {

    private val name = "BPLoginActivity"
    private lateinit var apiClient: ApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bp_login)
        Crashlytics.log(name, "onCreate")
        apiClient = ApiClient(this)

        findViewById<Button>(R.id.bpLoginButton).setOnClickListener {
            val email = findViewById<EditText>(R.id.bpEmailEditText).text.toString().trim()
            val accessCode = findViewById<EditText>(R.id.bpAccessCodeEditText).text.toString().trim()
            // The e-mail is checked first, and Validator shows its own toast when it fails, so an
            // empty access code is reported only after the e-mail passes.
            if (Validator.validateUsername(this, email)) {
                if (accessCode.isEmpty()) {
                    Toast.makeText(this, R.string.error_empty_access_code, Toast.LENGTH_LONG).show()
                } else {
                    // The answer arrives later through onLoading, onSuccess or onFailure, not as a
                    // return value.
                    apiClient.currentBPUser(email, accessCode)
                }
            }
        }
    }

    override fun onLoading() {
        runOnUiThread { findViewById<ProgressBar>(R.id.bpLoginProgressBar).visibility = View.VISIBLE }
    }

    override fun onSuccess(response: Response<JsonObject>?, action: String?) {
        runOnUiThread {
            findViewById<ProgressBar>(R.id.bpLoginProgressBar).visibility = View.INVISIBLE
            val main = Intent(this, MainActivity::class.java)
            // Clearing the task means back from the main screen does not lead back to this login
            // screen.
            main.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(main)
            finish()
        }
    }

    override fun onFailure(response: Response<JsonObject>?, stringResID: Int) {
        Crashlytics.log(response?.toString(), name, "onFailure")
        runOnUiThread {
            findViewById<ProgressBar>(R.id.bpLoginProgressBar).visibility = View.INVISIBLE
            // Whatever stringResID is passed in, this screen shows the same blueprint login
            // message.
            Toast.makeText(this, R.string.error_bp_login, Toast.LENGTH_LONG).show()
        }
    }

    override fun onValidationFailure(response: Response<JsonObject>?) {
        onFailure(response, R.string.error_bp_login)
    }

    override fun onExpired() {
        onFailure(null, R.string.error_bp_login)
    }
}

/*
 * Runs the first signup step. As the user types, it copies the email and password fields into the
 * host SignupActivity. It hides the redirect view unless a preference flag is set. The Next button
 * goes to the activity itself, while the text links and the access button start activities from
 * this fragment's onClick. The host must be a SignupActivity, because onCreateView casts to it.
 */
package au.com.eldezo.eldezo.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.activity.BPLoginActivity
import au.com.eldezo.eldezo.activity.SignupActivity
import au.com.eldezo.eldezo.utils.Crashlytics
import au.com.eldezo.eldezo.utils.PreferencesHelper

class SignupFirstFragment : Fragment(), View.OnClickListener {

    private lateinit var contentView: View
    /**
     * Stays null until onCreateView. The text watchers and the Next button depend on it.
     */
    var parentActivity : SignupActivity? = null

    private val name = "SignupFirstFragment"

    /**
     * Only onTextChanged acts. It sends the whole field text on every edit, so typing "ab" sends
     * "a" and then "ab".
     */
    private val usernameChangeListener = object : TextWatcher {
        override fun afterTextChanged(editable: Editable) {
        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            parentActivity?.setUserName(charSequence.toString())
        }
    }

    private val passwordChangeListener = object : TextWatcher {
        override fun afterTextChanged(editable: Editable) {
        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            parentActivity?.setPassword(charSequence.toString())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        contentView = inflater.inflate(R.layout.fragment_signup_first, container, false) ?: return null

        Crashlytics.log(name, "onCreateView")

        // The nullable cast gives null when no activity is attached. It throws if the host is
        // another activity type.
        parentActivity = activity as SignupActivity?

        contentView.findViewById<EditText>(R.id.emailEditText).addTextChangedListener(usernameChangeListener)
        contentView.findViewById<EditText>(R.id.createPasswordEditText).addTextChangedListener(passwordChangeListener)

        // Unless the eventAccessEnabled flag reads true, the redirect view is set to GONE, so it
        // also takes no layout space.
        if (!PreferencesHelper().getBoolean("eventAccessEnabled")) {
            contentView.findViewById<FrameLayout>(R.id.bpSignUpRedirectView).visibility = View.GONE
        }

        contentView.findViewById<TextView>(R.id.firstTermsOfServiceTextView).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.firstPrivacyPolicyTextView).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.firstMembershipTermsTextView).setOnClickListener(this)
        // Next is handled by SignupActivity rather than by onClick here, which is why its id is
        // absent from the when below.
        contentView.findViewById<Button>(R.id.signUpNextButton).setOnClickListener(parentActivity)
        contentView.findViewById<Button>(R.id.accessBluePrintButton).setOnClickListener(this)

        return contentView
    }

    override fun onClick(view: View) {
        var intent: Intent? = null
        // Ids not listed leave intent null, so nothing is started. The terms-of-service and
        // membership-terms links open the same page.
        when (view.id) {
            R.id.accessBluePrintButton -> {
                // Opens BPLoginActivity with the host activity as the context.
                intent = Intent(parentActivity, BPLoginActivity::class.java)
            }
            R.id.firstMembershipTermsTextView -> {
                // ACTION_VIEW with a web URI lets the system choose a handler, such as a browser.
                intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://coachapp.example/terms-and-conditions"))
            }
            R.id.firstPrivacyPolicyTextView -> {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://coachapp.example/privacy-policy"))
            }
            R.id.firstTermsOfServiceTextView -> {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://coachapp.example/terms-and-conditions"))
            }
        }

        if (intent != null) {
            startActivity(intent)
        }

    }
}

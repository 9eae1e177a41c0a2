/*
 * Shows the second sign-up step, where the user enters name, company, mobile and billing details
 * and can open the policy pages. onCreateView inflates the layout, stores the hosting
 * SignupActivity and makes this fragment the click listener for the three policy links and the
 * create-account button. A link click opens its page in a browser through a view intent. A button
 * click copies every field into the activity's properties, then passes the click on to the
 * activity. showLoading and hideLoading read contentView, so they may only be called after
 * onCreateView has run; earlier calls throw because the lateinit is unset.
 */
package au.com.eldezo.eldezo.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.activity.SignupActivity
import au.com.eldezo.eldezo.utils.Crashlytics

class SignupSecondFragment: Fragment(), View.OnClickListener {
    private val name = "SignupSecondFragment"
    /**
     * Stays null until onCreateView runs. The cast there throws if the host is another activity
     * type, and gives null if the fragment is detached.
     */
    private var parentActivity: SignupActivity? = null
    private lateinit var contentView: View

    /**
     * The button becomes INVISIBLE rather than GONE, which keeps its layout space so nearby views
     * do not shift. Hiding it also blocks repeat taps while loading.
     */
    fun showLoading() {
        contentView.findViewById<ProgressBar>(R.id.signUpProgressBar).visibility = View.VISIBLE
        contentView.findViewById<Button>(R.id.signUpCreateAccountButton).visibility = View.INVISIBLE
    }

    fun hideLoading() {
        contentView.findViewById<Button>(R.id.signUpCreateAccountButton).visibility = View.VISIBLE
        contentView.findViewById<ProgressBar>(R.id.signUpProgressBar).visibility = View.INVISIBLE
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.termsOfServiceTextView -> {
                val websiteUrl = Uri.parse("https://coaching.example/terms-and-conditions")
                val intent = Intent(Intent.ACTION_VIEW, websiteUrl)
                startActivity(intent)
            }
            R.id.privacyPolicyTextView -> {
                val websiteUrl = Uri.parse("https://coaching.example/privacy-policy")
                val intent = Intent(Intent.ACTION_VIEW, websiteUrl)
                startActivity(intent)
            }
            R.id.membershipTermsTextView -> {
                // Opens the same page as the terms-of-service link.
                val websiteUrl = Uri.parse("https://coaching.example/terms-and-conditions")
                val intent = Intent(Intent.ACTION_VIEW, websiteUrl)
                startActivity(intent)
            }
            R.id.signUpCreateAccountButton -> {
                // Values are copied as raw text with no checks, so an empty field becomes an empty
                // string. If parentActivity is null, every safe-call here is skipped, including
                // the forward below, and the click does nothing.
                parentActivity?.firstName = contentView.findViewById<EditText>(R.id.firstNameEditText).text.toString()
                parentActivity?.lastName = contentView.findViewById<EditText>(R.id.lastNameEditText).text.toString()
                parentActivity?.company = contentView.findViewById<EditText>(R.id.companyEditText).text.toString()
                parentActivity?.mobileNumber = contentView.findViewById<EditText>(R.id.mobileNumberEditText).text.toString()
                parentActivity?.billingAddress = contentView.findViewById<EditText>(R.id.billingAddressEditText).text.toString()
                parentActivity?.billingPostcode = contentView.findViewById<EditText>(R.id.billingPostcodeEditText).text.toString()
                parentActivity?.billingCity = contentView.findViewById<EditText>(R.id.billingCityEditText).text.toString()
                parentActivity?.billingState = contentView.findViewById<EditText>(R.id.billingStateEditText).text.toString()
                // The country is the string form of whichever spinner item is currently selected.
                parentActivity?.billingCountry = contentView.findViewById<Spinner>(R.id.billingCountrySpinner).selectedItem.toString()
                // The click is forwarded only after all fields are copied, so the activity reads
                // current values when it handles it.
                parentActivity?.onClick(view)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With attachToRoot set to false, the container adds the view itself.
        contentView = inflater.inflate(R.layout.fragment_signup_second, container, false) ?: return null

        Crashlytics.log(name, "onCreateView")
        parentActivity = activity as SignupActivity?

        // Terms Of Service Text Link
        contentView.findViewById<TextView>(R.id.termsOfServiceTextView).setOnClickListener(this)

        // Privacy Policy Text Link
        contentView.findViewById<TextView>(R.id.privacyPolicyTextView).setOnClickListener(this)

        // Membership Terms Text Link
        contentView.findViewById<TextView>(R.id.membershipTermsTextView).setOnClickListener(this)

        // Sign Up Button
        contentView.findViewById<Button>(R.id.signUpCreateAccountButton)?.setOnClickListener(this)

        return contentView
    }
}

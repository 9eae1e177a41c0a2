/*
 * Each property here reads its view from the activity's current hierarchy with findViewById on
 * every access, and nothing is cached. The view type comes from the property's declared type.
 */
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import au.com.eldezo.eldezo.R

// View lookups for the layout activity_login, in place of the Kotlin Android Extensions plugin.
val Activity.accessBluePrintLoginButton: Button get() = findViewById(R.id.accessBluePrintLoginButton)
/**
 * This is a FrameLayout, not a button. Code that treats it as one would fail at the cast.
 */
val Activity.bpLoginRedirectView: FrameLayout get() = findViewById(R.id.bpLoginRedirectView)
val Activity.forgotYourPasswordLink: TextView get() = findViewById(R.id.forgotYourPasswordLink)
val Activity.loginButton: Button get() = findViewById(R.id.loginButton)
/**
 * A read throws ClassCastException if this id names a view that isn't a ProgressBar.
 */
val Activity.loginProgressBar: ProgressBar get() = findViewById(R.id.loginProgressBar)
val Activity.passwordEditText: EditText get() = findViewById(R.id.passwordEditText)
val Activity.usernameEditText: EditText get() = findViewById(R.id.usernameEditText)

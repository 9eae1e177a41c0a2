package kotlinx.android.synthetic.main.activity_intro

import android.app.Activity
import android.view.SurfaceView
import android.widget.Button
import au.com.eldezo.eldezo.R

// View lookups for the layout activity_intro, in place of the Kotlin Android Extensions plugin.
val Activity.bpSignUpButton: Button get() = findViewById(R.id.bpSignUpButton)
val Activity.introBackground: SurfaceView get() = findViewById(R.id.introBackground)
val Activity.introLoginButton: Button get() = findViewById(R.id.introLoginButton)
val Activity.introSignUpButton: Button get() = findViewById(R.id.introSignUpButton)

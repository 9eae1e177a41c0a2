package au.com.eldezo.eldezo

import android.app.Activity
import android.util.Patterns
import android.widget.Toast

/**
 * Checks what the user typed before it is sent; a value that fails is explained in a toast.
 */
object Validator {

    fun validateUsername(activity: Activity, username: String?): Boolean = when {
        username.isNullOrBlank() -> fail(activity, R.string.error_empty_username)
        !Patterns.EMAIL_ADDRESS.matcher(username.trim()).matches() -> fail(activity, R.string.error_invalid_email)
        else -> true
    }

    fun validatePassword(activity: Activity, password: String?): Boolean =
            if (password.isNullOrEmpty()) fail(activity, R.string.error_empty_password) else true

    private fun fail(activity: Activity, message: Int): Boolean {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        return false
    }
}

/*
 * Lists login errors, each holding the message shown to the user.
 */
package au.com.eldezo.eldezo.activity

enum class LoginError(val action: String) {

    LOGIN_FAILED("Wrong username or password")
}

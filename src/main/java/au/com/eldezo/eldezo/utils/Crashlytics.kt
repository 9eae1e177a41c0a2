/*
 * Writes each message to Logcat under the CRASHLYTICS tag and to the Firebase Crashlytics log, and
 * records non-fatal exceptions; every method returns without doing anything when given null. The
 * recordError overloads first log the message with the caller's file and function names, then
 * report either the given Throwable or a new one wrapping the string.
 */
package au.com.eldezo.eldezo.utils

import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

object Crashlytics {
    @JvmStatic
    fun log(fileName: String, functionName: String) {
        // Passes a fixed message, so a call site can be marked with only its file and function
        // names.
        log("Hi there", fileName, functionName);
    }

    @JvmStatic
    fun log(message: String?, fileName: String, functionName: String) {
        if (message == null) {
            return
        }

        val logString = "~*~*~*~*~*~* $message. Logged from file $fileName in function $functionName ~*~*~*~*~*~*"
        Log.i("CRASHLYTICS", logString)
        FirebaseCrashlytics.getInstance().log(logString)
    }

    @JvmStatic
    fun recordError(message: String?, fileName: String, functionName: String) {
        if (message == null) {
            return
        }

        log(message, fileName, functionName);
        // The Throwable is created here, so its stack trace points into this helper rather than
        // the caller.
        FirebaseCrashlytics.getInstance().recordException(Throwable(message));
    }

    @JvmStatic
    fun recordError(throwable: Throwable?, fileName: String, functionName: String) {
        if (throwable == null) {
            return
        }

        log(throwable.toString(), fileName, functionName);
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }
}

package au.com.eldezo.eldezo.utils

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

/**
 * Shared preferences helper class.
 */
class PreferencesHelper {

    /**
     * Both stores are shared by every instance, so PreferencesHelper() is cheap to create. init
     * must run before any getter or putter, or the lateinit access throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        private lateinit var sharedPreferences: SharedPreferences
        private lateinit var trackPreferences: SharedPreferences

        fun init(context: Context) {
            // Repeat calls do nothing, and any later context is ignored.
            if (::sharedPreferences.isInitialized) {
                return
            }

            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

            if (!::trackPreferences.isInitialized) {
                // A separate "track_progress" file, so clear() leaves track progress intact and
                // clearTrackProgress() leaves the default preferences intact.
                trackPreferences = context.getSharedPreferences("track_progress", Context.MODE_PRIVATE)
            }
        }
    }

    /**
     * Gets boolean from Shared Preferences.
     * @param key string key identifier
     * @param defValue default if does not exist, false if not given
     * @return value in shared preferences, defValue if does not exist
     */
    fun getBoolean(key: String, defValue: Boolean = false): Boolean {
        return sharedPreferences.getBoolean(key, defValue)
    }

    /**
     * Puts boolean into Shared Preferences.
     * @param key string key identifier
     * @param value to add to shared preferences
     */
    fun putBoolean(key: String, value: Boolean) {
        // apply() makes the value visible to getters at once, but writes to disk in the
        // background.
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    /**
     * Gets int from Shared Preferences.
     * @param key string key identifier
     * @return value in shared preferences, 0 if does not exist
     */
    fun getInt(key: String): Int {
        // A missing key and a stored 0 both read as 0.
        return sharedPreferences.getInt(key, 0)
    }

    /**
     * Puts int into Shared Preferences.
     * @param key string key identifier
     * @param value to add to shared preferences
     */
    fun putInt(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    /**
     * Gets long from Shared Preferences.
     * @param key string key identifier
     * @param defValue default value if does not exist, -1 if not given
     * @return value in shared preferences, defValue if does not exist
     */
    fun getLong(key: String, defValue: Long = -1): Long {
        return sharedPreferences.getLong(key, defValue)
    }

    /**
     * Puts long into Shared Preferences.
     * @param key string key identifier
     * @param value to add to shared preferences
     */
    fun putLong(key: String, value: Long) {
        sharedPreferences.edit().putLong(key, value).apply()
    }

    /**
     * Gets string from Shared Preferences.
     * @param key string key identifier
     * @return value in shared preferences, null if does not exist
     */
    fun getString(key: String): String? {
        return sharedPreferences.getString(key, null)
    }

    /**
     * Puts string into Shared Preferences.
     * @param key string key identifier
     * @param value to add to shared preferences
     */
    fun putString(key: String, value: String?) {
        // Passing null removes the key.
        sharedPreferences.edit().putString(key, value).apply()
    }

    /**
     * Gets string set from Shared Preferences.
     * @param key string key identifier
     * @return value in shared preferences as a list, empty if does not exist
     */
    fun getStringSet(key: String): ArrayList<String> {
        // The set is copied into a new list, so callers can modify the result without touching the
        // set SharedPreferences returned.
        val stringSet: Set<String>? = sharedPreferences.getStringSet(key, null)
        val arrayList = ArrayList<String>()
        stringSet?.let { arrayList.addAll(it) }
        return arrayList
    }

    /**
     * Puts string set into Shared Preferences.
     * @param key string key identifier
     * @param value to add to shared preferences
     */
    fun putStringSet(key: String, value: Set<String>) {
        sharedPreferences.edit().putStringSet(key, value).apply()
    }

    fun addTrackProgress() {

    }

    fun clearTrackProgress() {
        trackPreferences.edit().clear().apply()
    }

    /**
     * Clears shared Preferences
     */
    fun clear() {
        sharedPreferences.edit().clear().apply()
    }
}

/*
 * Decides whether the current user may open an album and gives one of four results. The checks run
 * in a fixed order: a missing album is NOT_ACCESSIBLE; a category or an album whose permissions
 * include "anyone" is ACCESSIBLE; sharing any permission with the set stored under
 * "keyApiPermissions" is ACCESSIBLE. Otherwise a missing "user" gives LOGIN_REQUIRED, a missing
 * "subscriber" gives SUBSCRIPTION_REQUIRED, and anything else is NOT_ACCESSIBLE.
 * PreferencesHelper.init must have run before this is called.
 */
package au.com.eldezo.eldezo.utils

import android.util.Log
import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.models.Album

class PermissionValidator {
    fun canAccessAlbum(albumID: String): PermissionsResult {
        // A non-numeric ID makes toInt throw NumberFormatException, and an ID with no cached album
        // gives NOT_ACCESSIBLE.
        return CachedData.getAlbumWithID(albumID.toInt())?.let {
            canAccessAlbum(it)
        } ?: PermissionsResult.NOT_ACCESSIBLE
    }

    fun canAccessAlbum(album: Album?): PermissionsResult {
        if (album == null) {
            return PermissionsResult.NOT_ACCESSIBLE
        }

        if (album.isCategory) {
            return PermissionsResult.ACCESSIBLE
        }

        if (album.permissions?.contains("anyone") == true) {
            return PermissionsResult.ACCESSIBLE
        }

        val apiPermissionsSet = PreferencesHelper().getStringSet("keyApiPermissions")
        // Copying first keeps retainAll from changing apiPermissionsSet, which the later checks
        // still read. For example, stored [user, subscriber] and album [premium] leave the copy
        // empty.
        val intersect = ArrayList(apiPermissionsSet)
        intersect.retainAll(album.permissions ?: emptyList())

        if (intersect.size > 0) {
            return PermissionsResult.ACCESSIBLE
        }

        // They are not logged in.
        if (!apiPermissionsSet.contains("user")) {
            return PermissionsResult.LOGIN_REQUIRED
        }

        // They are logged in. Check if they have a sub or not.
        if (!apiPermissionsSet.contains("subscriber")) {
            Log.d("permissionValidator", "found this user has no subscriber in the api permissions set")
            return PermissionsResult.SUBSCRIPTION_REQUIRED
        }

        return PermissionsResult.NOT_ACCESSIBLE
    }

    enum class PermissionsResult {
        ACCESSIBLE, LOGIN_REQUIRED, SUBSCRIPTION_REQUIRED, NOT_ACCESSIBLE
    }
}

/*
 * Wraps the app's remote API for an Android screen. Most request methods first call onLoading on
 * the listener, then enqueue a Retrofit call and map the HTTP status to one of three outcomes:
 * onSuccess with a label string, onExpired for a 401, or onFailure with a string resource.
 * Credentials and flags are stored through PreferencesHelper, and the bearer token that login
 * saves is read back by countTrackPlays, getKpiStats, pullAlbum, saveSession and
 * validateStoreReceipt. Catalogue calls parse 200 bodies on a four-thread pool, merge the results
 * into CachedData, and page themselves recursively until a short page ends the chain. getSettings
 * sets blueprintCategoryId, which the category, newest-album and blueprint-album calls read
 * afterwards.
 */
package au.com.eldezo.eldezo.apis

import android.app.Activity
import android.util.Log

import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.models.APIFormats
import au.com.eldezo.eldezo.models.Playlist
import au.com.eldezo.eldezo.models.RemoteSettings
import au.com.eldezo.eldezo.models.Track
import au.com.eldezo.eldezo.models.realm.RealmAlbum
import au.com.eldezo.eldezo.models.realm.RealmTrack
import au.com.eldezo.eldezo.utils.Crashlytics
import au.com.eldezo.eldezo.utils.PreferencesHelper

import com.google.gson.Gson
import com.google.gson.JsonObject

import io.realm.Realm

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds one listener and one thread pool for its lifetime. Callers create it from a screen and
 * call the request methods on it; results come back only through the listener callbacks.
 */
class ApiClient(activity: Activity?) {

    /**
     * The activity must implement RequestListener. A null activity or one of another type makes
     * this cast throw, so the ApiClient cannot be constructed.
     */
    private val listener: RequestListener = activity as RequestListener
    /**
     * Four worker threads handle JSON-to-model conversion and CachedData merging off the callback
     * thread. Listener callbacks raised inside these tasks therefore arrive on a pool thread.
     */
    private val executorService: ExecutorService = Executors.newFixedThreadPool(4)
    private val name = "ApiClient"
    /**
     * Stays null until getSettings succeeds. Until then pullBluePrintAlbums falls back to 11, and
     * the category filter in pullCategories matches nothing.
     */
    private var blueprintCategoryId: String? = null

    /**
     * Read once at construction. Later saveUserData calls write new permissions to preferences but
     * do not refresh this list, so pullCategories filters on the permissions that existed when
     * this client was created.
     */
    val userPermissions: ArrayList<String>

    init {
        userPermissions = PreferencesHelper().getStringSet("keyApiPermissions")
    }

    /**
     * save the token, username, and permissions to shared preferences
     * @param token String?
     * @param username String
     * @param permissions ArrayList<String>
     */
    private fun saveUserData(token: String?, username: String, permissions: ArrayList<String>) {
        // A fresh PreferencesHelper is created for each read and write. No state is held between
        // calls; every value lives in shared preferences.
        PreferencesHelper().putString("keyApiToken", token)
        PreferencesHelper().putString("keyApiUsername", username)

        // Preferences store string sets, so the list is copied into a HashSet. Duplicates collapse
        // and order is lost, e.g. [a, b, a] is stored as {a, b}.
        val hashSet = HashSet<String>()
        hashSet.addAll(permissions)

        PreferencesHelper().putStringSet("keyApiPermissions", hashSet)

        // keyLastUser is only written once. Any existing value is kept, and the username is used
        // only when nothing is stored yet. For example, if "ann" is stored and "bob" logs in, the
        // value stays "ann".
        PreferencesHelper().putString("keyLastUser", getUserData("keyLastUser") ?: username)
    }

    /**
     * Reports one play of the given track to the API, tagged with the platform string "android". A
     * 200 reports "countTrackPlays", a 401 reports expiry, and any other status reports a general
     * failure.
     */
    fun countTrackPlays(track: Track) {

        listener.onLoading()

        // The saved token may carry JSON quotes, because login stores JsonElement.toString().
        // Removing every double quote from the header turns Bearer "abc" into Bearer abc.
        val token: String? = getUserData("keyApiToken")
        val call = RequestManager.endpoints

                ?.countTrackPlays(("Bearer $token").replace("\"", ""), "application/x-www-form-urlencoded", "application/vnd.api+json", track.id.toString(),
                        "android")

        // Retrofit's enqueue runs the request asynchronously. onFailure covers transport errors
        // with no HTTP response, and onResponse covers every status code, including error codes.
        call?.enqueue(object : Callback<JsonObject> {

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Crashlytics.recordError(t, name, "countTrackPlays")
                listener.onFailure(null, R.string.error_general)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                when (response.code()) {
                    200 -> {
                        listener.onSuccess(response, "countTrackPlays")
                    }
                    401 -> {
                        Crashlytics.log(response.toString(), name, "countTrackPlays")
                        Crashlytics.recordError("Some error", name, "countTrackPlays")
                        listener.onExpired()
                    }
                    else -> {
                        Crashlytics.log(response.toString(), name, "countTrackPlays")
                        Crashlytics.recordError("Some error", name, "countTrackPlays")
                        listener.onFailure(response, R.string.error_general)
                    }
                }
            }
        })
    }

    /**
     * Signs in through an email and access code rather than a password. On success it stores a
     * fixed marker token and the permissions returned by the server.
     */
    fun currentBPUser(email: String, accessCode: String) {

        listener.onLoading()

        val call = RequestManager.endpoints?.currentBPUser("application/x-www-form-urlencoded", "application/json", email, accessCode)
        call?.enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Crashlytics.recordError(t, name, "currentBPUser")
                listener.onFailure(null, R.string.error_general)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // The when expression yields a non-null list for a 200 with a permissions array.
                // Every other path notifies the listener and returns from onResponse, so execution
                // only reaches saveUserData with a list in hand.
                val permissions: ArrayList<String>? = when (response.code()) {
                    200 -> {
                        val data = response.body()
                                ?.get("data")
                                ?.asJsonObject?.get("permissions")?.takeIf { it.isJsonArray }
                                ?.asJsonArray?.map { it.asString } ?: null

                        // A 200 body without data.permissions, or with permissions that is not a
                        // JSON array, is treated as a failure. Nothing is saved in that case.
                        if(data != null){
                            ArrayList(data)
                        }else{
                            listener.onFailure(response, R.string.error_general)
                            return
                        }
                    }
                    else -> {
                        Crashlytics.log(response.toString(), name, "currentBPUser")
                        Crashlytics.recordError("Some error", name, "currentBPUser")
                        listener.onFailure(response, R.string.error_general)
                        return
                    }
                }

                // The literal "BP_Token" is saved instead of a server token. saveSession checks
                // for this value and skips the network call. Other authenticated calls send it as
                // Bearer BP_Token.
                saveUserData("BP_Token", email, permissions!!)
                listener.onSuccess(response, "currentBPUser")
            }

        })
    }

    /**
     * Requests KPI statistics for a range given by the from and to strings. Both strings are
     * inserted into the URL path exactly as passed.
     */
    fun getKpiStats(from: String, to: String) {

        listener.onLoading()

        val token: String? = getUserData("keyApiToken")
        // The full URL is built here and passed to the endpoint, so the path is not taken from the
        // Retrofit base URL. For example, from=a, to=b gives .../sessions/kpi/a/b.
        val url = "https://portal.coachapp.example/api/v3/sessions/kpi/$from/$to"
        val call = RequestManager.endpoints

                ?.getKpiStats(("Bearer $token").replace("\"", ""), "application/x-www-form-urlencoded", "application/vnd.api+json", url)

        call?.enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Crashlytics.recordError(t, name, "getKpiStats")
                listener.onFailure(null, R.string.error_general)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                when (response.code()) {
                    200 -> {
                        listener.onSuccess(response, "getKpiStats")
                    }
                    401 -> {
                        Crashlytics.log(response.toString(), name, "getKpiStats")
                        Crashlytics.recordError("401 Error", name, "getKpiStats")
                        listener.onExpired()
                    }
                    else -> {
                        Crashlytics.log(response.toString(), name, "getKpiStats")
                        Crashlytics.recordError("Some error", name, "getKpiStats")
                        listener.onFailure(response, R.string.error_general)
                    }
                }
            }
        })
    }

    /**
     * get the current app settings
     */
    fun getSettings() {

        // Needs no token: only an Accept header is sent. The label "settingsLoaded" is raised from
        // the worker pool after the flags and CachedData values are written.
        listener.onLoading()

        val call = RequestManager.endpoints?.getSettings("application/vnd.api+json")

        call?.enqueue(object : Callback<JsonObject> {

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                // A transport failure turns event access off, so the feature stays hidden when
                // settings cannot be fetched. livestreamEnabled is left as it was.
                PreferencesHelper().putBoolean("eventAccessEnabled", false)
                Crashlytics.recordError(t, name, "getSettings")
                listener.onFailure(null, R.string.error_general)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                when (response.code()) {
                    200 -> {

                        // The blueprintCategoryId field and CachedData are written from a pool
                        // thread. onSuccess is raised on that same thread after the writes.
                        executorService.execute {

                            // Serialising the JsonObject back to text and parsing it again
                            // converts the untyped body into the RemoteSettings model, using
                            // Gson's field mapping.
                            val settingsAPI = Gson().fromJson(Gson().toJson(response.body()), RemoteSettings::class.java)

                            // When the server omits the id, "11" is used, matching the fallback in
                            // pullBluePrintAlbums. The same value is also mirrored into
                            // CachedData.
                            blueprintCategoryId = if (settingsAPI.data?.blueprintCategoryId == null) "11" else settingsAPI.data?.blueprintCategoryId
                            CachedData.bluePrintCategoryId = blueprintCategoryId

                            PreferencesHelper().putBoolean("eventAccessEnabled", settingsAPI.data?.eventAccessEnabled
                                    ?: false)
                            PreferencesHelper().putBoolean("livestreamEnabled", settingsAPI.data?.livestreamEnabled
                                    ?: false)
                            CachedData.blueprintLiveStreamUrl = settingsAPI.data?.blueprintLiveStreamUrl

                            listener.onSuccess(response, "settingsLoaded")
                        }
                    }
                    // A 401 only reports expiry. Unlike the other error paths, it does not reset
                    // eventAccessEnabled or log to Crashlytics.
                    401 -> {
                        listener.onExpired()
                    }
                    else -> {
                        // Any status other than 200 or 401 disables event access, the same as a
                        // transport failure.
                        PreferencesHelper().putBoolean("eventAccessEnabled", false)
                        Crashlytics.log(response.toString(), name, "getSettings")
                        Crashlytics.recordError("Some error", name, "getSettings")
                        listener.onFailure(response, R.string.error_general)
                    }
                }
            }
        })
    }

    /**
     * @param token String
     * @param username String
     * Get user data from remote api using a token
     */
    fun getUser(token: String, username: String) {

        // Takes the token as a parameter instead of reading preferences, so it can run right after
        // login with a token that has not yet been saved through saveUserData.
        listener.onLoading()

        // The raw token may be quoted, so quotes are stripped for the header here. The unstripped
        // token is what saveUserData stores below.
        val fToken = ("Bearer $token").replace("\"", "")
        val call = RequestManager.endpoints?.getUser(fToken)

        call?.enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Crashlytics.recordError(t, name, "getUser")
                listener.onFailure(null, R.string.error_connection_fail)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                when (response.code()) {

                    200 -> {

                        // User fields sit under data.data.attributes. getAsJsonObject throws if a
                        // level exists but is not an object; a missing level yields null and skips
                        // the fields below.
                        val user = response.body()
                                ?.asJsonObject?.getAsJsonObject("data")
                                ?.getAsJsonObject("data")?.getAsJsonObject("attributes")

                        // This local shadows the class field of the same name, so the field is not
                        // updated here.
                        val userPermissions: ArrayList<String>? =
                                user?.getAsJsonArray("permissions")?.map { it.asString }
                                        ?.let { ArrayList(it) }

                        // A missing permissions array saves an empty set rather than leaving older
                        // permissions in place.
                        saveUserData(token, username, userPermissions
                                ?: ArrayList())

                        // active_subscription defaults to false when absent. The value is read
                        // back on the next line only to log it.
                        PreferencesHelper().putBoolean("keyHasActiveSubscription", user?.get("active_subscription")?.asBoolean
                                ?: false)

                        Crashlytics.log("received user data, updating KEY_HAS_ACTIVE_SUBSCRIPTION to ${PreferencesHelper().getBoolean("keyHasActiveSubscription")}",
                                name, "getUser")

                        listener.onSuccess(response, "currentUser")
                    }

                    401 -> {
                        Crashlytics.log(response.toString(), name, "getUser")
                        Crashlytics.recordError("Some error", name, "getUser")
                        listener.onExpired()
                    }
                    // A 404 shows the general error, while any other unexpected status falls
                    // through to the login-specific message. Both pass a null response to the
                    // listener.
                    404 -> {
                        Crashlytics.log(response.toString(), name, "getUser")
                        Crashlytics.recordError("Some error", name, "getUser")
                        listener.onFailure(null, R.string.error_general)
                    }
                    else -> {
                        Crashlytics.log(response.toString(), name, "getUser")
                        Crashlytics.recordError("Some error", name, "getUser")
                        listener.onFailure(null, R.string.error_login_401)
                    }
                }
            }
        })
    }

    /**
     * @param key String?
     * @return String?
     * Get data saved in shared preferences
     */
    fun getUserData(key: String?): String? {
        // A null key returns null without touching preferences. Other keys return whatever
        // PreferencesHelper.getString yields for them.
        return if (key == null) null else PreferencesHelper().getString(key)
    }

    /**
     * Load existing downloaded albums and tracks
     */
    fun loadDownloadedData() {

        // Rebuilds the in-memory catalogue from albums stored in Realm. Albums marked "none" are
        // purged, and the label "downloadedDataLoaded" is raised once everything is merged.
        listener.onLoading()

        Crashlytics.log("loading downloaded data", name, "loadDownloadedData")

        // Realm instances are confined to the thread that opened them. The instance is therefore
        // opened, used and closed inside this one pool task.
        executorService.execute {

            val realm = Realm.getDefaultInstance()

            realm.where(RealmAlbum::class.java).findAll().forEach { realmAlbum: RealmAlbum ->

                if (realmAlbum.download_status == "none") {
                    // Each purged album and its tracks, matched by album_id, are deleted in one
                    // transaction. Either both are removed or neither is.
                    realm.beginTransaction()
                    realmAlbum.deleteFromRealm()
                    realm.where(RealmTrack::class.java).equalTo("album_id", realmAlbum.id).findAll().deleteAllFromRealm()
                    realm.commitTransaction()
                } else {
                    val album = realmAlbum.album
                    // downloadedAlbums receives every kept album with no id check. albums and
                    // allTracks are only appended to when no entry with that id is cached yet.
                    CachedData.downloadedAlbums.add(album)

                    if (CachedData.getAlbumWithID(album.id) == null) {
                        CachedData.albums.add(album)
                    }

                    album.tracks?.forEach {
                        if (CachedData.getTrackWithID(it.id) == null) {
                            CachedData.allTracks.add(it)
                        }
                    }
                }
            }
            // The instance is closed before the flag and callback, so listeners never receive a
            // live Realm object from this task.
            realm.close()

            // Marks that stored data has been merged. CachedData holds this flag for other code to
            // check.
            CachedData.realmDataLoaded = true

            listener.onSuccess(null, "downloadedDataLoaded")
        }

    }

    /**
     * @param username String
     * @param password String
     * Login using remote API, username and password
     */
    fun login(username: String, password: String) {

        // The login response body is expected to hold access_token. Only a 200 stores it, and
        // username and permissions are not saved here.
        listener.onLoading()

        val call = RequestManager.endpoints?.login(username = username, password = password)

        call?.enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Crashlytics.recordError(t, name, "login")
                listener.onFailure(null, R.string.error_general)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                when (response.code()) {
                    200 -> {
                        // toString on a Gson string element keeps the surrounding quotes, so the
                        // stored token looks like "abc". Every later read removes the quotes
                        // before building the header.
                        PreferencesHelper().putString("keyApiToken", response.body()?.get("access_token").toString())
                        listener.onSuccess(response, "login")
                    }
                    else -> {

                        Crashlytics.log(response.toString(), name, "login")
                        Crashlytics.recordError("Some error", name, "login")
                        listener.onFailure(response, R.string.error_general)
                    }
                }
            }
        })
    }

    /**
     * @param albumID Int
     * @param listenerLabel String?
     * Load a single album using remote API
     */
    @JvmOverloads
    fun pullAlbum(albumID: Int, listenerLabel: String? = "albumLoaded") {

        // Loads one album with its tracks and upserts the tracks. Callers can pass a custom label
        // to tell apart which screen asked.
        listener.onLoading()

        Crashlytics.log("pull single album: $albumID", name, "pullAlbum")

        // @JvmOverloads gives Java callers a pullAlbum(int) form that uses the default label
        // "albumLoaded".
        val token: String? = getUserData("keyApiToken")

        val url = "https://portal.coachapp.example/api/v3/albums/$albumID"
        val call = RequestManager.endpoints

                ?.loadAlbum(("Bearer $token").replace("\"", ""), "application/x-www-form-urlencoded", "application/vnd.api+json", url)

        call?.enqueue(object : Callback<JsonObject> {

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Crashlytics.recordError(t, name, "pullAlbum")
                listener.onFailure(null, R.string.error_general)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                when (response.code()) {
                    200 -> {

                        executorService.execute {

                            val apiResp = Gson().fromJson(Gson().toJson(response.body()), APIFormats.SingleAlbumAPI::class.java)

                            // When the body has no album, the task returns without any listener
                            // callback, so the caller stays in its loading state.
                            val album = apiResp.data?.album

                            if (album == null) {
                                Crashlytics.log("albumAPI album is null, returning", name, "pullAlbum")
                                return@execute
                            }

                            // replaceDownloadedVersion runs before the cache insert, for the same
                            // id that is checked next.
                            CachedData.replaceDownloadedVersion(album.id)

                            // check if album is already loaded
                            if (CachedData.getAlbumWithID(album.id) == null)
                                // An album already cached is not replaced, but its tracks are
                                // still merged below.
                                CachedData.albums.add(album)

                            album.tracks?.forEach { track ->

                                // find current index of the track in
                                // allTracks array. If it doesn't exist, add
                                // it at the end using the -1
                                val index = CachedData.allTracks.indexOfFirst {
                                    it.id == track.id
                                }

                                // if theres no index, add the new track
                                if (index == -1) {
                                    CachedData.allTracks.add(track)
                                }
                                // if there is an index, replace the
                                // object at that index
                                else {
                                    // Tracks are updated in place, unlike the list-loading
                                    // methods, which skip existing ids. For example, allTracks ids
                                    // [3, 7] merged with album tracks 7 and 9 become [3, 7 (new
                                    // data), 9].
                                    CachedData.allTracks[index] = track
                                }
                            }

                            // The response is not passed to the listener; results are read from
                            // CachedData.
                            listener.onSuccess(null, listenerLabel)
                        }
                    }

                    401 -> {
                        listener.onExpired()
                    }
                    else -> {
                        Crashlytics.log(response.toString(), name, "pullAlbum")
                        Crashlytics.recordError("Some error", name, "pullAlbum")
                        listener.onFailure(response, R.string.error_general)
                    }
                }
            }
        })
    }

    /**
     * @param categoryID Int
     * @param page Int
     * @param listenerLabel String
     * Load albums from the selected category
     */

    fun pullAlbumsInCategory(categoryID: Int, page: Int, listenerLabel: String = "albumsInCategoryLoaded") {

        // Pages through a category ten albums at a time, newest first. The category is recorded as
        // loaded only once a short page arrives.
        listener.onLoading()

        Crashlytics.log("pulling all albums in category $categoryID, page: $page, return label: $listenerLabel", name, "pullAlbumsInCategory")

        // The arguments are page number, page size "10", sort field and direction, then the
        // category id, all sent as strings.
        val call = RequestManager.endpoints?.loadAlbumsInCategory("application/x-www-form-urlencoded", "application/vnd.api+json", page.toString(), "10", "published_at",
                "desc", categoryID.toString())

        call?.enqueue(object : Callback<JsonObject> {

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Crashlytics.recordError(t, name, "pullAlbumsInCategory")
                listener.onFailure(null, R.string.error_general)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                when (response.code()) {

                    200 -> {

                        executorService.execute {

                            val apiResp: APIFormats.AlbumListAPI = Gson().fromJson(Gson().toJson(response.body()), APIFormats.AlbumListAPI::class.java)

                            apiResp.data?.albums?.forEach { apiAlbum ->

                                val album = apiAlbum.album

                                CachedData.replaceDownloadedVersion(album.id)

                                // Albums already cached are skipped whole, including their tracks,
                                // so track data is not refreshed here.
                                if (CachedData.getAlbumWithID(album.id) == null) {

                                    CachedData.albums.add(album)

                                    album.tracks?.forEach { track ->

                                        if (CachedData.getTrackWithID(track.id) == null) {
                                            CachedData.allTracks.add(track)
                                        }
                                    }
                                }
                            }

                            // A full page means there may be more. For example, 25 albums load as
                            // pages 1 (10), 2 (10) and 3 (5); only after page 3 is the category
                            // added to loadedCategories and the label raised. A null album list
                            // stops paging.
                            val loadMore = apiResp.data?.albums?.size?.equals(10) ?: false

                            // The recursive call enqueues a new request from the pool thread.
                            // onLoading fires again for each page, while onSuccess fires only once
                            // at the end.
                            if (loadMore) {
                                pullAlbumsInCategory(categoryID, page + 1, listenerLabel)
                            } else {
                                CachedData.loadedCategories.add(categoryID)
                                listener.onSuccess(null, listenerLabel)
                            }
                        }
                    }

                    401 -> {
                        listener.onExpired()
                    }

                    else -> {
                        Crashlytics.log(response.toString(), name, "pullAlbumsInCategory")
                        Crashlytics.recordError("Some error", name, "pullAlbumsInCategory")
                        listener.onFailure(response, R.string.error_general)
                    }
                }
            }
        })
    }

    /**
     * Starts paging at page 1 of the blueprint category, with its own label so listeners can tell
     * it apart from other category loads.
     */
    fun pullBluePrintAlbums() {
        // Uses the id from getSettings when loaded, otherwise 11. A non-numeric id from settings
        // would make toInt throw.
        pullAlbumsInCategory(blueprintCategoryId?.toInt() ?: 11, 1, "blueprintAlbumsLoaded")
    }

    /**
     * Load categories using remote API
     */
    fun pullCategories(page: Int) {

        // Loads all categories ten per page and adds each category not already cached, by id.
        listener.onLoading()

        val call = RequestManager.endpoints?.loadCategories("application/x-www-form-urlencoded", "application/vnd.api+json", page.toString(), "10")

        call?.enqueue(object : Callback<JsonObject> {

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Crashlytics.recordError(t, name, "pullCategories")
                listener.onFailure(null, R.string.error_general)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                when (response.code()) {

                    200 -> {

                        executorService.execute {

                            val apiResp: APIFormats.CategoryListAPI = Gson().fromJson(Gson().toJson(response.body()), APIFormats.CategoryListAPI::class.java)

                            apiResp.data?.forEach {

                                val category = it.category

                                // skip the blueprint category unless the
                                // user has the blueprint permission
                                if(!userPermissions.contains("blueprint") && category.id != null && category.id == blueprintCategoryId?.toInt()){
                                    return@forEach
                                }

                                // Categories are deduplicated by id. The safe call means nothing
                                // is added while CachedData.categories is null.
                                if (CachedData.getCategoryWithID(category.id) == null)
                                    CachedData.categories?.add(category)
                            }

                            // Comparing to true treats a null data list as the last page.
                            val loadMore = apiResp.data?.size?.equals(10) == true

                            // Paging continues while a page is full. With 23 categories, pages 1,
                            // 2 and 3 are requested, and categoriesLoaded is set after page 3.
                            if (loadMore) {
                                pullCategories(page + 1)
                            } else {
                                CachedData.categoriesLoaded = true
                                listener.onSuccess(null, "categoriesLoaded")
                            }
                        }
                    }

                    401 -> {
                        listener.onExpired()
                    }

                    else -> {
                        Crashlytics.log(response.toString(), name, "pullCategories")
                        Crashlytics.recordError("Some error", name, "pullCategories")
                        listener.onFailure(response, R.string.error_general)
                    }
                }
            }
        })
    }

    /**
     * Load new albums
     */
    fun pullNewestAlbums(page: Int) {

        // Collects recent non-blueprint albums into newAlbums, pulling further pages until about
        // 30 are held or the server runs out.
        listener.onLoading()

        Crashlytics.log("pulling newest albums, page: $page", name, "pullNewestAlbums")

        val call = RequestManager.endpoints?.loadNewestAlbums("application/x-www-form-urlencoded", "application/vnd.api+json", page.toString(), "10", "published_at",
                "desc")

        call?.enqueue(object : Callback<JsonObject> {

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Crashlytics.recordError(t, name, "pullNewestAlbums")
                listener.onFailure(null, R.string.error_general)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                when (response.code()) {

                    200 -> {

                        // Runs on the pool for the same reason as the other list loaders: parsing
                        // and cache merging stay off the callback thread.
                        executorService.execute {

                            val apiResp: APIFormats.AlbumListAPI = Gson().fromJson(Gson().toJson(response.body()), APIFormats.AlbumListAPI::class.java)

                            apiResp.data?.albums?.forEach { apiAlbum ->

                                val album = apiAlbum.album;

                                // Compares the album category with the id from getSettings.
                                // Settings must load first for blueprint albums to be filtered
                                // out.
                                if (album.categoryId == blueprintCategoryId) {

                                    Log.d("APIClient", "removed ${album.title} from cached data because category ${album.categoryId}==${blueprintCategoryId} (blueprint cat)")
                                    return@forEach
                                }

                                Log.d("APIClient", "adding ${album.title} because category ${album.categoryId}!= ${blueprintCategoryId} (blueprint cat)")

                                // Albums already in newAlbums are skipped entirely. New ones are
                                // also merged into albums and allTracks, deduplicated by id.
                                if (CachedData.getNewAlbumWithID(album.id) == null) {

                                    CachedData.newAlbums.add(album)
                                    CachedData.replaceDownloadedVersion(album.id)

                                    if (CachedData.getAlbumWithID(album.id) == null) {
                                        CachedData.albums.add(album)
                                    }

                                    album.tracks?.forEach { track ->
                                        if (CachedData.getTrackWithID(track.id) == null) {
                                            CachedData.allTracks.add(track)
                                        }
                                    }
                                }
                            }

                            // Stops once newAlbums holds 30 or more albums, or when a page returns
                            // fewer than 10. Skipped blueprint albums do not count toward 30. For
                            // example, pages of 10 with 2 blueprint albums each add 8 per page, so
                            // the count reaches 32 after page 4.
                            if (CachedData.newAlbums.size >= 30 || (apiResp.data?.albums?.size ?: 0) < 10) {
                                CachedData.newAlbumsLoaded = true
                                listener.onSuccess(null, "newestAlbumsLoaded")
                            } else {
                                pullNewestAlbums(page + 1)
                            }
                        }
                    }

                    401 -> {
                        listener.onExpired()
                    }

                    else -> {
                        Crashlytics.log(response.toString(), name, "pullNewestAlbums")
                        Crashlytics.recordError("Some error", name, "pullNewestAlbums")
                        listener.onFailure(response, R.string.error_general)
                    }
                }
            }
        })
    }

    /**
     * Pull playlists from API
     */
    fun pullPlaylists(page: Int) {

        // Loads playlists ten per page, together with the albums each playlist embeds.
        listener.onLoading()

        Crashlytics.log("pulling playlists, page: $page", name, "pullPlaylists")

        val call = RequestManager.endpoints?.loadPlaylists("application/x-www-form-urlencoded", "application/vnd.api+json", page.toString(), "10")

        call?.enqueue(object : Callback<JsonObject> {

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Crashlytics.recordError(t, name, "pullPlaylists")
                listener.onFailure(null, R.string.error_general)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                when (response.code()) {
                    200 -> {

                        executorService.execute {

                            val playlistAPI = Gson().fromJson(Gson().toJson(response.body()), APIFormats.PlaylistListAPI::class.java)

                            playlistAPI.data?.forEach {

                                val playlist: Playlist = it.playlist;

                                // Playlists are appended as received with no id check, while their
                                // albums and tracks below are deduplicated by id.
                                CachedData.playlists.add(playlist)

                                it.albums?.forEach { apiAlbum ->

                                    val album = apiAlbum.album

                                    if (CachedData.getAlbumWithID(album.id) == null) {

                                        CachedData.albums.add(album)

                                        album.tracks?.forEach { track ->
                                            if (CachedData.getTrackWithID(track.id) == null) {
                                                CachedData.allTracks.add(track)
                                            }
                                        }
                                    }
                                }
                            }

                            // A page of exactly 10 triggers the next page. A shorter or missing
                            // page sets playlistsLoaded and raises "playlistsLoaded".
                            if ((playlistAPI.data?.size ?: 0) == 10) {
                                pullPlaylists(page + 1)
                            } else {
                                CachedData.playlistsLoaded = true
                                listener.onSuccess(null, "playlistsLoaded")
                            }
                        }
                    }

                    401 -> {
                        listener.onExpired()
                    }

                    else -> {
                        Crashlytics.log(response.toString(), name, "pullPlaylists")
                        Crashlytics.recordError("Some error", name, "pullPlaylists")
                        listener.onFailure(response, R.string.error_general)
                    }
                }
            }
        })
    }

    /**
     * Register a new user on the remote API
     * @param email String
     * @param emailConfirmation String
     * @param password String
     * @param passwordConfirmation String
     * @param billingAddress String
     * @param billingCountry String
     * @param billingPostalCode String
     * @param billingCity String
     * @param billingState String
     */
    fun register(
            firstName: String?,
            lastName: String?,
            company: String?,
            mobileNumber: String?,
            email: String,
            emailConfirmation: String?,
            password: String,
            passwordConfirmation: String?,
            billingAddress: String?,
            billingCountry: String?,
            billingPostalCode: String?,
            billingCity: String?,
            billingState: String?) {

        // The final true argument is sent with the form data alongside the user details. No
        // onLoading call precedes this request.
        val call = RequestManager.endpoints?.register("application/x-www-form-urlencoded", "application/vnd.api+json", firstName, lastName, company, mobileNumber, email,
                emailConfirmation, password, passwordConfirmation, billingAddress, billingCountry, billingPostalCode, billingCity, billingState, true)

        call?.enqueue(object : Callback<JsonObject> {

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Crashlytics.recordError(t, name, "register")
                listener.onFailure(null, R.string.error_general)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                when (response.code()) {
                    200 -> {
                        // A newly registered user is saved with only the "anyone" permission and a
                        // null token, so the user must log in before any authenticated call.
                        val permissions: ArrayList<String> = ArrayList()
                        permissions.add("anyone")

                        saveUserData(null, email, permissions)

                        listener.onSuccess(response, "register")
                    }
                    401 -> {
                        Crashlytics.log(response.toString(), name, "register")
                        Crashlytics.recordError("Some error", name, "register")
                        listener.onFailure(response, R.string.error_general)
                    }
                    // A 422 routes to onValidationFailure with the raw response, so the caller can
                    // read field errors. A 401 and other statuses show the general error.
                    422 -> {
                        Crashlytics.log(response.toString(), name, "register")
                        Crashlytics.recordError("Some error", name, "register")
                        listener.onValidationFailure(response)
                    }
                    else -> {
                        Crashlytics.log(response.toString(), name, "register")
                        Crashlytics.recordError("Some error", name, "register")
                        listener.onFailure(response, R.string.error_general)
                    }
                }
            }
        })
    }

    /**
     * Save session data to the remote API
     * @param calls Int?
     * @param connects Int?
     * @param bap Int?
     * @param map Int?
     * @param lap Int?
     * @param duration Long?
     */
    fun saveSession(calls: Int?, connects: Int?, bap: Int?, map: Int?, lap: Int?, duration: Long?) {

        // Posts session counts and a duration. All values are nullable and passed through
        // unchanged to the endpoint.
        listener.onLoading()

        val token: String? = getUserData("keyApiToken")

        // Users signed in through currentBPUser hold the marker token. Their sessions are reported
        // as saved without any request being sent.
        if (token == "BP_Token") {
            listener.onSuccess(null, "saveSession")
            return
        }

        val call = RequestManager.endpoints

                ?.saveSession(("Bearer $token").replace("\"", ""), "application/x-www-form-urlencoded", "application/vnd.api+json", calls, connects,
                        bap, map, lap, duration)

        call?.enqueue(object : Callback<JsonObject> {

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Crashlytics.recordError(t, name, "saveSession")
                listener.onFailure(null, R.string.error_general)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                when (response.code()) {
                    200 -> {
                        listener.onSuccess(response, "saveSession")
                    }
                    401 -> {
                        Crashlytics.log(response.toString(), name, "saveSession")
                        Crashlytics.recordError("Some error", name, "saveSession")
                        listener.onExpired()
                    }
                    else -> {
                        Crashlytics.log(response.toString(), name, "saveSession")
                        Crashlytics.recordError("Some error", name, "saveSession")
                        listener.onFailure(response, R.string.error_general)
                    }
                }
            }
        })
    }

    /**
     * @param productId String?
     * @param purchaseToken String?
     * Validate the purchase on the remote API
     */
    fun validateStoreReceipt(productId: String?, purchaseToken: String?) {

        // Sends the store product id and purchase token for server-side checking, authorised with
        // the saved API token.
        listener.onLoading()

        val token: String? = getUserData("keyApiToken")

        // This endpoint takes the content-type and accept headers before the authorization value,
        // unlike the other token-bearing calls.
        val call = RequestManager.endpoints?.validateStoreReceipt("application/x-www-form-urlencoded", "application/vnd.api+json",
                ("Bearer $token").replace("\"", ""), productId, purchaseToken)

        call?.enqueue(object : Callback<JsonObject> {
            // A transport failure is logged but still reported to the listener as
            // "validate_purchase" success, with a null response.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Crashlytics.recordError(t, name, "validateStoreReceipt")
                listener.onSuccess(null, "validate_purchase")
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // Every HTTP status, including errors, is passed on as "validate_purchase". The
                // caller must inspect the response code itself.
                listener.onSuccess(response, "validate_purchase")
            }
        })
    }
}

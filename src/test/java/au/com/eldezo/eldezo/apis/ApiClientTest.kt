/*
 * Runs ApiClient calls against the stub server from a Robolectric RecordingActivity. Each test
 * checks the action the call reports back and what it leaves in CachedData, PreferencesHelper and
 * Realm. Every request goes through answer, which clears the recorded actions, fires the call and
 * blocks until an action arrives, so each assertion sees the outcome of that one call. Tests that
 * change a stub setting put it back in a finally block, so the blueprint category id of 11 that
 * the settings test expects holds for every test.
 */
package au.com.eldezo.eldezo.apis

import au.com.eldezo.eldezo.AppTestRunner
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.RecordingActivity
import au.com.eldezo.eldezo.models.realm.RealmAlbum
import au.com.eldezo.eldezo.models.realm.RealmTrack
import au.com.eldezo.eldezo.PASSWORD
import au.com.eldezo.eldezo.signIn
import au.com.eldezo.eldezo.utils.PreferencesHelper
import au.com.eldezo.eldezo.waitUntil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

import io.realm.Realm

import stubserver.StubServer

@RunWith(AppTestRunner::class)
class ApiClientTest {

    /**
     * Both are rebuilt before each test, so every test gets a fresh activity and a client bound to
     * it.
     */
    private lateinit var activity: RecordingActivity
    private lateinit var apiClient: ApiClient

    @Before
    fun setUp() {
        // setup() takes the activity through create, start and resume, so it is live when the
        // client's callbacks reach it.
        activity = Robolectric.buildActivity(RecordingActivity::class.java).setup().get()
        apiClient = ApiClient(activity)
    }

    /**
     * Makes the request and waits for its answer, which must be the expected action.
     */
    private fun answer(expected: String, request: () -> Unit) {
        // Clearing first means a leftover action from an earlier call can't satisfy the wait
        // below.
        activity.actions.clear()
        request()
        waitUntil { activity.actions.isNotEmpty() }
        // Only the last action is compared, so if several arrive before this check, the latest
        // decides.
        assertEquals(expected, activity.actions.last())
    }

    @Test
    fun loginChecksThePasswordAndGetUserStoresTheUser() {
        // Registers the user with two permissions, which the login and getUser pair is expected to
        // store.
        StubServer.addUser("api-login@example.com", PASSWORD, true, listOf("user", "subscriber"))

        // A wrong password is expected to come back as the general error, not as a message of its
        // own.
        answer("failure:${R.string.error_general}") { apiClient.login("api-login@example.com", "wrong") }

        answer("login") { apiClient.login("api-login@example.com", PASSWORD) }
        // The token is read from the body of the last recorded response, the one the successful
        // login just produced.
        val token = activity.responses.last()?.body()?.get("access_token").toString()
        answer("currentUser") { apiClient.getUser(token, "api-login@example.com") }

        // Sorting gives subscriber, user and reversing gives user, subscriber, so the check
        // doesn't depend on the stored set's order.
        assertEquals(listOf("user", "subscriber"), PreferencesHelper().getStringSet("keyApiPermissions").sorted().reversed())
        assertTrue(PreferencesHelper().getBoolean("keyHasActiveSubscription"))
        assertEquals("api-login@example.com", apiClient.getUserData("keyApiUsername"))
    }

    @Test
    fun anUnknownTokenIsAnExpiredSession() {
        // A token the stub doesn't know is reported as an expired session rather than as a general
        // failure.
        answer("expired") { apiClient.getUser("not-a-token", "nobody@example.com") }
    }

    @Test
    fun settingsAndCategoriesHideTheBlueprintCategoryWithoutThePermission() {
        answer("settingsLoaded") { apiClient.getSettings() }
        // The settings call fills CachedData with the stub's blueprint category id, the event
        // access flag and the live stream URL.
        assertEquals("11", CachedData.bluePrintCategoryId)
        assertTrue(PreferencesHelper().getBoolean("eventAccessEnabled"))
        assertEquals("https://media.example/live/live.m3u8", CachedData.blueprintLiveStreamUrl)

        answer("categoriesLoaded") { apiClient.pullCategories(1) }
        // Without the blueprint permission, category 11 is left out, so one fewer than the stub's
        // 12 categories is cached.
        assertNull(CachedData.getCategoryWithID(11))
        assertEquals(12 - 1, CachedData.categories?.size)

        // The second pass starts from an empty cache and uses a new client made after signing in
        // with the blueprint permission.
        CachedData.clear()
        signIn("api-bp@example.com", permissions = listOf("user", "blueprint"))
        val withPermission = ApiClient(activity)
        answer("settingsLoaded") { withPermission.getSettings() }
        answer("categoriesLoaded") { withPermission.pullCategories(1) }
        assertNotNull(CachedData.getCategoryWithID(11))
    }

    @Test
    fun newestAlbumsArePagedUntilThirtyAndPlaylistsHoldTheirAlbums() {
        answer("newestAlbumsLoaded") { apiClient.pullNewestAlbums(1) }
        // Pages are pulled until thirty albums are held, and these must be ordered newest first by
        // publish date.
        assertEquals(30, CachedData.newAlbums.size)
        assertTrue(CachedData.newAlbumsLoaded)
        val dates = CachedData.newAlbums.map { it.publishedAt!! }
        assertEquals(dates.sortedDescending(), dates)
        assertTrue(CachedData.allTracks.isNotEmpty())

        answer("playlistsLoaded") { apiClient.pullPlaylists(1) }
        assertEquals(3, CachedData.playlists.size)
        val first = CachedData.playlists.first()
        // Looking up a playlist's album ids must give back the same ids in the same order.
        assertEquals(first.albumIDs, CachedData.getAlbumsWithIDs(ArrayList(first.albumIDs!!))?.map { it.id })
    }

    @Test
    fun newestAlbumsLeaveOutTheBlueprintCategoryAndStopAtTheLastPage() {
        // Moving the blueprint category to 5 puts its albums inside the newest pages; finally
        // restores 11 even if a wait fails.
        StubServer.setSetting("blueprint_category_id", "5")
        try {
            answer("settingsLoaded") { apiClient.getSettings() }
            answer("newestAlbumsLoaded") { apiClient.pullNewestAlbums(1) }
        } finally {
            StubServer.setSetting("blueprint_category_id", "11")
        }
        // The expected count is the stub's 34 albums minus the 12 of category 5, reached before
        // thirty because the pages run out.
        assertEquals(34 - 12, CachedData.newAlbums.size)
    }

    @Test
    fun loadingDownloadsDropsOnlyTheTracksOfAnAlbumThatIsNotDownloaded() {
        // Album 1 is not downloaded and album 2 is; each holds one track, so loading should keep
        // only track 20 and drop track 10 from Realm.
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.createObject(RealmAlbum::class.java).apply { id = 1; download_status = "none" }
        realm.createObject(RealmAlbum::class.java).apply { id = 2; download_status = "downloaded" }
        realm.createObject(RealmTrack::class.java).apply { id = 10; album_id = 1 }
        realm.createObject(RealmTrack::class.java).apply { id = 20; album_id = 2 }
        realm.commitTransaction()

        answer("downloadedDataLoaded") { apiClient.loadDownloadedData() }
        assertEquals(listOf(2), CachedData.downloadedAlbums.map { it.id })
        assertEquals(listOf(20), CachedData.downloadedAlbums.single().tracks?.map { it.id })
        // Realm track ids are compared as Long values.
        assertEquals(listOf(20L), realm.where(RealmTrack::class.java).findAll().map { it.id })
    }

    @Test
    fun aBlueprintLoginAnsweredWithoutPermissionsIsAFailure() {
        // A blueprint user stored with null permissions must fail with the general error rather
        // than sign in with no permissions.
        StubServer.addBlueprintUser("api-bp-none@example.com", "EVENT-9", null)
        answer("failure:${R.string.error_general}") { apiClient.currentBPUser("api-bp-none@example.com", "EVENT-9") }
    }

    @Test
    fun registerAnswers422WhenAFieldIsMissing() {
        answer("validationFailure") {
            // The second field is empty; the stub answers 422, which the client reports as
            // validationFailure.
            apiClient.register("Ann", "", null, "0400000000", "api-reg@example.com", "api-reg@example.com", PASSWORD, PASSWORD,
                    "1 Street", "Australia", "2000", "Sydney", "NSW")
        }
        // The rejected registration must not have stored the anyone permission.
        assertFalse(PreferencesHelper().getStringSet("keyApiPermissions").contains("anyone"))
    }
}

/*
 * Searches two remote Algolia indexes, one for albums and one for tracks, for the typed text and
 * shows the hits in one list that switches between them by tab. Typing is debounced by a timer,
 * after which search() resets the paging state and requests page 0 from both indexes. Each
 * response is added to allAlbums or allTracks and then narrowed into filteredAlbums or
 * filteredTracks by the audio/video filters chosen in the spinner. Scrolling to the last row
 * requests the next page for the visible tab while isLoading is false. Clicks on hits use the
 * cached album or track when there is one, and otherwise ask the activity's API client to pull the
 * album.
 */
package au.com.eldezo.eldezo.fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.adapters.AlbumsAdapter
import au.com.eldezo.eldezo.adapters.TracksAdapter
import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.models.Album
import au.com.eldezo.eldezo.models.AlgoliaFormats
import au.com.eldezo.eldezo.models.Track
import au.com.eldezo.eldezo.utils.Crashlytics
import au.com.eldezo.eldezo.utils.SelectionSpinner
import com.algolia.search.saas.Client
import com.algolia.search.saas.CompletionHandler
import com.algolia.search.saas.Index
import com.algolia.search.saas.Query
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import io.realm.internal.SyncObjectServerFacade
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import org.json.JSONException

class SearchFragment : BaseFragment(), TextWatcher, SelectionSpinner.OnSelectListener, TabLayout.OnTabSelectedListener, AlbumsAdapter.OnAlgoliaAlbumItemClickListener, TracksAdapter.OnAlgoliaTrackItemClickListener {
    private val name: String = "SearchFragment"

    /**
     * Pages still available according to the last album response, computed as nbPages minus the
     * returned page. The scroll listener asks for more only while this is above zero.
     */
    private var albumPagesLeft: Int? = null
    private var albumIndex: Index? = null
    private var albumsAdapter: AlbumsAdapter? = null
    /**
     * Every album hit loaded for the current text across the pages fetched so far, before
     * filtering. Page 0 replaces it and later pages append to it.
     */
    private var allAlbums: ArrayList<AlgoliaFormats.AlgoliaAlbum>? = null
    /**
     * The albums the adapter shows: the subset of allAlbums whose type label is in
     * selectedFilters. Each filter pass rebuilds it as a new list and hands it to the adapter.
     */
    var filteredAlbums: ArrayList<AlgoliaFormats.AlgoliaAlbum>? = null
    /**
     * Replaced on every edit because a cancelled Timer cannot schedule again.
     */
    private var timer: Timer = Timer()
    /**
     * Spinner labels in spinner order, so the indexes from onItemsSelected map straight into it.
     */
    private val filterItems = ArrayList<String>()
    private var currentAlbumsPage: Int? = null
    /**
     * Lowercased labels of the chosen filters. It starts with both labels, and when it is empty
     * every hit is hidden.
     */
    private val selectedFilters = ArrayList<String>()
    /**
     * Set by onTextChanged before afterTextChanged fires; every query is built from it.
     */
    private var searchText: String = ""

    private var trackPagesLeft: Int? = null
    private var trackIndex: Index? = null
    private var allTracks: ArrayList<AlgoliaFormats.AlgoliaTrack>? = null
    var filteredTracks: ArrayList<AlgoliaFormats.AlgoliaTrack>? = null
    private var currentTracksPage: Int? = null
    private lateinit var contentView: View
    /**
     * True from a page request until its results are filtered or it fails, so the scroll listener
     * does not start another request meanwhile.
     */
    var isLoading = false

    /**
     * Rebuilds filteredAlbums from allAlbums, gives it to the adapter, then clears isLoading. An
     * album counts as audio only when isAudio is true, so a null isAudio is treated as video. The
     * label is read through parentActivity, so with no activity getString yields null and no album
     * passes. With only the video label selected, for example, an album with isAudio true is
     * dropped.
     */
    private fun filterAlbums() {
        filteredAlbums = ArrayList<AlgoliaFormats.AlgoliaAlbum>()
        this.allAlbums?.let { allAlbums ->
            for (album in allAlbums) {
                val filterTitle = if (album.isAudio == true) R.string.type_audio else R.string.type_video

                if (selectedFilters.contains(parentActivity?.getString(filterTitle)?.toLowerCase(Locale.getDefault()))) {
                    filteredAlbums?.add(album)
                }
            }
        }

        filteredAlbums?.let {
            albumsAdapter?.setAlgoliaAlbums(it)
        }
        this.isLoading = false
    }

    /**
     * Same pass as filterAlbums for tracks, keyed on isVideo instead, and feeding tracksAdapter.
     */
    private fun filterTracks() {
        filteredTracks = ArrayList<AlgoliaFormats.AlgoliaTrack>()
        this.allTracks?.let { allTracks ->
            for (track in allTracks) {

                val filterTitle = if (track.isVideo) R.string.type_video else R.string.type_audio

                if (selectedFilters.contains(parentActivity?.getString(filterTitle)?.toLowerCase(Locale.getDefault()))) {
                    filteredTracks?.add(track)
                }
            }
        }

        filteredTracks?.let {
            tracksAdapter?.setAlgoliaTracks(it)
        }
        this.isLoading = false
    }

    /**
     * Loads the next page when the last row becomes completely visible. Tab 0 pages albums and tab
     * 1 pages tracks, each with its own counters. For example, with 10 albums shown, position 9
     * becoming fully visible calls searchAlgoliaAlbums(currentAlbumsPage + 1) if albumPagesLeft is
     * above zero.
     */
    private fun setUpScrollListener() {
        contentView.findViewById<RecyclerView>(R.id.searchRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager?
                if (isLoading) return
                // A null list counts as empty here.
                val totalItemCount = if (contentView.findViewById<TabLayout>(R.id.searchPageTabLayout).selectedTabPosition == 0) filteredAlbums?.size else filteredTracks?.size

                linearLayoutManager?.findLastCompletelyVisibleItemPosition()?.let { position ->
                    if (position == (totalItemCount ?: 0) - 1) {

                        if (contentView.findViewById<TabLayout>(R.id.searchPageTabLayout).selectedTabPosition == 0 && (albumPagesLeft ?: 0) > 0)
                            searchAlgoliaAlbums((currentAlbumsPage ?: 0) + 1)
                        if (contentView.findViewById<TabLayout>(R.id.searchPageTabLayout).selectedTabPosition == 1 && (trackPagesLeft ?: 0) > 0)
                            searchAlgoliaTracks((currentTracksPage ?: 0) + 1)
                    }
                }
            }
        })
    }

    /**
     * Each edit cancels the pending search and schedules a new one 350 ms later. Only a pause in
     * typing therefore logs the analytics event and runs a query.
     */
    override fun afterTextChanged(editable: Editable) {
        timer.cancel()
        timer = Timer()
        timer.schedule(object : TimerTask() {
            // Runs on the timer's background thread, so search() is posted to the UI thread,
            // where the results and paging counters are also changed.
            override fun run() {
                val searchTerm = Bundle()
                searchTerm.putString("search_term", editable.toString())
                parentActivity?.let { activity ->
                    FirebaseAnalytics.getInstance(activity).logEvent("search", searchTerm)
                }
                parentActivity?.runOnUiThread { search() }
            }
        }, 350)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A search still waiting would run for a view that is gone.
        timer.cancel()
    }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

    /**
     * Opens the album from the local cache when it is there. Otherwise its id is stored on the
     * activity as idOfAlbumToOpen and a pull of that album is requested with the tag
     * "albumLoadedFromSearch"; nothing is opened here in that case.
     */
    override fun onAlbumClick(albumFromAlgolia: AlgoliaFormats.AlgoliaAlbum?) {
        Crashlytics.log("Album titled " + albumFromAlgolia?.title, name, "onAlbumClick")
        val album = CachedData.getAlbumWithID(albumFromAlgolia?.id)
        if (album == null) {
            parentActivity?.idOfAlbumToOpen = albumFromAlgolia?.id
            albumFromAlgolia?.id?.toInt()?.let { id ->
                parentActivity?.apiClient?.pullAlbum(id, "albumLoadedFromSearch")
            }
        } else {
            super.onAlbumClick(album)
        }
    }

    /**
     * Fills the two filter labels and selects both, then opens the album and track indexes on one
     * Algolia client. Runs before onCreateView, which hands filterItems to the spinner.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Crashlytics.log(name, "onCreate")
        filterItems.add(getString(R.string.type_audio))
        filterItems.add(getString(R.string.type_video))

        for (filterItem in filterItems) {
            selectedFilters.add(filterItem.toLowerCase())
        }

        val client = Client("YOUR_ALGOLIA_APP_ID", "YOUR_ALGOLIA_SEARCH_API_KEY")
        albumIndex = client.getIndex("production_albums")
        trackIndex = client.getIndex("production_tracks")
    }

    /**
     * Creates fresh empty lists and builds both adapters around the filtered lists. Wires the
     * spinner, the tabs and the text box to this fragment, and starts on the albums adapter to
     * match tab 0. Later results reach the adapters through setAlgoliaAlbums and setAlgoliaTracks,
     * because the lists get replaced.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.fragment_search, container, false) ?: return null
        Crashlytics.log(name, "onCreateView")

        fragmentTitle = parentActivity?.getString(R.string.search)?.toUpperCase(Locale.ROOT)
        allAlbums = ArrayList()
        allTracks = ArrayList()

        filteredAlbums = ArrayList()
        filteredTracks = ArrayList()
        // The !! holds because the lists were assigned just above.
        albumsAdapter = parentActivity?.let { AlbumsAdapter(it, filteredAlbums!!, this, AlbumsAdapter.AdapterType.SEARCH) }
        tracksAdapter = parentActivity?.let { TracksAdapter(it, filteredTracks!!, this, TracksAdapter.AdapterType.SEARCH) }
        contentView.findViewById<SelectionSpinner>(R.id.searchFilterSpinner).addOnSelectListener(this)
        contentView.findViewById<SelectionSpinner>(R.id.searchFilterSpinner).setItems(filterItems)
        contentView.findViewById<TabLayout>(R.id.searchPageTabLayout).addOnTabSelectedListener(this)
        val recyclerView = contentView.findViewById<RecyclerView>(R.id.searchRecyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.setItemViewCacheSize(20)
        recyclerView.isDrawingCacheEnabled = true
        recyclerView.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        contentView.findViewById<EditText?>(R.id.searchEditText)?.addTextChangedListener(this)
        recyclerView.layoutManager = LinearLayoutManager(SyncObjectServerFacade.getApplicationContext())
        recyclerView.adapter = albumsAdapter
        setUpScrollListener()
        return contentView
    }

    /**
     * Passes the activity's playingTrackID to the tracks adapter whenever the playing track
     * changes; onResume does the same when the fragment returns.
     */
    override fun onCurrentTrackChanged(currentTrack: Track?) {
        super.onCurrentTrackChanged(currentTrack)
        parentActivity?.let { tracksAdapter?.setPlayingTrackID(it.playingTrackID) }
    }

    /**
     * Works like onAlbumClick but for the download box, pulling uncached albums with the tag
     * "albumLoadedForDownload". For a cached album the flag passed up is true only when its
     * downloadStatus is "none".
     */
    override fun onDownloadChecked(albumFromAlgolia: AlgoliaFormats.AlgoliaAlbum?) {
        Crashlytics.log("Album titled " + albumFromAlgolia?.title, name, "onDownloadChecked")
        val album = CachedData.getAlbumWithID(albumFromAlgolia?.id)
        if (album == null) {
            parentActivity?.idOfAlbumToOpen = albumFromAlgolia?.id
            albumFromAlgolia?.id?.toInt()?.let { id ->
                parentActivity?.apiClient?.pullAlbum(id, "albumLoadedForDownload")
            }
        } else {
            super.onDownloadChecked(album, "none" == album.downloadStatus)
        }
    }

    /**
     * Rebuilds selectedFilters from the spinner indexes into filterItems and refilters both lists
     * without a new query. Null indexes leave no filter selected, so both lists become empty.
     */
    override fun onItemsSelected(indexes: List<Int>?) {
        selectedFilters.clear()
        indexes?.let { indexesOfSelected ->
            for (index in indexesOfSelected) {
                selectedFilters.add(filterItems[index].toLowerCase(Locale.getDefault()))
            }
        }
        filterAlbums()
        filterTracks()
    }

    override fun onResume() {
        super.onResume()
        parentActivity?.let { tracksAdapter?.setPlayingTrackID(it.playingTrackID) }
    }

    override fun onTabReselected(tab: TabLayout.Tab) {}

    /**
     * Tab 0 shows albums and any other tab shows tracks.
     */
    override fun onTabSelected(tab: TabLayout.Tab) {
        contentView.findViewById<RecyclerView>(R.id.searchRecyclerView).adapter = if (tab.position == 0) albumsAdapter else tracksAdapter
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {}
    override fun onTextChanged(newText: CharSequence, start: Int, before: Int, count: Int) {
        searchText = newText.toString()
    }

    /**
     * A cached track goes to the base click handling. An uncached one keeps its id in
     * idOfTrackToOpen and is fetched by pulling its parent album with the tag "trackLoaded".
     */
    override fun onTrackClick(trackFromAlgolia: AlgoliaFormats.AlgoliaTrack?) {
        Crashlytics.log("Track titled " + trackFromAlgolia?.title, name, "onTrackClick")
        val track = CachedData.getTrackWithID(trackFromAlgolia?.id)
        if (track == null) {
            parentActivity?.idOfTrackToOpen = trackFromAlgolia?.id
            trackFromAlgolia?.albumId?.toInt()?.let { id ->
                parentActivity?.apiClient?.pullAlbum(id, "trackLoaded")
            }
        } else {
            super.onTrackClick(track)

            // When the hit carries its album, that album is also opened through onAlbumClick and
            // the keyboard is hidden. Without one, a VIEW_ITEM analytics event records the missing
            // album for this track id.
            val album = trackFromAlgolia?.album
            if (album == null) {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Album Not Found!")
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Content Not Found")
                bundle.putString(FirebaseAnalytics.Param.CONTENT, "track-"+track.id)
                parentActivity?.let {
                    FirebaseAnalytics.getInstance(it).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                }

            } else {

                onAlbumClick(album)

                val context = context
                val view = parentActivity?.currentFocus

                if (context != null) {
                    // hideSoftInputFromWindow needs the window token of the focused view, so with
                    // nothing focused the keyboard is left as it is.
                    val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    view?.let {
                        inputManager.hideSoftInputFromWindow(view.windowToken, 0)
                    }
                }
            }
        }
    }

    /**
     * Follows the same pattern as onTrackClick, using the tag "trackLoadedForDownload" and
     * forwarding shouldDownload unchanged for a cached track.
     */
    override fun onTrackDownloadClick(trackFromAlgolia: AlgoliaFormats.AlgoliaTrack?, shouldDownload: Boolean) {
        Crashlytics.log("Track titled " + trackFromAlgolia?.title, name, "onTrackDownloadClick")
        val track = CachedData.getTrackWithID(trackFromAlgolia?.id)
        if (track == null) {
            parentActivity?.idOfTrackToOpen = trackFromAlgolia?.id
            trackFromAlgolia?.albumId?.toInt()?.let { id ->
                parentActivity?.apiClient?.pullAlbum(id, "trackLoadedForDownload")
            }
        } else {
            super.onTrackDownloadClick(track, shouldDownload)
        }
    }

    /**
     * Resets the lists and page counters, then queries page 0 of both indexes. For blank text it
     * pushes the empty lists to the adapters instead. runOnUiThread runs the block at once when
     * already on the UI thread, which is where the timer posts this call.
     */
    fun search() {
        allAlbums = ArrayList()
        allTracks = ArrayList()
        filteredAlbums = ArrayList()
        filteredTracks = ArrayList()

        currentAlbumsPage = 0
        currentTracksPage = 0
        albumPagesLeft = 0
        trackPagesLeft = 0

        parentActivity?.runOnUiThread {
            // Text made only of spaces becomes empty once spaces are removed, so it counts as
            // blank.
            if (searchText.isEmpty() || searchText.replace(" ", "").isEmpty()) {
                filteredAlbums?.let { albumsAdapter?.setAlgoliaAlbums(it) }
                filteredTracks?.let { tracksAdapter?.setAlgoliaTracks(it) }
            } else {
                searchAlgoliaAlbums(0)
                searchAlgoliaTracks(0)
            }
        }
    }

    /**
     * Requests one page of 10 album hits, limited to records with display_in_app = 1, and marks a
     * load in progress. The callback reads the body twice: Gson maps the hits into AlgoliaWrapper,
     * and the raw JSON gives page and nbPages. For example, a response with page 0 and nbPages 3
     * leaves albumPagesLeft at 2.
     */
    fun searchAlgoliaAlbums(page: Int) {
        isLoading = true
        parentActivity?.onLoading()

        val query = Query(searchText)
        query.setHitsPerPage(10)
        query.setPage(page)
        query.setFilters("display_in_app = 1")
        albumIndex?.searchAsync(query, CompletionHandler { jsonObject, error ->
                parentActivity?.onSuccess(null, null)
            if (error != null) {
                Crashlytics.recordError(error, name, "searchAlgoliaAlbums")
                // On error the lists stay as they were; only the scroll guard is released.
                isLoading = false
            } else {
                val wrapper: AlgoliaFormats.AlgoliaWrapper = Gson().fromJson(jsonObject.toString(), AlgoliaFormats.AlgoliaWrapper::class.java)
                try {
                    currentAlbumsPage = jsonObject?.getInt("page")
                    albumPagesLeft = (jsonObject?.getInt("nbPages")
                        ?: 0) - (currentAlbumsPage ?: 0)
                } catch (e: JSONException) {
                    Crashlytics.recordError(e, name, "searchAlgoliaAlbums")
                }
                val list = ArrayList<AlgoliaFormats.AlgoliaAlbum>()
                wrapper.hits?.let { hits ->
                    for (album in hits) {
                        album.cleanUpStrings()
                        // Marks each hit "downloaded" when the local cache holds a downloaded copy
                        // of that album, otherwise "none".
                        val downloadedAlbum = CachedData.getDownloadedAlbumWithID(album.id)
                        album.downloadStatus = if (downloadedAlbum != null) "downloaded" else "none"
                        list.add(album)
                    }
                }
                // Page 0 starts a fresh result set and later pages extend it as the user scrolls.
                if (page == 0) {
                    allAlbums = list
                } else {
                    allAlbums?.addAll(list)
                }
                filterAlbums()
            }
        })
    }

    /**
     * Uses the same paging as searchAlgoliaAlbums for tracks, but without the display_in_app
     * filter and without cleaning strings or setting a download status on the hits.
     */
    fun searchAlgoliaTracks(page: Int) {
        isLoading = true
        parentActivity?.onLoading()

        val query = Query(searchText)
        query.setHitsPerPage(10)
        query.setPage(page)
        trackIndex?.searchAsync(query, CompletionHandler { jsonObject, error ->
                parentActivity?.onSuccess(null, null)
            if (error != null) {
                Crashlytics.recordError(error, name, "searchAlgoliaTracks")
                isLoading = false
            } else {

                val wrapper: AlgoliaFormats.AlgoliaTracksWrapper = Gson().fromJson(jsonObject.toString(), AlgoliaFormats.AlgoliaTracksWrapper::class.java)
                try {
                    currentTracksPage = jsonObject?.getInt("page")
                    trackPagesLeft = (jsonObject?.getInt("nbPages")
                        ?: 0) - (currentTracksPage ?: 0)
                } catch (e: JSONException) {
                    Crashlytics.recordError(e, name, "searchAlgoliaTracks")
                }

                if (page == 0) {
                    // Page 0 takes the parsed hits list itself, which may be null. A null
                    // allTracks makes later pages and filterTracks add nothing.
                    allTracks = wrapper.hits as ArrayList<AlgoliaFormats.AlgoliaTrack>?
                } else {
                    wrapper.hits?.let { moreHits -> allTracks?.addAll(moreHits) }
                }
                filterTracks()
            }
        })
    }

    /**
     * Copies a download progress update onto the matching search hit and redraws its row. Only the
     * first album with the same id is updated. A progress of -1 is stored as 0, and a null status
     * is stored as "none".
     */
    override fun setAlbumDownloadProgress(album: Album?, progress: Int) {
        super.setAlbumDownloadProgress(album, progress)
        this.allAlbums ?: return

        allAlbums?.indices?.let { arrayRange ->
            for(pos in arrayRange){
                val algoliaAlbum = allAlbums?.get(pos)
                if (algoliaAlbum?.id == album?.id) {
                    algoliaAlbum?.downloadProgress = if (progress == -1) 0 else progress
                    algoliaAlbum?.downloadStatus = album?.downloadStatus ?: "none"
                    // The adapter shows filteredAlbums, so the row is found there; a hidden album
                    // has no row.
                    filteredAlbums?.indexOf(algoliaAlbum)?.takeIf { it >= 0 }?.let { albumsAdapter?.notifyItemChanged(it) }
                    return
                }
            }
        }
    }
}

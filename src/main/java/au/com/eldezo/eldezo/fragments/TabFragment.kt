/*
 * Hosts a two-tab pager. It builds an adapter holding a library page and a downloaded-album page,
 * attaches it to the ViewPager, then links the TabLayout to that pager.
 */
package au.com.eldezo.eldezo.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.adapters.ViewPagerAdapter
import com.google.android.material.tabs.TabLayout

class TabFragment: BaseFragment() {
    private lateinit var contentView: View

    private fun setupViewPager() {
        // Using childFragmentManager makes this fragment own the pages and ties them to its
        // lifecycle.
        val adapter = ViewPagerAdapter(childFragmentManager)
        // The order of the addFragment calls sets the tab order. Each title falls back to a
        // lowercase literal when parentActivity is null.
        adapter.addFragment(LibraryFragment(), parentActivity?.getString(R.string.library) ?: "library")
        adapter.addFragment(DownloadedAlbumFragment(), parentActivity?.getString(R.string.downloaded) ?: "downloaded")
        contentView.findViewById<ViewPager>(R.id.tabsViewPager).adapter = adapter
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        contentView = inflater.inflate(R.layout.fragment_tab, container, false) ?: return null

        // The adapter must be set before setupWithViewPager, which builds the tabs from the
        // adapter's pages.
        setupViewPager()

        // set up tabs
        contentView.findViewById<TabLayout>(R.id.tabLayout)?.setupWithViewPager(contentView.findViewById(R.id.tabsViewPager))

        return contentView
    }
}

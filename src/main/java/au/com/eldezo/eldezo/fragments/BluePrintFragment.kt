/*
 * Builds a two-tab screen: it inflates a layout holding a tab strip and a pager, fills the pager
 * with a live-event page and an on-demand page, and then binds the tab strip to that pager.
 * contentView must be assigned in onCreateView before setupViewPager runs, because setupViewPager
 * looks up the pager inside it.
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

class BluePrintFragment : BaseFragment() {

    // region Private variables
    private lateinit var contentView: View
    val name: String
        get() = "BluePrintFragment"
    // endregion

    // region Private functions
    private fun setupViewPager() {
        // The child fragment manager makes this fragment the owner of both pages. The tabs follow
        // the order of the addFragment calls, and each title falls back to a fixed string when no
        // parent activity is attached.
        val adapter = ViewPagerAdapter(childFragmentManager)
        adapter.addFragment(BluePrintLiveEventFragment(), parentActivity?.getString(R.string.blue_print_live_event) ?: "liveEvent")
        adapter.addFragment(BluePrintOnDemandFragment(), parentActivity?.getString(R.string.blue_print_on_demand) ?: "onDemand")

        contentView.findViewById<ViewPager>(R.id.tabsViewPager).adapter = adapter
    }
    // endregion

    // region Fragment Life Cycle
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        contentView = inflater.inflate(R.layout.fragment_tab, container, false) ?: return null

        setupViewPager()

        // This runs after the adapter is set, so the tab strip can read the page titles from it.
        contentView.findViewById<TabLayout>(R.id.tabLayout)?.setupWithViewPager(contentView.findViewById<ViewPager>(R.id.tabsViewPager))

        return contentView
    }
    // endregion
}

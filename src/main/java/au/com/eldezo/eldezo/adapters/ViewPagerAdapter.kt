/*
 * Holds pager fragments and their tab titles in two lists that addFragment keeps the same length.
 * Positions past the end fall back to the first entry, and an empty adapter throws when asked for
 * an item or title.
 */
package au.com.eldezo.eldezo.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ViewPagerAdapter(manager: FragmentManager) :
    FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragmentList = ArrayList<Fragment>()
    private val titleList = ArrayList<String>()

    override fun getCount(): Int {
        return fragmentList.size
    }

    fun addFragment(fragment: Fragment, title: String) {
        fragmentList.add(fragment)
        titleList.add(title)
    }

    override fun getItem(position: Int): Fragment {

        if (position >= fragmentList.size) return fragmentList[0]

        return fragmentList[position]
    }

    override fun getPageTitle(position: Int): CharSequence {

        if (position >= titleList.size) return titleList[0]

        return titleList[position]

    }
}

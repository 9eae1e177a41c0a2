/*
 * Reports how far a NestedScrollView inside a sliding-up panel is scrolled, so the panel can
 * decide whether to take the drag. When sliding up, that is the distance from the top; otherwise
 * it is the distance left to the bottom.
 */
package au.com.eldezo.eldezo.utils

import android.view.View
import androidx.core.widget.NestedScrollView
import com.sothree.slidinguppanel.ScrollableViewHelper

class NestedScrollableViewHelper : ScrollableViewHelper() {
    override fun getScrollableViewScrollPosition(scrollableView: View?, isSlidingUp: Boolean): Int {
        if (scrollableView is NestedScrollView) {
            if (isSlidingUp) {
                return scrollableView.scrollY
            } else {
                val child = scrollableView.getChildAt(0)
                // Remaining distance: child bottom 1500, view height 600 and scrollY 400 give 500.
                return child.bottom - (scrollableView.height + scrollableView.scrollY)
            }
        }
        return 0
    }
}

/*
 * On every global layout, compares the visible window height with the root height and sizes the
 * content child to fit.
 */
package com.wellavia.lsbz.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

/** Resizes the content view to the visible area when the soft keyboard shows or hides. */
class AndroidBug5497Workaround(activity: Activity) {
    /**
     * Requires setContentView first: with no child, getChildAt(0) is null and construction fails.
     */
    private val child: View = activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0)
    private var usableHeightPrevious = 0

    init {
        child.viewTreeObserver.addOnGlobalLayoutListener { possiblyResizeChildOfContent() }
    }

    private fun possiblyResizeChildOfContent() {
        val r = Rect()
        child.getWindowVisibleDisplayFrame(r)
        val usableHeightNow = r.bottom - r.top
        // Acting only on changes stops the loop requestLayout would otherwise start, since each
        // layout pass fires this listener again.
        if (usableHeightNow != usableHeightPrevious) {
            val usableHeightSansKeyboard = child.rootView.height
            // Example: a 2000 px root with 1100 visible gives 900 > 500, so the height becomes
            // 1100. With 1900 visible the gap is 100, so it becomes MATCH_PARENT.
            child.layoutParams.height = if (usableHeightSansKeyboard - usableHeightNow > usableHeightSansKeyboard / 4) {
                // the keyboard takes more than a quarter of the screen: it is showing
                usableHeightNow
            } else {
                FrameLayout.LayoutParams.MATCH_PARENT
            }
            child.requestLayout()
            usableHeightPrevious = usableHeightNow
        }
    }
}

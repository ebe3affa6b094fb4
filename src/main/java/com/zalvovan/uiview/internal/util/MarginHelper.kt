/*
 * Keeps margin state per view so cutout insets are added on top of the view's original margins
 * instead of piling up. with() caches one helper in the view's tag, so repeated calls share its
 * state. onChangedCutout first restores the original margins, or records them on first use. It
 * then adds the chosen safe insets and saves the result as the current margin for
 * restoreCurrentMargin. applyMargins and toMargin skip views without MarginLayoutParams, while
 * addMargin requires them.
 */
package com.zalvovan.uiview.internal.util

import android.graphics.Rect
import android.view.DisplayCutout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

class MarginHelper private constructor(private val view: View) {

    private var originMargin: Rect? = null
    private var currentMargin: Rect? = null

    private fun applyMargins(margin: Rect?) {
        margin?.let {
            (view.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                setMargins(it.left, it.top, it.right, it.bottom)
                view.layoutParams = this
            }
        }
    }

    /**
     * Adds to the existing margins rather than replacing them, so leftMargin 8 plus left 24 gives
     * 32, and a repeated call adds again. It throws when the layout params are not
     * MarginLayoutParams.
     */
    fun addMargin(left: Int, top: Int, right: Int, bottom: Int) {
        view.run {
            val margins = layoutParams as ViewGroup.MarginLayoutParams
            margins.leftMargin += left
            margins.topMargin += top
            margins.rightMargin += right
            margins.bottomMargin += bottom
            layoutParams = margins
        }
    }

    /**
     * Each gravity must be exactly LEFT, TOP, RIGHT or BOTTOM; combined flags match nothing and
     * add 0. For example, with original top 10 and safeInsetTop 80, TOP resets the top margin to
     * 10 and then adds 80, giving 90. A null cutout changes nothing.
     */
    fun onChangedCutout(cutout: DisplayCutout?, vararg gravities: Int) {
        cutout?.run {
            restoreOriginMargin()

            val margins = IntArray(4)
            gravities.forEach {
                when (it) {
                    Gravity.LEFT -> margins[0] = safeInsetLeft
                    Gravity.TOP -> margins[1] = safeInsetTop
                    Gravity.RIGHT -> margins[2] = safeInsetRight
                    Gravity.BOTTOM -> margins[3] = safeInsetBottom
                }
            }
            addMargin(margins[0], margins[1], margins[2], margins[3])
            saveCurrentMargin()
        }
    }

    fun restoreCurrentMargin() {
        // Falls back to the original margin when no current margin has been saved. Does nothing if
        // neither exists.
        applyMargins(currentMargin ?: originMargin)
    }

    /**
     * On the first call there is no saved original, so it records the view's present margins
     * instead of applying anything.
     */
    fun restoreOriginMargin() {
        originMargin?.let {
            applyMargins(it)
        } ?: saveOriginMargin()
    }

    fun saveCurrentMargin(margin: Rect? = toMargin(view.layoutParams)) {
        margin?.let { currentMargin = it }
    }

    fun saveOriginMargin(margin: Rect? = toMargin(view.layoutParams)) {
        margin?.let {
            originMargin = it
            saveCurrentMargin(it)
        }
    }

    companion object {
        fun toMargin(params: ViewGroup.LayoutParams?): Rect? {
            return (params as? ViewGroup.MarginLayoutParams)?.let {
                Rect(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin)
            }
        }

        /**
         * Returns the helper already stored in the view's tag. Otherwise it creates one and
         * overwrites the tag, replacing any other value held there.
         */
        fun with(view: View): MarginHelper {
            return when (val tag = view.tag) {
                is MarginHelper -> tag
                else -> MarginHelper(view).also {
                    view.tag = it
                }
            }
        }
    }
}

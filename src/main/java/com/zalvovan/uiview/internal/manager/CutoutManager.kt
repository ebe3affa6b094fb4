/*
 * Adjusts a web view screen's layout when the display cutout changes and describes the cutout to
 * the web page. onChangedCutout reads the cutout's safe insets. In dim mode it shifts the safe
 * area's margins by whatever the existing margins do not already cover. Otherwise it applies the
 * cutout to each view that the config enables and then passes the web view to sendCutoutInfoToWeb.
 * jsCutoutFunctionName and jsCutoutFunctionParam supply a function name and a JSON argument built
 * from the inherited cutoutInfo.
 */
package com.zalvovan.uiview.internal.manager

import android.annotation.TargetApi
import android.app.Activity
import android.os.Build
import android.view.DisplayCutout
import android.view.Gravity
import android.view.ViewGroup
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.util.MarginHelper
import com.zalvovan.uiview.internal.util.ViewUtil
import zalvovan.session.Logger2
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

open class CutoutManager(activity: Activity,
                    protected val viewManager: BaseViewManager,
                    protected val config: WebViewConfig.Value): BaseCutoutManager(activity) {
    companion object {
        private val TAG = CutoutManager::class.java.name
    }

    override val jsCutoutFunctionName = "setCutout"

    /**
     * Returns null when cutoutInfo is null. Otherwise it returns JSON with the rotation, a margin
     * string holding only the right and left safe insets in dp, with top and bottom fixed at 0px,
     * and an area array.
     */
    override val jsCutoutFunctionParam: String? get() {
        var paramString: String? = null
        cutoutInfo?.let {
            val cutoutJson = JSONObject().apply {
                put("rotation", it.screenOrientation.toString())
                put("margin", "0px ${ViewUtil.INSTANCE.pixelToDp(it.safeInsetRight)}px 0px ${ViewUtil.INSTANCE.pixelToDp(it.safeInsetLeft)}px")

                val cutoutAreaList = JSONArray().apply {
                    // This inner it is each notch rectangle and shadows the outer cutoutInfo; each
                    // rectangle becomes one "top right bottom left" string in dp.
                    it.notchPosition.forEach {
                        val top = ViewUtil.INSTANCE.pixelToDp(it.top)
                        val right = ViewUtil.INSTANCE.pixelToDp(it.right)
                        val bottom = ViewUtil.INSTANCE.pixelToDp(it.bottom)
                        val left = ViewUtil.INSTANCE.pixelToDp(it.left)
                        put("${top}px ${right}px ${bottom}px ${left}px")
                    }
                }
                put("area", cutoutAreaList)

                Logger2.logDebug(TAG, "Cutout JsonString : ${this}")
                paramString = this.toString()
            }
        }
        return paramString
    }

    @TargetApi(Build.VERSION_CODES.P)
    override fun onChangedCutout(cutout: DisplayCutout) {
        Logger2.logDebug(TAG, "onChangedCutout")

        val top = cutout.safeInsetTop
        val bottom = cutout.safeInsetBottom
        val left = cutout.safeInsetLeft
        val right = cutout.safeInsetRight

        if(config.useDim){
            // Only add the part of the inset not already covered by the existing margins
            val addLeftMargin = max(left - ((viewManager.dimmedLayout?.layoutParams as? ViewGroup.MarginLayoutParams)?.let { it.leftMargin } ?: 0),0)
            val addBottomMargin = max(bottom - ((viewManager.dimmedLayout?.layoutParams as? ViewGroup.MarginLayoutParams)?.let { it.bottomMargin } ?: 0),0)

            // Top and right are measured against the close button's margins, not the dimmed
            // layout's. A null view or non-margin layoutParams counts as 0, so the whole inset is
            // added. Example: top inset 100 with topMargin 30 adds 70; with topMargin 120, max
            // clamps it to 0.
            val addTopMargin = max(top - ((viewManager.closeButton?.layoutParams as? ViewGroup.MarginLayoutParams)?.let { it.topMargin } ?: 0),0)
            val addRightMargin = max(right - ((viewManager.closeButton?.layoutParams as? ViewGroup.MarginLayoutParams)?.let { it.rightMargin } ?: 0),0)

            viewManager.safeArea?.let {
                MarginHelper.with(it).apply {
                    // The margin is restored before adding and saved afterwards, so the addition
                    // starts from the restored margin.
                    restoreOriginMargin()

                    addMargin(addLeftMargin, addTopMargin, addRightMargin, addBottomMargin)

                    saveCurrentMargin()
                }
            }
        }else{
            // Each view gets the cutout only on the gravity sides passed for it.
            viewManager.safeArea?.let {
                MarginHelper.with(it).onChangedCutout(cutout, Gravity.TOP, Gravity.BOTTOM)
            }

            viewManager.closeButton?.let {
                MarginHelper.with(it).onChangedCutout(cutout, Gravity.RIGHT)
            }

            if(config.useTitleBar){
                viewManager.titleText?.let {
                    MarginHelper.with(it).onChangedCutout(cutout, Gravity.LEFT, Gravity.RIGHT)
                }
            }

            if(config.useFloatingBackButton){
                viewManager.floatingBackButton?.let {
                    MarginHelper.with(it).onChangedCutout(cutout, Gravity.LEFT)
                }
            }

            if(config.useNotShowToday){
                viewManager.notShowToday?.let {
                    MarginHelper.with(it).onChangedCutout(cutout, Gravity.LEFT)
                }
            }

            if(config.useControllerBar){
                viewManager.controllerBar?.let {
                    // Raw left and right insets become the controller bar's side padding, and its
                    // top and bottom padding are set to 0.
                    it.setPadding(left, 0, right, 0)
                }
            }
        }

        // Only the non-dim path sends cutout info to the web view.
        if(!config.useDim){
            sendCutoutInfoToWeb(viewManager.webView)
        }
    }
}

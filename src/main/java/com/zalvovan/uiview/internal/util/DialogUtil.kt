/*
 * Shows the SDK's confirm and error dialogs and sends the user into an installed game or to a
 * store page. The two showRunOrInstallGame variants and showAlertDialog check the shared
 * isShowPopup flag, refuse to run while it is true, and set it before doing any work. The
 * run-or-install flows clear it when they end: on a launch or cancel from the start-game dialog,
 * after opening a store intent, or after an error toast. The custom dialogs store the pressed
 * button in isPositive and act on it only in their dismiss listener. The network variant fetches
 * game info first and continues in the response callback.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import app.adid.SdkUtils
import app.network.HttpRequest
import com.zalvovan.uiview.internal.WebViewDialog
import com.zalvovan.webview.R
import zalvovan.session.ChannelResult
import zalvovan.session.Logger2
import zalvovan.session.SdkConfig
import org.json.JSONException
import org.json.JSONObject

object DialogUtil {
    private val TAG = DialogUtil::class.java.name
    /**
     * Blocks stacked popups. It is written from dialog listeners, UI-thread blocks and the HTTP
     * response callback, so it is volatile.
     */
    @Volatile
    var isShowPopup: Boolean = false
    /**
     * Set by the custom dialogs' buttons before dismiss() and read in their dismiss listeners. All
     * such dialogs share it, so it holds only the most recent press.
     */
    @Volatile
    var isPositive: Boolean = false
    private const val GOOGLE_MARKET_BASE_URL = "market://details?id="

    /**
     * Reports installation by asking PackageManager for the package info. NameNotFoundException
     * means not installed; any other exception propagates to the caller.
     */
    internal fun isInstalledPackage(context: Context, packageName: String): Boolean {
        val pm = context.packageManager
        return try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Builds the request URL as url + "/extend?gameCode=" + gameCode, so base X and code G give
     * X/extend?gameCode=G. No headers are added, and the outcome reaches the caller only through
     * responseCallback.
     */
    private fun requestGameInfo(url: String, gameCode: String, responseCallback: HttpRequest.ResponseCallback) {
        val requestURL = StringBuffer().append(url).append("/extend?gameCode=").append(gameCode).toString()
        val headerFields = HashMap<String, String>()
        val httpRequest = HttpRequest(requestURL, "GET")
        Logger2.logDebug(TAG, "requestGameInfo")
        httpRequest.post(headerFields, responseCallback)
    }

    /**
     * Drops the block with a warning when there is no activity or it is finishing. Otherwise it
     * posts the block to that activity's UI thread and passes the non-null activity, so the block
     * needs no null check.
     */
    private fun runOnUiThread(activity: Activity?, block: (Activity) -> Unit) {
        if (activity == null || activity.isFinishing) {
            Logger2.logWarning(TAG, "activity is null or finishing")
            return
        }

        activity.runOnUiThread { block(activity) }
    }

    /**
     * Builds a title-less Dialog from the nm_confirm_dialog_no_titlebar layout. That layout must
     * contain dialog_message_text, dialog_right_button and dialog_left_button, or the !! lookups
     * throw. The right button is the positive choice and the left the negative. The listeners
     * receive the dialog itself with BUTTON_POSITIVE or BUTTON_NEGATIVE. showStartGameDialog calls
     * this from inside a UI-thread block.
     */
    internal fun showAskDialog(
        activity: Activity,
        message: String,
        positiveText: String,
        negativeText: String,
        positiveListener: DialogInterface.OnClickListener,
        negativeListener: DialogInterface.OnClickListener
    ) {
        // A dialog closed by Back or an outside tap counts as negative, whatever the last one was.
        isPositive = false
        val dialog = Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(
                SdkUtils.getLayoutId(
                    activity.applicationContext,
                    "nm_confirm_dialog_no_titlebar"
                )
            )

            val window = this.window
            window!!.setBackgroundDrawable(ColorDrawable(0x0000FF00))
            val messageTextView = findViewById<TextView>(
                SdkUtils.getIdId(
                    activity.applicationContext,
                    "dialog_message_text"
                )
            )!!
            messageTextView.text = message
            val rightButton = findViewById<Button>(SdkUtils.getIdId(activity, "dialog_right_button"))!!
            rightButton.text = positiveText
            rightButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The choice must be recorded before dismiss() so that the dismiss listener
                    // picks the positive listener.
                    isPositive = true
                    dismiss()
                }
            })
            val leftButton = findViewById<Button>(SdkUtils.getIdId(activity, "dialog_left_button"))!!
            leftButton.text = negativeText
            leftButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    isPositive = false
                    dismiss()
                }
            })

            // Dispatches to the listener of the button that was pressed
            setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface?) {
                    if (isPositive) {
                        positiveListener.onClick(this@apply, DialogInterface.BUTTON_POSITIVE)
                    } else {
                        negativeListener.onClick(this@apply, DialogInterface.BUTTON_NEGATIVE)
                    }
                }
            })
        }
        dialog!!.show()
    }

    /**
     * Posts to the UI thread so the HTTP response callback can call it directly. The message
     * string is looked up by resource name at run time.
     */
    internal fun showErrorToast(activity: Activity) {
        activity.runOnUiThread {
            val errorToastTextId = SdkUtils.getResourceId(
                activity.applicationContext, "string", "nm_uiview_network_error"
            )
            val errorText = activity.applicationContext.resources.getString(
                errorToastTextId
            )
            Toast.makeText(activity, errorText, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Asks whether to start the game. Confirm launches packageName through its launch intent and
     * does nothing more if the package has none. Cancel runs the optional runnable. Both listeners
     * clear isShowPopup. The confirm path requires a non-null packageName, or the !! throws.
     */
    internal fun showStartGameDialog(activity: Activity, packageName: String?, runnable: Runnable?) {
        val positiveListener = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            val pm = activity.applicationContext.packageManager
            val intent = pm.getLaunchIntentForPackage(packageName!!)
            if (intent != null) {
                activity.startActivity(intent)
            }
            isShowPopup = false
        }

        val negativeListener = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                dialog?.dismiss()
                runnable?.run()
                isShowPopup = false
            }
        }

        // The resource lookups and dialog creation run inside this UI-thread block. Setting
        // isShowPopup after showing marks the popup as open even for callers that did not set the
        // flag. The listeners above clear it again.
        activity.runOnUiThread {

            val startGameMessageTextId = SdkUtils.getResourceId(
                activity.applicationContext, "string", "nm_uiview_start_game_desc"
            )
            val message = activity.applicationContext.resources.getString(startGameMessageTextId)

            val dialogPositiveTextId = SdkUtils.getResourceId(
                activity.applicationContext, "string", "nm_uiview_start_game_confirm"
            )
            val confirmText = activity.applicationContext.resources.getString(
                dialogPositiveTextId
            )

            val dialogNegativeTextId = SdkUtils.getResourceId(
                activity.applicationContext, "string", "nm_uiview_start_game_cancle"
            )
            val cancelText = activity.applicationContext.resources.getString(
                dialogNegativeTextId
            )
            showAskDialog(
                activity,
                message,
                confirmText,
                cancelText,
                positiveListener,
                negativeListener
            )
            isShowPopup = true
        }
    }

    /**
     * Uses the same dialog as showAskDialog but is refused while isShowPopup is true. It sets the
     * flag and never clears it itself, so the given listeners must reset isShowPopup or every
     * later popup request is ignored.
     */
    fun showAlertDialog(
        activity: Activity,
        content: String,
        positive: String,
        negative: String,
        positiveListener: DialogInterface.OnClickListener,
        negativeListener: DialogInterface.OnClickListener
    ) {
        if (isShowPopup) {
            Logger2.logDebug(TAG, "Already popup is showing")
            return
        }

        isShowPopup = true
        isPositive = false
        val dialog = Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(
                SdkUtils.getLayoutId(
                    activity.applicationContext,
                    "nm_confirm_dialog_no_titlebar"
                )
            )

            val window = this.window
            window!!.setBackgroundDrawable(ColorDrawable(0x0000FF00))
            val messageTextView = findViewById<TextView>(
                SdkUtils.getIdId(
                    activity.applicationContext,
                    "dialog_message_text"
                )
            )!!
            messageTextView.text = content
            val rightButton = findViewById<Button>(SdkUtils.getIdId(activity, "dialog_right_button"))!!
            rightButton.text = positive
            rightButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    isPositive = true
                    dismiss()
                }
            })
            val leftButton = findViewById<Button>(SdkUtils.getIdId(activity, "dialog_left_button"))!!
            leftButton.text = negative
            leftButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    isPositive = false
                    dismiss()
                }
            })

            // Dispatches to the listener of the button that was pressed
            setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface?) {
                    if (isPositive) {
                        positiveListener.onClick(this@apply, DialogInterface.BUTTON_POSITIVE)
                    } else {
                        negativeListener.onClick(this@apply, DialogInterface.BUTTON_NEGATIVE)
                    }
                }
            })
        }
        dialog!!.show()
    }

    /**
     * Lets the caller configure an AlertDialog.Builder themed with WebViewDialog.THEME.
     * makeBuilder must return the builder to create from, normally the same one after chained
     * setters. The activity is checked before posting and again on the UI thread, because it can
     * finish in between.
     */
    fun showDialog(activity: Activity?, makeBuilder: (AlertDialog.Builder) -> AlertDialog.Builder) {
        runOnUiThread(activity) {
            val builder = AlertDialog.Builder(ContextThemeWrapper(it, WebViewDialog.THEME))
                .let(makeBuilder)

            if (activity == null || activity.isFinishing) {
                // 액티비티가 존재하지 않는 경우 처리하지 않습니다.
                return@runOnUiThread
            }

            builder.create().show()
        }
    }

    /**
     * Builds the message as the unexpected-error string plus the code in brackets, so code 500
     * gives "<text> [500]". With a null activity only " [500]" is built, and showDialog then shows
     * nothing. A missing resource is only logged, and the dialog still shows whatever text was
     * loaded.
     */
    fun showErrorDialog(activity: Activity?, errorCode: Int) {
        var message = ""
        var buttonText = ""
        try {
            message = (activity?.getString(R.string.nm_webview_unexpected_error) ?: "")
            message += " [$errorCode]"
            buttonText = activity?.getString(R.string.nm_webview_confirm) ?: ""
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }

        DialogUtil.showDialog(activity) {
            it.setMessage(message)
                .setPositiveButton(buttonText) { dialog, _ -> dialog?.dismiss() }
        }
    }

    fun showRunOrInstallGame(activity: Activity, packageName: String) {
        if (isShowPopup) {
            Logger2.logDebug(TAG, "Already popup is showing")
            return
        }

        isShowPopup = true
        val context = activity.applicationContext
        if (isInstalledPackage(context, packageName)) {
            showStartGameDialog(activity, packageName, null)
        } else {
            try {
                val marketLink = GOOGLE_MARKET_BASE_URL + packageName
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(marketLink)))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            isShowPopup = false
        }
    }

    /**
     * Requests game info for gameCode, then picks a package name and store URL in the callback. It
     * shows the start-game dialog or opens the store. isShowPopup is set before the request and
     * cleared on these paths: request failure, JSONException, an empty package name, and after the
     * store intent.
     */
    fun showRunOrInstallGame(
        activity: Activity,
        url: String,
        gameCode: String,
        runnable: Runnable?
    ) {
        if (isShowPopup) {
            Logger2.logDebug(TAG, "Already popup is showing")
            return
        }

        isShowPopup = true
        val responseCallback = object : HttpRequest.ResponseCallback {
            override fun onReceive(result: ChannelResult, response: String?) {
                if (!result.isSuccess) {
                    showErrorToast(activity)
                    isShowPopup = false
                    return
                }

                try {
                    // Only the first entry of "games" is used. A missing key or an empty array
                    // throws JSONException, which ends in the error toast.
                    val gameInfo = JSONObject(response).getJSONArray("games").getJSONObject(0)
                    val packageNameJsons = gameInfo.getJSONObject("packageName")
                    // The value from SdkConfig.getDeviceId() selects the package key, so "tStore"
                    // looks up "tStorePackage". When that key is absent or empty, "googlePackage"
                    // is read instead, and a missing googlePackage throws JSONException.
                    var market = SdkConfig.getDeviceId()
                    var packageName: String?
                    packageName = if (packageNameJsons.has("${market}Package")) {
                        packageNameJsons.getString("${market}Package")
                    } else {
                        null
                    }
                    if (TextUtils.isEmpty(packageName)) {
                        packageName = packageNameJsons.getString("googlePackage")
                    }

                    val context = activity.applicationContext
                    val isInstall = isInstalledPackage(context, packageName!!)
                    // Only "tStore" is rewritten, to "tstore". The package lookup above has
                    // already used the original spelling, while the store search below uses the
                    // rewritten one.
                    if (!TextUtils.isEmpty(market)) {
                        if (market == "tStore") {
                            market = "tstore"
                        }
                    }
                    val appStoreUrl = gameInfo.getJSONArray("appStores")

                    val appStoreUrlCount = appStoreUrl.length()
                    var marketUrl: String? = null
                    for (j in 0 until appStoreUrlCount) {
                        val store = appStoreUrl.getJSONObject(j)
                        val appStoreType = store.getString("appStoreType")
                        val storeUrl = store.getString("appStoreUrl")
                        if (appStoreType.contains(market) && appStoreType.contains("Mobile")) {
                            marketUrl = storeUrl
                            break
                        }
                    }

                    // packageName can still be empty here if googlePackage holds an empty value.
                    // In that case only the error toast is shown.
                    if (TextUtils.isEmpty(packageName)) {
                        showErrorToast(activity)
                    } else if (isInstall) {
                        showStartGameDialog(activity, packageName!!, runnable)
                        // Returns without clearing isShowPopup, because the start-game dialog's
                        // listeners clear it.
                        return
                    } else {
                        if (marketUrl == null || marketUrl.isEmpty()) {
                            marketUrl = GOOGLE_MARKET_BASE_URL + packageName
                        }
                        try {
                            activity.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(marketUrl)
                                )
                            )
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                    isShowPopup = false
                } catch (e: JSONException) {
                    e.printStackTrace()
                    showErrorToast(activity)
                    isShowPopup = false
                }
            }
        }
        requestGameInfo(url, gameCode, responseCallback)
    }
}

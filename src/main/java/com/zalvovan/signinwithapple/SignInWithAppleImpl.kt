/*
 * Runs a web view login, checks the three credential fields it returns and keeps them in a map
 * shared through the companion object. signIn first reports a version change and then calls
 * authenticate. On success it copies the credentials into SiwaDataManager storage and asks
 * ChannelManager for a channel key. Any failed authentication, and any signOut, clears both the
 * stored fields and the map. setChannel sends that same map through AuthNetwork and turns the
 * reply into a ChannelResult. Only authenticate's success path fills the map, so getUserID and
 * setChannel have credentials only after a successful authenticate.
 */
package com.zalvovan.signinwithapple

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import zalvovan.auth.AuthNetwork
import zalvovan.session.SignInWithApple
import zalvovan.session.ChannelResult
import zalvovan.session.DeviceUtil
import zalvovan.session.Session
import app.auth.ActivityManager2
import app.auth.ChannelManager
import app.auth.SdkConfiguration
import app.auth.SessionManager
import app.constants.PlatformDetails
import app.channel.ChannelPlugin
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so every caller goes through the single instance held in the
 * companion object.
 */
class SignInWithAppleImpl private constructor() : ChannelPlugin {

    companion object {
        @JvmStatic
        val instance = SignInWithAppleImpl()
        private val TAG = SignInWithAppleImpl::class.java.name

        private const val KEY_USER = "user"
        private const val KEY_AUTH_CODE = "authorizationCode"
        private const val KEY_ID_TOKEN = "identityToken"

        /**
         * The map sits in the companion, so all callers share it. It is cleared on authentication
         * failure and on signOut.
         */
        private val credentialData = HashMap<String, String>()
    }

    /**
     * This is read again from ActivityManager2 on every access, and its type allows null when no
     * activity is available.
     */
    private val currentActivity: Activity?
        get() = ActivityManager2.getInstance().getActivity()

    private val appContext: Context?
        get() = ActivityManager2.getInstance().getApplicationContext()

    /**
     * Returns true only when the stored version differs from the hard-coded string. It writes the
     * new value at the same time, so an immediate second call returns false.
     */
    private fun updateSdkVersion(context: Context): Boolean {
        val manager = SiwaDataManager.with(context)
        val sdkVersion = manager.sdkVersion
        if (sdkVersion != "4.8.0.1.2") {
            manager.sdkVersion = "4.8.0.1.2"
            return true
        }
        return false
    }

    /**
     * The new-version log is sent at most once per version change. Nothing happens when no
     * application context is available.
     */
    private fun reportNewVersion() {
        val context = appContext ?: return
        if (updateSdkVersion(context)) {
            SiwaLog.instance.sendNewVersion()
        }
    }

    /**
     * Returns null until authenticate succeeds, and null again after a later failure or signOut.
     */
    fun getUserID(): String? {
        return credentialData[KEY_USER]
    }

    /**
     * Shows SiwaContents and maps a close or a failure into one ChannelResult, which afterDismiss
     * hands to the callback. Every other state returns without calling back.
     */
    fun authenticate(callback: SignInWithApple.AuthenticationCallback?) {
        WebView
            .contents(SiwaContents())
            .listener(object : OnWebViewEventListener {
                override fun onEvent(state: WebViewState, result: WebViewResult) {
                    val channelResult: ChannelResult = when (state) {
                        WebViewState.CLOSED -> {
                            // An unsuccessful close keeps the web view's own code and message. The
                            // 131073 code keeps afterDismiss from logging it.
                            if (!result.isSuccess) {
                                ChannelResult(131073, result.resultCode, result.message)
                            } else {
                                val responseData = result.data
                                val response = responseData?.toString() ?: ""
                                // A body that is not valid JSON goes straight to afterDismiss and
                                // skips the result-code handling below.
                                val json = try {
                                    JSONObject(response)
                                } catch (e: JSONException) {
                                    return afterDismiss(
                                        ChannelResult(65538, -9001005, "ResponseData parsing failed : $response"),
                                        result
                                    )
                                }

                                // optString gives an empty string for a missing key, so a body
                                // without resultCode falls to the else branch as "[] ".
                                val resultCode = json.optString("resultCode")
                                val resultMessage = json.optString("resultMessage")
                                when (resultCode) {
                                    "200" -> {
                                        val user = json.optString(KEY_USER)
                                        val authCode = json.optString(KEY_AUTH_CODE)
                                        val idToken = json.optString(KEY_ID_TOKEN)
                                        // The fields are checked in order, and only the first
                                        // empty one is reported. For example, if user and
                                        // authorizationCode are both empty, the message is "user
                                        // is empty". Nothing is stored unless all three are
                                        // present.
                                        when {
                                            user.isEmpty() -> ChannelResult(
                                                196609,
                                                -9001003,
                                                "user is empty"
                                            )
                                            authCode.isEmpty() -> ChannelResult(
                                                196609,
                                                -9001003,
                                                "authorizationCode is empty"
                                            )
                                            idToken.isEmpty() -> ChannelResult(
                                                196609,
                                                -9001003,
                                                "identityToken is empty"
                                            )
                                            else -> {
                                                credentialData[KEY_USER] = user
                                                credentialData[KEY_AUTH_CODE] = authCode
                                                credentialData[KEY_ID_TOKEN] = idToken
                                                ChannelResult(0, "Success")
                                            }
                                        }
                                    }
                                    "500" -> {
                                        // The 500 case only adds a dialog. The callback still
                                        // receives the same failure result as any other non-200
                                        // code.
                                        AlertDialog.Builder(currentActivity)
                                            .apply {
                                                setMessage(appContext!!.getString(R.string.siwa_login_failed_by_other_provider_message))
                                                setPositiveButton(appContext!!.getString(R.string.siwa_login_success_message)) { dialog, _ ->
                                                    dialog.dismiss()
                                                }
                                            }
                                            .create()
                                            .show()
                                        ChannelResult(196609, -9001004, "[$resultCode] $resultMessage")
                                    }
                                    else -> ChannelResult(196609, -9001004, "[$resultCode] $resultMessage")
                                }
                            }
                        }
                        // FAILED uses the web view's code and message with code 65538, so
                        // afterDismiss logs it.
                        WebViewState.FAILED -> ChannelResult(65538, result.resultCode, result.message)
                        else -> return
                    }

                    afterDismiss(channelResult, result)
                }

                // For any non-success result it logs the failure (except code 131073) and clears
                // the stored channel fields and the credential map, so nothing from an earlier
                // login survives a failed retry. The callback is called last, on success too.
                private fun afterDismiss(authenticationResult: ChannelResult, webViewResult: WebViewResult) {
                    if (!authenticationResult.isSuccess()) {
                        if (authenticationResult.getCode() != 131073) {
                            SiwaLogger.e("[authenticate] - $webViewResult", "SIWA_AUTHENTICATE_ERROR")
                        }

                        SiwaDataManager.with(appContext).apply {
                            connectedChannelID = ""
                            authCode = ""
                            channelToken = ""
                        }
                        credentialData.clear()
                    }
                    callback?.onAuthenticated(authenticationResult)
                }
            })
            .show()
    }

    override fun print() {
    }

    override fun getName(): String {
        return "SignInWithApple"
    }

    override fun getIdKey(): String {
        return "signInWithAppleKey"
    }

    override fun getCode(): String {
        return "26"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
    }

    override fun initialize() {
    }

    override fun onResume() {
    }

    override fun onPause() {
    }

    override fun onStop() {
    }

    override fun onDestroy() {
    }

    override fun provideOption(): Boolean {
        return true
    }

    override fun provideCancelOption(): Boolean {
        return true
    }

    /**
     * Reports success without opening the web view or reading stored credentials.
     */
    override fun autoSignIn(callback: Session.ChannelSignInCallback?) {
        reportNewVersion()
        callback?.onChannelSignIn(ChannelResult(0, "Success"), getName())
    }

    override fun signIn(callback: Session.ConnectCallback?) {
        reportNewVersion()

        // Failure handling is already done inside afterDismiss, so this callback only has to act
        // on success or pass the failure on.
        authenticate(object : SignInWithApple.AuthenticationCallback {
            override fun onAuthenticated(result: ChannelResult) {
                if (result.isSuccess()) {
                    SiwaDataManager.with(appContext).apply {
                        // Copies the map that authenticate filled just before calling back, so the
                        // data manager and the map hold the same credentials.
                        connectedChannelID = credentialData[KEY_USER] ?: ""
                        authCode = credentialData[KEY_AUTH_CODE] ?: ""
                        channelToken = credentialData[KEY_ID_TOKEN] ?: ""
                    }

                    // The user value becomes the channel ID of the key request. The
                    // ConnectCallback is handed over, so its result comes from ChannelManager.
                    ChannelManager.getInstance().requestChannelKey(
                        getName(),
                        credentialData[KEY_USER] ?: "",
                        callback
                    )
                } else {
                    // On failure the caller gets the authentication result with an empty list.
                    callback?.onConnect(result, ArrayList())
                }
            }
        })
    }

    /**
     * Clears the same fields and map as a failed authentication, then always reports success.
     */
    override fun signOut(callback: Session.DisconnectCallback?) {
        SiwaDataManager.with(appContext).apply {
            connectedChannelID = ""
            authCode = ""
            channelToken = ""
        }
        credentialData.clear()
        callback?.onChannelDisconnected(ChannelResult(0, "Success"))
    }

    /**
     * Sends the current credential map, which is empty unless authenticate has succeeded, and
     * passes getCode parsed as the integer 26.
     */
    override fun setChannel(playerID: String?, targetPlayerID: String?, gameToken: String?, callback: Session.ConnectCallback?) {
        AuthNetwork.INSTANCE.setChannel(
            PlatformDetails.baseUrl,
            SdkConfiguration.getInstance().gameCode,
            playerID ?: "",
            SessionManager.getInstance().deviceKey,
            gameToken ?: "",
            getCode().toInt(),
            targetPlayerID ?: "",
            DeviceUtil.getDeviceKey(),
            credentialData
        ) { result, response ->
            val channelResult = when (result.getCode()) {
                // Transport success: the body's errorCode decides the result. A missing errorCode,
                // or a missing errorMessage when errorCode is non-zero, throws JSONException and
                // is mapped to 196613.
                0 -> {
                    try {
                        val errorCode = response.getInt("errorCode")
                        if (errorCode != 0) {
                            ChannelResult(
                                65538,
                                errorCode,
                                "errorCode : $errorCode, errorMessage : ${response.getString("errorMessage")} (mobileauth/v2/players/{playerID}/channels/{channels})"
                            )
                        } else {
                            ChannelResult(0, "Success")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        ChannelResult(
                            196613,
                            -9006001,
                            "${e.message} (mobileauth/v2/players/{playerID}/channels/{channels})"
                        )
                    }
                }
                // Uses the opt getters, so a missing errorCode reads as 0. The result then falls
                // back to the transport's detail code, domain and message.
                65538 -> {
                    val errorCode = response.optInt("errorCode")
                    if (errorCode != 0) {
                        ChannelResult(
                            65538,
                            errorCode,
                            "errorCode : $errorCode, errorMessage : ${response.optString("errorMessage")} (mobileauth/v2/players/{playerID}/channels/{channels})"
                        )
                    } else {
                        ChannelResult(
                            65538,
                            result.getDetailCode(),
                            "${result.getDomain()} : ${result.getMessage()} (mobileauth/v2/players/{playerID}/channels/{channels})"
                        )
                    }
                }
                else -> ChannelResult(
                    result.getCode(),
                    result.getDetailCode(),
                    "${result.getDomain()} : ${result.getMessage()} (mobileauth/v2/players/{playerID}/channels/{channels})"
                )
            }
            // Every branch ends here with an empty list.
            callback?.onConnect(channelResult, ArrayList())
        }
    }

    override fun checkConfiguration(): Boolean {
        return true
    }
}

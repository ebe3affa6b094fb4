/*
 * Wraps the Play Services Google sign-in client so callers get results through one callback shape:
 * an overall code, a detail pair of code and message, and a user holding the account id and ID
 * token. signIn stores the callback and launches the sign-in screen. The host activity must then
 * forward its onActivityResult here, which decodes the returned intent and calls the stored
 * callback. getGoogleSignInUser and isSignedIn only read the last signed-in account.
 */
package com.zalvovan.googlesignin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import zalvovan.session.Logger2

@Suppress("MemberVisibilityCanBePrivate", "unused")
class GoogleSignInAuth(activity: Activity, googleClientId: String) {
	private val logTag = "GoogleSignInAuth"
	private val signInRequestCode = 9001
	/**
	 * Set by signIn and read by onActivityResult; while it is null, sign-in results are logged but
	 * no callback runs.
	 */
	private var pendingListener: ((Int, Pair<Int, String?>, GoogleSignInUser) -> Unit)? = null

	private val googleSignInClient: GoogleSignInClient

	init {
		// Asks for the account id and an ID token issued for googleClientId; these fill
		// GoogleSignInUser.
		val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestId()
				.requestIdToken(googleClientId)
				.build()
		googleSignInClient = GoogleSignIn.getClient(activity, gso)
	}

	/**
	 * The first callback argument carries SUCCESS, CANCELED or ERROR, or the raw status code for
	 * other API errors; the rest go in the detail pair.
	 */
	object ResultCode {
		const val SUCCESS = 0
		const val CANCELED = -2
		const val ERROR = -1
		const val ERROR_INTENT_IS_NULL = 101
		const val ERROR_ACCOUNT_IS_NULL = 102
		const val ERROR_API_EXCEPTION = 103
		const val USER_CANCELED = 104
		const val GOOGLE_ID_IS_NULL = 204
		const val ID_TOKEN_IS_NULL = 205
	}

	data class GoogleSignInUser(val googleId: String? = null, val idToken: String? = null) {
		/**
		 * Returns null only when both fields are non-blank; the id is checked first, so a blank id
		 * with a null token yields GOOGLE_ID_IS_NULL.
		 */
		fun validate(): Pair<Int, String>? {
			return when {
				googleId.isNullOrBlank() -> Pair(ResultCode.GOOGLE_ID_IS_NULL, "Google Id is null or empty.")
				idToken.isNullOrBlank() -> Pair(ResultCode.ID_TOKEN_IS_NULL, "idToken is null or empty.")
				else -> null
			}
		}
	}

	/**
	 * The callback runs later, from onActivityResult.
	 */
	fun signIn(activity: Activity, listener: (Int, Pair<Int, String?>, GoogleSignInUser) -> Unit) {
		pendingListener = listener
		val signInIntent = googleSignInClient.signInIntent
		activity.startActivityForResult(signInIntent, signInRequestCode)
	}

	fun signOut(listener: () -> Unit) {
		// addOnCompleteListener fires on success or failure, so the listener runs either way.
		googleSignInClient.signOut().addOnCompleteListener {
			Logger2.logDebug(logTag, "SignOut complete.")
			listener.invoke()
		}
	}

	fun getGoogleSignInUser(activity: Activity, listener: (Int, Pair<Int, String?>, GoogleSignInUser) -> Unit) {
		val account = GoogleSignIn.getLastSignedInAccount(activity)
		if (account == null) {
			listener.invoke(
					ResultCode.ERROR,
					Pair(201, "Invalid response. GoogleSignInAccount is null."),
					GoogleSignInUser())
		} else {
			listener.invoke(
					ResultCode.SUCCESS,
					Pair(0, "Success."),
					GoogleSignInUser(account.id, account.idToken))
		}
	}

	fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// Other request codes are ignored, so the host can forward every result here.
		if (requestCode == signInRequestCode) {
			Logger2.logDebug(logTag, "onActivityResult requestCode: $requestCode, responseCode: $resultCode, data: $data")
			if (data == null) {
				pendingListener?.invoke(
						ResultCode.ERROR,
						Pair(ResultCode.ERROR_INTENT_IS_NULL, "Invalid response. Intent is null."),
						GoogleSignInUser())
				return
			}

			val account = GoogleSignIn.getSignedInAccountFromIntent(data)

			try {
				val googleAccount = account.getResult(ApiException::class.java)

				if (googleAccount == null) {
					pendingListener?.invoke(
							ResultCode.ERROR,
							Pair(ResultCode.ERROR_ACCOUNT_IS_NULL, "Invalid response. GoogleSignInAccount is null."),
							GoogleSignInUser())
				} else {
					pendingListener?.invoke(
							ResultCode.SUCCESS,
							Pair(0, "Success."),
							GoogleSignInUser(googleAccount.id, googleAccount.idToken))
				}
			} catch (e: ApiException) {
				Logger2.logDebug(logTag, "ApiException statusCode: ${e.statusCode}, message: ${e.message}")
				// Both listed status codes are reported as a user cancellation.
				if (e.statusCode == CommonStatusCodes.CANCELED || e.statusCode == 12501) {
					pendingListener?.invoke(
							ResultCode.CANCELED,
							Pair(ResultCode.USER_CANCELED, "User canceled."),
							GoogleSignInUser())
				} else {
					pendingListener?.invoke(
							e.statusCode,
							Pair(ResultCode.ERROR_API_EXCEPTION, e.message),
							GoogleSignInUser())
				}
			}
		}
	}

	fun isSignedIn(activity: Activity): Boolean {
		return GoogleSignIn.getLastSignedInAccount(activity) != null
	}
}

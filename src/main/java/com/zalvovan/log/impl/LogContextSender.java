/*
 * Sends a game log-context and a platform log-context to a server endpoint built from
 * LogConfiguration. It then decrypts the log levels the server returns and reports each side's
 * outcome to an OnSendListener. The four-argument send posts both contexts together to
 * "/logcontext". Depending on the server's resultCode, it either reports both sides or falls back
 * to the three-argument send, which posts one context to "/logcontextOne". Both overloads queue
 * their work as a Runnable on LogThread and share the retryCount field, so first attempts and
 * follow-up re-sends draw on one attempt budget. decrypt turns the Base64 AES values in a response
 * into strings, using an IV and key chosen by the response's postfix.
 */
package com.zalvovan.log.impl;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import zalvovan.session.ChannelResult;
import zalvovan.session.Logger2;
import zalvovan.session.SdkConfig;

import app.network.NetworkRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class LogContextSender {
    /**
     * Results arrive separately for the game and platform sides, and a success carries the
     * decrypted string. One send can produce a game callback and a platform callback
     * independently, sometimes from different requests, when one side is re-sent alone.
     */
    public interface OnSendListener {
        void onSuccessGame(String logLevel);
        void onSuccessPlatform(String logLevel);
        void onFailureGame();
        void onFailurePlatform();
    }

    static final String TAG = LogContextSender.class.getSimpleName();

    /**
     * Attempt counter shared by both send overloads and every re-send they trigger. It is checked
     * before it is incremented: runs that see 0, 1 and 2 proceed, and the fourth run, seeing 3,
     * reports failure instead of posting. Nothing in this class sets it back to zero.
     */
    int retryCount = 0;
    /**
     * May be null, and every callback site checks it, so results are dropped when no listener is
     * set.
     */
    LogContextSender.OnSendListener listener;

    /**
     * Posts both contexts in one request. The two keys are kept so the response handler can
     * compare them with CommonLogManager's current keys and re-send only a side whose key is still
     * current.
     */
    public void send(final String gameLogContextKey, final String platformLogContextKey, final JSONObject gameLogContextValue, final JSONObject platformLogContextValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Logger2.logDebug(TAG, "retry count : " + retryCount);
                // After three attempts on this instance, both sides fail without touching the
                // network.
                if (retryCount > 2) {
                    if (listener != null) {
                        listener.onFailureGame();
                        listener.onFailurePlatform();
                    }
                    return;
                }

                // Counted before the request is built, so a JSON error or a network failure still
                // uses up an attempt.
                retryCount++;

                String logContextUrl = LogConfiguration.getLogContextUrl();
                // The path is appended only to a non-empty base. A null base becomes the empty
                // string on the next step, so NetworkRequest never gets null, and an empty base
                // stays empty without the path.
                if (!TextUtils.isEmpty(logContextUrl)) {
                    logContextUrl += "/logcontext";
                }

                logContextUrl = (logContextUrl == null ? "" : logContextUrl);

                // The two context values are nested as JSON objects, not strings. A JSONException
                // here fails both sides and makes no request.
                JSONObject jsonRequestData = new JSONObject();
                try {
                    jsonRequestData.put("sdkVersion", SdkConfig.getShortVersion());
                    jsonRequestData.put("logContextGameKey", gameLogContextKey);
                    jsonRequestData.put("logContextGameValue", gameLogContextValue);
                    jsonRequestData.put("logContextPlatformKey", platformLogContextKey);
                    jsonRequestData.put("logContextPlatformValue", platformLogContextValue);
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (listener != null) {
                        listener.onFailureGame();
                        listener.onFailurePlatform();
                    }
                    return;
                }

                NetworkRequest<String> request = new NetworkRequest<>(logContextUrl, "POST", NetworkRequest.getStringConverter());
                request.setTag("Log");
                // These retries, with backoff and a 5-second timeout, happen inside NetworkRequest
                // within one attempt and do not touch retryCount.
                request.setMaxRetries(2);
                request.setBackoffMultiplier(2.0f);
                request.setTimeoutSeconds(5);
                request.addHeader("Content-type", "application/json");

                // A failed channel, a body that is not a JSON object, or any missing field ends
                // with both failure callbacks.
                request.executeJson(jsonRequestData, new Function2<ChannelResult, String, Unit>() {
                    @Override
                    public Unit invoke(ChannelResult channelResult, String responseString) {
                        if (channelResult.isSuccess()) {
                            Logger2.logDebug(TAG, "response: " + responseString);

                            try {
                                // The body must hold an integer resultCode; getInt throws
                                // JSONException when it is absent or not numeric, and that is
                                // caught at the bottom of this callback.
                                JSONObject responseJSONObject = new JSONObject(responseString);
                                int resultCode = responseJSONObject.getInt("resultCode");

                                // Both contexts were accepted. The postfix selects the IV and key
                                // from LogConfiguration, and if either is empty both sides fail.
                                if (resultCode == 1) { // success
                                    int postfix = responseJSONObject.getInt("postfix");

                                    String iv = LogConfiguration.getIV(postfix);
                                    if (TextUtils.isEmpty(iv)) {
                                        if (listener != null) {
                                            listener.onFailureGame();
                                            listener.onFailurePlatform();
                                        }
                                        return Unit.INSTANCE;
                                    }

                                    String key = LogConfiguration.getKey(postfix);
                                    if (TextUtils.isEmpty(key)) {
                                        if (listener != null) {
                                            listener.onFailureGame();
                                            listener.onFailurePlatform();
                                        }
                                        return Unit.INSTANCE;
                                    }

                                    // The response carries the encrypted levels under the same
                                    // field names the request used for the keys.
                                    String encryptedGameLogLevelString = responseJSONObject.getString("logContextGameKey");
                                    String encryptedPlatformLogLevelString = responseJSONObject.getString("logContextPlatformKey");

                                    // decrypt returns an empty string on failure, so a success
                                    // callback can receive an empty level rather than a failure
                                    // call.
                                    String logLevelGame = decrypt(iv, key, encryptedGameLogLevelString);
                                    String logLevelPlatform = decrypt(iv, key, encryptedPlatformLogLevelString);
                                    
                                    if (listener != null) {
                                        listener.onSuccessGame(logLevelGame);
                                        listener.onSuccessPlatform(logLevelPlatform);
                                    }
                                } else if (resultCode == -1) { // platform fail
                                    int postfix = responseJSONObject.getInt("postfix");

                                    String iv = LogConfiguration.getIV(postfix);
                                    if (TextUtils.isEmpty(iv)) {
                                        if (listener != null) {
                                            listener.onFailureGame();
                                            listener.onFailurePlatform();
                                        }
                                        return Unit.INSTANCE;
                                    }

                                    String key = LogConfiguration.getKey(postfix);
                                    if (TextUtils.isEmpty(key)) {
                                        if (listener != null) {
                                            listener.onFailureGame();
                                            listener.onFailurePlatform();
                                        }
                                        return Unit.INSTANCE;
                                    }

                                    String encryptedLogContextString = responseJSONObject.getString("logContextGameKey");
                                    String logLevelGame = decrypt(iv, key, encryptedLogContextString);

                                    if (listener != null) {
                                        listener.onSuccessGame(logLevelGame);
                                    }

                                    String currentPlatformLogContextKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                    if (!platformLogContextKey.equals(currentPlatformLogContextKey)) {
                                        if (listener != null) {
                                            listener.onFailurePlatform();
                                        }
                                        return Unit.INSTANCE;
                                    }

                                    // This re-send draws on the same retryCount budget. If this
                                    // was the third attempt, the re-send reports a platform
                                    // failure at once.
                                    send(false, currentPlatformLogContextKey, platformLogContextValue);
                                } else if (resultCode == -2) { // game fail
                                    int postfix = responseJSONObject.getInt("postfix");

                                    String iv = LogConfiguration.getIV(postfix);
                                    if (TextUtils.isEmpty(iv)) {
                                        if (listener != null) {
                                            listener.onFailureGame();
                                            listener.onFailurePlatform();
                                        }
                                        return Unit.INSTANCE;
                                    }

                                    String key = LogConfiguration.getKey(postfix);
                                    if (TextUtils.isEmpty(key)) {
                                        if (listener != null) {
                                            listener.onFailureGame();
                                            listener.onFailurePlatform();
                                        }
                                        return Unit.INSTANCE;
                                    }

                                    String encryptedLogContextString = responseJSONObject.getString("logContextPlatformKey");
                                    String logContextString = decrypt(iv, key, encryptedLogContextString);

                                    if (listener != null) {
                                        listener.onSuccessPlatform(logContextString);
                                    }

                                    String currentGameLogContextKey = CommonLogManager.getInstance().getGameLogContextKey();
                                    if (!gameLogContextKey.equals(currentGameLogContextKey)) {
                                        if (listener != null) {
                                            listener.onFailureGame();
                                        }
                                        return Unit.INSTANCE;
                                    }

                                    send(true, currentGameLogContextKey, gameLogContextValue);
                                } else if (resultCode == -3 || resultCode == -5) {
                                    String currentGameLogContextKey = CommonLogManager.getInstance().getGameLogContextKey();
                                    if (gameLogContextKey.equals(currentGameLogContextKey)) {
                                        String currentPlatformLogContextKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                        if (platformLogContextKey.equals(currentPlatformLogContextKey)) {
                                            send(currentGameLogContextKey, currentPlatformLogContextKey, gameLogContextValue, platformLogContextValue);
                                        } else {
                                            if (listener != null) {
                                                listener.onFailurePlatform();
                                            }

                                            send(true, currentGameLogContextKey, gameLogContextValue);
                                        }
                                    } else {
                                        if (listener != null) {
                                            listener.onFailureGame();
                                        }

                                        String currentPlatformLogContextKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                        if (platformLogContextKey.equals(currentPlatformLogContextKey)) {
                                            send(false, currentPlatformLogContextKey, platformLogContextValue);
                                        } else {
                                            if (listener != null) {
                                                listener.onFailurePlatform();
                                            }
                                        }
                                    }
                                } else {
                                    // Any other resultCode fails both sides.
                                    if (listener != null) {
                                        listener.onFailureGame();
                                        listener.onFailurePlatform();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.onFailureGame();
                                    listener.onFailurePlatform();
                                }
                            }
                        } else {
                            // The channel itself reported failure, so both sides fail.
                            if (listener != null) {
                                listener.onFailureGame();
                                listener.onFailurePlatform();
                            }
                        }

                        return Unit.INSTANCE;
                    }
                });
            }
        };

        // All work starts from a LogThread runnable. Re-sends made from the response callback
        // queue fresh runnables rather than running inline, and each re-run re-reads the URL and
        // rebuilds the request.
        LogThread.getInstance().put(runnable);
    }

    /**
     * Posts one context. isGameLog selects which listener callbacks report the outcome, and which
     * CommonLogManager key is compared before a re-send.
     */
    public void send(final boolean isGameLog, final String keyString, final JSONObject logContextValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Logger2.logDebug(TAG, "retry count : " + retryCount);
                // Same shared budget as the two-context send, so a re-send that follows two
                // earlier attempts gets one more try at most.
                if (retryCount > 2) {
                    if (listener != null) {
                        if (isGameLog) {
                            listener.onFailureGame();
                        } else {
                            listener.onFailurePlatform();
                        }
                    }
                    return;
                }

                retryCount++;

                String logContextUrl = LogConfiguration.getLogContextUrl();
                if (!TextUtils.isEmpty(logContextUrl)) {
                    // A different endpoint from the two-context send; the body carries one
                    // logContextKey and logContextValue pair.
                    logContextUrl += "/logcontextOne";
                }

                logContextUrl = (logContextUrl == null ? "" : logContextUrl);

                JSONObject jsonRequestData = new JSONObject();
                try {
                    jsonRequestData.put("sdkVersion", SdkConfig.getShortVersion());
                    jsonRequestData.put("logContextKey", keyString);
                    jsonRequestData.put("logContextValue", logContextValue);
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (listener != null) {
                        if (isGameLog) {
                            listener.onFailureGame();
                        } else {
                            listener.onFailurePlatform();
                        }
                    }
                    return;
                }

                // Request settings match the two-context send.
                NetworkRequest<String> request = new NetworkRequest<>(logContextUrl, "POST", NetworkRequest.getStringConverter());
                request.setTag("Log");
                request.setMaxRetries(2);
                request.setBackoffMultiplier(2.0f);
                request.setTimeoutSeconds(5);
                request.addHeader("Content-type", "application/json");

                request.executeJson(jsonRequestData, new Function2<ChannelResult, String, Unit>() {
                    @Override
                    public Unit invoke(ChannelResult channelResult, String responseString) {
                        if (channelResult.isSuccess()) {
                            Logger2.logDebug(TAG, "response: " + responseString);
                            
                            try {
                                JSONObject responseJSONObject = new JSONObject(responseString);
                                int resultCode = responseJSONObject.getInt("resultCode");
                                
                                // The decrypted logContextKey string goes to whichever success
                                // callback isGameLog selects. A missing IV or key fails only that
                                // side.
                                if (resultCode == 1) { // success
                                    int postfix = responseJSONObject.getInt("postfix");

                                    String iv = LogConfiguration.getIV(postfix);
                                    if (TextUtils.isEmpty(iv)) {
                                        if (listener != null) {
                                            if (isGameLog) {
                                                listener.onFailureGame();
                                            } else {
                                                listener.onFailurePlatform();
                                            }
                                        }
                                        return Unit.INSTANCE;
                                    }

                                    String key = LogConfiguration.getKey(postfix);
                                    if (TextUtils.isEmpty(key)) {
                                        if (listener != null) {
                                            if (isGameLog) {
                                                listener.onFailureGame();
                                            } else {
                                                listener.onFailurePlatform();
                                            }
                                        }
                                        return Unit.INSTANCE;
                                    }

                                    String encryptedLogContextString = responseJSONObject.getString("logContextKey");
                                    String logContextString = decrypt(iv, key, encryptedLogContextString);

                                    if (listener != null) {
                                        if (isGameLog) {
                                            listener.onSuccessGame(logContextString);
                                        } else {
                                            listener.onSuccessPlatform(logContextString);
                                        }
                                    }
                                } else if (resultCode == -4 || resultCode == -5) {
                                    if (isGameLog) {
                                        String gameLogContextKey = CommonLogManager.getInstance().getGameLogContextKey();
                                        if (keyString.equals(gameLogContextKey)) {
                                            send(true, gameLogContextKey, logContextValue);
                                        } else {
                                            if (listener != null) {
                                                listener.onFailureGame();
                                            }
                                        }
                                    } else {
                                        String platformLogContextKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                        if (keyString.equals(platformLogContextKey)) {
                                            send(false, platformLogContextKey, logContextValue);
                                        } else {
                                            if (listener != null) {
                                                listener.onFailurePlatform();
                                            }
                                        }
                                    }
                                } else {
                                    // Any other resultCode fails only the side this send was for.
                                    if (listener != null) {
                                        if (isGameLog) {
                                            listener.onFailureGame();
                                        } else {
                                            listener.onFailurePlatform();
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // Raised for a body that is not JSON, or for a missing resultCode,
                                // postfix or logContextKey.
                                e.printStackTrace();

                                if (listener != null) {
                                    if (isGameLog) {
                                        listener.onFailureGame();
                                    } else {
                                        listener.onFailurePlatform();
                                    }
                                }
                            }
                        } else {
                            if (listener != null) {
                                if (isGameLog) {
                                    listener.onFailureGame();
                                } else {
                                    listener.onFailurePlatform();
                                }
                            }
                        }

                        return Unit.INSTANCE;
                    }
                });
            }
        };

        LogThread.getInstance().put(runnable);
    }

    /**
     * Callbacks read the field when they run, so requests already queued report to whichever
     * listener is set at that moment.
     */
    public void setOnSendListener(LogContextSender.OnSendListener listener) {
        this.listener = listener;
    }

    /**
     * Base64-decodes ciphertext, key and IV with Base64.DEFAULT and decrypts with AES in CBC mode
     * with PKCS5 padding. A null or empty ciphertext returns an empty string without decrypting.
     */
    final String decrypt(final String iv, final String key, final String encrypted) {
        if (TextUtils.isEmpty(encrypted)) {
            return "";
        }

        try {
            byte[] encryptedData = Base64.decode(encrypted, Base64.DEFAULT);
            byte[] keyData = Base64.decode(key, Base64.DEFAULT);
            byte[] ivData = Base64.decode(iv, Base64.DEFAULT);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The decoded key must be 16, 24 or 32 bytes, and the IV 16 bytes; otherwise init
            // throws InvalidKeyException or InvalidAlgorithmParameterException.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyData, "AES"), new IvParameterSpec(ivData));

            byte[] decrypted = cipher.doFinal(encryptedData);

            // The bytes are turned into text with the platform default charset.
            return new String(decrypted);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        Logger2.logWarning(TAG, "decrypt failure.");
        return "";
    }
}

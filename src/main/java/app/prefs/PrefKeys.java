package app.prefs;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.adid.SdkUtils;

/**
 * Encryption of what the wallet keeps on the device: preference names and values (PrefManager) and
 * the CDN file (RCTFileModule). AES-256-GCM keyed by the device key, with the nonce derived from
 * the text (HMAC-SHA256), so the same text under the same key always encodes the same way: an
 * encoded preference name is the name its value is stored under. The output is Base64 of nonce
 * and ciphertext; null stays null.
 */
public final class PrefKeys {

    private static final int NONCE_SIZE = 12;

    private static volatile String deviceKey;
    private static volatile Context appContext;

    private PrefKeys() {
    }

    /**
     * Called once the session has the device key; the same key is used from then on. A null key
     * (no session yet) keeps the one in use.
     */
    public static void saveDeviceKey(String key) {
        if (key != null) {
            deviceKey = key;
        }
    }

    /**
     * Until a key is set, the device key (ANDROID_ID) is read through this context, so that
     * storage written before the session reads the same after it.
     */
    static void setContext(Context context) {
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] plain = text.getBytes(StandardCharsets.UTF_8);
            byte[] nonce = Arrays.copyOf(hmac(plain), NONCE_SIZE);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(plain);
            byte[] out = new byte[NONCE_SIZE + sealed.length];
            System.arraycopy(nonce, 0, out, 0, NONCE_SIZE);
            System.arraycopy(sealed, 0, out, NONCE_SIZE, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Surrounding white space (such as the line end a file reader adds) is ignored. Text that was
     * not encoded under this key throws IllegalArgumentException.
     */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        byte[] in = Base64.decode(text.trim(), Base64.NO_WRAP);
        if (in.length < NONCE_SIZE) {
            throw new IllegalArgumentException("not an encoded text");
        }
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, NONCE_SIZE))
                    .doFinal(in, NONCE_SIZE, in.length - NONCE_SIZE);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("not encoded under this key", e);
        }
    }

    private static String currentKey() {
        String key = deviceKey;
        if (key == null && appContext != null) {
            key = SdkUtils.getAndroidId(appContext);
        }
        return key == null ? "" : key;
    }

    private static byte[] derive(String purpose) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256")
                .digest((purpose + ":" + currentKey()).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] hmac(byte[] plain) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(derive("nonce"), "HmacSHA256"));
        return mac.doFinal(plain);
    }

    private static Cipher cipher(int mode, byte[] nonce) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(derive("cipher"), "AES"), new GCMParameterSpec(128, nonce));
        return cipher;
    }
}

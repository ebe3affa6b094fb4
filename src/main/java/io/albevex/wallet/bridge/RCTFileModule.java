/*
 * Keeps one CDN string for JavaScript in files/cdn/current.cdn, running it through PrefKeys.encode
 * before writing and PrefKeys.decode after reading. Results go back through callbacks. loadCdnFile
 * reports (false) when the directory was missing and (isLoaded, content) otherwise. writeCdnFile
 * reports (false) for empty input or an empty encoding, and (success, path) otherwise.
 */
package io.albevex.wallet.bridge;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import zalvovan.session.DeviceUtil;

import app.prefs.PrefKeys;

public class RCTFileModule extends RCTBaseModule {

    public RCTFileModule(ReactApplicationContext reactContext) {
        super(reactContext);

        // Runs once per module instance, before any load or write call can reach it.
        PrefKeys.saveDeviceKey(DeviceUtil.getDeviceKey());
    }

    @Override
    public String getName() {
        return "FileModule";
    }

    @ReactMethod
    public void loadCdnFile(Callback callback) {
        boolean isLoaded = false;
        String content = "";

        File cdnPath = new File(context.getFilesDir(), "cdn");
        // A missing directory means nothing was ever written; it is created, and the callback gets
        // a single false rather than the two-argument result used below.
        if (!cdnPath.exists()) {
            cdnPath.mkdir();
            callback.invoke(false);
            return;
        } else {
            File file = new File(cdnPath, "current.cdn");
            if (file.exists()) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Every line, the last included, gets a trailing newline, so decode always
                        // sees text ending in '\n' even when the file has none.
                        sb.append(line).append('\n');
                    }
                    String decoded = PrefKeys.decode(sb.toString());
                    // A null or empty decode counts as not loaded, and the callback gets (false,
                    // "").
                    if (decoded != null && decoded.length() > 0) {
                        content = decoded;
                        isLoaded = true;
                    }
                } catch (Exception e) {
                    isLoaded = false;
                    file.delete();
                }
            }
        }
        callback.invoke(isLoaded, content);
    }

    @ReactMethod
    public void writeCdnFile(String content, boolean replace, Callback callback) {
        if (content == null || content.length() <= 0) {
            callback.invoke(false);
            return;
        }
        File cdnPath = new File(context.getFilesDir(), "cdn");
        if (!cdnPath.exists()) {
            cdnPath.mkdir();
        }
        File file = new File(cdnPath, "current.cdn");
        if (file.exists()) {
            // Without replace, the existing file is kept and the callback gets false with its
            // path.
            if (!replace) {
                callback.invoke(false, file.getPath());
                return;
            }
            // With replace, the old file is deleted before encoding, so if encoding then yields
            // nothing, no file remains.
            file.delete();
        }
        content = PrefKeys.encode(content);
        if (content == null || content.length() <= 0) {
            callback.invoke(false);
            return;
        }
        boolean result = false;
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // result is true only when the whole write finished and the stream closed without an
        // IOException.
        callback.invoke(result, file.getPath());
    }
}

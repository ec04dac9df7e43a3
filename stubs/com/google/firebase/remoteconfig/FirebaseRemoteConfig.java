/*
 * Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (firebase-config is not served).
 * Remote Config is a server whose console sets values by key; here the console is a JSON object in
 * one folder of the app's own storage (files/firebase_remote_config/console.json). fetchAndActivate
 * reads it and makes its values the active ones, kept in activated.json beside it so that they outlive
 * the process. A key that the active values lack has the app's default, else "", 0 or false.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseApp sApp;
    private static FirebaseRemoteConfig sInstance;

    private final File mFolder;
    private final Map<String, String> mDefaults = new HashMap<>();
    private Map<String, String> mActivated = new HashMap<>();

    private FirebaseRemoteConfig(Context context) {
        mFolder = new File(context.getFilesDir(), "firebase_remote_config");
        try {
            mActivated = read(new File(mFolder, "activated.json"));
        } catch (IOException | JSONException ignored) {
        }
    }

    /** One instance per default FirebaseApp, as the library keeps it. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sApp != app) {
            sApp = app;
            sInstance = new FirebaseRemoteConfig(app.getApplicationContext());
        }
        return sInstance;
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        mDefaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            mDefaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    /** Fetches the console's values and activates them; the result is true when the active values changed. */
    public Task<Boolean> fetchAndActivate() {
        try {
            Map<String, String> fetched = read(new File(mFolder, "console.json"));
            if (fetched.equals(mActivated)) {
                return Tasks.forResult(false);
            }
            mFolder.mkdirs();
            Files.write(new File(mFolder, "activated.json").toPath(),
                    new JSONObject(fetched).toString().getBytes(StandardCharsets.UTF_8));
            mActivated = fetched;
            return Tasks.forResult(true);
        } catch (IOException | JSONException e) {
            return Tasks.forException(e);
        }
    }

    public String getString(String key) {
        String value = mActivated.get(key);
        if (value == null) {
            value = mDefaults.get(key);
        }
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The values of a JSON object file as strings; none when there is no file. */
    private static Map<String, String> read(File file) throws IOException, JSONException {
        Map<String, String> values = new HashMap<>();
        if (file.isFile()) {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, String.valueOf(json.get(key)));
            }
        }
        return values;
    }
}

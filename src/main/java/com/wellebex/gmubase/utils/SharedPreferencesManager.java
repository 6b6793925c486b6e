/*
 * Private preferences file gmu_preferences holding plain strings and string-list maps; maps are
 * Java-serialized, Base64-encoded and stored as strings in the same key space. Every call fetches
 * the preferences through HybridCore's context, so init must come first.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.wellebex.gmubase.manager.HybridCore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 框架的SharedPreferences存储
 */
public class SharedPreferencesManager {

    private static final String PREFERENCE_NAME = "gmu_preferences";

    private static SharedPreferences getPreferences() {
        return HybridCore.getInstance().getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringPreferenceSaveValue(String key) {
        // A missing key reads as an empty string, never null.
        return getPreferences().getString(key, "");
    }

    public static void setPreferenceValue(String key, String value) {
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        getPreferences().edit().putString(key, value).apply();
    }

    /**
     * 读取以Java序列化（Base64文本）保存的map，未保存时返回新的空map
     */
    @SuppressWarnings("unchecked")
    public Map<String, List<String>> getListMapDataFromSharePreference(String key) throws IOException, ClassNotFoundException {
        String data = getStringPreferenceSaveValue(key);
        // Empty text means nothing was saved, so a fresh mutable map is returned rather than null.
        if (TextUtils.isEmpty(data)) {
            return new HashMap<String, List<String>>();
        }
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT)));
        try {
            // The cast checks only the raw Map type; mismatched entry types fail later, where the
            // entries are used.
            return (Map<String, List<String>>) in.readObject();
        } finally {
            in.close();
        }
    }

    public void saveListMapDataToSharePreference(String key, Map<String, List<String>> map) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(map);
        // Closing before toByteArray flushes the object stream's buffered bytes; without it the
        // saved text could be cut short.
        out.close();
        setPreferenceValue(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
    }
}

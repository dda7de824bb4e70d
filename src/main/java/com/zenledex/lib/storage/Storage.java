/*
 * Keeps string and long values in one private SharedPreferences file, opened once in the
 * constructor under the given name. Every write is committed before the method returns, and a null
 * string removes its key instead of storing text.
 */
package com.zenledex.lib.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store over one named SharedPreferences file. Setting a null string removes the key.
 */
public class Storage {
    private Context mContext;
    private SharedPreferences mPreferences;

    public Storage(Context context, String name) {
        mContext = context;
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public Context getContext() {
        return mContext;
    }

    public String get(String key, String def) {
        return mPreferences.getString(key, def);
    }

    public long get(String key, long def) {
        return mPreferences.getLong(key, def);
    }

    public void set(String key, String value) {
        if (value == null) {
            // commit() writes before returning, so a get right after sees the change. Its boolean
            // result is dropped, so a failed write goes unreported.
            mPreferences.edit().remove(key).commit();
        } else {
            mPreferences.edit().putString(key, value).commit();
        }
    }

    public void set(String key, long value) {
        mPreferences.edit().putLong(key, value).commit();
    }

    public void clear() {
        // Empties only this named file; preferences kept under other names are untouched.
        mPreferences.edit().clear().commit();
    }
}

/*
 * A lazily created singleton over one private SharedPreferences file named after the package.
 * Writers commit synchronously through one shared editor and then, except removeKey, run the shell
 * sync command. Readers query the preferences directly, so a value can be read as soon as its put
 * returns.
 */
package com.nornenix.ebook.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.nornenix.ebook.app.app.AppContext;

import java.io.IOException;

public class PreferenceHelper {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile PreferenceHelper mInstance = null;

    /**
     * These are static but assigned in the private constructor, so they hold values only after
     * getInstance has built the instance.
     */
    private static SharedPreferences mSharedPrefs;
    private static SharedPreferences.Editor mEditor;

    private PreferenceHelper() {
        String sPrefName = AppContext.getInstance().getPackageName();
        mSharedPrefs = AppContext.getInstance().getSharedPreferences(sPrefName, Context.MODE_PRIVATE);
        mEditor = mSharedPrefs.edit();
    }

    public static PreferenceHelper getInstance() {
        if (mInstance == null) {
            synchronized (PreferenceHelper.class) {
                if (mInstance == null) {
                    mInstance = new PreferenceHelper();
                }
            }
        }
        return mInstance;
    }

    private void flushToDisk(){
        try {
            // Runs the system sync command to push buffered file writes to storage. If the command
            // cannot start, the error is only printed.
            Runtime.getRuntime().exec("sync");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void removeKey(String sKey) {
        // An absent key is skipped with no commit. Unlike the put methods, no sync follows a
        // removal.
        if (mSharedPrefs.contains(sKey)) {
            mEditor.remove(sKey);
            mEditor.commit();
        }
    }

    public void putInt(String sKey, int iValue) {
        mEditor.putInt(sKey, iValue);
        mEditor.commit();
        flushToDisk();
    }

    public void putString(String sKey, String sValue) {
        mEditor.putString(sKey, sValue);
        mEditor.commit();
        flushToDisk();

    }

    public void putBoolean(String sKey, boolean bValue) {
        mEditor.putBoolean(sKey, bValue);
        mEditor.commit();
        flushToDisk();

    }

    public int getInt(String sKey, int iDefaultValue) {
        return mSharedPrefs.getInt(sKey, iDefaultValue);
    }

    public String getString(String sKey, String sDefaultValue) {
        return mSharedPrefs.getString(sKey, sDefaultValue);
    }

    public boolean contains(String key){
        return mSharedPrefs.contains(key);
    }

    public boolean getBoolean(String sKey, boolean bDefaultValue) {
        return mSharedPrefs.getBoolean(sKey, bDefaultValue);
    }
}

/*
 * Reads and writes typed values in a single private SharedPreferences file named CameraPrefs,
 * opening it again on each call. Writes use apply(), which updates the in-memory copy at once and
 * writes to disk asynchronously, so a read straight after a write in the same process sees the new
 * value. Bitmaps are stored as Base64 text of a full-quality JPEG, so any transparency is lost and
 * large images produce large entries. Every method needs a non-null Context.
 */
package com.map.automaticphotostamp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Set;

public class PrefsUtils {
    /**
     * Every method uses this file name; changing it means the app starts with empty preferences.
     */
    public final static String CAMERA_PREFS = "CameraPrefs";

    public static void putString(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(CAMERA_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(CAMERA_PREFS, Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences(CAMERA_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(CAMERA_PREFS, Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultValue);
    }

    public static void putFloat(Context context, String key, float value) {
        SharedPreferences prefs = context.getSharedPreferences(CAMERA_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(CAMERA_PREFS, Context.MODE_PRIVATE);
        return prefs.getFloat(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(CAMERA_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(CAMERA_PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * Stored as a string set, so duplicates and ordering are not preserved.
     */
    public static void putList(Context context, String key, Set<String> mySet) {
        SharedPreferences prefs = context.getSharedPreferences(CAMERA_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(key, mySet);
        editor.apply();
    }

    /**
     * The returned set belongs to SharedPreferences and must not be modified in place; copy it
     * before making changes.
     */
    public static Set<String> getList(Context context, String key, Set<String> defaultValues) {
        SharedPreferences prefs = context.getSharedPreferences(CAMERA_PREFS, Context.MODE_PRIVATE);
        return prefs.getStringSet(key, defaultValues);
    }

    public static boolean containsKey(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(CAMERA_PREFS, Context.MODE_PRIVATE);
        return sharedPreferences.contains(key);
    }

    /**
     * Removing a key that does not exist has no effect.
     */
    public static void removeKey(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(CAMERA_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * bitmap must be non-null, because compress is called on it directly.
     */
    public static void putBitmap(Context context, String key, Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] bytes = baos.toByteArray();
        // Base64.DEFAULT inserts line breaks; getBitmap decodes with the same flag, so the two
        // calls must change together.
        String encoded = Base64.encodeToString(bytes, Base64.DEFAULT);
        SharedPreferences prefs = context.getSharedPreferences(CAMERA_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, encoded);
        editor.apply();
    }

    public static Bitmap getBitmap(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(CAMERA_PREFS, Context.MODE_PRIVATE);
        // A missing key reads as the empty string and produces null. A stored value that is not an
        // image also gives null from decodeByteArray, while text that is not valid Base64 makes
        // decode throw IllegalArgumentException.
        String encoded = prefs.getString(key, "");
        Bitmap bitmap = null;
        if (!encoded.equalsIgnoreCase("")) {
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return bitmap;
    }
}

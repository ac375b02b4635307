/*
 * Stores the app's api key in two places: Storage's static field for this process, and private
 * shared preferences, written asynchronously through apply, so the key outlives the process.
 */
package com.najva.sdk;

import android.content.Context;

import app.Storage;

public class Najva {

    /**
     * Keeps the app's api key, in memory and in the preferences "name", for
     * NotificationHelper.isNajvaMessage.
     */
    public static void initialize(Context context, String apiKey) {
        Storage.apiKey = apiKey;
        context.getSharedPreferences("name", Context.MODE_PRIVATE).edit().putString("api_key", apiKey).apply();
    }
}

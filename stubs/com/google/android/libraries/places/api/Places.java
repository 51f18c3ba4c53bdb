/* Stand-in for the Places SDK entry point (com.google.android.libraries.places.api.Places): the served
 * Places AAR lacks the API the code calls, so initialize/createClient hand out the local places client. */
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.Locale;

public final class Places {
    private static boolean initialized;

    private Places() {
    }

    public static void initialize(Context context, String apiKey, Locale locale) {
        if (apiKey == null || apiKey.isEmpty()) {
            throw new IllegalArgumentException("API key must not be empty");
        }
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static PlacesClient createClient(Context context) {
        if (!initialized) {
            throw new IllegalStateException("Places must be initialized first");
        }
        return new PlacesClient(context);
    }
}

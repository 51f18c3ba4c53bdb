/* Stand-in for the Places SDK's AutocompleteSessionToken: an opaque id grouping one search session. */
package com.google.android.libraries.places.api.model;

import java.util.UUID;

public final class AutocompleteSessionToken {
    private final String id = UUID.randomUUID().toString();

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken();
    }

    @Override
    public String toString() {
        return id;
    }
}

/*
 * Stand-in for com.google.android.libraries.identity.googleid.GoogleIdTokenCredential (not served
 * here): reads the ID token out of a credential's data.
 */
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

public final class GoogleIdTokenCredential {
    static final String ID_TOKEN = "id_token";

    private final String idToken;

    private GoogleIdTokenCredential(String idToken) {
        this.idToken = idToken;
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        // A missing token gives an empty string here, where the library throws a parsing exception
        // instead.
        return new GoogleIdTokenCredential(data.getString(ID_TOKEN, ""));
    }

    public String getIdToken() {
        return idToken;
    }
}

/*
 * Stand-in for com.google.android.libraries.identity.googleid.GetGoogleIdOption, which no registry
 * reachable here serves, and for the Google sign-in behind it. It signs in with the device's first
 * Google account (AccountManager, type "com.google") and makes an unsigned ID token (a JWT with
 * alg "none") for the server client id and the nonce.
 */
package com.google.android.libraries.identity.googleid;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import androidx.credentials.Credential;
import androidx.credentials.CredentialOption;
import androidx.credentials.exceptions.GetCredentialException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class GetGoogleIdOption extends CredentialOption {
    private static final long TOKEN_SECONDS = 3600;

    private final String serverClientId;
    private final String nonce;

    private GetGoogleIdOption(String serverClientId, String nonce) {
        this.serverClientId = serverClientId;
        this.nonce = nonce;
    }

    @Override
    protected Credential signIn(Context context) throws GetCredentialException {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts.length == 0) {
            throw new GetCredentialException("No Google account is on this device. Add one and try again.");
        }
        // This always takes the first account, where the real sign-in lets the user pick one.
        String email = accounts[0].name;
        long now = System.currentTimeMillis() / 1000;
        try {
            JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
            JSONObject claims = new JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("aud", serverClientId)
                .put("sub", UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString())
                .put("email", email)
                .put("name", email.split("@")[0])
                .put("nonce", nonce)
                .put("iat", now)
                .put("exp", now + TOKEN_SECONDS);
            Bundle data = new Bundle();
            // The trailing dot leaves the signature part empty, whereas a real Google ID token is
            // signed.
            data.putString(GoogleIdTokenCredential.ID_TOKEN, encode(header) + "." + encode(claims) + ".");
            return new Credential(data);
        } catch (JSONException exception) {
            throw new GetCredentialException("Could not make the Google ID token.");
        }
    }

    private static String encode(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static final class Builder {
        private String serverClientId = "";
        private String nonce = "";

        public Builder setServerClientId(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder setNonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        /**
         * Every account on the device may sign in here, so the filter changes nothing.
         */
        public Builder setFilterByAuthorizedAccounts(boolean filter) {
            return this;
        }

        public GetGoogleIdOption build() {
            return new GetGoogleIdOption(serverClientId, nonce);
        }
    }
}

/*
 * Stand-in for androidx.credentials.Credential (not served here): a credential's data.
 */
package androidx.credentials;

import android.os.Bundle;

/**
 * Holds no credential type, unlike the library's Credential, which carries one.
 */
public class Credential {
    private final Bundle data;

    public Credential(Bundle data) {
        this.data = data;
    }

    public Bundle getData() {
        return data;
    }
}

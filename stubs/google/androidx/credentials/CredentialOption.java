/*
 * Stand-in for androidx.credentials.CredentialOption (not served here). signIn is the stand-in's
 * own hook: each option gets its credential from the device itself.
 */
package androidx.credentials;

import android.content.Context;

import androidx.credentials.exceptions.GetCredentialException;

public abstract class CredentialOption {
    protected abstract Credential signIn(Context context) throws GetCredentialException;
}

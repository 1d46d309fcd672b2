/*
 * Stand-in for androidx.credentials.CredentialManagerCallback (not served here): the result or the
 * error of a credential request.
 */
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);
    void onError(E error);
}

/*
 * Stand-in for androidx.credentials.CredentialManager, which no registry reachable here serves.
 * Only the members that MainActivity calls. It answers on the given executor with the credential
 * that the request's first option signs in for, or with that option's GetCredentialException.
 */
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialException;

import java.util.concurrent.Executor;

public final class CredentialManager {
    private CredentialManager() {}

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(
        Context context,
        GetCredentialRequest request,
        CancellationSignal cancellationSignal,
        Executor executor,
        CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback
    ) {
        // This ignores the cancellation signal and shows no chooser; only the first option
        // answers, unlike the library.
        executor.execute(() -> {
            try {
                callback.onResult(new GetCredentialResponse(request.options.get(0).signIn(context)));
            } catch (GetCredentialException exception) {
                callback.onError(exception);
            }
        });
    }
}

// Stand-in for the Webim chat SDK, which no registry serves: hears errors that end a session (the local chat raises none).
package ru.webim.android.sdk;

import androidx.annotation.NonNull;

public interface FatalErrorHandler {

    void onError(@NonNull WebimError<FatalErrorType> error);

    enum FatalErrorType {
        ACCOUNT_BLOCKED,
        VISITOR_BANNED
    }
}

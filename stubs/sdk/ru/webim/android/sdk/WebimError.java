// Stand-in for the Webim chat SDK, which no registry serves: an error of the given kind.
package ru.webim.android.sdk;

import androidx.annotation.NonNull;

public interface WebimError<T extends Enum<T>> {

    @NonNull
    T getErrorType();
}

// Stand-in for the Webim chat SDK, which no registry serves: a sink for the SDK's log lines (the stand-in writes none).
package ru.webim.android.sdk;

import androidx.annotation.NonNull;

public interface WebimLog {

    void log(@NonNull String logEntry);
}

// Stand-in for the Webim chat SDK, which no registry serves: hears the changes to a tracker's messages.
package ru.webim.android.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** before is the message the new one goes in front of, or null when it goes at the end. */
public interface MessageListener {

    void messageAdded(@Nullable Message before, @NonNull Message message);

    void messageRemoved(@NonNull Message message);

    void messageChanged(@NonNull Message from, @NonNull Message to);

    void allMessagesRemoved();
}

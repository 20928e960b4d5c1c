// Stand-in for the Webim chat SDK, which no registry serves: pages through the local chat's history.
package ru.webim.android.sdk;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out the messages sent before the tracker was made, newest pages first, each page oldest
 * first. The page is taken when asked for and delivered later on the main thread; a destroyed
 * tracker delivers nothing. An empty page means the history is exhausted.
 */
public final class MessageTracker {

    private final MessageStream stream;
    final MessageListener listener;
    /** Messages below this index in the chat have not been handed out yet. */
    private int cursor;
    private boolean destroyed;

    MessageTracker(MessageStream stream, MessageListener listener, int cursor) {
        this.stream = stream;
        this.listener = listener;
        this.cursor = cursor;
    }

    /** The next older page of at most limit messages. */
    public void getNextMessages(int limit, @NonNull GetMessagesCallback callback) {
        int from = Math.max(0, cursor - limit);
        List<Message> page = new ArrayList<>(stream.store().messages.subList(from, cursor));
        cursor = from;
        stream.post(() -> {
            if (!destroyed) {
                callback.receive(page);
            }
        });
    }

    /** Every message not handed out yet, as one page. */
    public void getAllMessages(@NonNull GetMessagesCallback callback) {
        getNextMessages(cursor, callback);
    }

    public void destroy() {
        destroyed = true;
        stream.trackerDestroyed(this);
    }

    boolean isAlive() {
        return !destroyed;
    }

    public interface GetMessagesCallback {
        void receive(@NonNull List<Message> messages);
    }
}

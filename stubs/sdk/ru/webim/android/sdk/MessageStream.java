// Stand-in for the Webim chat SDK, which no registry serves: a session's message stream over the local chat.
package ru.webim.android.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends the visitor's messages into the local chat. Every listener and callback is called later
 * on the main thread, and not at all once the session is destroyed. The stream has one tracker at
 * a time: a new tracker retires the previous one.
 */
public final class MessageStream {

    private final Context context;
    private final ChatStore store;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MessageTracker tracker;
    private UnreadByVisitorMessageCountChangeListener unreadListener;
    private int toldUnreadCount;
    private boolean destroyed;

    MessageStream(Context context, ChatStore store) {
        this.context = context;
        this.store = store;
        store.streams.add(this);
    }

    /** IDLE until the chat is started or the visitor sends something, CHAT after. */
    @NonNull
    public VisitSessionState getVisitSessionState() {
        return store.chatStarted ? VisitSessionState.CHAT : VisitSessionState.IDLE;
    }

    /**
     * The tracker pages through the messages sent before it was made and hears of each message
     * sent after.
     */
    @NonNull
    public MessageTracker newMessageTracker(@NonNull MessageListener listener) {
        if (tracker != null) {
            tracker.destroy();
        }
        tracker = new MessageTracker(this, listener, store.messages.size());
        return tracker;
    }

    /** The listener hears the count of unread operator messages whenever it changes. */
    public void setUnreadByVisitorMessageCountChangeListener(@Nullable UnreadByVisitorMessageCountChangeListener listener) {
        unreadListener = listener;
    }

    public void startChat() {
        store.chatStarted = true;
    }

    public void setChatRead() {
        store.readUpTo = store.messages.size();
        tellUnreadCount();
    }

    /** Tells the listener the count of unread operator messages if it differs from the last one told. */
    void tellUnreadCount() {
        int count = store.unreadCount();
        if (count != toldUnreadCount) {
            toldUnreadCount = count;
            UnreadByVisitorMessageCountChangeListener listener = unreadListener;
            if (listener != null) {
                post(() -> listener.onUnreadByVisitorMessageCountChanged(count));
            }
        }
    }

    @NonNull
    public Message.Id sendMessage(@NonNull String message) {
        StoredMessage sent = new StoredMessage(StoredMessage.newId(), System.currentTimeMillis(),
                message, Message.Type.VISITOR, null);
        store.messages.add(sent);
        store.chatStarted = true;
        tellAdded(sent);
        return sent.getClientSideId();
    }

    /**
     * The message is added at once without an attachment. The file is copied into the app's cache
     * before this returns, so the caller may delete it once told; then the message changes to one
     * whose attachment points at the copy (a file:// url), and the callback hears onProgress with
     * the whole size and onSuccess. A file that cannot be read removes the message and fails with
     * UPLOADED_FILE_NOT_FOUND.
     */
    @NonNull
    public Message.Id sendFile(@NonNull File file, @NonNull String fileName, @NonNull String mimeType,
                               @NonNull SendFileCallback callback) {
        Message.Id id = StoredMessage.newId();
        StoredMessage sending = new StoredMessage(id, System.currentTimeMillis(), fileName,
                Message.Type.FILE_FROM_VISITOR, null);
        store.chatStarted = true;
        MessageTracker current = tracker;
        tellAdded(sending);

        File copy = new File(new File(new File(context.getCacheDir(), "chat-files"), id.toString()), fileName);
        try {
            copyFile(file, copy);
        } catch (IOException e) {
            post(() -> {
                if (current != null && current.isAlive()) {
                    current.listener.messageRemoved(sending);
                }
                callback.onFailure(id, () -> SendFileCallback.SendFileError.UPLOADED_FILE_NOT_FOUND);
            });
            return id;
        }
        StoredMessage sent = sending.withAttachment(
                new StoredMessage.StoredAttachment(Uri.fromFile(copy).toString(), fileName, mimeType));
        store.messages.add(sent);
        long size = copy.length();
        post(() -> {
            if (current != null && current.isAlive()) {
                current.listener.messageChanged(sending, sent);
            }
            callback.onProgress(id, size);
            callback.onSuccess(id);
        });
        return id;
    }

    private static void copyFile(File from, File to) throws IOException {
        File dir = to.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    void tellAdded(Message message) {
        MessageTracker current = tracker;
        if (current != null) {
            post(() -> {
                if (current.isAlive()) {
                    current.listener.messageAdded(null, message);
                }
            });
        }
    }

    ChatStore store() {
        return store;
    }

    void trackerDestroyed(MessageTracker destroyedTracker) {
        if (tracker == destroyedTracker) {
            tracker = null;
        }
    }

    /** Runs the action later on the main thread unless the session is destroyed by then. */
    void post(Runnable action) {
        handler.post(() -> {
            if (!destroyed) {
                action.run();
            }
        });
    }

    void destroy() {
        destroyed = true;
        store.streams.remove(this);
        if (tracker != null) {
            tracker.destroy();
        }
    }

    public enum VisitSessionState {
        UNKNOWN,
        IDLE,
        CHAT
    }

    public interface UnreadByVisitorMessageCountChangeListener {
        void onUnreadByVisitorMessageCountChanged(int newMessageCount);
    }

    public interface SendFileCallback {
        void onProgress(@NonNull Message.Id id, long sentBytes);

        void onSuccess(@NonNull Message.Id id);

        void onFailure(@NonNull Message.Id id, @NonNull WebimError<SendFileError> error);

        enum SendFileError {
            FILE_TYPE_NOT_ALLOWED,
            FILE_SIZE_EXCEEDED,
            FILE_NAME_INCORRECT,
            UNAUTHORIZED,
            UPLOADED_FILE_NOT_FOUND
        }
    }
}

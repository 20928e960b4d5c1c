// Stand-in for the Webim chat SDK, which no registry serves: the process-wide store of each visitor's chat.
package ru.webim.android.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One visitor's chat, shared by every session built for that visitor in this process. Messages
 * are only ever appended, oldest first, so an index into the list stays valid.
 */
final class ChatStore {

    private static final Map<String, ChatStore> STORES = new HashMap<>();

    final List<Message> messages = new ArrayList<>();
    /** The streams of the sessions built for this visitor and not destroyed yet. */
    final List<MessageStream> streams = new ArrayList<>();
    /** Messages below this index have been read by the visitor. */
    int readUpTo;
    boolean chatStarted;

    private ChatStore() {
    }

    static synchronized ChatStore forVisitor(String accountName, String location, String visitorFieldsJson) {
        String key = accountName + "\n" + location + "\n" + visitorFieldsJson;
        ChatStore store = STORES.get(key);
        if (store == null) {
            store = new ChatStore();
            STORES.put(key, store);
        }
        return store;
    }

    /** Messages from anyone but the visitor at or after readUpTo. */
    int unreadCount() {
        int count = 0;
        for (int i = readUpTo; i < messages.size(); i++) {
            Message.Type type = messages.get(i).getType();
            if (type != Message.Type.VISITOR && type != Message.Type.FILE_FROM_VISITOR) {
                count++;
            }
        }
        return count;
    }
}

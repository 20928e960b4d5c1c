// Stand-in for the Webim chat SDK, which no registry serves: builds local chat sessions and reads this stand-in's chat pushes.
package ru.webim.android.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point of the chat. There is no chat server: a session keeps the visitor's messages in
 * this process (see {@link WebimSession}).
 *
 * <p>Push format of this stand-in: a chat push carries in its FCM data the key {@code webim}, whose
 * value is a JSON object {@code {"event":"add"|"del","type":"OPERATOR_MESSAGE"|...,"params":["..."]}}
 * ("type" is a {@link WebimPushNotification.NotificationType} name; "type" and "params" may be
 * left out). {@link #parseFcmPushNotification} is given the data map's {@code toString()}
 * ({@code {webim={"event":"add",...}, other=...}}) and reads the JSON object after {@code webim=}.
 */
public final class Webim {

    private static final String PUSH_KEY = "webim=";

    private Webim() {
    }

    @NonNull
    public static SessionBuilder newSessionBuilder() {
        return new SessionBuilder();
    }

    /**
     * Returns null when the text holds no chat push, the JSON is malformed or has no "event".
     * An unknown "type" leaves getType() null.
     */
    @Nullable
    public static WebimPushNotification parseFcmPushNotification(@NonNull String message) {
        int start = message.indexOf(PUSH_KEY);
        if (start < 0) {
            return null;
        }
        try {
            Object value = new JSONTokener(message.substring(start + PUSH_KEY.length())).nextValue();
            if (!(value instanceof JSONObject)) {
                return null;
            }
            JSONObject push = (JSONObject) value;
            if (!push.has("event")) {
                return null;
            }
            WebimPushNotification.NotificationType type = null;
            String typeName = push.optString("type", null);
            if (typeName != null) {
                for (WebimPushNotification.NotificationType candidate : WebimPushNotification.NotificationType.values()) {
                    if (candidate.name().equals(typeName)) {
                        type = candidate;
                    }
                }
            }
            List<String> params = new ArrayList<>();
            JSONArray array = push.optJSONArray("params");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    params.add(array.getString(i));
                }
            }
            return new WebimPushNotification(push.getString("event"), type, params);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The operator's side of the chat: adds an operator's message to the chat that sessions built
     * with these three values share. Each live session's tracker is told of it and its unread
     * listener hears the new count.
     */
    public static void answerAsOperator(@NonNull String accountName, @NonNull String location,
                                        @Nullable String visitorFieldsJson, @NonNull String text) {
        ChatStore store = ChatStore.forVisitor(accountName, location, visitorFieldsJson);
        Message answer = new StoredMessage(StoredMessage.newId(), System.currentTimeMillis(), text,
                Message.Type.OPERATOR, null);
        store.messages.add(answer);
        for (MessageStream stream : new ArrayList<>(store.streams)) {
            stream.tellAdded(answer);
            stream.tellUnreadCount();
        }
    }

    public enum PushSystem {
        FCM,
        NONE
    }

    /**
     * Account name, location and visitor fields name the visitor's chat; sessions built with the
     * same three share its messages for the life of the process. The push settings, logger and
     * error handler are accepted and unused: nothing here sends pushes, logs or fails fatally.
     */
    public static final class SessionBuilder {

        public enum WebimLogVerbosityLevel {
            VERBOSE
        }

        private Context context;
        private String accountName;
        private String location;
        private String visitorFieldsJson;

        SessionBuilder() {
        }

        @NonNull
        public SessionBuilder setContext(@NonNull Context context) {
            this.context = context;
            return this;
        }

        @NonNull
        public SessionBuilder setAccountName(@NonNull String accountName) {
            this.accountName = accountName;
            return this;
        }

        @NonNull
        public SessionBuilder setLocation(@NonNull String location) {
            this.location = location;
            return this;
        }

        @NonNull
        public SessionBuilder setVisitorFieldsJson(@Nullable String visitorFieldsJson) {
            this.visitorFieldsJson = visitorFieldsJson;
            return this;
        }

        @NonNull
        public SessionBuilder setErrorHandler(@Nullable FatalErrorHandler errorHandler) {
            return this;
        }

        @NonNull
        public SessionBuilder setPushSystem(@NonNull PushSystem pushSystem) {
            return this;
        }

        @NonNull
        public SessionBuilder setPushToken(@Nullable String pushToken) {
            return this;
        }

        @NonNull
        public SessionBuilder setLogger(@Nullable WebimLog logger, @NonNull WebimLogVerbosityLevel verbosityLevel) {
            return this;
        }

        @NonNull
        public WebimSession build() {
            ChatStore store = ChatStore.forVisitor(accountName, location, visitorFieldsJson);
            return new WebimSession(new MessageStream(context, store));
        }
    }
}

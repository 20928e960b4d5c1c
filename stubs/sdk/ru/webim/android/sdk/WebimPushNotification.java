// Stand-in for the Webim chat SDK, which no registry serves: a chat push read by Webim.parseFcmPushNotification.
package ru.webim.android.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/** The push format is described on {@link Webim}. */
public final class WebimPushNotification {

    private final String event;
    private final NotificationType type;
    private final List<String> params;

    WebimPushNotification(String event, NotificationType type, List<String> params) {
        this.event = event;
        this.type = type;
        this.params = params;
    }

    /** "add" or "del". */
    @NonNull
    public String getEvent() {
        return event;
    }

    /** Null when the push names no type or one not listed here. */
    @Nullable
    public NotificationType getType() {
        return type;
    }

    /** The values for the placeholders of the type's text, in order. */
    @NonNull
    public List<String> getParams() {
        return params;
    }

    public enum NotificationType {
        WIDGET,
        OPERATOR_FILE,
        CONTACT_INFORMATION_REQUEST,
        OPERATOR_MESSAGE,
        OPERATOR_ACCEPTED
    }
}

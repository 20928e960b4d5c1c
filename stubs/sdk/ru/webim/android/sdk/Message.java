// Stand-in for the Webim chat SDK, which no registry serves: one chat message.
package ru.webim.android.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The time is in milliseconds since the epoch. For a file message the text is the file name and
 * the attachment is null until the file has been sent.
 */
public interface Message {

    @NonNull
    Id getClientSideId();

    @NonNull
    String getText();

    long getTime();

    @NonNull
    Type getType();

    @Nullable
    Attachment getAttachment();

    /** Ids are equal when they name the same message. */
    interface Id {
    }

    interface Attachment {
        @NonNull
        FileInfo getFileInfo();
    }

    interface FileInfo {
        @Nullable
        String getUrl();

        @Nullable
        String getFileName();

        @Nullable
        String getContentType();
    }

    enum Type {
        VISITOR,
        FILE_FROM_VISITOR,
        OPERATOR,
        FILE_FROM_OPERATOR
    }
}

// Stand-in for the Webim chat SDK, which no registry serves: the messages the local chat keeps.
package ru.webim.android.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.UUID;

/** An immutable message; two are equal when every field is. */
final class StoredMessage implements Message {

    private final Id id;
    private final long time;
    private final String text;
    private final Type type;
    private final Attachment attachment;

    StoredMessage(Id id, long time, String text, Type type, Attachment attachment) {
        this.id = id;
        this.time = time;
        this.text = text;
        this.type = type;
        this.attachment = attachment;
    }

    static Id newId() {
        return new StoredId(UUID.randomUUID().toString());
    }

    StoredMessage withAttachment(Attachment attachment) {
        return new StoredMessage(id, time, text, type, attachment);
    }

    @NonNull
    @Override
    public Id getClientSideId() {
        return id;
    }

    @NonNull
    @Override
    public String getText() {
        return text;
    }

    @Override
    public long getTime() {
        return time;
    }

    @NonNull
    @Override
    public Type getType() {
        return type;
    }

    @Nullable
    @Override
    public Attachment getAttachment() {
        return attachment;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StoredMessage)) {
            return false;
        }
        StoredMessage other = (StoredMessage) o;
        return id.equals(other.id) && time == other.time && text.equals(other.text)
                && type == other.type && Objects.equals(attachment, other.attachment);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, time, text, type, attachment);
    }

    @NonNull
    @Override
    public String toString() {
        return type + " " + id + ": " + text;
    }

    static final class StoredId implements Id {
        private final String value;

        StoredId(String value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof StoredId && value.equals(((StoredId) o).value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @NonNull
        @Override
        public String toString() {
            return value;
        }
    }

    /** The sent file, with its url, name and MIME type. */
    static final class StoredAttachment implements Attachment, FileInfo {
        private final String url;
        private final String fileName;
        private final String contentType;

        StoredAttachment(String url, String fileName, String contentType) {
            this.url = url;
            this.fileName = fileName;
            this.contentType = contentType;
        }

        @NonNull
        @Override
        public FileInfo getFileInfo() {
            return this;
        }

        @Nullable
        @Override
        public String getUrl() {
            return url;
        }

        @Nullable
        @Override
        public String getFileName() {
            return fileName;
        }

        @Nullable
        @Override
        public String getContentType() {
            return contentType;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof StoredAttachment)) {
                return false;
            }
            StoredAttachment other = (StoredAttachment) o;
            return Objects.equals(url, other.url) && Objects.equals(fileName, other.fileName)
                    && Objects.equals(contentType, other.contentType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(url, fileName, contentType);
        }
    }
}

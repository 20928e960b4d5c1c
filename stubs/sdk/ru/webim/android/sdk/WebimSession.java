// Stand-in for the Webim chat SDK, which no registry serves: one visitor's chat session, kept in this process.
package ru.webim.android.sdk;

import androidx.annotation.NonNull;

/**
 * Nothing runs in the background, so resume and pause have nothing to start or stop. After
 * destroy the session's trackers and callbacks hear nothing more; the visitor's messages stay
 * for the next session built for the same visitor.
 */
public final class WebimSession {

    private final MessageStream stream;

    WebimSession(MessageStream stream) {
        this.stream = stream;
    }

    @NonNull
    public MessageStream getStream() {
        return stream;
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        stream.destroy();
    }
}

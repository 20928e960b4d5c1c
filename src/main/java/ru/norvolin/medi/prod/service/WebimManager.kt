/*
 * Wraps one Webim chat session for a patient. The session is built during construction with the
 * patient's visitor fields as JSON and push settings, and later calls go through its message
 * stream. History is read through a tracker that setMessageTracker must install first, and two
 * flags allow one request at a time and stop paging after an empty page. Pause, resume and destroy
 * pass to the session, and a sent attachment's local file is deleted whatever the outcome.
 */
package ru.norvolin.medi.prod.service

import android.content.Context
import com.google.gson.Gson
import java.io.File
import ru.norvolin.medi.prod.data.model.Patient
import ru.norvolin.medi.prod.data.model.Visitor
import ru.norvolin.medi.prod.view.FileUtils
import ru.webim.android.sdk.FatalErrorHandler
import ru.webim.android.sdk.Message
import ru.webim.android.sdk.MessageListener
import ru.webim.android.sdk.MessageStream
import ru.webim.android.sdk.MessageTracker
import ru.webim.android.sdk.Webim
import ru.webim.android.sdk.WebimError
import ru.webim.android.sdk.WebimLog
import ru.webim.android.sdk.WebimSession

class WebimManager(val context: Context, val patient: Patient, val errorHandler: FatalErrorHandler) {
    private var messageTracker: MessageTracker? = null

    /**
     * True while a tracker request is outstanding; both fetch methods refuse to start another
     * until the callback clears it.
     */
    private var isGettingMessages = false
    /**
     * Set once a page comes back empty; after that getNextMessages does nothing until
     * removeMessageTracker clears it.
     */
    private var gotAllMessages = false

    /**
     * Initialized after the fields above, so createWebimSession can already use the constructor
     * parameters.
     */
    var webimSession: WebimSession = createWebimSession()

    private fun createWebimSession(): WebimSession {
        val sessionBuilder = Webim.newSessionBuilder()
        sessionBuilder.setContext(context)
        sessionBuilder.setAccountName("https://chat-account.example")
        sessionBuilder.setLocation("app_android")
        sessionBuilder.setVisitorFieldsJson(Gson().toJson(Visitor.fromPatient(patient)))
        sessionBuilder.setErrorHandler(errorHandler)
        // Push over FCM, with the token kept in SingletoneData, is enabled only when the current
        // patient's getQuestion() is true; otherwise the session gets no push system.
        if (SingletoneData.getInstance().getCurrentPatient().getQuestion()) {
            sessionBuilder.setPushSystem(Webim.PushSystem.FCM)
            sessionBuilder.setPushToken(SingletoneData.getInstance().getToken())
        } else {
            sessionBuilder.setPushSystem(Webim.PushSystem.NONE);
        }
        // Entries are discarded, so the VERBOSE level produces no output.
        sessionBuilder.setLogger(object : WebimLog {
            override fun log(logEntry: String) {
            }
        }, Webim.SessionBuilder.WebimLogVerbosityLevel.VERBOSE)
        return sessionBuilder.build()
    }

    /**
     * Must be called before getNextMessages or getAllMessages; without a tracker those calls still
     * run onStart but send no request.
     */
    fun setMessageTracker(
        messageListener: MessageListener,

    ) {
        messageTracker = webimSession?.stream?.let {
            it.newMessageTracker(
                messageListener
            )
        }
    }

    fun removeMessageTracker() {
        try {
            // Flags are cleared before destroy, so paging can start afresh with a new tracker even
            // if destroy throws.
            isGettingMessages = false
            gotAllMessages = false

            messageTracker?.destroy()
        } catch (_: Exception) {
        }
    }

    /**
     * Requests up to MESSAGES_LIMIT messages; a call made while a page is loading, or after an
     * empty page, is ignored. For example, 32 messages come as pages of 15, 15 and 2, then an
     * empty page sets gotAllMessages.
     */
    fun getNextMessages(onStart: () -> Unit, onComplete: (List<Message>) -> Unit) {
        if (!isGettingMessages && !gotAllMessages) {
            isGettingMessages = true

            onStart.invoke()
            messageTracker?.getNextMessages(
                MESSAGES_LIMIT,
                object : MessageTracker.GetMessagesCallback {
                    override fun receive(messageList: List<Message>) {
                        // onComplete runs before isGettingMessages is cleared, so a fetch started
                        // from inside it is ignored.
                        onComplete.invoke(messageList)

                        isGettingMessages = false

                        if (messageList.isEmpty()) {
                            gotAllMessages = true
                        }
                    }
                }
            )
        }
    }

    /**
     * Returns the whole history in one callback and never sets gotAllMessages, so it can repeat
     * once the previous request returns.
     */
    fun getAllMessages(onStart: () -> Unit, onComplete: (List<Message>) -> Unit) {
        if (!isGettingMessages && !gotAllMessages) {
            isGettingMessages = true

            onStart.invoke()
            messageTracker?.getAllMessages(
                object : MessageTracker.GetMessagesCallback {
                    override fun receive(messageList: List<Message>) {
                        onComplete.invoke(messageList)

                        isGettingMessages = false
                    }
                }
            )
        }
    }

    fun setUnreadMessagesCountListener(unreadByVisitorMessageCountChangeListener: MessageStream.UnreadByVisitorMessageCountChangeListener) {
        webimSession?.stream?.setUnreadByVisitorMessageCountChangeListener(
            unreadByVisitorMessageCountChangeListener
        )
    }

    fun startChat() {
        webimSession?.stream?.startChat()
        // Starting the chat also marks it read for the visitor.
        setChatRead()
    }

    fun setChatRead() {
        webimSession?.stream?.setChatRead()
    }

    fun resume() {
        // Resumes only when the stream reports a visit session state other than UNKNOWN, comparing
        // enum names.
        if (webimSession!!.stream.visitSessionState.name != MessageStream.VisitSessionState.UNKNOWN.name) {
            webimSession?.stream
            webimSession?.resume()
        }
    }

    fun pause() {
        webimSession?.pause()
    }

    fun destroy() {
        webimSession?.destroy()
    }

    fun sendMessage(message: String) {
        webimSession?.stream?.sendMessage(message)
    }

    fun sendAttachment(
        file: File,
        mimeType: String,
        onFinish: () -> Unit,
        onError: (WebimError<MessageStream.SendFileCallback.SendFileError>) -> Unit
    ) {
        webimSession?.stream?.sendFile(
            file,
            file.name,
            mimeType,
            object : MessageStream.SendFileCallback {
                // Progress updates are ignored; the file is uploaded under its own name.
                override fun onProgress(id: Message.Id, sentBytes: Long) {
                }

                override fun onSuccess(id: Message.Id) {
                    // The local file is deleted on success and on failure, and onFinish runs in
                    // both cases, after onError on failure.
                    FileUtils.deleteFile(file)

                    onFinish.invoke()
                }

                override fun onFailure(
                    id: Message.Id,
                    error: WebimError<MessageStream.SendFileCallback.SendFileError>
                ) {
                    onError.invoke(error)

                    FileUtils.deleteFile(file)

                    onFinish.invoke()
                }
            })
    }

    companion object {
        /**
         * Page size for getNextMessages.
         */
        const val MESSAGES_LIMIT = 15
    }
}

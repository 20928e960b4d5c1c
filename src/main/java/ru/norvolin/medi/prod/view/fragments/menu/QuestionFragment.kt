/*
 * Shows a chat with a support operator. It reads messages through the WebimManager held by the
 * hosting MainActivity, sends typed text and picked files, and lets the user share or save
 * attachments. onCreate takes the manager. onCreateView builds the reversed message list, wires
 * the send, attach and scroll handlers, and calls initChat, which registers messageListener and
 * loads the history. Listener callbacks then keep the adapter in step, and reaching the oldest
 * loaded item requests the next page. A tap on an attachment stores selectedMessage, which both
 * saving paths and the permission callback later read.
 */
package ru.norvolin.medi.prod.view.fragments.menu

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.loader.ImageLoader

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

import ru.norvolin.medi.prod.R
import ru.norvolin.medi.prod.service.WebimManager
import ru.norvolin.medi.prod.utils.PermissionHelper
import ru.norvolin.medi.prod.view.Activity.MainActivity
import ru.norvolin.medi.prod.view.Adapters.MessageAdapter
import ru.norvolin.medi.prod.view.BaseMethods
import ru.norvolin.medi.prod.view.FileUtils
import ru.norvolin.medi.prod.view.fragments.ParentFragment
import ru.webim.android.sdk.Message
import ru.webim.android.sdk.MessageListener
import ru.webim.android.sdk.MessageStream

class QuestionFragment : ParentFragment(), UpdatedFragment {

    private lateinit var messagesAdapter: MessageAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var editQuestion: EditText
    private lateinit var imageSend: ImageView
    private lateinit var imageAttach: ImageView
    private lateinit var loader: ProgressBar

    private lateinit var downloadBtn: ImageButton

    /**
     * Assigned only in messageClickListener, so saveAttachment and the permission callback may run
     * only after an attachment tap; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var selectedMessage: Message
    /**
     * Stays null when the host is not a MainActivity; every chat call then goes through ?. and
     * does nothing, so the list stays empty and sends are skipped.
     */
    private var webimManager: WebimManager? = null

    companion object {
        /**
         * Tags the file-picker launch so onActivityResult can recognise its result.
         */
        const val OPEN_DOCUMENT_REQUEST_CODE = 2

        fun newInstance() =
            QuestionFragment()
    }

    /**
     * The callback handed to PermissionHelper saves the attachment of selectedMessage, continuing
     * the download that checkStoragePermission had to pause.
     */
    private val requestPermissionLauncher =
        PermissionHelper.getRequestPermissionLauncher(this) {
            saveAttachment(selectedMessage)
        }

    /**
     * Messages whose type is not in this list are dropped both when pages load (filteredMessages)
     * and when they arrive live (messageAdded).
     */
    private val supportedMessageTypes = arrayListOf(
        Message.Type.VISITOR,
        Message.Type.FILE_FROM_VISITOR,
        Message.Type.OPERATOR,
        Message.Type.FILE_FROM_OPERATOR
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (activity is MainActivity) {
            webimManager = (activity as MainActivity).webimManager
        } else {
            webimManager = null
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: View = inflater.inflate(R.layout.fragment_questions, container, false)

        // The adapter reports whether the tapped message is an image; images open in a viewer,
        // anything else goes straight to download.
        messagesAdapter = MessageAdapter() { message, isImage ->
            messageClickListener(
                message,
                isImage
            )
        }
        recyclerView = view.findViewById(R.id.rvList)
        val llm = LinearLayoutManager(mContext)
        // With reverseLayout, position 0 is drawn at the bottom, which is why messageAdded scrolls
        // to 0 to show the newest entry.
        llm.reverseLayout = true
        recyclerView.layoutManager = llm
        recyclerView.adapter = messagesAdapter

        editQuestion = view.findViewById(R.id.editQuestion)
        imageSend = view.findViewById(R.id.imageSend)
        imageSend.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Empty input is ignored, but whitespace-only text is sent as is; when offline the
                // alert is shown and the text stays in the field.
                if (editQuestion.text?.isNotEmpty() == true) {
                    if (!BaseMethods.hasConnection(mContext)) {
                        showAlertOffline()
                        return
                    }

                    sendMessage(editQuestion.text?.toString())
                    editQuestion.setText("")
                }
            }
        })

        imageAttach = view.findViewById(R.id.imageAttach)
        imageAttach.setOnClickListener {
            // Any openable file type may be picked; the chosen Uri comes back through
            // onActivityResult.
            val chooseFile = Intent(Intent.ACTION_GET_CONTENT)
            chooseFile.addCategory(Intent.CATEGORY_OPENABLE)
            chooseFile.type = "*/*"
            try {
                startActivityForResult(
                    chooseFile,
                    OPEN_DOCUMENT_REQUEST_CODE
                )
            } catch (anfe: ActivityNotFoundException) {
                // Thrown when no installed app handles ACTION_GET_CONTENT; with no context the
                // string is null and showErrorMessage shows nothing.
                showErrorMessage(context?.getString(R.string.file_chooser_not_found))
            }
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Because the layout is reversed, the last visible position matches lastItemIndex
                // when the oldest loaded message is on screen; this runs on each scroll state
                // change while that holds.
                if (llm.findLastVisibleItemPosition() == messagesAdapter.lastItemIndex){
                    getNextMessages()
                }
            }
        })
        loader = view.findViewById(R.id.pbLoader)
        // Runs after loader is assigned, because the loading callbacks call showLoader on that
        // lateinit field.
        initChat()
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes are ignored.
        if (resultCode == AppCompatActivity.RESULT_OK && requestCode == OPEN_DOCUMENT_REQUEST_CODE) {
            sendAttachment(data?.data)
        }
    }

    private fun messageClickListener(message: Message, isImage: Boolean) {
        this.selectedMessage = message
        if (isImage) {
            // Holds at most one URL; if the attachment has no URL the viewer receives an empty
            // list.
            var images: ArrayList<String> = ArrayList()
            message.attachment?.fileInfo?.url?.let {
                images.add(it)
            }

            val layout: View = LayoutInflater.from(requireContext())
                .inflate(R.layout.image_viewer_overview, null)
            val shareBtn: ImageButton = layout.findViewById(R.id.ibShare)
            downloadBtn = layout.findViewById(R.id.ibDownload)
            shareBtn.setOnClickListener {
                message.attachment?.fileInfo?.url?.let { url ->
                    shareImage(url)
                }
            }
            // Unlike the non-image path, this download does not go through checkStoragePermission
            // first.
            downloadBtn.setOnClickListener {
                message.attachment?.fileInfo?.let { fileInfo ->
                    fileInfo.url?.let {
                        saveAttachment(selectedMessage)
                    }
                }
            }
            // The overlay layout carries the share and download buttons over the image, and the
            // status bar stays visible.
            StfalconImageViewer.Builder<String>(
                requireContext(),
                images,
                object : ImageLoader<String> {
                    override fun loadImage(imageView: ImageView?, image: String?) {
                        Picasso.with(requireContext())
                            .load(image)
                            .placeholder(
                                requireContext().resources.getDrawable(R.drawable.st_spinner_ring_blue)
                            )
                            .into(imageView)
                    }
                }).withHiddenStatusBar(false).withOverlayView(layout).show()
        } else {
            // Non-image attachments are saved only after the storage permission check.
            checkStoragePermission()
        }
    }

    private fun saveAttachment(message: Message) {
        val url = message.attachment?.fileInfo?.url
        // File(it).name keeps only the last path segment, so a name such as "docs/a/report.pdf"
        // becomes "report.pdf"; if the result is empty, "." or "..", a minute-precision timestamp
        // (year-month-day-hour-minute) is used instead.
        var fileName = message.attachment?.fileInfo?.fileName?.let { File(it).name }
        val mimeType = message.attachment?.fileInfo?.contentType
        if(fileName==null || fileName.isEmpty() || fileName == "." || fileName == ".."){
            fileName = SimpleDateFormat(
                "yyyy-MM-dd-HH-mm",
                Locale.US
            ).format(System.currentTimeMillis())
        }
        // DownloadManager.Request throws IllegalArgumentException for non-HTTP(S) URIs; any
        // exception thrown while building or enqueueing ends in the error toast.
        try {
            val downloadManager = requireActivity().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
            val uri = Uri.parse(url)
            val request = DownloadManager.Request(uri)
            // Files of every MIME type are placed in the public Pictures directory under the
            // chosen name.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false)
                .setTitle(fileName)
                .setMimeType(mimeType)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_PICTURES,
                    File.separator + fileName
                )
            // If the service is null the enqueue is skipped, yet the start toast still appears.
            downloadManager?.enqueue(request)
            Toast.makeText(requireContext(), R.string.dm_message_download_start, Toast.LENGTH_SHORT)
                .show()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), R.string.dm_error_download, Toast.LENGTH_SHORT)
                .show()
        }
    }

    private fun shareImage(url: String) {
        val sendIntent: Intent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, url)
        sendIntent.type = "text/plain"

        // A chooser with no title lets the user pick the app that receives the URL as plain text.
        startActivity(Intent.createChooser(sendIntent, null))
    }


    private fun initChat() {
        // The listener is set before the history is loaded. messageAdded also calls initChat
        // again, which sets the listener and reloads the full history each time.
        webimManager?.setMessageTracker(messageListener)
        getAllMessages()
    }

    //=== Send Question =================================================================
    private fun sendMessage(message: String?) {
        // Null reaches here only when the EditText text is null.
        if (message == null) {
            return
        }
        webimManager?.sendMessage(message)
    }

    private fun sendAttachment(uri: Uri?) {
        // A missing context means the fragment is detached, so FileUtils cannot be called.
        if (uri == null || context == null) {
            return
        }
        // The picked content is copied into a local cached file. A null file or unknown MIME type
        // falls through to the selection-failed error below.
        val file: File? = FileUtils.saveCachedFile(requireContext(), uri)
        if (file != null) {
            val mimeType: String? = FileUtils.getMimeType(file)
            if (mimeType != null) {
                showLoader(true)
                // The offline alert does not stop the upload attempt; the loader shown above is
                // hidden only by the success callback.
                if (!BaseMethods.hasConnection(mContext)) {
                    showAlertOffline()
                }
                // Without a manager the file cannot be sent, so the selection error is shown
                webimManager?.let { manager ->
                    manager.sendAttachment(file, mimeType,
                        {
                            showLoader(false)
                        },
                        { error -> context?.let { handleSendFileError(it, error.errorType) } })
                    // Leaves before the generic error, which is reached only when a step above
                    // yielded null or there is no manager.
                    return
                }
            }
        }
        showErrorMessage(context?.getString(R.string.file_selection_failed))
    }

    private fun handleSendFileError(context: Context, sendFileError: MessageStream.SendFileCallback.SendFileError) {
        // UPLOADED_FILE_NOT_FOUND and every unlisted error share the unknown-failure text.
        val errorMessage: String? = when (sendFileError) {
            MessageStream.SendFileCallback.SendFileError.FILE_TYPE_NOT_ALLOWED -> context.getString(
                R.string.file_upload_failed_type)
            MessageStream.SendFileCallback.SendFileError.FILE_SIZE_EXCEEDED -> context.getString(
                R.string.file_upload_failed_size)
            MessageStream.SendFileCallback.SendFileError.FILE_NAME_INCORRECT -> context.getString(
                R.string.file_upload_failed_name)
            MessageStream.SendFileCallback.SendFileError.UNAUTHORIZED -> context.getString(
                R.string.file_upload_failed_unauthorized)
            MessageStream.SendFileCallback.SendFileError.UPLOADED_FILE_NOT_FOUND -> context.getString(
                R.string.file_upload_failed_unknown)
            else -> context.getString(
                R.string.file_upload_failed_unknown)
        }
        showErrorMessage(errorMessage)
    }


    //======================================================================================


    //=== Get data =====================================================================
    private fun getAllMessages() {
        // Clearing first keeps repeated initChat calls from adding the same messages twice.
        messagesAdapter.removeAllMessages()
        // The first callback shows the loader; the second hides it and adds the filtered messages.
        webimManager?.getAllMessages( {showLoader(true)},
            { messages ->
                showLoader(false)
                messagesAdapter.addMessages(filteredMessages(messages))
            }
        )
    }

    /**
     * Adds a further page to what is already shown, unlike getAllMessages, which clears the list
     * first.
     */
    private fun getNextMessages() {
        webimManager?.getNextMessages( { showLoader(true)},
            { messages ->
                showLoader(false)
                messagesAdapter.addMessages(filteredMessages(messages))
            }
        )
    }

    /**
     * Keeps the input order; an empty or fully unsupported list yields an empty result.
     */
    private fun filteredMessages(messages: List<Message>): List<Message> {
        val filteredMessages: MutableList<Message> = mutableListOf()
        messages.forEach { message ->
            if (supportedMessageTypes.contains(message.type)) {
                filteredMessages.add(message)
            }
        }
        return filteredMessages
    }

    //======================================================================================


    //=== Chat Listener ===================================================================
    private val messageListener: MessageListener = object : MessageListener {

        override fun messageAdded(before: Message?, message: Message) {
            if (supportedMessageTypes.contains(message.type)) {
                // Operator files are not inserted directly. About 500 ms later, on the main
                // thread, the whole history is reloaded through initChat.
                if (message.type == Message.Type.FILE_FROM_OPERATOR) {
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        initChat()
                    }, 500)
                } else {
                    messagesAdapter.addMessage(message)
                }
                // Scrolling and marking the chat read happen at once, even when the list is
                // reloaded later.
                recyclerView.scrollToPosition(0)
                webimManager?.setChatRead()
            }
        }

        override fun messageRemoved(message: Message) {
            messagesAdapter.removeMessage(message)
        }

        override fun messageChanged(from: Message, to: Message) {
            // && binds tighter than ||, so the row updates when an attachment first appears or the
            // text differs. For example, a change that only flips the status with the same text
            // and attachment is ignored.
            if (from.attachment == null && to.attachment != null || from.text != to.text) {
                messagesAdapter.updateMessage(from, to)
            }
        }

        override fun allMessagesRemoved() {
            messagesAdapter.removeAllMessages()
        }
    }

    //======================================================================================

    override fun onResume() {
        // The chat is started on every resume, before the superclass's onResume.
        webimManager?.startChat()
        super.onResume()
    }


    private fun showAlertOffline() {
        val menuDialog = AlertDialog.Builder(mContext)
            .setMessage(resources.getString(R.string.fragment_questions_alet_text_offline))
            .setTitle(resources.getString(R.string.error))
            .setCancelable(false)
            .setPositiveButton(resources.getString(R.string.main_alert_text_exit_okk)) { dialog, which ->
                dialog.cancel()
            }.create()
        menuDialog.show()
        // getButton returns the button only after show(), so the colour is set afterwards.
        menuDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(mContext, R.color.colorDarkishBlue))
    }

    private fun showErrorMessage(msg: String?) {
        // A null message, as when a string could not be read without a context, is dropped
        // silently.
        if (msg != null) {
            showAlert(
                msg,
                getString(R.string.common_text_ok),
            )
        }
    }

    /**
     * A user change triggers nothing here; the list is not reloaded.
     */
    override fun didChangedUser() {
    }


    private fun showLoader(show: Boolean) {
        if (show) {
            loader.visibility = View.VISIBLE
        } else {
            loader.visibility = View.GONE
        }
    }

    private fun checkStoragePermission() {
        val readStoragePermission =
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        // Only the read permission is checked, while both write and read are requested when it is
        // missing.
        if (readStoragePermission == PackageManager.PERMISSION_GRANTED) {
            saveAttachment(selectedMessage)
        } else {
            requestPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        }
    }

    /**
     * Connectivity changes trigger nothing; the offline check is made only when sending.
     */
    override fun didConnectedToInternet() {
    }

    override fun didDisconnectedFromInternet() {
    }

}

/*
 * Binds one chat Message to a list row whose layout holds both an operator bubble and a visitor
 * bubble, showing one bubble and hiding the other according to the message type. Each bind call
 * looks up the row's views, then a when on message.type sets the visibility, text and click
 * handlers of that bubble, and finally writes the formatted time, which every type gets. File
 * messages show either a loaded image or a file icon with a download button, and a tap on the
 * button goes to the listener. Rows are recycled, so the branches set visibility explicitly rather
 * than relying on what the layout or an earlier message left behind.
 */
package ru.norvolin.medi.prod.view.Adapters

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import ru.norvolin.medi.prod.R
import ru.norvolin.medi.prod.view.BaseMethods
import ru.webim.android.sdk.Message

/**
 * The listener receives the row's adapter position and whether the attachment was treated as an
 * image, and the caller decides what to do with the tap.
 */
class MessageViewHolder(val view: View, private val listener: (Int, Boolean) -> Unit): RecyclerView.ViewHolder(view) {
    fun bind(message: Message) {
        with(itemView) {
            // Views of the message item
            val llMessOperator = findViewById<ConstraintLayout>(R.id.llMessOperator)
            val llMessVisitor = findViewById<ConstraintLayout>(R.id.llMessVisitor)
            val ibDownloadOperatorMessageAttach = findViewById<ImageButton>(R.id.ibDownloadOperatorMessageAttach)
            val ibDownloadVisitorMessageAttach = findViewById<ImageButton>(R.id.ibDownloadVisitorMessageAttach)
            val textMessOperator = findViewById<TextView>(R.id.textMessOperator)
            val textMessVisitor = findViewById<TextView>(R.id.textMessVisitor)
            val operatorAttachmentContainer = findViewById<CardView>(R.id.operatorAttachmentContainer)
            val visitorAttachmentContainer = findViewById<CardView>(R.id.visitorAttachmentContainer)
            val ivOperatorFile = findViewById<ImageView>(R.id.ivOperatorFile)
            val ivVisitorFile = findViewById<ImageView>(R.id.ivVisitorFile)
            val ivOperatorAttachment = findViewById<ImageView>(R.id.ivOperatorAttachment)
            val ivVisitorAttachment = findViewById<ImageView>(R.id.ivVisitorAttachment)
            val textTime = findViewById<TextView>(R.id.textTime)

            // Attachments are never shown as images
            val isImage: (String) -> Boolean = { type -> false }
            // Only FILE_FROM_OPERATOR, FILE_FROM_VISITOR and VISITOR have their own branches, and
            // every other type falls through to the operator text layout below.
            when (message.type) {
                Message.Type.FILE_FROM_OPERATOR -> {
                    // If there is no attachment, file info or content type, the elvis operator
                    // gives false, so the row takes the file icon path.
                    val attachmentIsImage = message.attachment?.fileInfo?.contentType?.let { isImage(it) } ?: false
                    llMessOperator.visibility = View.VISIBLE
                    llMessVisitor.visibility = View.GONE

                    with(ibDownloadOperatorMessageAttach) {
                        // adapterPosition is read when the tap happens, not at bind time, so it
                        // gives the row's current position, or RecyclerView.NO_POSITION (-1) if
                        // the row is no longer bound.
                        setOnClickListener { listener.invoke(adapterPosition, attachmentIsImage) }
                    }

                    // The text is assigned even on the image path, where the text view is then
                    // hidden, so the view always holds the current message's text.
                    textMessOperator.text = message.text

                    if (attachmentIsImage) {
                        operatorAttachmentContainer.visibility = View.VISIBLE
                        textMessOperator.visibility = View.GONE

                        ivOperatorFile.visibility = View.GONE

                        // With no URL nothing is loaded, and the image view keeps whatever it
                        // showed before.
                        message.attachment?.fileInfo?.url?.let {
                            Picasso
                                .with(this@MessageViewHolder.view.context)
                                .load(it)
                                .placeholder(this.resources.getDrawable(R.drawable.st_spinner_ring_blue))
                                .into(ivOperatorAttachment)
                        }
                    } else {
                        ivOperatorFile.visibility = View.VISIBLE
                        textMessOperator.visibility = View.VISIBLE
                        operatorAttachmentContainer.visibility = View.GONE

                        // The download button is made visible only on this path, and the image
                        // path leaves its visibility unchanged.
                        ibDownloadOperatorMessageAttach.visibility = View.VISIBLE
                    }
                }
                Message.Type.FILE_FROM_VISITOR -> {
                    val attachmentIsImage = message.attachment?.fileInfo?.contentType?.let { isImage(it) } ?: false
                    llMessOperator.visibility = View.GONE
                    llMessVisitor.visibility = View.VISIBLE

                    // Same flow as the operator branch, mirrored onto the visitor views.
                    with(ibDownloadVisitorMessageAttach) {
                        setOnClickListener { listener.invoke(adapterPosition, attachmentIsImage) }
                    }

                    textMessVisitor.text = message.text

                    if (attachmentIsImage) {
                        visitorAttachmentContainer.visibility = View.VISIBLE
                        textMessVisitor.visibility = View.GONE
                        ivVisitorFile.visibility = View.GONE

                        message.attachment?.fileInfo?.url?.let {
                            Picasso
                                .with(this@MessageViewHolder.view.context)
                                .load(it)
                                .placeholder(this.resources.getDrawable(R.drawable.st_spinner_ring_blue))
                                .into(ivVisitorAttachment)
                        }
                    } else {
                        ivVisitorFile.visibility = View.VISIBLE
                        visitorAttachmentContainer.visibility = View.GONE

                        ibDownloadVisitorMessageAttach.visibility = View.VISIBLE
                        textMessVisitor.visibility = View.VISIBLE
                    }
                }
                // Plain visitor text hides both attachment containers and the download button,
                // since a recycled row may still show them from a file message.
                Message.Type.VISITOR -> {
                    llMessOperator.visibility = View.GONE
                    operatorAttachmentContainer.visibility = View.GONE
                    visitorAttachmentContainer.visibility = View.GONE
                    llMessVisitor.visibility = View.VISIBLE
                    ibDownloadVisitorMessageAttach.visibility = View.GONE

                    // Clearing the bubble's click handler means a plain text row does not react to
                    // taps.
                    llMessVisitor.setOnClickListener(null)

                    ivVisitorFile.visibility = View.GONE
                    textMessVisitor.visibility = View.VISIBLE

                    textMessVisitor.text = message.text
                }
                else -> {
                    // Operator text, and any type without its own branch, is drawn in the operator
                    // bubble with no attachment and no download button.
                    llMessOperator.visibility = View.VISIBLE
                    operatorAttachmentContainer.visibility = View.GONE
                    visitorAttachmentContainer.visibility = View.GONE
                    llMessVisitor.visibility = View.GONE
                    ibDownloadOperatorMessageAttach.visibility = View.GONE

                    llMessOperator.setOnClickListener(null)

                    ivOperatorFile.visibility = View.GONE
                    textMessOperator.visibility = View.VISIBLE

                    textMessOperator.text = message.text
                }

            }
            textTime.text = BaseMethods.getMessageTimeString(message.time)
        }
    }
}

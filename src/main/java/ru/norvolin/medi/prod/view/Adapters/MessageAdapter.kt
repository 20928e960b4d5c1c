package ru.norvolin.medi.prod.view.Adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.ListAdapter

import ru.norvolin.medi.prod.R
import ru.webim.android.sdk.Message

class MessageAdapter(private val listener: (Message, Boolean) -> Unit)
    : ListAdapter<Message, MessageViewHolder>(MessageDiff) {
    /**
     * Single messages go in at index 0, while batches are appended at the end in reverse order.
     */
    private val messages = mutableListOf<Message>()

    init {
        // The differ holds this one list from the start, so it never announces a first list on
        // its own and the explicit notify calls below are the only ones.
        submitList(messages)
    }

    /**
     * Both an empty list and a one-message list give 0.
     */
    val lastItemIndex: Int
        get() = if (messages.size > 0) messages.size - 1 else 0

    fun addMessages(messages: List<Message>) {
        val lastIndex = this.messages.size - 1
        this.messages.addAll(messages.reversed())
        // Every call passes the same list instance, which ListAdapter ignores, so the explicit
        // notify call is what updates the rows.
        submitList(this.messages)
        notifyItemRangeInserted(lastIndex + 1, messages.size)
    }

    fun addMessage(message: Message) {
        this.messages.add(0, message)
        submitList(this.messages)
        notifyItemInserted(0)
    }

    fun updateMessage(from: Message, to: Message) {
        // Matches by equals and takes only the first match; an unknown message leaves the list
        // unchanged.
        val oldIndex = this.messages.indexOf(from)
        if (oldIndex >= 0) {
            this.messages[oldIndex] = to
            submitList(this.messages)
            notifyItemChanged(oldIndex)
        }
    }

    fun removeMessage(message: Message) {
        val oldIndex = this.messages.indexOf(message)
        if (oldIndex >= 0) {
            this.messages.removeAt(oldIndex)
            submitList(this.messages)
            notifyItemRemoved(oldIndex)
        }
    }

    fun removeAllMessages() {
        messages.clear()
        submitList(messages)
        notifyDataSetChanged()
    }

    // The view holder reports a position; it is mapped to the message at that position
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MessageViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.item_message, parent, false),
        { position, state -> listener(getItem(position), state) }
    )

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        getItem(position)?.let {
            holder.bind(it)
        }
    }
}

package ru.norvolin.medi.prod.view.Adapters

import androidx.recyclerview.widget.DiffUtil
import ru.webim.android.sdk.Message

/**
 * Two messages are the same item when their client-side ids match, and have the same contents
 * when they are equal.
 */
object MessageDiff : DiffUtil.ItemCallback<Message>() {
    override fun areItemsTheSame(oldItem: Message, newItem: Message): Boolean {
        return oldItem.clientSideId == newItem.clientSideId
    }

    override fun areContentsTheSame(oldItem: Message, newItem: Message): Boolean {
        return oldItem == newItem
    }
}

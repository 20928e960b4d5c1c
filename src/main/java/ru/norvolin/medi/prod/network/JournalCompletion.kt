/*
 * Shares completed with sibling callbacks. Each success adds the id it receives, and the outer
 * success fires when the list's size matches all's. A failure empties the list before reporting.
 */
package ru.norvolin.medi.prod.network

class JournalCompletion(private val completed: ArrayList<Int>, private val all: ArrayList<*>, private val onComplete: JSONMethods.OnCompleteVoid): JSONMethods.OnCompleteInt {

    override fun onSuccess(id: Int) {
        completed.add(id)
        if (completed.size == all.size) {
            onComplete.onSuccess()
        }
    }

    override fun onFail(error: Int) {
        completed.clear()
        onComplete.onFail(error)
    }
}

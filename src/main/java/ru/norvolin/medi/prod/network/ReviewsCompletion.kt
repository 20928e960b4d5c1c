/*
 * Tracks one review request inside a batch sharing completed. Success adds the constructor id, and
 * the combined success fires when the shared count equals all's size.
 */
package ru.norvolin.medi.prod.network

class ReviewsCompletion(private val completed: ArrayList<Int>, private val id: Int, private val all: ArrayList<*>, private val onComplete: JSONMethods.OnCompleteVoid): JSONMethods.OnCompleteInt {

    override fun onSuccess(completedId: Int) {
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

/*
 * Void-result member of a batch sharing completed. Success adds the constructor id and fires the
 * outer success once completed matches all's size.
 */
package ru.norvolin.medi.prod.network

class ScheduleCompletion(private val completed: ArrayList<Int>, private val onComplete: JSONMethods.OnCompleteVoid, private val id: Int, private val all: ArrayList<*>) : JSONMethods.OnCompleteVoid {
    override fun onFail(error: Int) {
        completed.clear()
        onComplete.onFail(error)
    }

    override fun onSuccess() {
        completed.add(id)
        if (completed.size == all.size) {
            onComplete.onSuccess()
        }
    }
}

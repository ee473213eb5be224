// Stand-in for Play Core's tasks (not served here): a task that is already complete.
package com.google.android.play.core.tasks

class Task<T> internal constructor(private val value: T?, val isSuccessful: Boolean) {
    val result: T
        get() = value ?: throw IllegalStateException("Task failed")

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }

    companion object {
        fun <T> forResult(value: T): Task<T> = Task(value, true)
    }
}

interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

/*
 * Runs onPreExecute, then doInBackground on the chosen dispatcher, then onPostExecute or
 * onCancelled, all inside one coroutine on the main dispatcher. status goes PENDING to RUNNING
 * when execute is called and to FINISHED after the last callback. cancel only sets a flag that
 * each step checks.
 */
package org.calnolin.common

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The class allows you to execute a task on a background thread and publish results on the UI thread without the need for using handlers and threading.
 * The inner implementation is based on Kotlin coroutines and executes a task in a thread from the given CoroutineDispatcher.
 */
abstract class CoroutinesAsyncTask<Params, Progress, Result>(var dispatcher: CoroutineDispatcher = Dispatchers.IO) : CoroutineScope, AutoCloseable {
    /**
     * Main plus a fresh Job: every launch runs its callbacks on the main thread, and close cancels
     * them all through this one Job.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main + Job()

    /**
     * Stays null if the task was cancelled before doInBackground ran, so onCancelled may receive
     * null.
     */
    var bgResult: Result? = null

    /**
     * Atomic so a flag set on one thread is seen by checks on the main thread.
     */
    private val _isCancelled = AtomicBoolean(false)

    @Suppress("LeakingThis")
    var status: Status = Status.PENDING

    enum class Status {
        /**
         * The task has not been executed yet.
         */
        PENDING,

        /**
         * The task is running.
         */
        RUNNING,

        /**
         * [CoroutinesAsyncTask.onPostExecute] has finished.
         */
        FINISHED
    }

    protected abstract fun doInBackground(vararg params: Params?): Result

    private fun executeTask(vararg params: Params) {
        if (isCancelled()) return

        // Checked before launch, so a second execute throws at once; a cancelled task returns
        // early and stays PENDING.
        status = when (status) {
            Status.PENDING -> Status.RUNNING
            else -> {
                when (status) {
                    Status.RUNNING -> throw IllegalStateException("Cannot execute task: the task is already running.")
                    Status.FINISHED -> throw IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)")
                    else -> Unit
                }
                Status.RUNNING
            }
        }

        launch {
            printLog("onPreExecute started")
            if (!isCancelled()) onPreExecute()
            printLog("onPreExecute finished")

            if (!isCancelled()) {
                bgResult = withContext(dispatcher) { doInBackground(*params) }
                printLog("doInBackground finished")
            }

            // Cancelling during doInBackground does not stop it; the flag just routes its result
            // here.
            if (isCancelled()) onCancelled(bgResult)
            else onPostExecute(bgResult)

            status = Status.FINISHED
        }.invokeOnCompletion { e ->
            if (e != null) printLog("failed with an exception: ${e.message}.")
        }
    }

    private fun printLog(msg: String) {
        Timber.d(msg)
    }

    open fun onPreExecute() = Unit

    open fun onPostExecute(result: Result?) = Unit

    open fun onCancelled(result: Result?) = Unit

    open fun onProgressUpdate(vararg values: Progress?) = Unit

    fun publishProgress(vararg progress: Progress?) {
        // Runs later on the main dispatcher and is dropped if the task is cancelled by then.
        launch {
            if (!isCancelled()) {
                onProgressUpdate(*progress)
            }
        }
    }

    fun cancel(mayInterruptIfRunning: Boolean): Boolean = when {
        // Returns false if already finished or cancelled; a RUNNING task is only flagged, not
        // interrupted.
        status != Status.FINISHED && !isCancelled() -> {
            _isCancelled.set(true)
            printLog("Task has been cancelled.")
            true
        }
        else -> false
    }

    override fun close() {
        // Cancelling the Job aborts launched coroutines, so if one is pending, neither final
        // callback runs and status stays RUNNING.
        if (coroutineContext[Job]?.isActive != false) {
            coroutineContext[Job]?.cancel(null)
        }
    }

    fun isCancelled(): Boolean = _isCancelled.get()

    fun execute(vararg params: Params): CoroutinesAsyncTask<Params, Progress, Result> {
        executeTask(*params)
        return this
    }
}

package com.elvarex.cloudstream3.utils

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object Coroutines {
    /** Runs [work] on an IO coroutine; a failure is logged instead of crashing the app. */
    fun ioSafe(work: suspend CoroutineScope.() -> Unit): Job =
        CoroutineScope(Dispatchers.IO).launch {
            try {
                work()
            } catch (t: Throwable) {
                Log.e("Coroutines", "ioSafe failed", t)
            }
        }
}

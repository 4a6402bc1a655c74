package com.dalnonor.manifest

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Takes a step counter reading in the background on each periodic run. */
class StepCounterWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val latch = CountDownLatch(1)
        try {
            StepTracker.readOnce(applicationContext) { _, _ -> latch.countDown() }
            // This waits longer than readOnce's 3.5 s timeout, so the fallback callback normally
            // arrives first. The work always reports success.
            latch.await(5, TimeUnit.SECONDS)
        } catch (e: Exception) {
            // Ignored; the next run reads again.
        }
        return Result.success()
    }
}

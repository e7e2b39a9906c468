/*
 * Runs a periodic background job that first checks for app updates, then runs the board
 * notification check; schedule enqueues it under one unique name and needs a network connection.
 */
package de.ixlaria.app.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import de.ixlaria.app.ServiceLocator
import java.util.concurrent.TimeUnit

/** Background poll (~15 min) so notifications fire while the app is closed. */
class NotifyWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // runCatching swallows any failure here, so the notification check still runs.
        runCatching { ServiceLocator.updates.checkInBackground() } // in-app update banner (silent)
        return try {
            ServiceLocator.notifier.check()
            Result.success()
        } catch (e: Exception) {
            // Any exception from the check asks WorkManager to retry the run later.
            Result.retry()
        }
    }

    companion object {
        fun schedule(context: Context) {
            val req = PeriodicWorkRequestBuilder<NotifyWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves an existing schedule in place, so repeated calls do not restart it.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "board-notify", ExistingPeriodicWorkPolicy.KEEP, req
            )
        }
    }
}

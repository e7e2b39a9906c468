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

/** Hintergrund-Abgleich der Vereinsdaten (alle 6 h, im Takt des WebMirror). */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        if (ServiceLocator.club.refresh()) Result.success() else Result.retry()

    companion object {
        fun schedule(context: Context) {
            val req = PeriodicWorkRequestBuilder<SyncWorker>(6, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "club-sync", ExistingPeriodicWorkPolicy.KEEP, req
            )
        }
    }
}

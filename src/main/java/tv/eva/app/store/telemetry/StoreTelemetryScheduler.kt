/*
 * Enqueues telemetry delivery with WorkManager under two unique names. A one-time run starts as
 * soon as a network is connected, and a periodic run every 15 minutes re-attempts delivery of
 * whatever remains. Both share the same network constraint and 30-second exponential backoff.
 */
package tv.eva.app.store.telemetry

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object StoreTelemetryScheduler {
    /**
     * Shared unique name; the periodic request appends "_recovery" to it.
     */
    private const val WORK = "eva_store_telemetry_delivery_v2"

    fun schedule(context: Context) {
        val request = OneTimeWorkRequest.Builder(StoreTelemetryWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        val workManager = WorkManager.getInstance(context.applicationContext)
        // KEEP leaves an already pending or running delivery in place, so repeated schedule calls
        // collapse into one run.
        workManager.enqueueUniqueWork(WORK, ExistingWorkPolicy.KEEP, request)
        // KEEP means only the first call creates the periodic work; later calls leave its existing
        // period untouched.
        workManager.enqueueUniquePeriodicWork(
            "${WORK}_recovery",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(StoreTelemetryWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        )
    }
}

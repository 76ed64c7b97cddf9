package tv.eva.app.store.telemetry

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object StoreUpdateBatchScheduler {
    private const val WORK = "eva_store_update_batch_delivery_v1"

    fun schedule(context: Context) {
        val request = OneTimeWorkRequest.Builder(StoreUpdateBatchWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // KEEP leaves a queued or running delivery untouched; it retries while revisions stay pending.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(WORK, ExistingWorkPolicy.KEEP, request)
    }
}

/*
 * Posts an "update available" notification for a store app, and tapping it opens this app's own
 * launcher activity. `showUpdate` first creates the channel, then checks the runtime permission
 * and the user's switch through `canNotify`. It then builds an immutable `PendingIntent` and posts
 * under an id taken from the app's package name. `requestPermission` only asks on Android 13 and
 * later. The answer arrives at the activity's permission callback with the code
 * `NOTIFICATION_PERMISSION_REQUEST`.
 */
package tv.eva.app.store.notifications

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import tv.eva.app.store.model.StoreApp

class StoreNotificationManager(private val context: Context) {
    /**
     * Every call except the permission request goes through the application context.
     */
    private val appContext = context.applicationContext

    fun ensureChannel() {
        // Notification channels exist only from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Обновления Eva Store",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Уведомления о новых версиях установленных приложений"
            }
        )
    }

    fun canNotify(): Boolean {
        // On API 33 and later a missing `POST_NOTIFICATIONS` grant blocks posting. Below that,
        // only the user's app-level switch checked on the return line matters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(appContext).areNotificationsEnabled()
    }

    fun requestPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The line-46 guard keeps this platform call to versions that have the runtime
            // permission.
            activity.requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                NOTIFICATION_PERMISSION_REQUEST
            )
        }
    }

    fun showUpdate(app: StoreApp): Boolean {
        ensureChannel()
        if (!canNotify()) return false
        // If the package has no launcher activity, a bare intent aimed at this package is used
        // instead.
        val launchIntent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
            ?.apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }
            ?: Intent().setPackage(appContext.packageName)
        // Every notification carries the same intent, so the package-name hash as request code
        // keeps one `PendingIntent` per app. `FLAG_IMMUTABLE` states the mutability that newer
        // Android versions require.
        val pending = PendingIntent.getActivity(
            appContext,
            app.packageName.hashCode(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(appContext.applicationInfo.icon)
            .setContentTitle("Доступно обновление: ${app.name}")
            .setContentText("Новая версия ${app.version.name} доступна в Eva Store")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        return try {
            // The same hash as notification id makes a later update for the same app replace its
            // earlier notification. A `SecurityException`, for example when permission is revoked
            // after the check, returns false instead of crashing.
            NotificationManagerCompat.from(appContext).notify(app.packageName.hashCode(), notification)
            true
        } catch (_: SecurityException) {
            false
        }
    }

    companion object {
        const val CHANNEL_ID = "eva_store_updates"
        const val NOTIFICATION_PERMISSION_REQUEST = 7317
    }
}

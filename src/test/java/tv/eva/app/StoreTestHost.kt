package tv.eva.app

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import tv.eva.stubs.StoreStandInServer

/**
 * What the TV and the store server give the app in every test: the stand-in server on localhost (the server
 * setting points at it), WorkManager, free storage, and Android's side of an install.
 */
class StoreTestHost : ExternalResource() {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        StoreStandInServer.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG).setExecutor(SynchronousExecutor()).build(),
        )
        ShadowStatFs.registerStats(context.filesDir, 1_000_000, 500_000, 500_000)
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
    }

    override fun after() {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        StoreStandInServer.stop()
    }

    /** Runs the main looper until [condition] holds; fails after [timeoutMs]. */
    fun await(timeoutMs: Long, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Android installs [apk] as the user's confirmation and the package installer would. */
    fun install(apk: File) {
        val pm = context.packageManager
        val info = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_ACTIVITIES or PackageManager.GET_SIGNING_CERTIFICATES)!!
        info.applicationInfo!!.sourceDir = apk.path
        info.applicationInfo!!.publicSourceDir = apk.path
        val activities = info.activities
        info.activities = null
        shadowOf(pm).installPackage(info)
        activities?.firstOrNull()?.let { activity: ActivityInfo ->
            val component = android.content.ComponentName(info.packageName, activity.name)
            shadowOf(pm).addOrUpdateActivity(activity)
            shadowOf(pm).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
                addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
            })
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Installs the stand-in's APK of [packageName] at [versionCode]. */
    fun install(packageName: String, versionCode: Long) = install(StoreStandInServer.apk(packageName, versionCode))
}

package tv.eva.app

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.eva.app.store.install.StoreInstaller
import tv.eva.app.store.notifications.StoreNotificationManager
import tv.eva.app.store.repository.StorePreferences
import tv.eva.app.store.telemetry.StoreTelemetry
import tv.eva.app.store.ui.StoreInteractionSound
import tv.eva.app.store.ui.StoreScreen
import tv.eva.app.store.ui.StoreViewModel
import tv.eva.app.store.ui.StoreViewModelFactory
import tv.eva.app.store.updates.StoreUpdateChecker

class MainActivity : ComponentActivity() {
    private val viewModel: StoreViewModel by viewModels { StoreViewModelFactory(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                StoreScreen(viewModel, onClose = ::finish)
            }
        }
        // A recreated activity (rotation, configuration change) does not start the store again.
        if (savedInstanceState == null) startUp()
    }

    private fun startUp() {
        val preferences = StorePreferences(this)
        StoreInteractionSound.enabled = preferences.interfaceSoundsEnabled
        if (preferences.globalNotificationsEnabled) StoreNotificationManager(this).requestPermission(this)
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { EvaStorageCleanup.cleanupOnStartup(this@MainActivity) }
            StoreTelemetry.recordClientSeenIfDue(this@MainActivity)
            StoreTelemetry.reconcilePendingInstall(this@MainActivity)
            if (preferences.automaticChecksEnabled) checkUpdates()
        }
    }

    /**
     * The check reads the catalog from the network and fails with neither network nor cache; a
     * failed background check is skipped until the next start.
     */
    private fun checkUpdates() {
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { StoreUpdateChecker.checkNow(this@MainActivity, notify = true) }
        }
    }

    @Deprecated("Deprecated in ComponentActivity")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        when (requestCode) {
            // The installer asked for storage while handing over a ready APK (Android 6); once
            // granted, the same install runs again.
            StoreInstaller.LEGACY_STORAGE_PERMISSION_REQUEST -> if (granted) {
                val state = viewModel.state.value
                val app = state.apps.firstOrNull { it.id == state.downloadState.appId } ?: state.selectedApp
                if (app != null) viewModel.installOrUpdate(this, app)
            }
            // Notifications that could not be shown before the grant are retried by a new check.
            StoreNotificationManager.NOTIFICATION_PERMISSION_REQUEST ->
                if (granted && StorePreferences(this).automaticChecksEnabled) checkUpdates()
        }
    }
}

package tv.eva.app.store.updates

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.eva.app.MainActivity
import tv.eva.app.RealSigningInfoShadow
import tv.eva.app.ShadowMemoryMappedFileDataSource
import tv.eva.app.StoreTestHost
import tv.eva.app.store.api.StoreApi
import tv.eva.app.store.notifications.StoreNotificationManager
import tv.eva.app.store.repository.StorePreferences

private const val KADR = "tv.standin.kadr"

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMemoryMappedFileDataSource::class, RealSigningInfoShadow::class])
class StoreUpdateCheckTest {
    @get:Rule val host = StoreTestHost()

    /**
     * Getters, so each read asks again; posted lists only notifications still showing, so
     * cancelAll empties it.
     */
    private val manager get() = host.context.getSystemService(NotificationManager::class.java)!!
    private val posted get() = shadowOf(manager).allNotifications
    private val preferences get() = StorePreferences(host.context)

    private fun grant() = shadowOf(host.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    private fun check() = StoreUpdateChecker.checkNow(host.context, notify = true)

    /**
     * Starting MainActivity posts Kadr's update, and the loop idles the main looper for up to 20
     * seconds until it does. A later check still finds the update but posts nothing more.
     */
    @Test fun startNotifiesAnUpdateOnce() {
        host.install(KADR, 3)
        grant()
        ActivityScenario.launch(MainActivity::class.java).use {
            val deadline = System.currentTimeMillis() + 20_000
            while (posted.isEmpty() && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        assertEquals("Доступно обновление: Кадр Плеер", posted.single().extras.getString(Notification.EXTRA_TITLE))
        assertTrue(posted.single().smallIcon != null)
        assertNotNull(manager.getNotificationChannel(StoreNotificationManager.CHANNEL_ID))
        manager.cancelAll()
        assertEquals(StoreUpdateChecker.Result(1, 1), check())
        assertTrue(posted.isEmpty())
    }

    @Test fun noNotificationWhenOffOrNotPermittedAndVersionClearedOnceCurrent() {
        host.install(KADR, 3)
        // Before the permission is granted, the update is found but nothing is posted.
        assertEquals(StoreUpdateChecker.Result(1, 1), check())
        grant()
        // Each switch is turned off for one check and then back on, so only one of them blocks at
        // a time.
        for (off in listOf<(Boolean) -> Unit>(
            { preferences.globalNotificationsEnabled = it }, { preferences.setAppNotificationsEnabled(KADR, it) }, { shadowOf(manager).setNotificationsEnabled(it) },
        )) {
            off(false)
            check()
            off(true)
        }
        assertTrue(posted.isEmpty())
        // Blocked checks record no version, so the next allowed check still notifies.
        assertEquals(0L, preferences.lastNotifiedVersionCode(KADR))
        check()
        // One notification is posted, and version 4 is recorded as notified.
        assertEquals(4L to 1, preferences.lastNotifiedVersionCode(KADR) to posted.size)
        host.install(KADR, 4)
        // With Kadr at 4 nothing is pending, and the record goes back to 0.
        assertEquals(StoreUpdateChecker.Result(0, 1), check())
        assertEquals(0L, preferences.lastNotifiedVersionCode(KADR))
    }

    @Test fun remainingApiCalls() {
        val api = StoreApi()
        val update = api.checkUpdate(KADR, 3)
        assertEquals(listOf(true, true, KADR, 4L), listOf(update.found, update.update, update.latest?.packageName, update.latest?.version?.code))
        val current = api.checkUpdate(KADR, 4)
        assertEquals(listOf(true, false), listOf(current.found, current.update))
        val unknown = api.checkUpdate("tv.standin.unknown", 1)
        assertEquals(listOf(false, false, null), listOf(unknown.found, unknown.update, unknown.latest))
        assertEquals("home", api.getBanner("home").getString("placement"))
        assertTrue(api.claimBanner("home", "campaign", "installation", 2).getBoolean("accepted"))
        assertFalse(JSONObject(api.getAdvertisingPolicyRaw()).getBoolean("ads_enabled"))
    }
}

/*
 * Checks StoreApkValidator, StoreSignaturePreflight, StoreSignaturePolicy and StoreCompatibility
 * against APKs and cards served by StoreStandInServer. validate takes a downloaded file and its
 * catalog card and throws an IOException with a user-facing message when the hash, package,
 * version, ABI or installed version don't fit. It throws StoreApkSignatureConflict when the
 * signers provably differ from the installed app's. When signers can't be read or a claimed
 * lineage can't settle the question, the result is UNAVAILABLE or a distinct message, never a
 * conflict. The shadows let Robolectric read real APK files and their signing info.
 */
package tv.eva.app.store.install

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import java.io.File
import java.io.IOException
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.eva.app.RealSigningInfoShadow
import tv.eva.app.ShadowMemoryMappedFileDataSource
import tv.eva.app.StoreTestHost
import tv.eva.app.store.install.StoreSignatureVerdict.*
import tv.eva.app.store.installed.StoreCompatibility
import tv.eva.app.store.model.StoreApp
import tv.eva.app.store.repository.StoreRepository
import tv.eva.stubs.StoreStandInServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMemoryMappedFileDataSource::class, RealSigningInfoShadow::class])
class StoreApkValidatorTest {
    @get:Rule val host = StoreTestHost()
    private val ctx get() = host.context
    private val pm get() = ctx.packageManager
    /**
     * The lineage assertions below hold with installed volna 1 signed by k1 and its next release
     * by k2.
     */
    private val k1 by lazy { StoreStandInServer.release(2).signers.single() }
    private val k2 by lazy { StoreStandInServer.release(6).signers.single() }

    private fun card(id: Long) = StoreRepository(ctx).loadApp(id)
    private fun apk(pkg: String, code: Long) = StoreStandInServer.apk(pkg, code)
    /**
     * Rewrites the card's SHA-256, and optionally its version code, to describe the given file, so
     * a test gets past the hash check to reach the later checks.
     */
    private fun StoreApp.withApk(file: File, code: Long = version.code) =
        copy(version = version.copy(code = code, sha256 = StoreApkIntegrity.sha256(file)))
    /**
     * Returns the message of the IOException that validate must throw; if validate returns
     * normally, the test fails.
     */
    private fun refusal(file: File, app: StoreApp) =
        assertThrows(IOException::class.java) { StoreApkValidator.validate(ctx, file, app) }.message

    @Test fun refusesAnApkTheCardDoesNotDescribe() {
        val kadr = card(2)
        val kadr3 = apk("tv.standin.kadr", 3)
        StoreApkValidator.validate(ctx, apk("tv.standin.kadr", 4), kadr)
        // The v3 file also differs in version, yet the SHA-256 message wins, so the hash is
        // compared before package and version.
        assertEquals("SHA-256 APK не совпадает с карточкой. Обновите каталог и повторите загрузку.", refusal(kadr3, kadr))
        // An empty card hash is refused with its own message rather than reported as a mismatch.
        assertEquals("В карточке отсутствует корректный SHA-256 APK. Обновите каталог.", refusal(kadr3, kadr.copy(version = kadr.version.copy(sha256 = ""))))
        val mismatch = "Пакет или версия APK не совпадает с карточкой. Обновите каталог."
        // With the hash made to match, the v3 file still fails, because its version code 3 differs
        // from the card's 4.
        assertEquals(mismatch, refusal(kadr3, kadr.withApk(kadr3)))
        // A package mismatch gives the same message as a version mismatch.
        assertEquals(mismatch, refusal(apk("tv.standin.efir", 2), card(1).copy(packageName = "tv.standin.kadr")))
        // The message goes on to list the device's ABIs after "Устройство: ".
        assertTrue(refusal(apk("tv.standin.peredacha", 5), card(5))!!.startsWith("APK для x86_64. Устройство: "))
        // Android answers without the APK's signers: not a key conflict, a message of its own
        val copy = apk("tv.standin.kadr", 4).copyTo(File(ctx.filesDir, "kadr.apk"))
        // The override is keyed by path, so only the copy loses its signers and the served file
        // keeps its real archive info.
        shadowOf(pm).setPackageArchiveInfo(copy.path, PackageInfo().apply {
            packageName = "tv.standin.kadr"; longVersionCode = 4
            applicationInfo = ApplicationInfo().apply { minSdkVersion = 21; targetSdkVersion = 34 }
        })
        assertEquals("Не удалось прочитать подпись APK. Это не подтверждает конфликт ключей. Повторите загрузку.", refusal(copy, kadr))
        // the SDK rules applied to the APK's own minSdk and targetSdk
        assertEquals("Требуется Android API 36 или новее. На устройстве API 35.", StoreCompatibility.reason(35, listOf("x86"), 36, 34, emptyList()))
        assertTrue(StoreCompatibility.reason(35, listOf("x86"), 21, 23, emptyList()).endsWith("Требуется target API 24 или новее."))
    }

    @Test fun comparesTheSignersWithTheInstalledApp() {
        // With kadr 4 installed, a v3 APK is a downgrade and is refused with that message.
        host.install("tv.standin.kadr", 4)
        val kadr3 = apk("tv.standin.kadr", 3)
        assertEquals("На устройстве установлена более новая версия приложения.", refusal(kadr3, card(2).withApk(kadr3, 3)))
        host.install("tv.standin.efir", 1)
        // efir 1 and efir 2 share a signer, so validation passes.
        StoreApkValidator.validate(ctx, apk("tv.standin.efir", 2), card(1))
        host.install("tv.standin.volna", 1)
        assertThrows(StoreApkSignatureConflict::class.java) { StoreApkValidator.validate(ctx, apk("tv.standin.volna", 2), card(6)) }
        // an installed app whose signers Android does not give
        shadowOf(pm).installPackage(PackageInfo().apply {
            packageName = "tv.standin.kinozal.mod"; longVersionCode = 11; applicationInfo = ApplicationInfo().apply { packageName = "tv.standin.kinozal.mod" }
        })
        assertEquals("Не удалось прочитать подпись установленного приложения. Конфликт ключей не подтвержден. Повторите попытку.",
            refusal(apk("tv.standin.kinozal.mod", 12), card(3)))
    }

    @Test fun aRotatedKeyMatchesOnlyThroughAVerifiedLineage() {
        host.install("tv.standin.volna", 1)
        val sha = StoreApkIntegrity.sha256(apk("tv.standin.volna", 2))
        // Builds metadata for volna with k2 as its current signer, varying only the lineage, its
        // verified and complete flags, and the APK hash the metadata is bound to; the other
        // arguments stay fixed.
        fun preflight(lineage: List<String>, verified: Boolean, complete: Boolean, apkSha: String = sha) =
            StoreSignaturePreflight.check(pm, "tv.standin.volna", sha, StoreSigningMetadata(1, "verified", "apksig", apkSha, listOf(k2), true,
                "single", lineage, verified, complete, 21, 99))
        // A verified lineage naming the installed k1 matches even when incomplete. A complete
        // lineage without k1 is a mismatch, and an incomplete one is undecided.
        assertEquals(MATCH, preflight(listOf(k1, k2), verified = true, complete = false))
        assertEquals(MISMATCH, preflight(listOf(k2), verified = true, complete = true))
        assertEquals(UNAVAILABLE, preflight(listOf(k2), verified = true, complete = false))
        assertEquals(UNAVAILABLE, preflight(emptyList(), verified = false, complete = false))
        // Metadata bound to release 2's hash doesn't apply to this file, even with a verified,
        // complete lineage holding k1.
        assertEquals(UNAVAILABLE, preflight(listOf(k1, k2), true, true, apkSha = StoreStandInServer.release(2).sha256))
        // the stand-in's cards: no lineage claimed for volna v2 (its APK's own signers decide), efir v2 signed alike
        assertEquals(UNAVAILABLE, StoreSignaturePreflight.check(pm, "tv.standin.volna", sha, card(6).version.signing))
        host.install("tv.standin.efir", 1)
        assertEquals(MATCH, StoreSignaturePreflight.check(pm, "tv.standin.efir", card(1).version.sha256, card(1).version.signing))

        // the same rules for the signers Android reports of an APK
        val installed = StoreSigningInfo.signers(StoreSigningInfo.installed(pm, "tv.standin.volna"))
        // Passes the facts Android gives for an APK (current signers, rotation history, the
        // multiple-signers flag and the past-signers flag) through the same compare.
        fun platform(current: Set<String>, history: List<String>, multiple: Boolean = false, hasPast: Boolean = false) =
            StoreSignaturePolicy.compare(StoreSigningInfo.platformSigners(current, history, multiple, hasPast), installed)
        assertEquals(MATCH, platform(setOf(k2), listOf(k1, k2), hasPast = true))
        assertEquals(MISMATCH, platform(setOf(k2), listOf(k2)))
        // The history names k1 without the past-signers flag, the flag is set with no such
        // history, or k1 is current while the history ends in k2. These inconsistent reports give
        // UNAVAILABLE, not MISMATCH.
        assertEquals(UNAVAILABLE, platform(setOf(k2), listOf(k1, k2)))
        assertEquals(UNAVAILABLE, platform(setOf(k2), listOf(k2), hasPast = true))
        assertEquals(UNAVAILABLE, platform(setOf(k1), listOf(k1, k2), hasPast = true))
        // With k1 installed, two current signers and no history give MISMATCH.
        assertEquals(MISMATCH, platform(setOf(k1, k2), emptyList(), multiple = true))
    }
}

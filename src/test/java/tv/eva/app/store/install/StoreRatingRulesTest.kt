/*
 * Tests who may rate an installed app. StoreRatingPolicy.evaluate decides, from a package and its
 * signer set, whether rating is allowed and which signer the StoreRatingInstallation proof names.
 * StoreRatingAccess.check reads the installed app and compares it with the card's signing data. It
 * can add the version code and the installed APK's SHA-256 to the proof. RateAppResponse sends a
 * rating and, on a 403 for a proof without a hash, sends it again with one. StoreStandInServer
 * records the accepted ratings by installation id.
 */
package tv.eva.app.store.install

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.eva.app.RealSigningInfoShadow
import tv.eva.app.ShadowMemoryMappedFileDataSource
import tv.eva.app.StoreTestHost
import tv.eva.app.store.api.StoreApiException
import tv.eva.app.store.install.StoreRatingPolicy.EVA_TV_PACKAGE
import tv.eva.app.store.install.StoreRatingPolicy.EVA_TV_PRO_PACKAGE
import tv.eva.app.store.install.StoreRatingPolicy.EVA_TV_SIGNER
import tv.eva.app.store.repository.StoreRepository
import tv.eva.app.store.telemetry.StoreTelemetry
import tv.eva.app.store.ui.RateAppResponse
import tv.eva.app.store.ui.StoreViewModel
import tv.eva.stubs.StoreStandInServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMemoryMappedFileDataSource::class, RealSigningInfoShadow::class])
class StoreRatingRulesTest {
    @get:Rule val host = StoreTestHost()
    /**
     * A well-formed 64-character hex digest that matches no signer the tests install.
     */
    private val other = "a".repeat(64)

    @Test fun policyNeedsTheProtectedSignerCurrentOrInItsRotationHistory() {
        fun allowed(pkg: String, set: StoreSignerSet?) = StoreRatingPolicy.evaluate(pkg, set)
        // The protected package signed by its known signer gets a proof that names that signer.
        assertEquals(EVA_TV_SIGNER, allowed(EVA_TV_PACKAGE, StoreSignerSet(setOf(EVA_TV_SIGNER))).installation?.signerSha256)
        assertFalse(allowed(EVA_TV_PACKAGE, StoreSignerSet(setOf(other))).allowed)
        // The known signer doesn't carry over to the pro package.
        assertFalse(allowed(EVA_TV_PRO_PACKAGE, StoreSignerSet(setOf(EVA_TV_SIGNER))).allowed)
        // Rotated away from the known signer: it stays in the history, and the grant names it.
        val rotated = allowed(EVA_TV_PACKAGE, StoreSignerSet(setOf(other), setOf(EVA_TV_SIGNER, other)))
        assertEquals(StoreRatingInstallation(EVA_TV_PACKAGE, EVA_TV_SIGNER, setOf(other)), rotated.installation)
        // The protected package is refused when another current signer sits beside the known one.
        assertFalse(allowed(EVA_TV_PACKAGE, StoreSignerSet(setOf(EVA_TV_SIGNER, other))).allowed)
        // Any other package: granted with its lowest current signer, every signer sent along.
        val several = allowed("tv.standin.efir", StoreSignerSet(setOf(other, "0".repeat(64))))
        assertEquals(StoreRatingInstallation("tv.standin.efir", "0".repeat(64), setOf(other, "0".repeat(64))), several.installation)
        // A missing or empty signer set denies with the fixed USER_MESSAGE.
        for (denied in listOf(allowed("tv.standin.efir", null), allowed("tv.standin.efir", StoreSignerSet(emptySet())))) {
            assertEquals(StoreRatingEligibility(false, StoreRatingPolicy.USER_MESSAGE), denied)
        }
    }

    @Test fun accessDeniesAProvenMismatchAndHashesTheApkOnlyWhenAsked() {
        val ctx = host.context
        val repository = StoreRepository(ctx)
        host.install("tv.standin.efir", 2)
        val efir = repository.loadApp(1)
        val release = StoreStandInServer.release(1)
        // With no flags, the proof carries the release signer and installed version code 2, but no
        // APK hash.
        val plain = StoreRatingAccess.check(ctx, efir.packageName, efir)
        assertEquals(StoreRatingInstallation(efir.packageName, release.signers.single(), versionCode = 2), plain.installation)
        assertNull(StoreRatingAccess.check(ctx, efir.packageName, efir, submitting = true).installation?.apkSha256)
        assertNull(StoreRatingAccess.check(ctx, efir.packageName, efir, requireExactArtifact = true).installation!!.apkSha256)
        // Only with both flags passed positionally as true is the APK hashed, giving release 1's
        // SHA-256.
        assertEquals(release.sha256, StoreRatingAccess.check(ctx, efir.packageName, efir, true, true).installation?.apkSha256)
        // Волна 1 carries another key than the card's release: a complete verified lineage without it denies; the
        // served card's unverified lineage proves nothing, so the APK's hash goes along for the server to judge.
        host.install("tv.standin.volna", 1)
        val volna = repository.loadApp(6)
        val signing = volna.version.signing!!
        // A verified, complete lineage holding only the card's current signers proves volna 1's
        // key was never in it, so check denies.
        val proven = signing.copy(lineageSha256 = signing.currentSignersSha256, lineageVerified = true, lineageComplete = true)
        assertEquals(StoreRatingEligibility(false, StoreRatingPolicy.USER_MESSAGE),
            StoreRatingAccess.check(ctx, volna.packageName, volna.copy(version = volna.version.copy(signing = proven))))
        // Unlike efir, submitting alone adds the hash here, since the signers don't match the
        // card.
        assertNotNull(StoreRatingAccess.check(ctx, volna.packageName, volna, submitting = true).installation?.apkSha256)
        // kadr isn't installed in this test, so rating is refused.
        assertFalse(StoreRatingAccess.check(ctx, "tv.standin.kadr", repository.loadApp(2)).allowed)
    }

    @Test fun aRejectedRatingIsSentOnceMoreWithTheInstalledApksHash() = runBlocking {
        host.install("tv.standin.efir", 2)
        val model = StoreViewModel(host.context)
        val efir = StoreRepository(host.context).loadApp(1)
        val installationId = StoreTelemetry.installationId(host.context)
        // A proof the server does not match to the card: 403, then the retry with the APK hash is accepted.
        val answer = RateAppResponse(model, efir, 5, StoreRatingInstallation(efir.packageName, other))()
        assertEquals(5, answer.getInt("rating"))
        assertEquals(mapOf(installationId to 5), StoreStandInServer.ratings(1))
        // A proof that already carried a hash is not retried.
        val hashed = StoreRatingInstallation(efir.packageName, StoreStandInServer.release(1).signers.single(), apkSha256 = other)
        val error = assertThrows(StoreApiException::class.java) { runBlocking { RateAppResponse(model, efir, 1, hashed)() } }
        assertEquals(403 to "rating_requires_installation", error.statusCode to error.errorCode)
        // The earlier rating of 5 is unchanged.
        assertEquals(mapOf(installationId to 5), StoreStandInServer.ratings(1))
    }
}

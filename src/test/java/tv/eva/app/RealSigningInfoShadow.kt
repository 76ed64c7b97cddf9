package tv.eva.app

import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import android.os.Parcel
import android.os.Parcelable
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

/**
 * Replaces Robolectric's ShadowSigningInfo, whose getters ignore the framework's SigningDetails (apkContentsSigners and
 * signingCertificateHistory read null for a parsed APK), so the framework code runs. writeToParcel puts back the
 * framework CREATOR, which ShadowSigningInfo overwrites in a static. In a class using it, build SigningInfo with the
 * public constructor, not shadowOf(signingInfo).
 */
@Implements(value = SigningInfo::class, minSdk = 28)
class RealSigningInfoShadow {
    @RealObject private lateinit var real: SigningInfo

    @Implementation
    protected fun writeToParcel(parcel: Parcel, flags: Int) {
        ReflectionHelpers.setStaticField(SigningInfo::class.java, "CREATOR", FRAMEWORK_CREATOR)
        real.signingDetails.writeToParcel(parcel, flags)
    }

    companion object {
        @JvmField
        val FRAMEWORK_CREATOR: Parcelable.Creator<SigningInfo> = object : Parcelable.Creator<SigningInfo> {
            override fun createFromParcel(p: Parcel) = SigningInfo(SigningDetails.CREATOR.createFromParcel(p))
            override fun newArray(size: Int) = arrayOfNulls<SigningInfo>(size)
        }
    }
}

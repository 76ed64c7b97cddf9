package tv.eva.app

import java.io.EOFException
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The APK Signature Scheme v2/v3 verifier digests the APK through android.util.apk.MemoryMappedFileDataSource, which
 * builds a java.nio.DirectByteBuffer with a constructor only Android's libcore has (IllegalAccessError on a desktop JVM),
 * so getPackageArchiveInfo with signature flags fails. This shadow reads the same bytes with a positional read.
 * Needs --add-opens=java.base/java.io=ALL-UNNAMED (the pom's argLine has it).
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMemoryMappedFileDataSource {
    @RealObject private lateinit var real: Any

    private fun field(name: String): Any? = real.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(real)

    @Implementation
    protected fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") md: Any, offset: Long, size: Int) {
        val start = (field("mFilePosition") as Long) + offset
        val buf = ByteBuffer.allocate(size)
        // not closed: closing it would close the verifier's own file descriptor
        val channel = FileInputStream(field("mFd") as FileDescriptor).channel
        while (buf.hasRemaining()) {
            if (channel.read(buf, start + buf.position()) < 0) throw EOFException("EOF reading $size bytes at $start")
        }
        buf.flip()
        Class.forName("android.util.apk.DataDigester", false, real.javaClass.classLoader)
            .getDeclaredMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(md, buf)
    }
}

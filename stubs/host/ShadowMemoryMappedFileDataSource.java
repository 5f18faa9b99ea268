/*
 * Stand-in for a part of the host that Robolectric lacks: Android maps APK files into memory to
 * verify their signatures through a constructor that the JVM's DirectByteBuffer does not have.
 * This shadow feeds the same bytes to the digester with a positional file read instead, so that
 * PackageManager.getPackageArchiveInfo can read an APK's signers (registered in
 * robolectric.properties).
 */
package host;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws IOException {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // The channel shares the caller's descriptor and is left open, as the caller owns it.
        FileChannel channel = new FileInputStream(fd).getChannel();
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, start + buffer.position()) < 0) throw new IOException("APK ended early");
        }
        buffer.flip();
        ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, buffer));
    }
}

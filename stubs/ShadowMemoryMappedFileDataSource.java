/*
 * Stand-in for android.util.apk.MemoryMappedFileDataSource on the Robolectric host, where the real
 * class maps the APK with mmap and wraps it in a DirectByteBuffer (an IllegalAccessError on the
 * JVM). It is a stand-in: feedIntoDataDigester reads the same byte range with a positional
 * FileChannel read and hands it to the digester, so APK signature checks (v2/v3) can run.
 */
package stubs;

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
  @RealObject private Object realSource;

  @Implementation
  protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
      throws IOException {
    FileDescriptor fd = ReflectionHelpers.getField(realSource, "mFd");
    long start = ReflectionHelpers.<Long>getField(realSource, "mFilePosition") + offset;
    ByteBuffer buffer = ByteBuffer.allocate(size);
    // The channel is left open: closing it would close the descriptor the caller owns.
    FileChannel channel = new FileInputStream(fd).getChannel();
    while (buffer.hasRemaining()) {
      if (channel.read(buffer, start + buffer.position()) < 0) throw new IOException("Failed to read " + size + " bytes");
    }
    buffer.flip();
    Class<?> type = ReflectionHelpers.loadClass(realSource.getClass().getClassLoader(), "android.util.apk.DataDigester");
    ReflectionHelpers.callInstanceMethod(type, digester, "consume", ClassParameter.from(ByteBuffer.class, buffer.asReadOnlyBuffer()));
  }
}

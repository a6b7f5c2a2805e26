/*
 * Stand-in for android.graphics.pdf.PdfRenderer on the Robolectric host, where the real one has
 * no native PDF engine (its constructor fails with NoSuchMethodError). It is a stand-in, not a
 * renderer: it reads the page count and each page's size from the PDF file itself (each
 * /Type /Page object and its /MediaBox, inherited through /Parent when absent), keeps the rule of
 * one open page at a time, and leaves bitmaps untouched (see ShadowPdfRendererPage).
 */
package stubs;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  private static final Pattern OBJECT = Pattern.compile("(\\d+ \\d+) obj\\b(.*?)\\bendobj", Pattern.DOTALL);
  private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
  private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-0-9.]+)\\s+([-0-9.]+)\\s+([-0-9.]+)\\s+([-0-9.]+)\\s*\\]");
  private static final Pattern PARENT = Pattern.compile("/Parent\\s+(\\d+ \\d+) R");

  @RealObject private PdfRenderer realRenderer;
  private final List<int[]> sizes = new ArrayList<>();
  private ParcelFileDescriptor input;
  private boolean closed;
  private PdfRenderer.Page openPage;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    this.input = input;
    // The channel is not closed: closing it would close the caller's descriptor.
    FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
    ByteBuffer bytes = ByteBuffer.allocate((int) channel.size());
    while (bytes.hasRemaining() && channel.read(bytes, bytes.position()) > 0) { }
    String text = new String(bytes.array(), StandardCharsets.ISO_8859_1);
    if (!text.startsWith("%PDF-")) throw new IOException("Unable to load the document!");
    Map<String, String> objects = new LinkedHashMap<>();
    for (Matcher match = OBJECT.matcher(text); match.find(); ) objects.put(match.group(1), match.group(2));
    for (String body : objects.values()) {
      if (!PAGE.matcher(body).find()) continue;
      // A page without its own /MediaBox takes its parent's; US Letter when none has one.
      String node = body;
      Matcher box = MEDIA_BOX.matcher(node);
      while (!box.find()) {
        Matcher parent = PARENT.matcher(node);
        node = parent.find() ? objects.getOrDefault(parent.group(1), "") : "/MediaBox [0 0 612 792]";
        box = MEDIA_BOX.matcher(node);
      }
      sizes.add(new int[]{(int) Math.abs(Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1))),
          (int) Math.abs(Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)))});
    }
    if (sizes.isEmpty()) throw new IOException("Unable to load the document!");
  }

  @Implementation
  protected int getPageCount() {
    throwIfClosed();
    return sizes.size();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    throwIfClosed();
    if (index < 0 || index >= sizes.size()) throw new IllegalArgumentException("Invalid page index");
    if (openPage != null) throw new IllegalStateException("Current page not closed");
    openPage = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    return openPage;
  }

  @Implementation
  protected void close() throws IOException {
    throwIfClosed();
    closed = true;
    openPage = null;
    input.close();
  }

  @Implementation
  protected void finalize() { }

  void throwIfClosed() {
    if (closed) throw new IllegalStateException("Document already closed");
  }

  int[] size(int index) {
    return sizes.get(index);
  }

  void pageClosed(PdfRenderer.Page page) {
    if (openPage == page) openPage = null;
  }
}

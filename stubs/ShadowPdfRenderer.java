/*
 * Stand-in for android.graphics.pdf.PdfRenderer on the Robolectric host, where the real one has
 * no native PDF engine (its constructor fails with NoSuchMethodError). It is a stand-in, not a
 * renderer: it reads the page count and each page's size from the PDF file itself (the page tree
 * from /Root, each /Type /Page with its /MediaBox, /CropBox and /Rotate, inherited from the
 * /Pages nodes when absent), keeps Android's open/close rules, and leaves bitmaps untouched
 * (see ShadowPdfRendererPage). Register with ShadowPdfRendererPage in robolectric.properties.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+(\\d+)\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
  private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
  private static final String NUMBER = "\\s*(-?[0-9]*\\.?[0-9]+)";

  @RealObject private PdfRenderer realRenderer;
  private final List<int[]> sizes = new ArrayList<>();
  private ParcelFileDescriptor input;
  private boolean closed;
  private PdfRenderer.Page openPage;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    if (input == null) throw new NullPointerException("File descriptor cannot be null!");
    this.input = input;
    try {
      read(input);
    } catch (IOException | RuntimeException error) {
      // As on Android, a document that fails to load closes its descriptor.
      closeQuietly();
      throw error;
    }
  }

  private void read(ParcelFileDescriptor input) throws IOException {
    // The channel is not closed: closing it would close the caller's descriptor.
    FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
    ByteBuffer bytes = ByteBuffer.allocate((int) Math.min(channel.size(), 64L << 20));
    while (bytes.hasRemaining() && channel.read(bytes, bytes.position()) > 0) { }
    String text = new String(bytes.array(), 0, bytes.position(), StandardCharsets.ISO_8859_1);
    int header = text.indexOf("%PDF-");
    if (header < 0 || header > 1024) throw new IOException("Unable to load the document!");
    Map<String, String> objects = new HashMap<>();
    Matcher match = OBJECT.matcher(text);
    while (match.find()) {
      String body = match.group(3);
      int stream = body.indexOf("stream");
      // A later definition of the same object (an incremental update) replaces the earlier one.
      objects.put(match.group(1) + " " + match.group(2), stream < 0 ? body : body.substring(0, stream));
    }
    // Pages in the order of the page tree from /Root, else every page object in file order.
    List<String> pages = new ArrayList<>();
    String root = find(text.substring(Math.max(0, text.lastIndexOf("trailer"))), "/Root\\s+(\\d+\\s+\\d+)\\s+R");
    String tree = root == null ? null : find(objects.getOrDefault(root, ""), "/Pages\\s+(\\d+\\s+\\d+)\\s+R");
    if (tree != null) collect(objects, tree, pages, new HashSet<>());
    if (pages.isEmpty()) {
      match.reset();
      while (match.find()) {
        String ref = match.group(1) + " " + match.group(2);
        if (PAGE.matcher(objects.get(ref)).find() && !pages.contains(ref)) pages.add(ref);
      }
    }
    if (pages.isEmpty()) throw new IOException("Unable to load the document!");
    for (String page : pages) sizes.add(size(objects, page));
  }

  private static void collect(Map<String, String> objects, String node, List<String> pages, Set<String> seen) {
    String body = objects.get(node);
    if (body == null || !seen.add(node)) return;
    if (PAGE.matcher(body).find()) {
      pages.add(node);
      return;
    }
    String kids = find(body, "/Kids\\s*\\[([^\\]]*)\\]");
    if (kids == null) return;
    Matcher ref = Pattern.compile("(\\d+)\\s+(\\d+)\\s+R").matcher(kids);
    while (ref.find()) collect(objects, ref.group(1) + " " + ref.group(2), pages, seen);
  }

  /**
   * The page's width and height in points as Android reports them: the CropBox clipped to the
   * MediaBox (US Letter when there is none), turned by /Rotate; each key is looked up on the page
   * and then on its /Parent nodes.
   */
  private static int[] size(Map<String, String> objects, String page) {
    double[] media = null;
    double[] crop = null;
    String rotate = null;
    Set<String> seen = new HashSet<>();
    for (String node = page; node != null && seen.add(node); ) {
      String body = objects.getOrDefault(node, "");
      if (media == null) media = box(objects, body, "/MediaBox");
      if (crop == null) crop = box(objects, body, "/CropBox");
      if (rotate == null) rotate = find(body, "/Rotate\\s+(-?\\d+)");
      node = find(body, "/Parent\\s+(\\d+\\s+\\d+)\\s+R");
    }
    double[] area = media == null ? new double[] {0, 0, 612, 792} : media;
    if (crop != null && Math.min(area[2], crop[2]) > Math.max(area[0], crop[0])
        && Math.min(area[3], crop[3]) > Math.max(area[1], crop[1])) {
      area = new double[] {Math.max(area[0], crop[0]), Math.max(area[1], crop[1]),
          Math.min(area[2], crop[2]), Math.min(area[3], crop[3])};
    }
    int width = (int) (area[2] - area[0]);
    int height = (int) (area[3] - area[1]);
    boolean sideways = rotate != null && Math.floorMod(Integer.parseInt(rotate), 180) == 90;
    return sideways ? new int[] {height, width} : new int[] {width, height};
  }

  /** The box named key in body (inline or by reference), normalised to x0 < x1, y0 < y1. */
  private static double[] box(Map<String, String> objects, String body, String key) {
    String ref = find(body, key + "\\s+(\\d+\\s+\\d+)\\s+R");
    String source = ref == null ? body : key + objects.getOrDefault(ref, "");
    Matcher match = Pattern.compile(key + "\\s*\\[" + NUMBER + NUMBER + NUMBER + NUMBER + "\\s*\\]").matcher(source);
    if (!match.find()) return null;
    double[] v = new double[4];
    for (int i = 0; i < 4; i++) v[i] = Double.parseDouble(match.group(i + 1));
    return new double[] {Math.min(v[0], v[2]), Math.min(v[1], v[3]), Math.max(v[0], v[2]), Math.max(v[1], v[3])};
  }

  /** The first group of regex in text with runs of white space made single spaces, or null. */
  private static String find(String text, String regex) {
    Matcher match = Pattern.compile(regex).matcher(text);
    return match.find() ? match.group(1).trim().replaceAll("\\s+", " ") : null;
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
  protected void close() {
    throwIfClosed();
    closed = true;
    openPage = null;
    closeQuietly();
  }

  private void closeQuietly() {
    try {
      input.close();
    } catch (IOException ignored) {
      // As on Android, a failing close of the descriptor is not reported.
    }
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

/*
 * Robolectric tests for opening documents from the web origin: a document link inside the web page
 * starts DocumentActivity, the document screen pages through, saves and shares a fetched file, and
 * NativeDocuments.fetch follows only a short chain of same-origin redirects. Each test gets a
 * fresh StubServer from Host.start and uses its origin for every URL. The first two tests sign in
 * through Host first, so the cookie jar holds a session for that origin. The open helpers fetch
 * through NativeDocuments with that cookie, then build DocumentActivity from the returned name and
 * MIME type.
 */
package com.weldanix.usahaku.android.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
  private StubServer server;
  private String origin;
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * A new server per test, stopped after each, so no state carries over between tests.
   */
  @Before public void start() throws Exception { server = Host.start("target/releases"); origin = server.origin(); }
  @After public void stop() { server.stop(); }

  /**
   * The target URL is percent-encoded with Uri.encode into the url parameter of the document link.
   */
  private static String link(String url) { return "ernagrafika-app://document?url=" + Uri.encode(url); }

  private DocumentActivity open(String file) throws Exception {
    // Sends the cookie the CookieManager holds for the origin root, so the fetch uses the
    // signed-in session.
    NativeDocuments.Document document = NativeDocuments.fetch(app, origin + "/dokumen.php?file=" + file, CookieManager.getInstance().getCookie(origin + "/"));
    return open(document.name, document.mime);
  }

  private static DocumentActivity open(String name, String mime) {
    // setup drives the activity through create, start and resume, so its views are ready for
    // Host.text and Host.click.
    return Robolectric.buildActivity(DocumentActivity.class, new Intent().putExtra("name", name).putExtra("mime", mime)).setup().get();
  }

  @Test public void documentLinkOpensTheDocumentScreen() throws Exception {
    Host.signIn(3);
    WebActivity activity = Host.launch(null);
    WebView view = Host.page(activity);
    Host.navigate(view, link(origin + "/unduh.php?file=contoh.pdf"), true, true);
    Host.navigate(view, link(origin + "/unduh.php?file=contoh.csv"), true, true);
    // The first activity started after the PDF and CSV links must be DocumentActivity for the PDF,
    // and the two links together give exactly one toast.
    Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(DocumentActivity.class.getName(), opened.getComponent().getClassName());
    // Fetched files are stored as doc_ followed by lowercase hex and the extension.
    assertTrue(opened.getStringExtra("name").matches("doc_[a-f0-9]+\\.pdf"));
    assertEquals("application/pdf", opened.getStringExtra("mime"));
    assertEquals(1, ShadowToast.shownToastCount());
    Host.navigate(view, link("http://other.test/a.pdf"), true, true);
    // Links to another host, or to the origin's host over https instead of http, add no toast: the
    // count stays at 1.
    Host.navigate(view, link(origin.replace("http:", "https:") + "/dokumen.php?file=contoh.pdf"), true, true);
    assertEquals(1, ShadowToast.shownToastCount());
    // Without the session cookie the fetch fails, so the failure toast appears and no activity
    // starts.
    CookieManager.getInstance().removeAllCookies(null);
    Host.navigate(view, link(origin + "/dokumen.php?file=contoh.pdf"), true, true);
    Host.waitFor(() -> ShadowToast.showedToast("Berkas belum dapat dibuka. Periksa koneksi dan masuk kembali bila perlu."));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void documentScreenShowsSavesAndShares() throws Exception {
    Host.signIn(3);
    DocumentActivity pdf = open("contoh.pdf");
    assertTrue(Host.text(pdf).contains("Halaman 1 / 2"));
    Host.click(pdf, "Berikutnya");
    // A second Berikutnya on a two-page PDF still shows page 2, so paging stops at the last page.
    Host.click(pdf, "Berikutnya");
    assertTrue(Host.text(pdf).contains("Halaman 2 / 2"));
    Host.click(pdf, "Simpan");
    ShadowActivity.IntentForResult save = shadowOf(pdf).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
    File target = new File(app.getFilesDir(), "saved.pdf");
    // Answers the save request with a file in the app's files directory, whose bytes must then
    // equal the stub PDF.
    shadowOf(pdf).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
    Host.waitFor(() -> ShadowToast.showedToast("Berkas disimpan."));
    assertArrayEquals(Files.readAllBytes(Paths.get("stubs/documents/contoh.pdf")), Files.readAllBytes(target.toPath()));
    // Cleared so the next started activity is the one Bagikan opens.
    shadowOf(pdf).clearNextStartedActivities();
    Host.click(pdf, "Bagikan");
    Intent chooser = shadowOf(pdf).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("content", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getScheme());
    // A PNG is decoded into the activity's bitmap field, 64 pixels wide for the stub image.
    assertEquals(64, ((Bitmap) ReflectionHelpers.getField(open("contoh.png"), "bitmap")).getWidth());
    assertTrue(Host.text(open("contoh.csv")).contains("Berkas siap. Pilih Simpan"));
    // A name containing ../ shows the cannot-display message instead of a page.
    assertTrue(Host.text(open("../contoh.pdf", "application/pdf")).contains("Berkas belum dapat ditampilkan."));
  }

  @Test public void fetchFollowsThreeRedirectsAndTellsPdfByItsHeader() throws Exception {
    // Path /N answers a 302 to /N-1 until /0, which returns text/plain whose body starts with
    // %PDF; /away redirects to another host.
    HttpServer chain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    chain.createContext("/", exchange -> {
      String hop = exchange.getRequestURI().getPath().substring(1);
      if (!hop.equals("0")) {
        exchange.getResponseHeaders().add("Location", hop.equals("away") ? "https://other.test/0" : "/" + (Integer.parseInt(hop) - 1));
        exchange.sendResponseHeaders(302, -1);
      } else {
        exchange.getResponseHeaders().add("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, 8);
        exchange.getResponseBody().write("%PDF-1.4".getBytes());
      }
      exchange.close();
    });
    chain.start();
    String own = "http://127.0.0.1:" + chain.getAddress().getPort();
    // Points the origin at this server so its redirects count as internal.
    System.setProperty("usahaku.origin", own);
    try {
      // /3 takes three hops (3 to 2 to 1 to 0); the MIME comes out as PDF from the body's leading
      // bytes despite the text/plain header.
      NativeDocuments.Document document = NativeDocuments.fetch(app, own + "/3", null);
      assertEquals("application/pdf", document.mime);
      assertTrue(NativeDocuments.file(app, document.name).isFile());
      // /4 needs a fourth hop and fails with this message, so three redirects is the most fetch
      // follows.
      assertEquals("Terlalu banyak pengalihan unduhan", assertThrows(IOException.class, () -> NativeDocuments.fetch(app, own + "/4", null)).getMessage());
      // A redirect to another host is refused with a SecurityException.
      assertThrows(SecurityException.class, () -> NativeDocuments.fetch(app, own + "/away", null));
    } finally {
      chain.stop(0);
    }
    // Each of these names, including the well-formed doc_abcdef.pdf, makes file throw IOException.
    for (String name : new String[]{null, "../" + "doc_ab.pdf", "doc_AB.pdf", "doc_ab.exe", "doc_ab/../doc_ab.pdf", "doc_abcdef.pdf"})
      assertThrows(IOException.class, () -> NativeDocuments.file(app, name));
  }
}

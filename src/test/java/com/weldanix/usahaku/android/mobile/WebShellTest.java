/*
 * Drives WebActivity's WebView through its client and chrome-client callbacks to check how the app
 * shell treats its pages. The covered cases are the URL policy, the start page and error panels,
 * link routing, popup windows and the back button, file uploads, camera and location requests, and
 * printing. Each test launches a fresh activity against the StubServer and reads the outcome from
 * the views, the started intents or Robolectric's WebView shadow. Navigation decisions depend on
 * both the target URL and the URL currently loaded, so some tests call loadUrl before navigating.
 */
package com.weldanix.usahaku.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
  private StubServer server;
  private String origin;

  @Before public void start() throws Exception { server = Host.start("target/releases"); origin = server.origin(); }
  @After public void stop() { server.stop(); }

  @Test public void urlPolicyAcceptsOnlyTheOwnOrigin() {
    System.clearProperty("usahaku.origin");
    assertTrue(NativeUrlPolicy.internal("https://usaha.example/index.php"));
    // The check ignores case in the scheme and host, and treats an explicit :443 like the default
    // port.
    assertTrue(NativeUrlPolicy.internal("HTTPS://Usaha.Example:443/a?b=c"));
    // Rejected inputs include null, empty, relative and scheme-less URLs, plain http, another
    // port, a host that only starts with the origin, the origin in a path, user info on either
    // side, a backslash, a space and a javascript: prefix.
    for (String url : new String[]{null, "", "/index.php", "usaha.example/x", "http://usaha.example/", "https://usaha.example:8443/",
        "https://usaha.example.other.test/", "https://other.test/usaha.example", "https://usaha.example@other.test/",
        "https://user@usaha.example/", "https://other.test\\@usaha.example/", "https://usaha example/", "javascript:https://usaha.example/"})
      assertFalse(String.valueOf(url), NativeUrlPolicy.internal(url));
  }

  @Test public void opensStartPageAndErrorPanel() {
    // An internal deep link opens directly, while an external one falls back to the sign-in page.
    assertEquals(origin + "/laporan.php", Host.page(Host.launch(origin + "/laporan.php")).getUrl());
    assertEquals(origin + "/index.php?login=pin", Host.page(Host.launch("https://other.test/")).getUrl());
    WebActivity activity = Host.launch(null);
    WebView view = Host.page(activity);
    assertEquals(origin + "/index.php?login=pin", view.getUrl());
    // Launching also schedules job 500.
    assertNotNull(activity.getSystemService(JobScheduler.class).getPendingJob(500));
    WebViewClient client = shadowOf(view).getWebViewClient();
    // An error in a subframe leaves the page as it is, and only a main-frame error shows the
    // panel.
    client.onReceivedError(view, Host.request(view.getUrl(), false, false), null);
    assertFalse(Host.text(activity).contains("Coba lagi"));
    client.onReceivedError(view, Host.request(view.getUrl(), true, false), null);
    assertTrue(Host.text(activity).contains("Halaman belum berhasil dimuat"));
    Host.click(activity, "Coba lagi");
    assertFalse(Host.text(activity).contains("Coba lagi"));
    // Coba lagi hides the panel and reloads exactly once.
    assertEquals(1, shadowOf(view).getReloadInvocations());
    // An SSL error shows its own certificate panel, whose button leads to the app settings.
    client.onReceivedSslError(view, new SslErrorHandler() {}, null);
    assertTrue(Host.text(activity).contains("Sertifikat koneksi belum valid"));
    Host.click(activity, "Pengaturan APK");
    assertEquals(NativeSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void followsLinksByPolicy() {
    WebActivity activity = Host.launch(null);
    WebView view = Host.page(activity);
    ShadowActivity shadow = shadowOf(activity);
    // An internal page is left for the WebView to load.
    assertFalse(Host.navigate(view, origin + "/laporan.php", true, false));
    // The download page is diverted to the native update screen.
    assertTrue(Host.navigate(view, origin + "/download-android-r21-n3.php", true, false));
    assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    // An APK link in a subframe is not taken over.
    assertFalse(Host.navigate(view, origin + "/app.apk", false, false));
    // An external https link followed with a gesture opens in another app through ACTION_VIEW.
    assertTrue(Host.navigate(view, "https://other.test/info", true, true));
    Intent external = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, external.getAction());
    assertEquals("https://other.test/info", external.getDataString());
    // An external redirect without a gesture, plain http and intent: URLs are all taken over, but
    // no activity is started for any of them.
    assertTrue(Host.navigate(view, "https://other.test/redirect", true, false));
    assertTrue(Host.navigate(view, "http://other.test/", true, true));
    assertTrue(Host.navigate(view, "intent://x#Intent;end", true, true));
    assertNull(shadow.getNextStartedActivity());
    assertTrue(Host.navigate(view, "ernagrafika-app://settings", true, false));
    assertEquals(NativeSettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    // While an external page is loaded, the settings link is refused even with a gesture.
    view.loadUrl("https://other.test/");
    assertTrue(Host.navigate(view, "ernagrafika-app://settings", true, true));
    assertNull(shadow.getNextStartedActivity());
  }

  @Test public void stacksPopupsAndWalksBack() {
    WebActivity activity = Host.launch(null);
    WebView parent = Host.page(activity);
    // Two history entries make the parent able to go back once.
    shadowOf(parent).pushEntryToHistory(origin + "/index.php");
    shadowOf(parent).pushEntryToHistory(origin + "/laporan.php");
    Message message = Message.obtain(new Handler(Looper.getMainLooper()));
    message.obj = parent.new WebViewTransport();
    // A window request without a user gesture is refused. With a gesture, the popup becomes the
    // current page and shows its print bar.
    assertFalse(shadowOf(parent).getWebChromeClient().onCreateWindow(parent, false, false, message));
    assertTrue(shadowOf(parent).getWebChromeClient().onCreateWindow(parent, false, true, message));
    assertNotSame(parent, Host.page(activity));
    assertTrue(Host.text(activity).contains("Cetak / Simpan PDF"));
    // Back closes the popup before it does anything else.
    activity.onBackPressed();
    assertSame(parent, Host.page(activity));
    assertFalse(Host.text(activity).contains("Tutup dokumen"));
    Message again = Message.obtain(new Handler(Looper.getMainLooper()));
    again.obj = parent.new WebViewTransport();
    assertTrue(shadowOf(parent).getWebChromeClient().onCreateWindow(parent, false, true, again));
    WebView popup = Host.page(activity);
    // When the renderer of the popup dies, the popup is closed and the parent is current again.
    assertTrue(shadowOf(popup).getWebViewClient().onRenderProcessGone(popup, null));
    assertSame(parent, Host.page(activity));
    assertFalse(Host.text(activity).contains("Tutup dokumen"));
    // With no popup open, back first steps back in the parent's history. Once the history is used
    // up, back finishes the activity.
    activity.onBackPressed();
    assertEquals(1, shadowOf(parent).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test public void uploadHandsOnContentUrisOnly() {
    WebActivity activity = Host.launch(null);
    WebView view = Host.page(activity);
    List<Uri[]> answers = new ArrayList<>();
    ValueCallback<Uri[]> callback = answers::add;
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
      @Override public String[] getAcceptTypes() { return new String[]{"application/pdf"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
    assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, params));
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    ClipData clip = ClipData.newRawUri("", Uri.parse("file:///sdcard/a.pdf"));
    for (int index = 0; index < 12; index++) clip.addItem(new ClipData.Item(Uri.parse("content://files/" + index)));
    Intent picked = new Intent();
    picked.setClipData(clip);
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);
    assertEquals(9, answers.get(0).length);
    assertEquals("content://files/8", answers.get(0)[8].toString());
    shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, params);
    // A cancelled pick still answers the callback, with null, so the page is not left waiting.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals(2, answers.size());
    assertNull(answers.get(1));
  }

  @Test public void cameraAndLocationOnlyForTheVisibleInternalPage() {
    WebActivity activity = Host.launch(null);
    WebView view = Host.page(activity);
    List<String> outcome = new ArrayList<>();
    PermissionRequest request = new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(origin + "/"); }
      @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
      @Override public void grant(String[] resources) { outcome.add(String.join(",", resources)); }
      @Override public void deny() { outcome.add("deny"); }
    };
    // Video and audio are requested, but the app asks Android only for CAMERA.
    shadowOf(view).getWebChromeClient().onPermissionRequest(request);
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
    assertTrue(outcome.isEmpty());
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
    // Once the camera is granted, only video capture is passed on to the page.
    assertEquals(List.of(PermissionRequest.RESOURCE_VIDEO_CAPTURE), outcome);
    // A request arriving while an external page is loaded is denied without any prompt.
    view.loadUrl("https://other.test/");
    shadowOf(view).getWebChromeClient().onPermissionRequest(request);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("deny", outcome.get(1));
    view.loadUrl(origin + "/absen.php");
    boolean[] allowed = {true};
    // A geolocation prompt from another origin is refused even though the visible page is
    // internal.
    shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://other.test", (from, allow, retain) -> { allowed[0] = allow; });
    assertFalse(allowed[0]);
  }

  @Test public void printsAnInternalPage() {
    WebActivity activity = Host.launch(origin + "/nota.php?format=A5");
    // The print link is taken over while an internal nota page is loaded.
    assertTrue(Host.navigate(Host.page(activity), "ernagrafika-app://print", true, false));
    // The host has no print service: PrintManager.print logs that and returns.
    assertTrue(ShadowLog.getLogsForTag("PrintManager").stream().anyMatch(log -> log.msg.contains("print not available")));
  }
}

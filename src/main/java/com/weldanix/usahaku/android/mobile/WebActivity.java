/*
 * Hosts the app's web pages in a stack of WebViews inside one activity, with a progress bar on
 * top, a footer shown only while more than one page is stacked, and an error panel layered over
 * the pages. Every page load passes through Client into navigate, which lets internal URLs load,
 * turns custom-scheme links into native actions and hands chosen external links to other apps.
 * Chrome sends camera, location and file-chooser requests through NativePermissions and out to
 * picker or camera activities, whose results return through onActivityResult into finishUpload.
 * Popups join the same stack, back() walks history before popping pages, and document fetches run
 * one at a time on a background thread.
 */
package com.weldanix.usahaku.android.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WebActivity extends Activity {
  /**
   * Request codes for startActivityForResult; onActivityResult ignores every other code.
   */
  private static final int CHOOSE = 7101, CAMERA = 7102;
  /**
   * Page stack: the last element is the visible page returned by current(), and every earlier page
   * is hidden with GONE. create and close keep the footer's visibility matched to the stack size.
   */
  private final ArrayList<WebView> pages = new ArrayList<>();
  /**
   * Pages opened through onCreateWindow. These may use custom-scheme actions and printing even
   * when their own URL is not internal, and navigate lets them load about:blank.
   */
  private final HashSet<WebView> ownedPopups = new HashSet<>();
  /**
   * Permission requests the WebView withdrew while the Android prompt was still open; the pending
   * prompt callback removes the entry and denies instead of granting.
   */
  private final HashSet<PermissionRequest> canceled = new HashSet<>();
  /**
   * A single thread, together with documentBusy, keeps document fetches strictly one at a time;
   * onDestroy shuts it down.
   */
  private final ExecutorService documents = Executors.newSingleThreadExecutor();
  private NativePermissions permissions;
  private NativeEnrollment enrollment;
  private LinearLayout root;
  private ProgressBar progress;
  private FrameLayout surface;
  private LinearLayout footer;
  private LinearLayout error;
  private TextView errorText;
  /**
   * The page's pending file-chooser callback, which must be answered once; finishUpload clears
   * this field before invoking it.
   */
  private ValueCallback<Uri[]> upload;
  /**
   * Capture target for the current camera request. finishUpload clears it together with cameraFile
   * and deletes that file if the camera wrote nothing.
   */
  private Uri cameraUri;
  private File cameraFile;
  /**
   * Only one preview player exists at a time; it is released before each new preview and in
   * onDestroy.
   */
  private MediaPlayer preview;
  private boolean foreground;
  /**
   * Blocks a second download while a fetch is pending; the flag is reset on the UI thread whether
   * the fetch succeeds or fails.
   */
  private boolean documentBusy;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Content draws behind the system bars, so UiInsets below pads root by the bar sizes to keep
    // the pages visible.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    getWindow().setStatusBarColor(0xff106a44);
    getWindow().setNavigationBarColor(0xff106a44);
    permissions = new NativePermissions(this);
    enrollment = new NativeEnrollment(this);
    root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xff106a44);
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, 6));
    // Zero height with weight 1 lets the page area take all the space between the progress bar and
    // the footer.
    surface = new FrameLayout(this); root.addView(surface, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    footer = new LinearLayout(this);
    Button doneButton = new Button(this); doneButton.setText("Tutup dokumen"); doneButton.setOnClickListener(value -> back()); footer.addView(doneButton, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    Button printButton = new Button(this); printButton.setText("Cetak / Simpan PDF"); printButton.setOnClickListener(value -> print(current())); footer.addView(printButton, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    // The footer's first button calls back(), which can step back in history before it closes a
    // page; the second prints whichever page is visible.
    footer.setVisibility(View.GONE); root.addView(footer);
    error = new LinearLayout(this); error.setOrientation(LinearLayout.VERTICAL); error.setGravity(Gravity.CENTER); error.setPadding(32, 32, 32, 32); error.setBackgroundColor(0xffedf7f2); ImageView icon = new ImageView(this); icon.setImageResource(R.mipmap.ic_launcher); error.addView(icon, new LinearLayout.LayoutParams(130, 130)); errorText = new TextView(this); errorText.setTextSize(18); errorText.setGravity(Gravity.CENTER); error.addView(errorText);
    // With no page on the stack, because WebView creation failed in loadInitial, retry starts
    // over; otherwise it hides the error and reloads the visible page.
    Button retry = new Button(this); retry.setText("Coba lagi"); retry.setOnClickListener(value -> { if (current() == null) loadInitial(); else { error.setVisibility(View.GONE); current().reload(); } }); error.addView(retry);
    Button updates = new Button(this); updates.setText("Pengaturan APK"); updates.setOnClickListener(value -> startActivity(new Intent(this, NativeSettingsActivity.class))); error.addView(updates);
    // The error panel shares surface with the pages, so create and showError bring it to the front
    // to keep it above them.
    surface.addView(error, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); error.setVisibility(View.GONE);
    setContentView(root);
    UiInsets.apply(root);
    // From API 33 the back gesture reaches back() through the dispatcher; older versions reach it
    // through onBackPressed.
    if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    UpdateJobService.schedule(this);
    loadInitial();
  }

  /**
   * Loads the intent's data URL only when NativeUrlPolicy.internal accepts it, otherwise the
   * origin's login page. A RuntimeException while creating the WebView leaves the stack empty
   * and shows the error panel, which the retry button detects.
   */
  private void loadInitial() {
    try {
      String uri = getIntent().getDataString();
      if (!NativeUrlPolicy.internal(uri)) uri = NativeUrlPolicy.origin() + "/index.php?login=pin";
      create(false).loadUrl(uri);
    } catch (RuntimeException exception) {
      showError("Android System WebView belum siap. Aktifkan atau perbarui komponen tersebut melalui pengaturan HP, lalu coba lagi.");
    }
  }

  /**
   * Returns null when the stack is empty, so every caller checks for null before using the result.
   */
  private WebView current() { return pages.isEmpty() ? null : pages.get(pages.size() - 1); }

  /**
   * Builds one page with file and content access off, mixed content refused and third-party
   * cookies off. Multiple windows are enabled so popups reach onCreateWindow, but scripts cannot
   * open windows automatically.
   */
  private WebView create(boolean popup) {
    WebView view = new WebView(this);
    WebSettings settings = view.getSettings();
    // Objects.toString turns a null default user agent into an empty string, so the app suffix is
    // still appended.
    settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setAllowFileAccessFromFileURLs(false); settings.setAllowUniversalAccessFromFileURLs(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setGeolocationEnabled(true); settings.setSupportMultipleWindows(true); settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setBuiltInZoomControls(true); settings.setDisplayZoomControls(false); settings.setUseWideViewPort(true); settings.setLoadWithOverviewMode(true); settings.setMediaPlaybackRequiresUserGesture(true); settings.setUserAgentString(Objects.toString(settings.getUserAgentString(), "") + " ErnaNative/5.1.0"); if (Build.VERSION.SDK_INT >= 26) settings.setSafeBrowsingEnabled(true);
    CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
    view.setWebViewClient(new Client()); view.setWebChromeClient(new Chrome(view)); view.setDownloadListener((url, userAgent, mime, length, disposition) -> download(url));
    // The old top is hidden before the push because current() changes once the view is added. With
    // one page open, opening a popup makes the size 2, and the footer appears.
    if (current() != null) current().setVisibility(View.GONE); pages.add(view); if (popup) ownedPopups.add(view); surface.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); error.bringToFront(); footer.setVisibility(pages.size() > 1 ? View.VISIBLE : View.GONE); return view;
  }

  private void showError(String message) { progress.setVisibility(View.GONE); errorText.setText(message); error.setVisibility(View.VISIBLE); error.bringToFront(); }
  // Only the visible page, on an internal URL, asking for an internal origin may use device permissions.
  private boolean sensitive(WebView view, String origin) { return view == current() && NativeUrlPolicy.internal(view.getUrl()) && NativeUrlPolicy.internal(origin); }

  /**
   * Returns true when the WebView must not load the target itself and false to let it load. A null
   * target is blocked.
   */
  private boolean navigate(WebView view, String target, boolean main, boolean interaction) {
    if (target == null) return true;
    Uri uri = Uri.parse(target);
    if ("ernagrafika-app".equals(uri.getScheme())) {
      // The custom scheme is always swallowed; its action runs only for a main-frame request from
      // an internal page or an owned popup.
      if (main && (NativeUrlPolicy.internal(view.getUrl()) || ownedPopups.contains(view))) {
        if ("settings".equals(uri.getHost())) startActivity(new Intent(this, NativeSettingsActivity.class));
        else if ("print".equals(uri.getHost())) print(view);
        else if ("sound".equals(uri.getHost())) preview(uri.getQueryParameter("kind"));
        else if ("document".equals(uri.getHost())) download(uri.getQueryParameter("url"));
      }
      return true;
    }
    if (NativeUrlPolicy.internal(target)) {
      String requestedPath = Objects.toString(uri.getPath(), "");
      // Diverts main-frame requests for paths such as /download-android.php,
      // /download-android-v5.php, /download-android-r21-n3.php or any path ending in .apk to
      // MainActivity. Subframe requests for the same paths load normally.
      if (main && (requestedPath.matches("/download-android(?:-v5|-r21-n[0-9]+)?\\.php") || requestedPath.endsWith(".apk"))) { startActivity(new Intent(this, MainActivity.class)); return true; }
      return false;
    }
    // An owned popup may load about:blank, the page a new window can start on before its real URL
    // arrives.
    if ("about:blank".equals(target) && ownedPopups.contains(view)) return false;
    // The host is lower-cased with Locale.ROOT so matching does not depend on the device language;
    // a null host or scheme becomes an empty string.
    String host = Objects.toString(uri.getHost(), "").toLowerCase(Locale.ROOT), scheme = Objects.toString(uri.getScheme(), "");
    boolean whatsapp = host.equals("wa.me") || host.equals("api.whatsapp.com") || scheme.equals("whatsapp");
    // A tapped https, mailto or tel link opens in another app. A WhatsApp host or scheme opens
    // even without a gesture, while an automatic redirect to another https site is only blocked.
    if (main && (interaction || whatsapp) && (scheme.equals("https") || scheme.equals("mailto") || scheme.equals("tel") || scheme.equals("whatsapp"))) {
      // A popup that only led to an external link is closed first, so no empty page stays on the
      // stack.
      try { if (ownedPopups.contains(view)) close(view); startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
      catch (ActivityNotFoundException exception) { Toast.makeText(this, "Aplikasi untuk tautan ini belum tersedia.", Toast.LENGTH_LONG).show(); }
    }
    // Every other target, including plain http and unknown schemes, is blocked without leaving the
    // app.
    return true;
  }

  /**
   * Plays only kinds listed in NativeBatch.KINDS. A null kind is checked as an empty string, and a
   * resource id of 0 means nothing plays.
   */
  private void preview(String kind) {
    if (!NativeBatch.KINDS.contains(Objects.toString(kind, ""))) return;
    if (preview != null) { preview.release(); preview = null; }
    try {
      int resource = VoiceChannels.sound(NativeNotifier.sound(kind));
      if (resource == 0) return;
      preview = MediaPlayer.create(this, resource, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(), 0);
      // The completion listener clears the field only if it still holds this player, so a newer
      // preview started meanwhile is kept.
      if (preview != null) { preview.setOnCompletionListener(player -> { player.release(); if (preview == player) preview = null; }); preview.start(); }
    } catch (RuntimeException exception) { Toast.makeText(this, "Suara belum dapat diputar. Periksa volume HP.", Toast.LENGTH_LONG).show(); }
  }

  private void choose(WebChromeClient.FileChooserParams params) {
    try {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
      String[] requested = Arrays.stream(params.getAcceptTypes()).filter(value -> value != null && value.matches("[A-Za-z0-9.+*-]+/[A-Za-z0-9.+*-]+")).toArray(String[]::new);
      if (requested.length == 1) intent.setType(requested[0]);
      else if (requested.length > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, requested);
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
      startActivityForResult(intent, CHOOSE);
    } catch (RuntimeException exception) { finishUpload(null); Toast.makeText(this, "Pemilih berkas belum tersedia.", Toast.LENGTH_LONG).show(); }
  }

  /**
   * Rechecks the grant inside the NativePermissions callback, because the user may refuse. A
   * refusal answers the chooser with null.
   */
  private void camera() {
    permissions.ask(new String[]{Manifest.permission.CAMERA}, () -> {
      if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { finishUpload(null); return; }
      try {
        // The photo goes to a temp file under cache/camera, exposed through FileProvider with the
        // package name plus ".updates" as authority; the capture app receives read and write
        // grants for it.
        File directory = new File(getCacheDir(), "camera"); if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException(); cameraFile = File.createTempFile("photo_", ".jpg", directory); cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".updates", cameraFile);
        startActivityForResult(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE).putExtra(android.provider.MediaStore.EXTRA_OUTPUT, cameraUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION), CAMERA);
      } catch (Exception exception) { finishUpload(null); Toast.makeText(this, "Kamera belum tersedia. Gunakan pemilih berkas.", Toast.LENGTH_LONG).show(); }
    });
  }

  private void finishUpload(Uri[] uris) {
    // Clearing upload before invoking the callback means a second call cannot answer twice. An
    // exception thrown by the callback is swallowed so cleanup still runs.
    ValueCallback<Uri[]> callback = upload; upload = null; if (callback != null) { try { callback.onReceiveValue(uris); } catch (RuntimeException ignored) {} }
    // An empty camera file, as after a cancelled capture, is deleted; a written one is kept for
    // the page to read.
    cameraUri = null; if (cameraFile != null && cameraFile.length() == 0) cameraFile.delete(); cameraFile = null;
  }

  /**
   * A camera result ignores the intent and uses the prepared cameraUri.
   */
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data); if (request != CHOOSE && request != CAMERA) return; if (result != RESULT_OK) { finishUpload(null); return; }
    ArrayList<Uri> values = new ArrayList<>();
    if (request == CAMERA && cameraUri != null) values.add(cameraUri);
    else if (data != null) {
      // At most 10 picked items are taken, so a selection of 12 passes only the first 10.
      if (data.getClipData() != null) for (int index = 0; index < Math.min(10, data.getClipData().getItemCount()); index++) values.add(data.getClipData().getItemAt(index).getUri());
      else if (data.getData() != null) values.add(data.getData());
    }
    // Only content: URIs are passed on. An empty list is reported as null, the same answer as a
    // cancel.
    values.removeIf(uri -> uri == null || !"content".equals(uri.getScheme()));
    finishUpload(values.isEmpty() ? null : values.toArray(new Uri[0]));
  }

  /**
   * Forwards the request code so NativePermissions can run the callback that ask registered.
   */
  @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) { super.onRequestPermissionsResult(request, names, results); permissions.result(request); }

  private void print(WebView view) {
    // Prints only an internal page or an owned popup; a null view, such as an empty stack, is
    // ignored.
    if (view == null || (!NativeUrlPolicy.internal(view.getUrl()) && !ownedPopups.contains(view))) return;
    // A URL containing "a5" in any case, such as one with format=A5, selects landscape ISO A5;
    // otherwise the print dialog's default size applies.
    try { PrintManager manager = getSystemService(PrintManager.class); String url = Objects.toString(view.getUrl(), "").toLowerCase(Locale.ROOT); PrintAttributes.Builder attributes = new PrintAttributes.Builder(); if (url.contains("a5")) attributes.setMediaSize(PrintAttributes.MediaSize.ISO_A5.asLandscape()); manager.print("Contoh Grup", view.createPrintDocumentAdapter("Dokumen Contoh Grup"), attributes.build()); }
    catch (RuntimeException exception) { Toast.makeText(this, "Layanan cetak Android belum tersedia.", Toast.LENGTH_LONG).show(); }
  }

  private void download(String url) {
    // The cookie is read on the UI thread before the fetch so the session travels with the
    // background request. Non-internal URLs and taps during a pending fetch are dropped without a
    // message.
    if (documentBusy || !NativeUrlPolicy.internal(url)) return; documentBusy = true; String cookie = CookieManager.getInstance().getCookie(url); Toast.makeText(this, "Membuka berkas…", Toast.LENGTH_SHORT).show();
    documents.execute(() -> {
      // Both outcomes post back to the UI thread, clear documentBusy and skip the UI if the
      // activity was destroyed meanwhile.
      try { NativeDocuments.Document document = NativeDocuments.fetch(this, url, cookie); runOnUiThread(() -> { documentBusy = false; if (!isDestroyed()) startActivity(new Intent(this, DocumentActivity.class).putExtra("name", document.name).putExtra("mime", document.mime)); }); }
      catch (Exception exception) { runOnUiThread(() -> { documentBusy = false; if (!isDestroyed()) Toast.makeText(this, "Berkas belum dapat dibuka. Periksa koneksi dan masuk kembali bila perlu.", Toast.LENGTH_LONG).show(); }); }
    });
  }

  /**
   * A view no longer on the stack is ignored, so closing twice is harmless. Removing the last page
   * finishes the activity.
   */
  private void close(WebView view) { if (!pages.contains(view)) return; pages.remove(view); ownedPopups.remove(view); surface.removeView(view); view.destroy(); if (current() != null) current().setVisibility(View.VISIBLE); else finish(); footer.setVisibility(pages.size() > 1 ? View.VISIBLE : View.GONE); }
  /**
   * Order: history first, then pop a stacked page, then leave the activity.
   */
  private void back() { WebView view = current(); if (view == null) finish(); else if (view.canGoBack()) view.goBack(); else if (pages.size() > 1) close(view); else finish(); }
  @Override public void onBackPressed() { back(); }
  /**
   * Every page is resumed, as onPause pauses every page, so a page revealed later runs; only the
   * visible one is passed to enrollment.inspect.
   */
  @Override protected void onResume() { super.onResume(); foreground = true; for (WebView view : pages) view.onResume(); if (current() != null) enrollment.inspect(current()); }
  @Override protected void onPause() { foreground = false; for (WebView view : pages) view.onPause(); super.onPause(); }
  /**
   * Answers any pending chooser with null, releases the helpers, interrupts a running fetch, then
   * detaches and destroys every page.
   */
  @Override protected void onDestroy() { if (preview != null) { preview.release(); preview = null; } finishUpload(null); if (permissions != null) permissions.close(); if (enrollment != null) enrollment.close(); documents.shutdownNow(); for (WebView view : pages) { surface.removeView(view); view.destroy(); } pages.clear(); super.onDestroy(); }

  /**
   * Shared by all pages; events from a page other than the top one never change the progress bar
   * or error panel.
   */
  private final class Client extends WebViewClient {
    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return navigate(view, request.getUrl().toString(), request.isForMainFrame(), request.hasGesture()); }
    /**
     * The legacy overload has no request details, so every URL is treated as a main-frame load
     * with a gesture.
     */
    @Override @SuppressWarnings("deprecation") public boolean shouldOverrideUrlLoading(WebView view, String url) { return navigate(view, url, true, true); }
    @Override public void onPageStarted(WebView view, String url, Bitmap icon) { if (view == current()) { error.setVisibility(View.GONE); progress.setVisibility(View.VISIBLE); } }
    /**
     * Replaces window.print on each internal page so a print call navigates to the custom scheme,
     * which navigate turns into print(view).
     */
    @Override public void onPageFinished(WebView view, String url) { if (view == current()) { progress.setVisibility(View.GONE); CookieManager.getInstance().flush(); } if (NativeUrlPolicy.internal(url)) { view.evaluateJavascript("window.print=function(){location.href='ernagrafika-app://print';};", null); enrollment.inspect(view); } }
    /**
     * Only main-frame failures on the visible page show the error; subresource errors are ignored.
     */
    @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError errorValue) { if (request.isForMainFrame() && view == current()) showError("Halaman belum berhasil dimuat. Periksa koneksi internet, lalu coba lagi."); }
    /**
     * The load is always cancelled, so a page with an invalid certificate never loads.
     */
    @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError errorValue) { handler.cancel(); if (view == current()) showError("Sertifikat koneksi belum valid. Periksa tanggal HP dan SSL hosting."); }
    /**
     * Returning true keeps the app running after the renderer dies. The dead page is removed and
     * destroyed, the next page is shown, and the error panel offers a reload.
     */
    @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) { pages.remove(view); ownedPopups.remove(view); surface.removeView(view); view.destroy(); if (current() != null) current().setVisibility(View.VISIBLE); footer.setVisibility(pages.size() > 1 ? View.VISIBLE : View.GONE); showError("Tampilan aplikasi perlu dimuat ulang. Tekan Coba lagi."); return true; }
  }

  /**
   * One instance per page. It holds its own WebView, so permission checks test the page that
   * asked, not whichever page is on top.
   */
  private final class Chrome extends WebChromeClient {
    private final WebView view;
    Chrome(WebView view) { this.view = view; }
    @Override public void onProgressChanged(WebView webView, int percent) { if (webView == current()) progress.setProgress(percent); }
    @Override public void onPermissionRequest(PermissionRequest request) {
      runOnUiThread(() -> {
        // Only video capture is considered, and only for the visible internal page asking from an
        // internal origin; anything else is denied at once.
        boolean camera = sensitive(view, request.getOrigin().toString()) && Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        if (!camera) { request.deny(); return; }
        // The conditions are checked again after the prompt, because the request may have been
        // withdrawn or the page may have changed meanwhile. Only video capture is granted, even if
        // the request also listed other resources.
        permissions.ask(new String[]{Manifest.permission.CAMERA}, () -> { try { if (!canceled.remove(request) && sensitive(view, request.getOrigin().toString()) && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}); else request.deny(); } catch (RuntimeException ignored) {} });
      });
    }
    @Override public void onPermissionRequestCanceled(PermissionRequest request) { canceled.add(request); }
    /**
     * Location is denied without a prompt unless sensitive() holds. After the prompt it is granted
     * if fine or coarse location is allowed, and retain stays false so the page must ask again
     * next time.
     */
    @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) { if (!sensitive(view, origin)) callback.invoke(origin, false, false); else permissions.ask(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, () -> callback.invoke(origin, sensitive(view, origin) && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED), false)); }
    @Override public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
      if (!NativeUrlPolicy.internal(webView.getUrl())) { callback.onReceiveValue(null); return true; }
      finishUpload(null); upload = callback; String[] accepted = params.getAcceptTypes(); boolean imageOnly = accepted.length == 0 || Arrays.stream(accepted).anyMatch(value -> value == null || value.isEmpty() || value.startsWith("image/") || value.matches("(?i)\\.(jpg|jpeg|png|webp)"));
      // A non-image list goes straight to the picker, and the capture attribute opens the camera
      // directly. Otherwise a dialog offers both, and cancelling it answers null.
      if (!imageOnly) choose(params); else if (params.isCaptureEnabled()) camera(); else new AlertDialog.Builder(WebActivity.this).setTitle("Pilih berkas").setItems(new String[]{"Pilih dari perangkat", "Ambil foto"}, (dialog, which) -> { if (which == 1) camera(); else choose(params); }).setOnCancelListener(dialog -> finishUpload(null)).show();
      return true;
    }
    @Override public boolean onCreateWindow(WebView parent, boolean dialog, boolean gesture, Message message) {
      // A popup is created only for a user gesture in an internal parent. It is pushed as an owned
      // popup and handed back through the transport message.
      if (!gesture || !NativeUrlPolicy.internal(parent.getUrl())) return false; WebView popup = create(true); WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj; transport.setWebView(popup); message.sendToTarget(); return true;
    }
    /**
     * close ignores a view that is no longer on the stack, so a repeated close request does
     * nothing.
     */
    @Override public void onCloseWindow(WebView webView) { close(webView); }
  }
}

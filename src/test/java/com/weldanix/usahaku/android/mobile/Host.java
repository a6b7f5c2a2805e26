package com.weldanix.usahaku.android.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

/** Test helpers: the server stand-in on 127.0.0.1, sign-in, and driving WebActivity's pages as a WebView would. */
final class Host {
  /**
   * Passes 0 as the port and takes the real address back from origin(). Pages come from
   * stubs/documents and releases come from the given folder, and both properties name the same
   * server.
   */
  static StubServer start(String releases) throws Exception {
    // FileProvider keeps the first test's cache folder in a static map; each test has a new one.
    ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    StubServer server = StubServer.start(0, Paths.get("stubs/documents"), Paths.get(releases));
    System.setProperty("usahaku.origin", server.origin());
    System.setProperty("usahaku.updates", server.origin());
    return server;
  }

  /** Posts a form; answers the status, the body and the Set-Cookie header. */
  static String[] post(String path, String form, String cookie) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(NativeUrlPolicy.origin() + path).openConnection();
    // Redirects are not followed, so a sign-in answer keeps its own status and Set-Cookie header
    // instead of being replaced by the page it redirects to.
    connection.setInstanceFollowRedirects(false);
    if (cookie != null) connection.setRequestProperty("Cookie", cookie);
    // Writing the form after setDoOutput(true) makes the request a POST. With form null the
    // request stays a GET, which is how signIn fetches the signed-in page.
    if (form != null) { connection.setDoOutput(true); connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8)); }
    int status = connection.getResponseCode();
    // getInputStream throws for statuses of 400 and above, so their body has to be read from the
    // error stream.
    byte[] body = (status < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes();
    // The third element is null when the response sets no cookie.
    return new String[]{String.valueOf(status), new String(body, StandardCharsets.UTF_8), connection.getHeaderField("Set-Cookie")};
  }

  /** Signs uid in, hands the session cookie to the WebView's CookieManager and answers the page's CSRF token. */
  static String signIn(long uid) throws Exception {
    // Keeps only the name=value part before the first ';', which drops attributes such as Path. If
    // the response sets no cookie, split is called on null and throws.
    String cookie = post("/index.php?login=pin", "uid=" + uid + "&pin=1234", null)[2].split(";")[0];
    // Storing the cookie under the origin makes the WebView's own requests carry the same session
    // as post.
    CookieManager.getInstance().setCookie(NativeUrlPolicy.origin() + "/", cookie);
    // The token is read from a 64-hex-digit attribute on the index page, which is fetched as a GET
    // with the session cookie.
    Matcher csrf = Pattern.compile("data-notification-csrf=\"([a-f0-9]{64})\"").matcher(post("/index.php", null, cookie)[1]);
    if (!csrf.find()) fail("no CSRF token");
    return csrf.group(1);
  }

  /**
   * Tries up to 500 times with a 20 ms sleep between tries, about ten seconds in all. The looper
   * is idled before each check so that callbacks posted from background threads have run, and a
   * condition that is already true returns on the first try.
   */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int tries = 0; tries < 500; tries++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      Thread.sleep(20);
    }
    fail("timed out");
  }

  /**
   * setup() runs the activity through create, start and resume. Any url becomes the intent's data,
   * as a deep link would.
   */
  static WebActivity launch(String url) {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    if (url != null) intent.setData(Uri.parse(url));
    return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
  }

  /**
   * Reads WebActivity's private current() by reflection. The tests rely on it being the top
   * WebView, so once a popup is open it returns the popup.
   */
  static WebView page(WebActivity activity) {
    return ReflectionHelpers.callInstanceMethod(activity, "current");
  }

  /** Finishes loading url in view and lets the page answer enrollment's script with uid and csrf. */
  static void load(WebView view, String url, long uid, String csrf) throws Exception {
    view.loadUrl(url);
    // loadUrl does not fire page callbacks under Robolectric, so onPageFinished is called here.
    // The app answers by evaluating a script, and the callback of that script is completed on the
    // next line.
    shadowOf(view).getWebViewClient().onPageFinished(view, url);
    // evaluateJavascript hands back its result as a JSON string literal, which is why the
    // serialized object is quoted once more. The tests pass uid 0 and an empty csrf when no user
    // is signed in.
    shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(new JSONObject().put("uid", uid).put("csrf", csrf).toString()));
  }

  static boolean navigate(WebView view, String url, boolean main, boolean gesture) {
    // True means the app's client took over the navigation itself. False means the WebView would
    // go on and load the URL.
    return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url, main, gesture));
  }

  static WebResourceRequest request(String url, boolean main, boolean gesture) {
    // Every method other than getUrl and isForMainFrame answers the gesture flag, and this is how
    // hasGesture is served.
    return (WebResourceRequest) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
        (proxy, method, arguments) -> method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().equals("isForMainFrame") ? main : gesture);
  }

  /** The texts of the visible views, one a line. */
  static String text(Activity activity) {
    StringBuilder texts = new StringBuilder();
    // Only visible views count, so a hidden error panel or button adds no text.
    visit(activity.getWindow().getDecorView(), view -> { if (view instanceof TextView) texts.append(((TextView) view).getText()).append('\n'); });
    return texts.toString();
  }

  /**
   * Clicks every visible TextView whose text equals label exactly, which includes Buttons. If
   * nothing matches, nothing happens.
   */
  static void click(Activity activity, String label) {
    visit(activity.getWindow().getDecorView(), view -> { if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) view.performClick(); });
  }

  /**
   * Walks depth first from the decor view. An invisible or gone view cuts off its whole subtree,
   * so action never sees the children of a hidden parent.
   */
  private static void visit(View view, java.util.function.Consumer<View> action) {
    if (view.getVisibility() != View.VISIBLE) return;
    action.accept(view);
    if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) visit(((ViewGroup) view).getChildAt(index), action);
  }
}

/*
 * Stand-in for Android's home-screen launcher, the start of the README: with Robolectric as the
 * host, it starts the server stand-in (StubServer), points the app at it through the
 * usahaku.origin and usahaku.updates settings, opens the app through its MAIN/LAUNCHER intent and
 * prints what the first screen shows. Run it with: mvn -q test -Dtest=Launcher
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test
  public void start() throws Exception {
    StubServer server = StubServer.start(Integer.getInteger("port", 0), Paths.get("stubs/documents"), Paths.get("target/releases"));
    System.setProperty("usahaku.origin", server.origin());
    System.setProperty("usahaku.updates", server.origin());
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    System.out.println("Server stand-in: " + server.origin());
    System.out.println("Screen: " + activity.getClass().getSimpleName());
    print(activity.getWindow().getDecorView());
    server.stop();
  }

  private static void print(View view) throws Exception {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof WebView) {
      String url = ((WebView) view).getUrl();
      System.out.println("Page loaded: " + url);
      try (InputStream input = new URL(url).openStream()) {
        System.out.println("Page text: " + new String(input.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?s)<(script|style).*?</\\1>|<[^>]+>", " ").replaceAll("\\s+", " ").trim());
      }
    } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("Text: " + ((TextView) view).getText());
    } else if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) print(((ViewGroup) view).getChildAt(index));
    }
  }
}

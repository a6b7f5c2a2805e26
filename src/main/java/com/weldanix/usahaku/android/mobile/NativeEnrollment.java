/*
 * Links the signed-in web user to this device for notifications. inspect reads the user id and
 * CSRF token from the loaded page, skips work when credentials already match, and otherwise runs
 * the store's begin, enroll, finish or failPending sequence on one background thread. The outcome
 * goes back to the page as a custom event. busyUid is read and written only on the main thread, in
 * the script callback and the runOnUiThread block, and blocks a second enrollment for the same
 * user while one runs.
 */
package com.weldanix.usahaku.android.mobile;

import android.app.Activity;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class NativeEnrollment {
  private final Activity activity;
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private long busyUid;

  NativeEnrollment(Activity activity) {
    this.activity = activity;
  }

  void inspect(WebView view) {
    if (!NativeUrlPolicy.internal(view.getUrl())) return;
    view.evaluateJavascript("JSON.stringify({uid:Number(document.body.dataset.notificationUser||0),csrf:document.body.dataset.notificationCsrf||''})", value -> {
      if (activity.isDestroyed() || !NativeUrlPolicy.internal(view.getUrl())) return;
      try {
        // The callback value is the JSON encoding of the string JSON.stringify returned, so it is
        // first unwrapped as a string literal and only then parsed as an object.
        Object parsed = new JSONTokener(value).nextValue();
        if (!(parsed instanceof String)) return;
        JSONObject json = new JSONObject((String) parsed);
        long uid = json.getLong("uid");
        String csrf = json.getString("csrf");
        // A page without a signed-in user yields uid 0 through the "||0" fallback and stops here;
        // the token must be 64 lowercase hex characters.
        if (uid < 1 || !csrf.matches("[a-f0-9]{64}")) return;
        NativeDeviceStore store = new NativeDeviceStore(activity);
        NativeDeviceStore.Credentials current = store.credentials();
        boolean reactivate = activity.getSharedPreferences("native_options", Activity.MODE_PRIVATE).getBoolean("reactivate", false);
        // Already enrolled for this user and no reactivation requested: the service is only
        // restarted and the page is told it is active.
        if (current.active() && current.uid == uid && !reactivate) {
          NativeNotificationService.startVisible(activity, false);
          publish(view, true, "");
          return;
        }
        if (busyUid == uid) return;
        String token = store.begin(uid, reactivate);
        if (token == null) {
          publish(view, false, "Notifikasi APK dinonaktifkan. Buka pengaturan APK untuk mengaktifkan.");
          return;
        }
        // Switching to another user clears alerts left from the previous one.
        if (current.uid != uid) NativeNotifier.clearAlerts(activity);
        busyUid = uid;
        String installation = store.credentials().installation;
        String cookie = CookieManager.getInstance().getCookie(NativeUrlPolicy.origin() + "/");
        // The waiting flag keeps the service polling for the new credentials while enrollment
        // runs.
        NativeNotificationService.startVisible(activity, true);
        executor.execute(() -> {
          boolean complete = false;
          String message = "";
          try {
            JSONObject response = new NativeClient().enroll(cookie, csrf, uid, installation, token,
                Build.MANUFACTURER + " " + Build.MODEL + " · APK 5.1.0", reactivate);
            // The server must echo protocol 1, the same uid and a positive device id, or the
            // attempt is treated as a failure.
            if (response.getInt("protocol") != 1 || response.getLong("uid") != uid || response.getLong("deviceId") < 1) {
              throw new SecurityException("Identitas perangkat berbeda");
            }
            // Only a completed finish clears the reactivate flag and schedules the periodic job.
            complete = store.finish(uid, token, response.getLong("deviceId"));
            if (complete) {
              activity.getSharedPreferences("native_options", Activity.MODE_PRIVATE).edit().putBoolean("reactivate", false).apply();
              NativeNotificationJob.schedule(activity);
            }
          } catch (NativeClient.Failure failure) {
            message = failure.status == 403
                ? "Perangkat dinonaktifkan. Buka pengaturan APK untuk mengaktifkan kembali."
                : "Notifikasi APK belum tersambung. Pastikan paket hosting 5.1 sudah dipasang.";
            // A 403 is passed on to failPending as true; errors here are swallowed so the page
            // still receives a status.
            try {
              store.failPending(uid, token, failure.status == 403);
            } catch (Exception ignored) {
            }
          } catch (Exception failure) {
            message = "Notifikasi APK belum tersambung. Periksa koneksi dan pengaturan APK.";
            try {
              store.failPending(uid, token, false);
            } catch (Exception ignored) {
            }
          }
          boolean result = complete;
          String status = message;
          activity.runOnUiThread(() -> {
            // Reset on the main thread, where busyUid is also checked, so a later page load can
            // enroll again.
            busyUid = 0;
            if (!activity.isDestroyed() && NativeUrlPolicy.internal(view.getUrl())) publish(view, result, status);
          });
        });
      } catch (Exception error) {
        publish(view, false, "Penyimpanan notifikasi belum siap. Buka pengaturan APK.");
      }
    });
  }

  private void publish(WebView view, boolean active, String message) {
    try {
      JSONObject detail = new JSONObject().put("active", active).put("message", message);
      // JSONObject.toString escapes the message, so it embeds as an object literal.
      view.evaluateJavascript("window.dispatchEvent(new CustomEvent('erna-native-status',{detail:" + detail + "}));", null);
    } catch (JSONException ignored) {
    }
  }

  void close() {
    // A running enrollment finishes, but no new work is accepted.
    executor.shutdown();
  }
}

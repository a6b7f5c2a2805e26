/*
 * Checks device enrollment and notification delivery end to end against the StubServer. A
 * signed-in page answers the enrollment script, and NativeDeviceStore then holds the credentials.
 * NativeNotificationService and NativeNotificationJob fetch queued items, post alerts on per-kind
 * voice channels and move the store's cursor. The tests queue items through /stub/notify and
 * revoke devices through /stub/disable. They read the receiver's state from the status
 * notification with id 6200 and check the stored credentials after each step.
 */
package com.weldanix.usahaku.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.media.MediaPlayer;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
  private StubServer server;
  private String origin;
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The store reads the same stored state the app writes, so its credentials and enabled flag show
   * what the service and page code decided.
   */
  private final NativeDeviceStore store = new NativeDeviceStore(app);
  private final NotificationManager manager = app.getSystemService(NotificationManager.class);

  @Before public void start() throws Exception { server = Host.start("target/releases"); origin = server.origin(); }
  @After public void stop() { server.stop(); }

  /**
   * Waits until an evaluated script mentions erna-native-status, which is when the page has been
   * sent the enrollment result.
   */
  private WebView enroll(long uid) throws Exception {
    String csrf = Host.signIn(uid);
    WebView view = Host.page(Host.launch(null));
    Host.load(view, origin + "/index.php", uid, csrf);
    Host.waitFor(() -> shadowOf(view).getLastEvaluatedJavascript().contains("erna-native-status"));
    return view;
  }

  /**
   * Returns the first notification posted on the channel, or null. Once clearAlerts has removed
   * alerts, this returns null.
   */
  private Notification posted(String channel) {
    return shadowOf(manager).getAllNotifications().stream().filter(item -> channel.equals(item.getChannelId())).findFirst().orElse(null);
  }

  /**
   * Returns an empty string while no status notification is shown, so a startsWith check stays
   * false and waitFor keeps polling.
   */
  private String status() {
    Notification status = shadowOf(manager).getNotification(6200);
    return status == null ? "" : status.extras.getString(Notification.EXTRA_TEXT);
  }

  @Test public void pageOfSignedInUserEnrollsTheDevice() throws Exception {
    WebView view = enroll(7);
    // A fresh enrollment tells the page that it is active, with an empty message.
    assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("{\"active\":true,\"message\":\"\"}"));
    assertEquals(7, store.credentials().uid);
    // Enrollment schedules job 6210 and also starts NativeNotificationService.
    assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(6210));
    assertEquals(NativeNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    // Answering as a signed-out page, with uid 0, sends no status script to the page.
    Host.load(view, origin + "/index.php", 0, "");
    assertFalse(shadowOf(view).getLastEvaluatedJavascript().contains("erna-native-status"));
    // The device is revoked on the server and the local credentials are dropped. The next
    // enrollment for the same user then meets the revoked device.
    Host.post("/stub/disable", "deviceId=" + store.credentials().deviceId, null);
    store.clear(store.credentials(), false);
    Host.load(view, origin + "/index.php", 7, Host.signIn(7));
    // Re-enrolling now ends with the disabled message on the page, notifications turned off and no
    // active credentials.
    Host.waitFor(() -> shadowOf(view).getLastEvaluatedJavascript().contains("Perangkat dinonaktifkan. Buka pengaturan APK"));
    assertFalse(store.enabled());
    assertFalse(store.credentials().active());
  }

  @Test public void serviceAnnouncesItemsAndHandlesFailures() throws Exception {
    enroll(7);
    // Two items are queued. The rapat item has no url, and the order item carries an internal page
    // url.
    Host.post("/stub/notify", "uid=7&kind=rapat&title=Rapat&body=x&url=", null);
    String url = origin + "/pesanan.php?id=9";
    Host.post("/stub/notify", "uid=7&kind=order&title=Pesanan+baru&body=Meja+3&url=" + url, null);
    ServiceController<NativeNotificationService> service = Robolectric.buildService(NativeNotificationService.class).create().startCommand(0, 1);
    Host.waitFor(() -> status().startsWith("Menerima pesanan"));
    Notification alert = posted(VoiceChannels.channel("order"));
    assertEquals("Pesanan baru", alert.extras.getString(Notification.EXTRA_TITLE));
    // The order alert opens the item's own url.
    assertEquals(url, shadowOf(alert.contentIntent).getSavedIntent().getDataString());
    // Leaving out the status notification, only one alert is posted for the two items.
    assertEquals(1, shadowOf(manager).getAllNotifications().size() - 1);
    // The cursor moves past both items, so after is 2 although only one alert appeared.
    assertEquals(2, store.credentials().after);
    assertTrue(app.getSharedPreferences("native_service", 0).getLong("last_ok", 0) > 0);
    // clearAlerts removes alerts but leaves the status notification, id 6200, in place.
    NativeNotifier.clearAlerts(app);
    assertNull(posted(VoiceChannels.channel("order")));
    assertNotNull(shadowOf(manager).getNotification(6200));
    service.destroy();

    // Port 1 on localhost refuses connections, so the next fetch fails as a connection error. The
    // status shows a delay and the credentials stay active.
    System.setProperty("usahaku.origin", "http://127.0.0.1:1");
    service = Robolectric.buildService(NativeNotificationService.class).create().startCommand(0, 1);
    Host.waitFor(() -> status().startsWith("Koneksi tertunda"));
    assertTrue(store.credentials().active());
    service.destroy();

    System.setProperty("usahaku.origin", origin);
    // Finishing a new enrollment with 99 as its third argument leaves credentials that the server
    // rejects. The service then stops itself, deactivates them and posts a notice asking the user
    // to sign in again.
    String unknown = store.begin(7, false);
    store.finish(7, unknown, 99);
    NativeNotificationService rejected = Robolectric.buildService(NativeNotificationService.class).create().startCommand(0, 1).get();
    Host.waitFor(() -> shadowOf(rejected).isStoppedBySelf());
    assertFalse(store.credentials().active());
    // This service was not started through a ServiceController, so its teardown is called
    // directly.
    rejected.onDestroy();
    assertTrue(shadowOf(manager).getAllNotifications().stream().anyMatch(item -> "Masuk kembali untuk menghubungkan notifikasi.".equals(item.extras.getString(Notification.EXTRA_TEXT))));
  }

  @Test public void jobAnnouncesItemsAndKeepsNewerCredentials() throws Exception {
    enroll(8);
    // The absen item with body Pulang lands on the absen_pulang channel. Its url points off the
    // origin, so the alert's intent carries no data.
    Host.post("/stub/notify", "uid=8&kind=absen&title=Absen&body=Pulang&url=https://other.test/", null);
    NativeNotificationJob job = Robolectric.buildService(NativeNotificationJob.class).create().get();
    job.onStartJob(null);
    Host.waitFor(() -> posted(VoiceChannels.channel("absen_pulang")) != null);
    assertNull(shadowOf(posted(VoiceChannels.channel("absen_pulang")).contentIntent).getSavedIntent().getData());
    // Switching to user 9 and back to user 8 enrolls again.
    enroll(9);
    enroll(8);
    NativeNotifier.clearAlerts(app);
    Host.post("/stub/notify", "uid=8&kind=order&title=Baru&body=x&url=", null);
    Robolectric.buildService(NativeNotificationJob.class).create().get().onStartJob(null);
    Host.waitFor(() -> posted(VoiceChannels.channel("order")) != null);
    // After re-enrolling, the earlier absen item is not announced a second time, while the new
    // order item is.
    assertNull(posted(VoiceChannels.channel("absen_pulang")));
    // One enrollment is finished and a newer one is left pending. The job keeps the finished token
    // instead of dropping it for the pending one.
    String replaced = store.begin(8, false);
    store.finish(8, replaced, 99);
    String newer = store.begin(8, false);
    NativeNotificationJob second = Robolectric.buildService(NativeNotificationJob.class).create().get();
    second.onStartJob(null);
    Host.waitFor(() -> shadowOf(second).getIsJobFinished());
    assertEquals(replaced, store.credentials().token);
    // Once the pending enrollment fails, the job deactivates the credentials but leaves
    // notifications enabled.
    store.failPending(8, newer, false);
    NativeNotificationJob third = Robolectric.buildService(NativeNotificationJob.class).create().get();
    third.onStartJob(null);
    Host.waitFor(() -> shadowOf(third).getIsJobFinished());
    assertFalse(store.credentials().active());
    assertTrue(store.enabled());
  }

  @Test public void previewPlaysTheKindsVoice() {
    // Robolectric's MediaPlayer can only prepare a source it has media info for. Here every source
    // gets a 400 ms duration and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
    WebActivity activity = Host.launch(null);
    // An unknown kind creates no player at all.
    Host.navigate(Host.page(activity), "ernagrafika-app://sound?kind=bogus", true, true);
    assertNull(ReflectionHelpers.getField(activity, "preview"));
    Host.navigate(Host.page(activity), "ernagrafika-app://sound?kind=transfer", true, true);
    assertTrue(((MediaPlayer) ReflectionHelpers.getField(activity, "preview")).isPlaying());
  }

  @Test public void storeHonoursOnlyTheCurrentEnrollment() {
    String installation = store.credentials().installation;
    // A second begin for the same uid replaces the first, so only its token is honoured.
    String first = store.begin(5, false), second = store.begin(5, false);
    assertTrue(second.matches("[a-f0-9]{64}"));
    // finish refuses both the earlier token and the right token given with another uid, and the
    // enrollment stays pending.
    assertFalse(store.finish(5, first, 11));
    assertFalse(store.finish(6, second, 11));
    assertTrue(store.pending());
    assertTrue(store.finish(5, second, 11));
    assertFalse(store.pending());
    NativeDeviceStore.Credentials old = store.credentials();
    // Moves the cursor of the now current credentials to 4 before a new enrollment starts.
    store.advance(old, 4);
    String third = store.begin(5, false);
    store.failPending(5, "0".repeat(64), true);
    assertTrue(store.enabled());
    store.finish(5, third, 11);
    // Finishing the new enrollment resets the cursor to 0.
    assertEquals(0, store.credentials().after);
    // Advancing or clearing with the stale credentials object leaves the current enrollment
    // untouched.
    store.advance(old, 9);
    assertEquals(0, store.credentials().after);
    store.clear(old, true);
    assertTrue(store.credentials().active() && store.enabled());
    // Clearing the current credentials with true also turns notifications off.
    store.clear(store.credentials(), true);
    assertFalse(store.credentials().active() || store.enabled());
    // While notifications are off, begin answers null unless its second argument is true. The
    // installation id survives all of this.
    assertNull(store.begin(5, false));
    assertNotNull(store.begin(5, true));
    assertEquals(installation, store.credentials().installation);
  }
}

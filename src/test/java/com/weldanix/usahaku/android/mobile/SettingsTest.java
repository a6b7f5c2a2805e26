package com.weldanix.usahaku.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  private StubServer server;

  @Before public void start() throws Exception { server = Host.start("target/releases"); }
  @After public void stop() { server.stop(); }

  @Test public void settingsTurnNotificationsOffAndOnAgain() throws Exception {
    String csrf = Host.signIn(9);
    WebActivity web = Host.launch(null);
    WebView view = Host.page(web);
    // The settings link is followed without a user gesture because the current page is internal.
    Host.navigate(view, "ernagrafika-app://settings", true, false);
    // The settings activity is built from the intent that WebActivity started, as the system would
    // do.
    ActivityController<NativeSettingsActivity> controller = Robolectric.buildActivity(NativeSettingsActivity.class, shadowOf(web).getNextStartedActivity()).setup();
    NativeSettingsActivity settings = controller.get();
    assertTrue(Host.text(settings).contains("Notifikasi belum tersambung.\nNotifikasi APK aktif."));
    Host.click(settings, "Nonaktifkan notifikasi");
    assertTrue(Host.text(settings).contains("Notifikasi APK dinonaktifkan."));
    Host.load(view, server.origin() + "/index.php", 9, csrf);
    // A reload tells the page that notifications are disabled and points to the app settings.
    assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("Notifikasi APK dinonaktifkan. Buka pengaturan APK"));
    Host.click(settings, "Aktifkan notifikasi");
    ShadowActivity.PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
    // The permission prompt is answered with -1, which is PERMISSION_DENIED. The reactivate flag
    // is still stored, so the next page load enrolls again.
    settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
    assertTrue(settings.getSharedPreferences("native_options", 0).getBoolean("reactivate", false));
    Host.load(view, server.origin() + "/index.php", 9, csrf);
    Host.waitFor(() -> shadowOf(view).getLastEvaluatedJavascript().contains("\"active\":true"));
    // The screen picks up the new enrollment only after pause and resume.
    controller.pause().resume();
    assertTrue(Host.text(settings).contains("Notifikasi tersambung untuk pengguna 9.\nNotifikasi APK aktif."));
    ServiceController<NativeNotificationService> service = Robolectric.buildService(NativeNotificationService.class).create().startCommand(0, 1);
    controller.pause().resume();
    assertTrue(Host.text(settings).contains("Layanan penerima berjalan."));
    // Turning notifications off also stops the running receiver service.
    Host.click(settings, "Nonaktifkan notifikasi");
    assertTrue(Host.text(settings).contains("Layanan penerima tidak berjalan."));
    service.destroy();
    Host.click(settings, "Periksa pembaruan");
    Intent updates = shadowOf(settings).getNextStartedActivity();
    // Checking for updates opens MainActivity.
    assertEquals(MainActivity.class.getName(), updates.getComponent().getClassName());
  }
}

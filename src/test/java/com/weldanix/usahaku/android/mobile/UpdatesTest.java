/*
 * Checks the update path against release APKs served by StubServer. UpdateJobService's daily check
 * and MainActivity's download screen accept an APK only when its signer matches the installed app
 * and its version matches what is offered. ReleaseSpec.parse refuses release descriptions that the
 * update client cannot use. start copies the signing certificate of the 5.2.0 APK onto the
 * installed package, so by default the served release counts as signed by the installed app's key.
 * serve restarts the server on a new folder that holds that same file under another name.
 */
package com.weldanix.usahaku.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.widget.ProgressBar;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
  /**
   * The path is absolute because it is used both for the package archive lookup and as the file
   * copied by serve.
   */
  private static final Path APK = Paths.get("target/releases/app-50200-5.2.0.apk").toAbsolutePath();
  private StubServer server;
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager manager = app.getSystemService(NotificationManager.class);

  @Before public void start() throws Exception {
    server = Host.start("target/releases");
    // As an install would: the installed app carries the release key's certificate.
    installedSigner(app.getPackageManager().getPackageArchiveInfo(APK.toString(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo);
  }

  @After public void stop() { server.stop(); }

  /**
   * Replaces the signing info on Robolectric's package record for this app, which is what the
   * update code compares the APK against.
   */
  private void installedSigner(SigningInfo info) {
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = info;
  }

  /**
   * The server is stopped first because Host.start resets both origin properties to the new
   * server.
   */
  private void serve(String name) throws Exception {
    Path folder = Files.createTempDirectory("releases");
    Files.copy(APK, folder.resolve(name));
    server.stop();
    server = Host.start(folder.toString());
  }

  /**
   * Starts the job with null parameters and waits until it reports itself finished, whether or not
   * it asked to be rescheduled.
   */
  private UpdateJobService runJob() throws Exception {
    UpdateJobService job = Robolectric.buildService(UpdateJobService.class).create().get();
    job.onStartJob(null);
    Host.waitFor(() -> shadowOf(job).getIsJobFinished());
    return job;
  }

  @Test public void dailyJobNotifiesOncePerVerifiedVersion() throws Exception {
    runJob();
    // Notification 500 announces the release and opens MainActivity.
    Notification notice = shadowOf(manager).getNotification(500);
    assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    // The notified preference records version 50200, so the second run below finds the same
    // version and posts nothing.
    assertEquals(50200, app.getSharedPreferences("updates", 0).getInt("notified", 0));
    manager.cancelAll();
    runJob();
    assertNull(shadowOf(manager).getNotification(500));
  }

  @Test public void dailyJobRefusesAnApkOfAnotherSignerOrVersion() throws Exception {
    SigningInfo other = new SigningInfo();
    // Gives the installed app a different certificate, so the signer check fails. The job asks to
    // be rescheduled and posts nothing.
    shadowOf(other).setSignatures(new Signature[]{new Signature("30820102")});
    installedSigner(other);
    assertTrue(shadowOf(runJob()).getIsRescheduleNeeded());
    assertNull(shadowOf(manager).getNotification(500));
    // The file name claims 5.3.0 while the file itself is the 5.2.0 APK, and the job refuses it
    // the same way.
    serve("app-50300-5.3.0.apk");
    assertTrue(shadowOf(runJob()).getIsRescheduleNeeded());
    assertNull(shadowOf(manager).getNotification(500));
  }

  @Test public void updateScreenDownloadsAndHandsTheApkToTheInstaller() throws Exception {
    MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    Host.waitFor(() -> Host.text(screen).contains("Versi 5.2.0 siap dipasang."));
    // The progress bar stands at 100 once the download has finished.
    assertEquals(100, ((ProgressBar) ReflectionHelpers.getField(screen, "progress")).getProgress());
    Host.click(screen, "Pasang");
    // Without permission to install packages, Pasang first opens the unknown-sources settings.
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(screen).getNextStartedActivity().getAction());
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    Host.click(screen, "Pasang");
    // With permission granted, the APK is handed over as a content URI with a read grant, never as
    // a file path.
    Intent install = shadowOf(screen).getNextStartedActivity();
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals("content", install.getData().getScheme());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // The server now offers 5.1.0, which is the installed version, so checking again reports that
    // the app is up to date.
    serve("app-50100-5.1.0.apk");
    Host.click(screen, "Periksa lagi");
    Host.waitFor(() -> Host.text(screen).contains("Versi 5.1.0 yang terpasang sudah terbaru."));
  }

  @Test public void releaseSpecRefusesWhatUpdateClientCannotUse() throws Exception {
    String name = app.getPackageName();
    String good = "{'package':'" + name + "','versionCode':50200,'versionName':'5.2.0','url':'https://updates.example/apk/a.apk','bytes':10,'sha256':'" + "a".repeat(64) + "'}";
    // 50100 is passed as the installed version code, so the 50200 release is accepted.
    ReleaseSpec spec = ReleaseSpec.parse(good, name, 50100);
    assertEquals(10, spec.bytes);
    // A release that is not newer than the installed version gives null rather than an exception.
    assertNull(ReleaseSpec.parse(good, name, 50200));
    // Each bad variant must throw: another package, an uppercase hash digit, a 63-digit hash, zero
    // bytes, a non-https url, a url without scheme and host, or an empty version name.
    for (String bad : new String[]{good.replace(name, "com.other"), good.replace("'a", "'A"), good.replace("a'}", "'}"), good.replace(":10", ":0"),
        good.replace("https://updates.example", "ftp://updates.example"), good.replace("https://updates.example", ""), good.replace("'5.2.0'", "''")})
      assertThrows(bad, Exception.class, () -> ReleaseSpec.parse(bad, name, 50100));
  }
}

/*
 * Foreground service running a polling loop on one scheduled thread. startVisible starts it when
 * notifications are allowed and falls back to the periodic job if the start throws. Each tick runs
 * NativePoller.cycle and reschedules itself, waiting 3 s while enrollment is pending, 30 s after
 * success, and backing off after failures. The status notification shares the foreground id; the
 * re-login prompt takes the next one, so it outlasts the service, and the next start removes it.
 * Preferences record whether the loop is running and when it last succeeded.
 */
package com.weldanix.usahaku.android.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NativeNotificationService extends Service {
  private static final int ID = 6200;
  private ScheduledExecutorService executor;
  private boolean loopStarted;
  private int failures;
  /**
   * Elapsed-realtime deadline until which missing credentials keep the loop alive; 0 when no
   * waiting start arrived.
   */
  private volatile long waitingUntil;

  static void startVisible(Context context, boolean waiting) {
    if (!NativeNotifier.allowed(context)) return;
    try {
      Intent intent = new Intent(context, NativeNotificationService.class);
      if (waiting) intent.putExtra("waiting", true);
      ContextCompat.startForegroundService(context, intent);
    } catch (RuntimeException ignored) {
      NativeNotificationJob.schedule(context);
    }
  }

  protected NativeDeviceStore store() {
    return new NativeDeviceStore(this);
  }

  protected NativeClient client() {
    return new NativeClient();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    executor = Executors.newSingleThreadScheduledExecutor();
    getSystemService(NotificationManager.class).cancel(ID + 1);
    Notification normal = NativeNotifier.status(this, "Menghubungkan notifikasi Toko Contoh…");
    // From API 34 the special-use foreground type is passed explicitly.
    if (Build.VERSION.SDK_INT >= 34) {
      startForeground(ID, normal, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    } else {
      startForeground(ID, normal);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Each waiting start moves the deadline to two minutes from now.
    if (intent != null && intent.getBooleanExtra("waiting", false)) {
      waitingUntil = SystemClock.elapsedRealtime() + 2L * 60L * 1000L;
    }
    // onStartCommand runs on every start, so this flag keeps a single tick chain.
    if (!loopStarted) {
      loopStarted = true;
      getSharedPreferences("native_service", MODE_PRIVATE).edit().putBoolean("running", true).apply();
      executor.execute(this::tick);
    }
    return START_STICKY;
  }

  private void tick() {
    long delay = 30L;
    try {
      NativeDeviceStore store = store();
      if (!store.credentials().active()) {
        // With no active credentials the loop checks every 3 s until the waiting deadline passes,
        // then stops; the return still runs finally, which schedules that next check.
        if (SystemClock.elapsedRealtime() >= waitingUntil) {
          stopSelf();
          return;
        }
        delay = 3L;
        return;
      }
      if (!store.enabled()) {
        stopSelf();
        return;
      }
      NativePoller.cycle(this, store, client());
      failures = 0;
      status(NativeNotifier.allowed(this)
          ? "Menerima pesanan, pembayaran, dan pengingat absensi."
          : "Izin notifikasi belum diaktifkan. Ketuk untuk mengaturnya.");
      getSharedPreferences("native_service", MODE_PRIVATE).edit().putLong("last_ok", System.currentTimeMillis()).apply();
    } catch (NativeClient.Failure failure) {
      if (failure.status == 401 || failure.status == 403) {
        try {
          NativeDeviceStore store = store();
          NativeDeviceStore.Credentials current = store.credentials();
          // A pending enrollment or newer credentials: check again shortly instead of stopping.
          if (store.pending() || !current.token.equals(failure.credentialToken)) {
            delay = 3L;
            return;
          }
          // Clearing runs only when the rejected token is still current; the service then stops.
          store.clear(current, failure.status == 403);
        } catch (Exception ignored) {
        }
        getSystemService(NotificationManager.class).notify(ID + 1, NativeNotifier.status(this, "Masuk kembali untuk menghubungkan notifikasi."));
        stopSelf();
        return;
      }
      failures++;
      // Backoff doubles from 30 s: one failure gives 60 s, two 120 s, four or more 480 s, since
      // the shift is capped at 4.
      delay = Math.min(15L * 60L, 30L << Math.min(failures, 4));
      status("Koneksi tertunda. Akan mencoba kembali otomatis.");
    } catch (Exception error) {
      failures++;
      delay = Math.min(15L * 60L, 30L << Math.min(failures, 4));
      status("Koneksi tertunda. Akan mencoba kembali otomatis.");
    } finally {
      // After stopSelf a tick may still be queued; shutdownNow in onDestroy drops it, and
      // scheduling after shutdown is rejected and ignored.
      if (executor != null && !executor.isShutdown()) {
        try {
          executor.schedule(this::tick, delay, TimeUnit.SECONDS);
        } catch (RejectedExecutionException ignored) {
        }
      }
    }
  }

  private void status(String text) {
    // Reusing ID replaces the foreground notification's text rather than adding a new one.
    getSystemService(NotificationManager.class).notify(ID, NativeNotifier.status(this, text));
  }

  @Override
  public void onDestroy() {
    getSharedPreferences("native_service", MODE_PRIVATE).edit().putBoolean("running", false).apply();
    if (executor != null) executor.shutdownNow();
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The service is only started, never bound.
    return null;
  }
}

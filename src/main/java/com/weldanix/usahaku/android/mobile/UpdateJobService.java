/*
 * Runs a daily update check on an unmetered network. schedule registers a persisted periodic job
 * with id 500 unless one is already pending. onStartJob moves the work onto a single-thread
 * executor, because job callbacks arrive on the main thread. The worker fetches the latest
 * release, downloads and verifies it through UpdateClient, posts a notification that opens
 * MainActivity, then records the version code so that version is not announced again. Every path
 * ends with jobFinished and executor shutdown, and onStopJob interrupts the worker, which the
 * download loop checks.
 */
package com.weldanix.usahaku.android.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UpdateJobService extends JobService {

    /**
     * Belongs to the job currently running, and is shut down by the worker's exit paths or by
     * onStopJob.
     */
    private ExecutorService executor;

    public static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        try {
            // Checking for a pending job first keeps an existing schedule and its timing instead
            // of replacing it on each call. Any RuntimeException is swallowed, leaving no job
            // scheduled.
            if (scheduler.getPendingJob(500) == null) {
                scheduler.schedule(new JobInfo.Builder(500,
                        new ComponentName(context, UpdateJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                        .setPersisted(true)
                        .setPeriodic(24L * 60L * 60L * 1000L)
                        .build());
            }
        } catch (RuntimeException ignored) {}
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                ReleaseSpec release = UpdateClient.latest(UpdateJobService.this);
                // Notify only once per new version, after the APK is downloaded and verified.
                if (release != null && NotificationManagerCompat.from(UpdateJobService.this).areNotificationsEnabled()
                        && getSharedPreferences("updates", MODE_PRIVATE).getInt("notified", 0) < release.versionCode) {
                    // A download or verification failure throws into the Exception catch, which
                    // asks for a reschedule.
                    UpdateClient.download(UpdateJobService.this, release, progress -> {});
                    // Channels are created first because on API 26 and later a notification on a
                    // missing channel is not shown.
                    VoiceChannels.ensure(UpdateJobService.this);
                    // Request code 500 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, and
                    // FLAG_IMMUTABLE stops other apps from filling in its intent.
                    PendingIntent intent = PendingIntent.getActivity(UpdateJobService.this, 500,
                            new Intent(UpdateJobService.this, MainActivity.class),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                            ? new Notification.Builder(UpdateJobService.this, "erna_v5_updates")
                            : new Notification.Builder(UpdateJobService.this);
                    builder.setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle("Pembaruan Toko Contoh")
                            .setContentText("Versi " + release.versionName + " siap dipasang. Ketuk untuk memperbarui.")
                            .setContentIntent(intent).setAutoCancel(true);
                    // Notification id 500 makes a newer announcement replace an older one.
                    getSystemService(NotificationManager.class).notify(500, builder.build());
                    getSharedPreferences("updates", MODE_PRIVATE).edit()
                            .putInt("notified", release.versionCode).apply();
                }
            } catch (Exception ignored) {
                // Exceptions report needsReschedule as true, so JobScheduler retries with its
                // backoff.
                jobFinished(parameters, true);
                if (executor != null) executor.shutdown();
                return;
            } catch (Throwable error) {
                // Errors report no reschedule and are rethrown on the executor thread.
                jobFinished(parameters, false);
                if (executor != null) executor.shutdown();
                throw error;
            }
            jobFinished(parameters, false);
            if (executor != null) executor.shutdown();
        });
        // Returning true tells JobScheduler the work continues until jobFinished is called.
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        if (executor != null) executor.shutdownNow();
        // Returning true asks for the stopped job to be rescheduled.
        return true;
    }
}

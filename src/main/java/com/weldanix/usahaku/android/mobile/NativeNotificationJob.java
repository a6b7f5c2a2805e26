/*
 * Periodic background job that runs one NativePoller.cycle about every 15 minutes on any network
 * and survives reboots. A 401 or 403 clears the stored credentials only when no enrollment is
 * pending and the rejected token is still the current one; other failures ask the scheduler to
 * retry.
 */
package com.weldanix.usahaku.android.mobile;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NativeNotificationJob extends JobService {
  private ExecutorService executor;

  static void schedule(Context context) {
    try {
      JobScheduler scheduler = context.getSystemService(JobScheduler.class);
      // Scheduling only when no job with this id is pending keeps repeated calls from resetting
      // the period; scheduler errors are swallowed.
      if (scheduler.getPendingJob(6210) == null) {
        scheduler.schedule(new JobInfo.Builder(6210, new ComponentName(context, NativeNotificationJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setPeriodic(15L * 60L * 1000L)
            .build());
      }
    } catch (RuntimeException ignored) {
    }
  }

  @Override
  public boolean onStartJob(JobParameters parameters) {
    executor = Executors.newSingleThreadExecutor();
    executor.execute(() -> {
      boolean retry = false;
      try {
        NativePoller.cycle(this, new NativeDeviceStore(this), new NativeClient());
      } catch (NativeClient.Failure failure) {
        if (failure.status == 401 || failure.status == 403) {
          try {
            NativeDeviceStore store = new NativeDeviceStore(this);
            NativeDeviceStore.Credentials current = store.credentials();
            // The token comparison keeps a late rejection from erasing credentials a newer
            // enrollment has already replaced.
            if (!store.pending() && current.token.equals(failure.credentialToken)) {
              store.clear(current, failure.status == 403);
            }
          } catch (Exception ignored) {
          }
        } else {
          retry = true;
        }
      } catch (Exception failure) {
        retry = true;
      } finally {
        // Runs on every path, so the scheduler is always told the work ended.
        jobFinished(parameters, retry);
        executor.shutdown();
      }
    });
    // True tells the scheduler work continues on the executor until jobFinished.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters parameters) {
    // shutdownNow interrupts the running cycle; returning true requests a reschedule.
    if (executor != null) executor.shutdownNow();
    return true;
  }
}

/*
 * Builds the app's notifications: the service's ongoing status, which leads to the APK settings,
 * and one voice alert per received item, tagged so that clearAlerts removes only those.
 */
package com.weldanix.usahaku.android.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationManagerCompat;

final class NativeNotifier {
  /**
   * Alerts are posted under this tag while the ongoing status is not, which lets clearAlerts leave
   * the status in place.
   */
  private static final String ALERT = "erna_alert";

  static boolean allowed(Context context) {
    return NotificationManagerCompat.from(context).areNotificationsEnabled();
  }

  static Notification status(Context context, String text) {
    VoiceChannels.ensure(context);
    // The fixed request code 6200 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
    // status notification; FLAG_IMMUTABLE is required from Android 12.
    PendingIntent settings = PendingIntent.getActivity(context, 6200, new Intent(context, NativeSettingsActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return builder(context, "erna_native_service_v1").setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
        .setContentText(text).setContentIntent(settings).setOngoing(true).build();
  }

  static void alert(Context context, NativeBatch.Item item) {
    VoiceChannels.ensure(context);
    // A channel name that VoiceChannels does not map falls back to the sound chosen by the item's
    // kind.
    String key = VoiceChannels.key(item.channel);
    if (key == null) key = sound(item.kind);
    // Tapping opens the item's page when it is internal, else the start page.
    Intent open = new Intent(context, WebActivity.class);
    if (NativeUrlPolicy.internal(item.url)) open.setData(Uri.parse(item.url));
    Notification.Builder builder = builder(context, VoiceChannels.channel(key)).setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(item.title).setContentText(item.body).setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(context, (int) item.id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    // Before API 26 the sound goes on each notification; from 26 it belongs to the channel chosen
    // above.
    if (Build.VERSION.SDK_INT < 26) builder.setSound(VoiceChannels.uri(context, key));
    // Tag plus id identify the alert, so an item with an id already shown replaces that
    // notification.
    context.getSystemService(NotificationManager.class).notify(ALERT, (int) item.id, builder.build());
  }

  static void clearAlerts(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    for (StatusBarNotification posted : manager.getActiveNotifications()) {
      // Cancels only notifications carrying the alert tag, leaving the service's status
      // notification in place.
      if (ALERT.equals(posted.getTag())) manager.cancel(ALERT, posted.getId());
    }
  }

  static String sound(String kind) {
    // Examples: "absen" gives "absen_pulang", "order" stays "order", and an unknown or empty kind
    // gives "umum".
    if ("absen".equals(kind)) return "absen_pulang";
    return NativeBatch.KINDS.contains(kind) ? kind : "umum";
  }

  private static Notification.Builder builder(Context context, String channel) {
    // The channel constructor exists only from API 26; older versions use the channel-less
    // builder.
    return Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channel) : new Notification.Builder(context);
  }
}

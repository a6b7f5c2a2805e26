/*
 * Maps server channel ids to a fixed set of voice keys and gives each key a raw sound, a resource
 * URI, a notification channel id and a label. key narrows an incoming id to a known key or null.
 * sound and uri fall back to the "umum" voice for unknown keys, while channel and label build
 * their result from the key itself. ensure registers one high-importance channel per key with its
 * sound, plus an update channel and a silent service channel, on API 26 and later.
 */
package com.weldanix.usahaku.android.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VoiceChannels {

    // Extracts the voice key from a server channel id; "absen" is treated as "absen_pulang".
    public static String key(String channelId) {
        if (channelId == null) return null;
        // find searches anywhere in the id, so "erna-voice-order-12-34" yields "order", and text
        // before the prefix or a non-digit after the numbers still matches. The pattern is
        // compiled on every call.
        Matcher match = Pattern.compile(
                "erna-voice-([a-z_]+)-[0-9]+-[0-9]+(?:$|[^0-9])").matcher(channelId);
        if (!match.find()) return null;
        switch (match.group(1)) {
            // Known keys, and absen_masuk below, come back unchanged. "absen" and "absen_pulang"
            // both become "absen_pulang", and any other captured word yields null.
            case "order": case "transfer": case "pembayaran": case "kasbon":
            case "belum_lunas": case "slip_gaji": case "uji": case "umum":
            case "absensi_masuk": case "absensi_pulang":
                return match.group(1);
            case "absen_masuk": return match.group(1);
            case "absen": case "absen_pulang": return "absen_pulang";
            default: return null;
        }
    }

    /**
     * Unknown keys fall back to voice_umum, while a null key throws NullPointerException from the
     * string switch.
     */
    public static int sound(String key) {
        switch (key) {
            case "absen_masuk": return R.raw.voice_absen_masuk;
            case "absen_pulang": return R.raw.voice_absen_pulang;
            case "order": return R.raw.voice_order;
            case "transfer": return R.raw.voice_transfer;
            case "pembayaran": return R.raw.voice_pembayaran;
            case "kasbon": return R.raw.voice_kasbon;
            case "absensi_masuk": return R.raw.voice_absensi_masuk;
            case "absensi_pulang": return R.raw.voice_absensi_pulang;
            case "belum_lunas": return R.raw.voice_belum_lunas;
            case "slip_gaji": return R.raw.voice_slip_gaji;
            case "uji": return R.raw.voice_uji;
            default: return R.raw.voice_umum;
        }
    }

    public static Uri uri(Context context, String key) {
        String resource;
        // Resource names mirror those in sound, and unrecognised keys, including "umum" itself,
        // use voice_umum.
        switch (key) {
            case "absen_masuk": resource = "voice_absen_masuk"; break;
            case "absen_pulang": resource = "voice_absen_pulang"; break;
            case "order": case "transfer": case "pembayaran": case "kasbon":
            case "belum_lunas": case "absensi_masuk": case "absensi_pulang":
            case "slip_gaji": case "uji":
                resource = "voice_" + key; break;
            default: resource = "voice_umum"; break;
        }
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + resource);
    }

    public static String channel(String key) {
        // For example, "order" gives "erna_v5_voice_order_v1". A notification reaches the sound
        // set in ensure only when posted with this same id.
        return "erna_v5_voice_" + key + "_v1";
    }

    public static String label(String key) {
        switch (key) {
            case "absen_masuk": return "Belum absensi masuk";
            case "absen_pulang": return "Belum absensi pulang";
            // Other keys show their own words, e.g. "slip_gaji" becomes "slip gaji".
            default: return key.replace('_', ' ');
        }
    }

    public static void ensure(Context context) {
        // Notification channels exist only from API 26, so older releases have nothing to create.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        AudioAttributes sound = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
        // Only these keys get channels, so a key added to key, sound or uri needs adding here as
        // well.
        for (String key : new String[]{"absen_masuk", "absen_pulang", "order", "transfer", "pembayaran",
                "kasbon", "absensi_masuk", "absensi_pulang", "belum_lunas",
                "slip_gaji", "uji", "umum"}) {
            NotificationChannel voice = new NotificationChannel(channel(key), "Toko Contoh · " + label(key),
                    NotificationManager.IMPORTANCE_HIGH);
            voice.setDescription("Pemberitahuan bersuara Toko Contoh");
            voice.setSound(uri(context, key), sound);
            voice.enableVibration(true);
            // Creating a channel whose id already exists does not change the sound or vibration it
            // was first given.
            manager.createNotificationChannel(voice);
        }
        manager.createNotificationChannel(new NotificationChannel("erna_v5_updates",
                "Pembaruan aplikasi", NotificationManager.IMPORTANCE_DEFAULT));
        NotificationChannel service = new NotificationChannel(
                "erna_native_service_v1", "Layanan penerima notifikasi",
                NotificationManager.IMPORTANCE_LOW);
        // A null sound and disabled vibration keep the service channel silent.
        service.setSound(null, null);
        service.enableVibration(false);
        manager.createNotificationChannel(service);
    }
}

/*
 * The device's notification enrollment, kept in private preferences: the credentials (user, device
 * token, device id and the poll position that belongs to them), a pending enrollment, the disabled
 * state, and an installation id made once. The service, the job and enrollment use it from their
 * own threads, so every read and write holds one lock and writes commit at once.
 */
package com.weldanix.usahaku.android.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

final class NativeDeviceStore {
  private static final Object LOCK = new Object();
  /**
   * The service waits two minutes for an enrollment; an older pending one no longer counts.
   */
  private static final long PENDING_MILLIS = 2L * 60L * 1000L;
  private static final SecureRandom RANDOM = new SecureRandom();
  private final SharedPreferences preferences;

  static final class Credentials {
    final long uid;
    final String token;
    final String installation;
    final long deviceId;
    /**
     * The highest item id received with these credentials.
     */
    final long after;

    Credentials(long uid, String token, String installation, long deviceId, long after) {
      this.uid = uid;
      this.token = token;
      this.installation = installation;
      this.deviceId = deviceId;
      this.after = after;
    }

    boolean active() {
      return uid > 0 && !token.isEmpty() && deviceId > 0;
    }
  }

  NativeDeviceStore(Context context) {
    preferences = context.getSharedPreferences("native_device", Context.MODE_PRIVATE);
  }

  Credentials credentials() {
    synchronized (LOCK) {
      String installation = preferences.getString("installation", "");
      if (installation.isEmpty()) {
        installation = random(16);
        preferences.edit().putString("installation", installation).commit();
      }
      return new Credentials(preferences.getLong("uid", 0), preferences.getString("token", ""), installation,
          preferences.getLong("device", 0), preferences.getLong("after", 0));
    }
  }

  String begin(long uid, boolean reactivate) {
    synchronized (LOCK) {
      if (!enabled() && !reactivate) return null;
      String token = random(32);
      preferences.edit().putLong("pending_uid", uid).putString("pending_token", token)
          .putLong("pending_at", System.currentTimeMillis()).commit();
      return token;
    }
  }

  boolean finish(long uid, String token, long deviceId) {
    synchronized (LOCK) {
      if (!isPending(uid, token)) return false;
      preferences.edit().putLong("uid", uid).putString("token", token).putLong("device", deviceId).putLong("after", 0)
          .remove("pending_uid").remove("pending_token").remove("pending_at").putBoolean("disabled", false).commit();
      return true;
    }
  }

  void failPending(long uid, String token, boolean disable) {
    synchronized (LOCK) {
      if (!isPending(uid, token)) return;
      SharedPreferences.Editor editor = preferences.edit().remove("pending_uid").remove("pending_token").remove("pending_at");
      if (disable) editor.putBoolean("disabled", true);
      editor.commit();
    }
  }

  boolean pending() {
    synchronized (LOCK) {
      long age = System.currentTimeMillis() - preferences.getLong("pending_at", 0);
      return !preferences.getString("pending_token", "").isEmpty() && age >= 0 && age < PENDING_MILLIS;
    }
  }

  void clear(Credentials current, boolean disable) {
    synchronized (LOCK) {
      if (!preferences.getString("token", "").equals(current.token)) return;
      SharedPreferences.Editor editor = preferences.edit().remove("uid").remove("token").remove("device").remove("after");
      if (disable) editor.putBoolean("disabled", true);
      editor.commit();
    }
  }

  boolean enabled() {
    synchronized (LOCK) {
      return !preferences.getBoolean("disabled", false);
    }
  }

  /**
   * Moves the poll position forward, only while the credentials are still those that polled.
   */
  void advance(Credentials polled, long after) {
    synchronized (LOCK) {
      if (preferences.getString("token", "").equals(polled.token) && after > preferences.getLong("after", 0)) {
        preferences.edit().putLong("after", after).commit();
      }
    }
  }

  private boolean isPending(long uid, String token) {
    return preferences.getLong("pending_uid", 0) == uid && preferences.getString("pending_token", "").equals(token);
  }

  private static String random(int bytes) {
    byte[] value = new byte[bytes];
    RANDOM.nextBytes(value);
    return UpdateClient.hex(value);
  }
}

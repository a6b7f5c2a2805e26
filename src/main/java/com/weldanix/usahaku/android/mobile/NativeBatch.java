/*
 * One poll answer: the items the app knows how to announce, and the highest id received, which
 * also counts items of unknown kinds so the poll position moves past them.
 */
package com.weldanix.usahaku.android.mobile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeBatch {
  /**
   * VoiceChannels' keys plus "absen", which sounds as "absen_pulang".
   */
  static final Set<String> KINDS = Set.of("absen_masuk", "absen_pulang", "order", "transfer", "pembayaran", "kasbon",
      "absensi_masuk", "absensi_pulang", "belum_lunas", "slip_gaji", "uji", "umum", "absen");

  static final class Item {
    final long id;
    final String kind, channel, title, body, url;

    Item(JSONObject json) {
      id = json.optLong("id");
      kind = json.optString("kind");
      channel = json.optString("channel");
      title = json.optString("title");
      body = json.optString("body");
      url = json.optString("url");
    }
  }

  final List<Item> items = new ArrayList<>();
  long last;

  static NativeBatch read(JSONObject json) throws Exception {
    if (json.optInt("protocol") != 1) throw new IOException("Protokol notifikasi berbeda");
    NativeBatch batch = new NativeBatch();
    JSONArray items = json.getJSONArray("items");
    for (int index = 0; index < items.length(); index++) {
      Item item = new Item(items.getJSONObject(index));
      batch.last = Math.max(batch.last, item.id);
      if (KINDS.contains(item.kind)) batch.items.add(item);
    }
    return batch;
  }
}

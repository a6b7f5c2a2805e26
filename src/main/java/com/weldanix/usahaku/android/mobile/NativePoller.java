/*
 * One polling round shared by the foreground service and the periodic job: fetch the new items for
 * the active credentials, announce each, then move the poll position past them.
 */
package com.weldanix.usahaku.android.mobile;

import android.content.Context;

final class NativePoller {
  static void cycle(Context context, NativeDeviceStore store, NativeClient client) throws Exception {
    NativeDeviceStore.Credentials credentials = store.credentials();
    if (!credentials.active()) return;
    NativeBatch batch = client.poll(credentials.token, credentials.after);
    for (NativeBatch.Item item : batch.items) NativeNotifier.alert(context, item);
    store.advance(credentials, batch.last);
  }
}

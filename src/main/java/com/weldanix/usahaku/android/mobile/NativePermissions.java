/*
 * Asks Android for runtime permissions on behalf of one activity. ask runs its callback at once
 * when everything is granted; otherwise the callback waits under a request code of its own until
 * the activity hands that code back through result. The callbacks check the grants themselves.
 */
package com.weldanix.usahaku.android.mobile;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.HashMap;

final class NativePermissions {
  private final Activity activity;
  private final HashMap<Integer, Runnable> waiting = new HashMap<>();
  /**
   * Codes start at 7300, clear of the activities' own request codes 7101, 7102 and 7201.
   */
  private int next = 7300;

  NativePermissions(Activity activity) {
    this.activity = activity;
  }

  void ask(String[] names, Runnable then) {
    boolean granted = true;
    for (String name : names) granted &= activity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
    if (granted) { then.run(); return; }
    int request = next++;
    waiting.put(request, then);
    activity.requestPermissions(names, request);
  }

  void result(int request) {
    Runnable then = waiting.remove(request);
    if (then != null) then.run();
  }

  void close() {
    waiting.clear();
  }
}

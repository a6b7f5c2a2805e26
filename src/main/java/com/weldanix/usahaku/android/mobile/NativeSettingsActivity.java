/*
 * The APK settings screen: shows how notifications stand (linked user, turned off, Android's
 * permission, the service's own record), turns them on again or off, and opens the update screen.
 */
package com.weldanix.usahaku.android.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;

public final class NativeSettingsActivity extends Activity {
    private NativePermissions permissions;
    private TextView status;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Bound to this activity; permission answers reach it through onRequestPermissionsResult
        // below.
        permissions = new NativePermissions(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        TextView title = new TextView(this);
        title.setText("Pengaturan APK");
        title.setTextSize(20f);
        root.addView(title);
        status = new TextView(this);
        root.addView(status);
        button(root, "Aktifkan notifikasi", this::enable);
        button(root, "Nonaktifkan notifikasi", this::disable);
        button(root, "Periksa pembaruan", () -> startActivity(new Intent(this, MainActivity.class)));
        setContentView(root);
        UiInsets.apply(root);
    }

    private void button(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(this); button.setText(label);
        button.setOnClickListener(view -> action.run());
        parent.addView(button);
    }

    @Override protected void onResume() {
        super.onResume();
        // Refreshing on every resume picks up changes made away from this screen, such as a
        // permission granted in Android settings.
        refresh();
    }

    private void refresh() {
        // credentials() also creates and stores the installation id on first use, so even reading
        // the status may write preferences.
        NativeDeviceStore store = new NativeDeviceStore(this);
        NativeDeviceStore.Credentials credentials = store.credentials();
        // last_ok and running are read from the native_service preferences; disable below writes
        // running itself.
        SharedPreferences service = getSharedPreferences("native_service", MODE_PRIVATE);
        long last = service.getLong("last_ok", 0);
        // Active credentials win over a pending enrollment, which wins over "not linked"; last_ok
        // of 0 reads as never connected.
        status.setText((credentials.active() ? "Notifikasi tersambung untuk pengguna " + credentials.uid + "."
                : store.pending() ? "Menunggu penyambungan notifikasi." : "Notifikasi belum tersambung.")
            + "\n" + (store.enabled() ? "Notifikasi APK aktif." : "Notifikasi APK dinonaktifkan.")
            + "\n" + (NativeNotifier.allowed(this) ? "Android mengizinkan notifikasi." : "Izin notifikasi Android belum diberikan.")
            + "\n" + (service.getBoolean("running", false) ? "Layanan penerima berjalan." : "Layanan penerima tidak berjalan.")
            + "\nTerakhir tersambung: " + (last == 0 ? "belum pernah" : DateFormat.getDateTimeInstance().format(new Date(last))));
    }

    private void enable() {
        Runnable then = () -> {
            // NativeEnrollment reads this flag and enrolls again with reactivate on the next page load.
            getSharedPreferences("native_options", MODE_PRIVATE).edit().putBoolean("reactivate", true).apply();
            // The service starts only when credentials already exist; without them the next page
            // load must enroll first.
            if (new NativeDeviceStore(this).credentials().active()) NativeNotificationService.startVisible(this, false);
            Toast.makeText(this, "Buka kembali halaman aplikasi untuk menyambungkan perangkat ini.", Toast.LENGTH_LONG).show();
            refresh();
        };
        // On API 33+ the callback runs once the user answers, whether or not the permission was
        // granted; the refreshed status shows the result.
        if (Build.VERSION.SDK_INT >= 33) permissions.ask(new String[]{Manifest.permission.POST_NOTIFICATIONS}, then);
        else then.run();
    }

    private void disable() {
        NativeDeviceStore store = new NativeDeviceStore(this);
        // Passing freshly read credentials makes clear's token match, and disable=true sets the
        // flag that makes begin refuse unless reactivate is asked for.
        store.clear(store.credentials(), true);
        // Reset so the next page load does not enroll this device again.
        getSharedPreferences("native_options", MODE_PRIVATE).edit().putBoolean("reactivate", false).apply();
        NativeNotifier.clearAlerts(this);
        stopService(new Intent(this, NativeNotificationService.class));
        // Written here so the status line shows the service as stopped at once.
        getSharedPreferences("native_service", MODE_PRIVATE).edit().putBoolean("running", false).apply();
        refresh();
    }

    @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        // Runs the callback queued under this code; a code it does not know is ignored.
        permissions.result(request);
    }

    @Override protected void onDestroy() {
        // Drops pending callbacks so none runs against a destroyed activity.
        permissions.close();
        super.onDestroy();
    }
}

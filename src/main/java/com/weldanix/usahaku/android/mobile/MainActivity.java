/*
 * The update screen. Each check runs on one background thread: it asks UpdateClient for the newest
 * release, downloads and verifies it with progress, then offers "Pasang", which hands the verified
 * APK to Android's installer. Results skip the UI once the activity is destroyed.
 */
package com.weldanix.usahaku.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * A single thread runs checks one after another, so a second check queued by Periksa lagi
     * never overlaps a running one.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private TextView message; private ProgressBar progress; private Button install; private Button retry;
    /**
     * The verified APK of the last successful check; "Pasang" is shown only while it is set.
     */
    private File apk;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        TextView title = new TextView(this);
        title.setText("Pembaruan Toko Contoh");
        title.setTextSize(20f);
        root.addView(title);
        message = new TextView(this);
        root.addView(message);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        root.addView(progress);
        install = new Button(this); install.setText("Pasang"); install.setOnClickListener(view -> install());
        root.addView(install);
        retry = new Button(this); retry.setText("Periksa lagi"); retry.setOnClickListener(view -> check());
        root.addView(retry);
        setContentView(root);
        UiInsets.apply(root);
        // Runs on every onCreate, so a recreated activity starts a fresh check.
        check();
    }

    private void check() {
        // Runs on the UI thread before the task is queued: clearing apk and hiding Pasang keeps a
        // file from an earlier check from being installed, and retry stays disabled until the
        // finally block below.
        apk = null; install.setVisibility(View.GONE); retry.setEnabled(false);
        progress.setProgress(0); message.setText("Memeriksa pembaruan…");
        worker.execute(() -> {
            try {
                // A null release means nothing newer than the installed version, which is reported
                // as already current.
                ReleaseSpec release = UpdateClient.latest(this);
                if (release == null) {
                    show(() -> message.setText("Versi " + BuildConfig.VERSION_NAME + " yang terpasang sudah terbaru."));
                    return;
                }
                show(() -> message.setText("Mengunduh versi " + release.versionName + "…"));
                // The percent callback runs on the worker thread, so each value is posted to the
                // UI through show.
                File file = UpdateClient.download(this, release, percent -> show(() -> progress.setProgress(percent)));
                // apk is set inside the UI action, so it is written and read (by install) on the
                // UI thread only.
                show(() -> { apk = file; message.setText("Versi " + release.versionName + " siap dipasang."); install.setVisibility(View.VISIBLE); });
            } catch (Exception error) {
                // Every exception from latest or download ends here with the same connection hint.
                show(() -> message.setText("Pembaruan belum berhasil diunduh. Periksa koneksi internet, lalu tekan Periksa lagi."));
            } finally {
                // Runs after the early return for an up-to-date app too, so retry is always
                // re-enabled.
                show(() -> retry.setEnabled(true));
            }
        });
    }

    private void show(Runnable action) {
        runOnUiThread(() -> { if (!isDestroyed()) action.run(); });
    }

    private void install() {
        // Pasang does nothing until a check has stored a verified file.
        if (apk == null) return;
        try {
            // From API 26 the user must first let this app install packages.
            if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
                // Returns after opening the permission screen; the user must tap Pasang again once
                // it is granted.
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
                return;
            }
            // The authority must match a FileProvider declared for this package; getUriForFile
            // throws IllegalArgumentException when the file is outside its configured paths, which
            // the catch below handles.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updates", apk);
            // The read grant lets the installer open the content URI without access to this app's
            // files.
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (RuntimeException error) {
            // Covers ActivityNotFoundException when no installer answers and the FileProvider
            // error above, both RuntimeExceptions.
            message.setText("Pemasang paket Android belum tersedia. Tekan Periksa lagi atau pasang dari berkas unduhan.");
        }
    }

    @Override protected void onDestroy() {
        // Interrupts a running check; any result it still posts is dropped by the isDestroyed
        // guard in show.
        worker.shutdownNow();
        super.onDestroy();
    }
}

/*
 * Fetches release metadata over HTTP, downloads the announced APK into the app cache, and accepts
 * it only after checking its size, SHA-256 digest, package name, version code and signing
 * certificates against the installed app. latest reads a small metadata body and hands it to
 * ReleaseSpec.parse. download opens its request through connection and passes every file it
 * returns through verify, so a returned file has always passed verification. download is
 * synchronized so that two callers never write the shared partial and final files at the same
 * time.
 */
package com.weldanix.usahaku.android.mobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class UpdateClient {

    /**
     * Receives the integer percentage that download computes from bytes read over spec.bytes, once
     * per chunk, on the thread running download.
     */
    public interface Progress { void update(int percent); }

    public static ReleaseSpec latest(Context context) throws Exception {
        HttpURLConnection connection = connection(System.getProperty("usahaku.updates", "https://updates.example") + "/android-release-v5.php");
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[2048];
            int length;
            while ((length = input.read(chunk)) != -1) {
                output.write(chunk, 0, length);
                // The size check runs after each write, so the buffer can pass 16384 by up to one
                // 2048-byte chunk before the IOException, and a body of exactly 16384 bytes is
                // accepted.
                if (output.size() > 16384) throw new IOException("Metadata terlalu besar");
            }
            // The body is decoded as UTF-8, and the package name and the installed version code are
            // passed with it to ReleaseSpec.parse.
            return ReleaseSpec.parse(output.toString(StandardCharsets.UTF_8.name()),
                    context.getPackageName(), BuildConfig.VERSION_CODE);
        } finally { connection.disconnect(); }
    }

    public static synchronized File download(Context context, ReleaseSpec spec, Progress progress) throws Exception {
        File directory = new File(context.getCacheDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Penyimpanan APK tidak tersedia");
        // Fixed file names keep a single cached APK, and in-progress bytes go to the .part file so
        // a half-written download never sits under the final name.
        File target = new File(directory, "erna-update.apk");
        File temporary = new File(directory, "erna-update.part");
        // Reuse an earlier download when it still passes verification.
        if (target.exists()) {
            // A cached file that fails verification for any reason, such as a newer digest or
            // version in spec, is deleted and downloaded again.
            try { verify(context, target, spec); return target; }
            catch (Exception ignored) { target.delete(); }
        }
        HttpURLConnection connection = connection(spec.url);
        // The 120-second budget uses the monotonic elapsed clock and is checked only between
        // reads, so a single stalled read is bounded by the 10-second read timeout instead.
        long deadline = SystemClock.elapsedRealtime() + 120_000L;
        try {
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] chunk = new byte[16384]; long read = 0; int length;
                while ((length = input.read(chunk)) != -1) {
                    read += length;
                    // Exceeding spec.bytes stops an oversized body early, while a short body is
                    // caught later by the length check in verify. With spec.bytes of 0, the first
                    // non-empty chunk throws here.
                    if (read > spec.bytes || Thread.currentThread().isInterrupted()
                            || SystemClock.elapsedRealtime() > deadline)
                        throw new IOException("Unduhan perlu dicoba lagi");
                    output.write(chunk, 0, length);
                    // Long arithmetic avoids overflow, e.g. 5,242,880 read of 10,485,760 gives 50.
                    progress.update((int) (read * 100 / spec.bytes));
                }
                // Forces the written bytes to storage before the file is verified and renamed.
                output.getFD().sync();
            }
        } catch (Exception error) { temporary.delete(); throw error; }
        finally { connection.disconnect(); }
        // Verifying before the rename means target only ever holds a checked APK, and any failure
        // removes the partial file and rethrows.
        try {
            verify(context, temporary, spec);
            if (!temporary.renameTo(target)) throw new IOException("APK tidak dapat disimpan");
            return target;
        } catch (Exception error) { temporary.delete(); throw error; }
    }

    /**
     * The response code is read here, so callers get a connection already known to answer 200. Any
     * other status, including a 3xx since redirects are not followed, disconnects and throws.
     */
    private static HttpURLConnection connection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(6_000);
        connection.setReadTimeout(10_000);
        connection.setRequestProperty("User-Agent", "TokoContohAndroid/5.1.0");
        // Asks for an unencoded body so the byte counts match the lengths compared against
        // spec.bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Server pembaruan belum tersedia");
        }
        return connection;
    }

    private static void verify(Context context, File file, ReleaseSpec spec) throws Exception {
        // The cheap length check runs first, so a file that cannot match is never hashed.
        if (file.length() != spec.bytes) throw new SecurityException("Ukuran APK tidak cocok");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] chunk = new byte[16384]; int length;
            while ((length = input.read(chunk)) != -1) digest.update(chunk, 0, length);
        }
        // Compares lowercase hex ASCII with MessageDigest.isEqual, so spec.sha256 matches only
        // when written in lowercase hex.
        if (!MessageDigest.isEqual(hex(digest.digest()).getBytes(StandardCharsets.US_ASCII),
                spec.sha256.getBytes(StandardCharsets.US_ASCII)))
            throw new SecurityException("Unduhan APK belum utuh");

        // The archive must be this app, the announced version, and signed by the installed signers.
        PackageManager packages = context.getPackageManager();
        // API 28 and later read certificates through signingInfo, while older releases use the
        // legacy signatures field. signers chooses its source by the same test.
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = packages.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = packages.getPackageInfo(context.getPackageName(), flags);
        // The signer sets must be equal, not merely overlapping, so a candidate with an extra or
        // missing certificate is rejected.
        if (candidate == null || !context.getPackageName().equals(candidate.packageName)
                || candidate.versionCode != spec.versionCode
                || !signers(candidate).equals(signers(installed)))
            throw new SecurityException("APK bukan pembaruan resmi aplikasi ini");
    }

    private static Set<String> signers(PackageInfo info) throws Exception {
        // On API 28 and later this takes the current content signers rather than the rotation
        // history.
        Signature[] signatures = Build.VERSION.SDK_INT >= 28
                ? info.signingInfo.getApkContentsSigners() : info.signatures;
        Set<String> fingerprints = new HashSet<>();
        if (signatures == null || signatures.length == 0) throw new SecurityException("Sertifikat APK kosong");
        for (Signature signature : signatures)
            fingerprints.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        return fingerprints;
    }

    static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        // Masking with 255 turns a signed byte into 0–255, so -1 formats as ff rather than a
        // longer negative form.
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 255));
        return value.toString();
    }
}

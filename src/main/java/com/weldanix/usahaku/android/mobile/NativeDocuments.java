/*
 * Downloads a document from an allowed address into a private cache folder and returns only a
 * generated name, which file() later resolves back to a File. fetch follows redirects itself so
 * each hop is rechecked by NativeUrlPolicy. It refuses HTML, APK and oversized bodies, streams to
 * a temporary ".part" file, then names and types it from a PDF header check or the declared
 * content type. Every extension fetch can choose must stay in the pattern file() accepts.
 */
package com.weldanix.usahaku.android.mobile;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

final class NativeDocuments {
  static final class Document {
    final String name;
    final String mime;

    Document(String name, String mime) {
      this.name = name;
      this.mime = mime;
    }
  }

  static Document fetch(Context context, String url, String cookie) throws Exception {
    String target = url;
    // At most four requests are made: a redirect on the fourth ends the loop and throws, so up to
    // three redirects are followed.
    for (int i = 0; i < 4; i++) {
      if (!NativeUrlPolicy.internal(target)) throw new SecurityException("Alamat berkas tidak diizinkan");
      HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(15000);
      connection.setRequestProperty("User-Agent", "ErnaNative/5.1.0");
      if (cookie != null) connection.setRequestProperty("Cookie", cookie);
      File file = null;
      try {
        int status = connection.getResponseCode();
        if (status >= 300 && status < 400) {
          String value = connection.getHeaderField("Location");
          if (value == null) throw new IOException("Alamat unduhan kosong");
          // A relative Location resolves against the current address, e.g. "/f/1" becomes an
          // absolute URL on the same host; continue still runs finally, which disconnects this
          // hop.
          target = new URL(new URL(target), value).toString();
          continue;
        }
        if (status != 200) throw new IOException("Berkas belum dapat dibuka (" + status + ")");
        String type = Optional.ofNullable(connection.getContentType())
            .orElse("application/octet-stream")
            .split(";", 2)[0]
            .toLowerCase(Locale.ROOT);
        if (type.contains("html")) throw new IOException("Masuk kembali untuk membuka berkas");
        if (type.contains("android.package")) throw new IOException("Gunakan Periksa pembaruan pada pengaturan APK");
        // An unknown length reads as -1 and passes, so the byte count in the copy loop enforces
        // the same limit.
        if (connection.getContentLengthLong() > 20_000_000L) throw new IOException("Berkas melebihi 20 MB");
        File folder = new File(context.getCacheDir(), "private_docs");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Penyimpanan belum siap");
        file = File.createTempFile("doc_", ".part", folder);
        try (InputStream input = connection.getInputStream();
            FileOutputStream output = new FileOutputStream(file)) {
          byte[] buffer = new byte[8192];
          int count;
          long total = 0;
          while ((count = input.read(buffer)) != -1) {
            total += count;
            // Interrupting the calling thread aborts the copy; finally then deletes the partial
            // file.
            if (total > 20_000_000L || Thread.currentThread().isInterrupted()) {
              throw new IOException("Unduhan dibatalkan atau terlalu besar");
            }
            output.write(buffer, 0, count);
          }
        }
        byte[] head = new byte[12];
        try (FileInputStream input = new FileInputStream(file)) {
          // A file shorter than four bytes leaves zeros, so it is not taken as a PDF.
          input.read(head);
        }
        // A "%PDF" header marks a PDF regardless of the declared content type.
        boolean pdf = head[0] == '%' && head[1] == 'P' && head[2] == 'D' && head[3] == 'F';
        // Example: "image/gif" becomes "jpg", "text/csv" becomes "csv", anything unmatched "bin".
        String ext = pdf ? "pdf"
            : type.equals("image/png") ? "png"
              : type.equals("image/webp") ? "webp"
                : type.startsWith("image/") ? "jpg"
                  : type.contains("spreadsheetml") ? "xlsx"
                    : type.contains("csv") ? "csv"
                      : "bin";
        // The declared type is kept only as a bare type/subtype, already lowercased and stripped
        // of parameters above.
        String mime = pdf ? "application/pdf"
            : type.matches("[a-z0-9.+-]+/[a-z0-9.+-]+") ? type
              : "application/octet-stream";
        // The dash-free UUID is lowercase hex, matching the pattern in file().
        File saved = new File(folder, "doc_" + UUID.randomUUID().toString().replace("-", "") + "." + ext);
        if (!file.renameTo(saved)) throw new IOException("Berkas belum dapat disimpan");
        return new Document(saved.getName(), mime);
      } finally {
        connection.disconnect();
        // After a successful rename the temporary path is gone, so this only removes partial
        // downloads.
        if (file != null) file.delete();
      }
    }
    throw new IOException("Terlalu banyak pengalihan unduhan");
  }

  /**
   * Only names shaped like fetch's output pass, so no separators appear; the trailing separator in
   * the path check rejects a sibling folder sharing the prefix, and non-regular files are refused.
   */
  static File file(Context context, String name) throws IOException {
    if (name == null || !name.matches("doc_[a-f0-9]+\\.(pdf|png|webp|jpg|xlsx|csv|bin)")) {
      throw new IOException("Berkas tidak tersedia");
    }
    File folder = new File(context.getCacheDir(), "private_docs");
    File file = new File(folder, name);
    if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) || !file.isFile()) {
      throw new IOException("Berkas tidak tersedia");
    }
    return file;
  }
}

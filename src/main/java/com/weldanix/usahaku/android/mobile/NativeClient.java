/*
 * Talks to the web origin's notification endpoints: enroll links this device to the signed-in user
 * through the web session, poll fetches the items that arrived after the poll position. Requests
 * follow no redirects and every answer other than 200 becomes a Failure that carries its status
 * and the token the request was made for.
 */
package com.weldanix.usahaku.android.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class NativeClient {
  /**
   * Carries the token the request used, so a caller can tell which credentials the server
   * rejected, for example on 401 or 403.
   */
  static final class Failure extends Exception {
    final int status;
    final String credentialToken;

    Failure(int status, String credentialToken) {
      super("Server notifikasi menjawab " + status);
      this.status = status;
      this.credentialToken = credentialToken;
    }
  }

  /**
   * Authenticated by the web session cookie and CSRF header, not a bearer token; installation,
   * token and device are URL-encoded, uid goes in as a number and reactivate as 1 or 0.
   */
  JSONObject enroll(String cookie, String csrf, long uid, String installation, String token, String device, boolean reactivate) throws Exception {
    String form = "uid=" + uid + "&installation=" + encode(installation) + "&token=" + encode(token)
        + "&device=" + encode(device) + "&reactivate=" + (reactivate ? 1 : 0);
    return post("/native-enroll.php", form, token, cookie, csrf, null);
  }

  NativeBatch poll(String token, long after) throws Exception {
    // Authenticated only by the bearer token; the answer must pass NativeBatch.read, which refuses
    // a protocol other than 1.
    return NativeBatch.read(post("/native-poll.php", "after=" + after, token, null, null, "Bearer " + token));
  }

  private static JSONObject post(String path, String form, String credentialToken, String cookie, String csrf, String authorization) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(NativeUrlPolicy.origin() + path).openConnection();
    // With redirects off, a 3xx answer reaches the status check below and becomes a Failure
    // instead of being followed.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(15000);
    connection.setRequestProperty("User-Agent", "ErnaNative/5.1.0");
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    if (cookie != null) connection.setRequestProperty("Cookie", cookie);
    if (csrf != null) connection.setRequestProperty("X-CSRF-Token", csrf);
    if (authorization != null) connection.setRequestProperty("Authorization", authorization);
    connection.setDoOutput(true);
    try {
      try (OutputStream output = connection.getOutputStream()) {
        output.write(form.getBytes(StandardCharsets.UTF_8));
      }
      // Sends the request and waits for the status line, within the 8 s connect and 15 s read
      // limits.
      int status = connection.getResponseCode();
      // Any status but 200 throws before the body is read, so error pages are never parsed.
      if (status != 200) throw new Failure(status, credentialToken);
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] chunk = new byte[4096];
        int length;
        while ((length = input.read(chunk)) != -1) {
          body.write(chunk, 0, length);
          // The cap is checked after each chunk of up to 4096 bytes, so at most 262,144 + 4,096
          // bytes are buffered before the throw.
          if (body.size() > 262_144) throw new IOException("Jawaban server terlalu besar");
        }
      }
      // A body that is not a JSON object throws a JSONException from here.
      return new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
    } finally {
      // Runs on Failure and on oversized or malformed bodies too, releasing the connection every
      // time.
      connection.disconnect();
    }
  }

  private static String encode(String value) throws IOException {
    return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
  }
}

/*
 * Decides which addresses belong to the app's own web origin. The origin is https://usaha.example
 * unless the Java system property usahaku.origin names another (for example the stand-in server on
 * this machine). A URL is internal only with the origin's scheme, host (any case) and port, with
 * the scheme's default port standing for an absent one; anything that does not parse is external.
 */
package com.weldanix.usahaku.android.mobile;

import java.net.URI;
import java.util.Locale;

final class NativeUrlPolicy {
  static String origin() {
    return System.getProperty("usahaku.origin", "https://usaha.example");
  }

  static boolean internal(String url) {
    if (url == null) return false;
    try {
      URI target = new URI(url), own = new URI(origin());
      return target.isAbsolute() && target.getRawUserInfo() == null && target.getHost() != null
          && own.getScheme().equalsIgnoreCase(target.getScheme())
          && own.getHost().toLowerCase(Locale.ROOT).equals(target.getHost().toLowerCase(Locale.ROOT))
          && port(own) == port(target);
    } catch (Exception malformed) {
      return false;
    }
  }

  private static int port(URI uri) {
    if (uri.getPort() != -1) return uri.getPort();
    return "http".equalsIgnoreCase(uri.getScheme()) ? 80 : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : -1;
  }
}

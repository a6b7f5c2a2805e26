/*
 * The update server's description of the newest APK. parse answers null when that release is not
 * newer than the installed version, and refuses a description for another package or with a
 * digest, size, address or version name that UpdateClient could not use.
 */
package com.weldanix.usahaku.android.mobile;

import org.json.JSONObject;

public final class ReleaseSpec {
    public final String url;
    public final long bytes;
    public final String sha256;
    public final int versionCode;
    public final String versionName;

    private ReleaseSpec(JSONObject json) throws Exception {
        url = json.getString("url");
        bytes = json.getLong("bytes");
        sha256 = json.getString("sha256");
        versionCode = json.getInt("versionCode");
        versionName = json.getString("versionName");
    }

    public static ReleaseSpec parse(String body, String packageName, int installedVersionCode) throws Exception {
        JSONObject json = new JSONObject(body);
        if (!packageName.equals(json.optString("package"))) throw new SecurityException("Paket pembaruan berbeda");
        ReleaseSpec spec = new ReleaseSpec(json);
        if (!spec.sha256.matches("[a-f0-9]{64}") || spec.bytes <= 0 || !spec.url.matches("https?://[^/?#\\s]+([/?#]\\S*)?")
                || spec.versionName.isEmpty())
            throw new SecurityException("Data pembaruan tidak valid");
        return spec.versionCode > installedVersionCode ? spec : null;
    }
}

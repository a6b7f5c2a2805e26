/*
 * Stand-in extension of Robolectric's ShadowSigningInfo for android.content.pm.SigningInfo. It is
 * a stand-in: getApkContentsSigners gives what Robolectric was told (setSignatures), and when that
 * is empty falls back to the SigningDetails the real object holds, which is where
 * PackageManager.getPackageArchiveInfo(path, GET_SIGNING_CERTIFICATES) puts an APK's signers.
 * writeToParcel carries those signers too, so they survive the parcel copy Robolectric's
 * PackageManager makes of a PackageInfo (e.g. an archive's SigningInfo set on the installed app).
 */
package stubs;

import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = SigningInfo.class, minSdk = Build.VERSION_CODES.P)
public class ShadowSigningInfo extends org.robolectric.shadows.ShadowSigningInfo {
  @RealObject private SigningInfo realInfo;

  @Implementation
  @Override
  protected Signature[] getApkContentsSigners() {
    adoptRealSigners();
    return super.getApkContentsSigners();
  }

  @Implementation
  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    adoptRealSigners();
    super.writeToParcel(parcel, flags);
  }

  /** When Robolectric holds no signers, takes the real SigningDetails' signers and history. */
  private void adoptRealSigners() {
    Signature[] given = super.getApkContentsSigners();
    if (given != null && given.length > 0) return;
    SigningDetails details = ReflectionHelpers.getField(realInfo, "mSigningDetails");
    if (details == null || details.getSignatures() == null || details.getSignatures().length == 0) return;
    setSignatures(details.getSignatures());
    setPastSigningCertificates(details.getPastSigningCertificates());
  }
}

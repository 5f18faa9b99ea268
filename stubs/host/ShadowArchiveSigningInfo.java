/*
 * Stand-in for a part of the host that Robolectric lacks: its SigningInfo shadow only returns
 * signers set through setSignatures, so the signers that Android read from an APK archive are
 * lost. This shadow keeps setSignatures and otherwise answers with the archive's own signers
 * (registered in robolectric.properties).
 */
package host;

import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

@Implements(SigningInfo.class)
public class ShadowArchiveSigningInfo extends ShadowSigningInfo {
    @RealObject SigningInfo real;

    @Implementation
    @Override protected Signature[] getApkContentsSigners() {
        Signature[] set = super.getApkContentsSigners();
        SigningDetails details = ReflectionHelpers.getField(real, "mSigningDetails");
        return set != null || details == null ? set : details.getSignatures();
    }
}

package host;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;

/** Holds the activity that the update channel serves. */
public final class ChannelHolder {
    public final Activity activity;

    public ChannelHolder(Activity activity) {
        this.activity = activity;
    }

    /**
     * Whether the archive is signed by the same certificates as the installed app: signing
     * certificates from API 28, signatures before.
     */
    public boolean hasTrustedSignature(PackageInfo archive) {
        PackageManager packageManager = activity.getPackageManager();
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                return archive.signingInfo != null && installed.signingInfo != null
                        && sameSigners(archive.signingInfo.getApkContentsSigners(), installed.signingInfo.getApkContentsSigners());
            }
            PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            return sameSigners(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean sameSigners(Signature[] archive, Signature[] installed) {
        return archive != null && installed != null && archive.length > 0
                && new HashSet<>(Arrays.asList(archive)).equals(new HashSet<>(Arrays.asList(installed)));
    }
}

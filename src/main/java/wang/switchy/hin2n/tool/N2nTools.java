package wang.switchy.hin2n.tool;

import android.content.Context;
import android.content.pm.PackageManager;

public class N2nTools {

    private N2nTools() {
    }

    /**
     * The versionName of this app's package, or an empty string when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

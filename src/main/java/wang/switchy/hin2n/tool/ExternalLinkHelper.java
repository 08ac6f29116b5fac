package wang.switchy.hin2n.tool;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import wang.switchy.hin2n.tool.xlog.XLog;

/**
 * Opens a link outside the app (the browser), not in the app's own web view.
 */
public class ExternalLinkHelper {

    private static final String TAG = "ExternalLinkHelper";

    private ExternalLinkHelper() {
    }

    /**
     * When no app can open the link, a message is shown instead of crashing.
     */
    public static void open(Activity activity, String url) {
        if (activity == null || url == null || url.trim().isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            XLog.w(TAG, "无法打开链接: " + url + ", " + e.getMessage());
            Toast.makeText(activity, "未找到可以打开链接的应用", Toast.LENGTH_SHORT).show();
        }
    }
}

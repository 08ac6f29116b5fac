package wang.switchy.hin2n.tool.xlog;

import android.util.Log;

import wang.switchy.hin2n.BuildConfig;

/**
 * The app's logger over android.util.Log. Info lines are written only while
 * BuildConfig.LOG_DEBUG is set; warnings and errors always are.
 */
public class XLog {

    private XLog() {
    }

    public static void i(String tag, String msg) {
        if (BuildConfig.LOG_DEBUG) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}

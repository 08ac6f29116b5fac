package wang.switchy.hin2n.devicelibrary.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import wang.switchy.hin2n.Hin2nApplication;

public class OtherUtils {

    private OtherUtils() {
    }

    /** Total RAM in bytes. */
    public static long getTotalMemory() {
        return memoryInfo().totalMem;
    }

    /** RAM available to apps now, in bytes. */
    public static long getAvailMemory() {
        return memoryInfo().availMem;
    }

    /** Size of the internal data partition in bytes. */
    public static long getInternalTotalSize() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
    }

    /** Free bytes of the internal data partition that apps may use. */
    public static long getInternalAvailableSize() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
    }

    /** The screen brightness setting (0-255), 0 when it cannot be read. */
    public static int getBrightness() {
        return Settings.System.getInt(Hin2nApplication.getInstance().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    private static ActivityManager.MemoryInfo memoryInfo() {
        ActivityManager activityManager = (ActivityManager) Hin2nApplication.getInstance()
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }
}

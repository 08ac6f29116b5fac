package wang.switchy.hin2n.devicelibrary.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import wang.switchy.hin2n.Hin2nApplication;
import wang.switchy.hin2n.tool.IOUtils;
import wang.switchy.hin2n.tool.xlog.XLog;

public class FileUtils {
    private static final String TAG = "FileUtils";
    private static final String DEVICE_TXT = "device.txt";

    private FileUtils() {
    }

    /**
     * The id of this device: made once as a random UUID, kept in device.txt in the app's external
     * files folder (its internal one when there is no external storage) and read back from there
     * after. Before the user agreed to the privacy policy nothing is read or written and the id is
     * an empty string.
     */
    public static synchronized String getSDDeviceTxt() {
        if (!PrivacyComplianceGuard.checkPrivacyConsent("设备标识")) {
            return "";
        }
        Context context = Hin2nApplication.getInstance();
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        File file = new File(dir, DEVICE_TXT);
        String deviceId = read(file);
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            write(file, deviceId);
        }
        return deviceId;
    }

    private static String read(File file) {
        if (!file.isFile()) {
            return "";
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int length = in.read(data);
            return length > 0 ? new String(data, 0, length, StandardCharsets.UTF_8).trim() : "";
        } catch (IOException e) {
            XLog.w(TAG, "读取设备标识失败: " + e.getMessage());
            return "";
        } finally {
            IOUtils.close(in);
        }
    }

    private static void write(File file, String text) {
        FileOutputStream out = null;
        try {
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            XLog.w(TAG, "保存设备标识失败: " + e.getMessage());
        } finally {
            IOUtils.close(out);
        }
    }
}

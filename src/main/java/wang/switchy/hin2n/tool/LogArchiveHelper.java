/*
 * Builds a zip of diagnostic data for a feedback upload and returns its path. createUploadArchive
 * picks a timestamped path under the app cache, writes four generated text reports (upload
 * metadata, device and settings, network state, service diagnostics), then adds the current
 * connection log and its .bak companion when they exist. Every entry goes through addTextEntry or
 * addFileEntry, which share one set of sanitized names per archive, so a name is written once and
 * later repeats are dropped. The log path comes from the running N2NService instance, or else from
 * a value kept in shared preferences. On any exception the partial zip is deleted and an empty
 * string is returned instead of the path.
 */
package wang.switchy.hin2n.tool;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import wang.switchy.hin2n.model.SettingInfo;
import wang.switchy.hin2n.service.N2NService;
import wang.switchy.hin2n.user.UserSingleton;

public final class LogArchiveHelper {

    /**
     * Preferences file and key that supply the current log path when the running service reports
     * none.
     */
    private static final String PREFS_NAME = "Hin2n";
    private static final String KEY_CURRENT_LOG_PATH = "current_log_path";

    private LogArchiveHelper() {
    }

    /**
     * Runs synchronously on the calling thread. It returns an empty string, not null, when the
     * context is null, when no cache directory exists, or when any step of writing throws, so
     * callers test for emptiness.
     */
    public static String createUploadArchive(Context context) {
        if (context == null) {
            return "";
        }

        Context appContext = context.getApplicationContext();
        String zipPath = genUploadZipPath(appContext);
        if (TextUtils.isEmpty(zipPath)) {
            return "";
        }

        File zipFile = new File(zipPath);
        File parent = zipFile.getParentFile();
        // The result of mkdirs is not checked; if the directory cannot be made, opening the stream
        // below throws, and the method returns empty through the catch block.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Names have one-second resolution, so a second archive made in the same second reuses the
        // path, and the older file is removed first.
        if (zipFile.exists()) {
            zipFile.delete();
        }

        String currentLogPath = getCurrentConnectionLogPath(appContext);
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            // ZipOutputStream throws on a duplicate entry name, which would abort the whole
            // archive; this set lets both entry helpers skip a repeated name instead.
            Set<String> existingEntries = new HashSet<>();
            addTextEntry(zos, existingEntries, "upload_info.txt", buildUploadInfo(currentLogPath));
            addTextEntry(zos, existingEntries, "device_info.txt", buildDeviceInfo(appContext));
            addTextEntry(zos, existingEntries, "network_info.txt", buildNetworkInfo(appContext));
            addTextEntry(zos, existingEntries, "diagnostics.txt", buildDiagnosticsInfo());

            // Both the log and its .bak sibling are optional, because addFileOrDir skips a missing
            // path. Example: a log path ending in n2n.log gives the entries connection_log/n2n.log
            // and connection_log/n2n.log.bak.
            if (!TextUtils.isEmpty(currentLogPath)) {
                File currentLog = new File(currentLogPath);
                addFileOrDir(zos, existingEntries, currentLog, "connection_log/" + currentLog.getName());

                File currentBackupLog = new File(currentLogPath + ".bak");
                addFileOrDir(zos, existingEntries, currentBackupLog, "connection_log/" + currentBackupLog.getName());
            }
            // Closing writes the zip's central directory; a failure there leaves no archive.
            zos.close();
        } catch (Exception e) {
            // An exception from a report builder, a file read or the close discards the whole
            // partial zip rather than keeping an incomplete one.
            e.printStackTrace();
            if (zipFile.exists()) {
                zipFile.delete();
            }
            return "";
        } finally {
            // Already closed after a complete archive; this closes it after an error.
            IOUtils.close(zos);
        }

        return zipPath;
    }

    /**
     * Keeps the name when it already ends in .zip in any letter case and otherwise appends the
     * suffix. Example: Logs.ZIP stays as it is, logs becomes logs.zip, and a null file gives just
     * .zip.
     */
    public static String ensureZipFileName(File file) {
        String name = file == null ? "" : file.getName();
        if (name.toLowerCase(Locale.US).endsWith(".zip")) {
            return name;
        }
        return name + ".zip";
    }

    /**
     * Prefers the external cache and falls back to the internal one. The local-time stamp uses the
     * yyyyMMdd_HHmmss pattern, so names sort in creation order.
     */
    private static String genUploadZipPath(Context context) {
        File baseDir = context.getExternalCacheDir();
        if (baseDir == null) {
            baseDir = context.getCacheDir();
        }
        if (baseDir == null) {
            return "";
        }

        File uploadDir = new File(baseDir, "feedback_logs");
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(uploadDir, "stars_connection_logs_" + timestamp + ".zip").getAbsolutePath();
    }

    /**
     * A non-empty path from the live service wins; otherwise the stored preference is used, which
     * can point to an older log or be empty when nothing was saved.
     */
    private static String getCurrentConnectionLogPath(Context context) {
        if (N2NService.INSTANCE != null) {
            String logPath = N2NService.INSTANCE.getCurrentLogPath();
            if (!TextUtils.isEmpty(logPath)) {
                return logPath;
            }
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_CURRENT_LOG_PATH, "");
    }

    /**
     * Key=value lines. contains_connection_log is true only when the main log file exists at this
     * moment; it says nothing about the .bak file, and contains_app_xlog is written as false every
     * time.
     */
    private static String buildUploadInfo(String currentLogPath) {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(new Date());
        StringBuilder sb = new StringBuilder();
        sb.append("created_at=").append(now).append('\n');
        sb.append("timezone=").append(TimeZone.getDefault().getID()).append('\n');
        sb.append("connection_log_path=").append(nullToEmpty(currentLogPath)).append('\n');
        sb.append("contains_connection_log=").append(!TextUtils.isEmpty(currentLogPath) && new File(currentLogPath).exists()).append('\n');
        sb.append("contains_app_xlog=false\n");
        return sb.toString();
    }

    /**
     * A failed version lookup becomes a version_error line instead of aborting the archive. The
     * settings block appears only when the user singleton holds a SettingInfo.
     */
    private static String buildDeviceInfo(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("package=").append(context.getPackageName()).append('\n');
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sb.append("version_name=").append(packageInfo.versionName).append('\n');
            sb.append("version_code=").append(packageInfo.versionCode).append('\n');
        } catch (Exception e) {
            sb.append("version_error=").append(e.getMessage()).append('\n');
        }
        sb.append("android_release=").append(Build.VERSION.RELEASE).append('\n');
        sb.append("android_sdk=").append(Build.VERSION.SDK_INT).append('\n');
        sb.append("manufacturer=").append(Build.MANUFACTURER).append('\n');
        sb.append("brand=").append(Build.BRAND).append('\n');
        sb.append("model=").append(Build.MODEL).append('\n');
        sb.append("device=").append(Build.DEVICE).append('\n');
        sb.append("product=").append(Build.PRODUCT).append('\n');
        sb.append("hardware=").append(Build.HARDWARE).append('\n');
        sb.append("supported_abis=").append(Arrays.toString(Build.SUPPORTED_ABIS)).append('\n');
        sb.append("locale=").append(Locale.getDefault().toString()).append('\n');

        SettingInfo settingInfo = UserSingleton.getInstance().getSettingInfo();
        if (settingInfo != null) {
            sb.append("log_mode=").append(settingInfo.getLogMode()).append('\n');
            sb.append("transport_type=").append(settingInfo.getTransportType()).append('\n');
            sb.append("transport_port=").append(settingInfo.getPort()).append('\n');
            sb.append("auto_networking=").append(settingInfo.isAutoNetworking()).append('\n');
        }
        return sb.toString();
    }

    /**
     * A directory is walked recursively, and each child name is joined to the entry prefix with
     * '/'. A missing source, or a directory whose listFiles returns null, adds nothing.
     */
    private static void addFileOrDir(ZipOutputStream zos, Set<String> existingEntries, File source, String entryName) throws Exception {
        if (source == null || !source.exists()) {
            return;
        }

        if (source.isDirectory()) {
            File[] children = source.listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                addFileOrDir(zos, existingEntries, child, entryName + "/" + child.getName());
            }
            return;
        }

        addFileEntry(zos, existingEntries, source, entryName);
    }

    /**
     * The name is sanitized and reserved in the set before any bytes are written. The finally
     * block closes both the input stream and the zip entry even when a read throws, and that
     * exception still reaches createUploadArchive.
     */
    private static void addFileEntry(ZipOutputStream zos, Set<String> existingEntries, File file, String entryName) throws Exception {
        if (file == null || !file.exists() || !file.isFile()) {
            return;
        }

        String safeEntryName = sanitizeEntryName(entryName);
        if (TextUtils.isEmpty(safeEntryName) || existingEntries.contains(safeEntryName)) {
            return;
        }
        existingEntries.add(safeEntryName);

        ZipEntry entry = new ZipEntry(safeEntryName);
        // The entry keeps the file's modification time rather than the time the archive was made.
        entry.setTime(file.lastModified());
        zos.putNextEntry(entry);
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at the end of the file.
            while ((read = bis.read(buffer)) > 0) {
                zos.write(buffer, 0, read);
            }
        } finally {
            IOUtils.close(bis);
            zos.closeEntry();
        }
    }

    /**
     * Uses the same empty-name and duplicate rules as addFileEntry. The text is written as UTF-8
     * and a null text gives an empty entry; with no time set, ZipOutputStream stamps the entry
     * with the current time.
     */
    private static void addTextEntry(ZipOutputStream zos, Set<String> existingEntries, String entryName, String text) throws Exception {
        String safeEntryName = sanitizeEntryName(entryName);
        if (TextUtils.isEmpty(safeEntryName) || existingEntries.contains(safeEntryName)) {
            return;
        }
        existingEntries.add(safeEntryName);

        zos.putNextEntry(new ZipEntry(safeEntryName));
        zos.write(nullToEmpty(text).getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
    }

    /**
     * Two independent try blocks, so a connectivity failure still lets the interface list be
     * written. An exception partway through the interface loop keeps the blocks already appended.
     * Framework objects are appended through their toString output.
     */
    private static String buildNetworkInfo(Context context) {
        StringBuilder sb = new StringBuilder();
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                sb.append("active_network=").append(activeNetwork).append('\n');
                if (activeNetwork != null) {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    sb.append("active_capabilities=").append(capabilities).append('\n');
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(activeNetwork);
                    sb.append("active_link_properties=").append(linkProperties).append('\n');
                }
            }
        } catch (Exception e) {
            sb.append("connectivity_error=").append(e.getMessage()).append('\n');
        }

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when no interfaces are found; Collections.list
            // then throws, and the catch below records it as network_interface_error.
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                // A blank line separates one interface block from the next.
                sb.append('\n');
                sb.append("interface=").append(networkInterface.getName()).append('\n');
                sb.append("display_name=").append(networkInterface.getDisplayName()).append('\n');
                sb.append("up=").append(networkInterface.isUp()).append('\n');
                sb.append("loopback=").append(networkInterface.isLoopback()).append('\n');
                sb.append("virtual=").append(networkInterface.isVirtual()).append('\n');
                sb.append("mtu=").append(networkInterface.getMTU()).append('\n');
                byte[] mac = networkInterface.getHardwareAddress();
                sb.append("mac=").append(formatMac(mac)).append('\n');
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                for (InetAddress address : Collections.list(addresses)) {
                    sb.append("address=").append(address.getHostAddress()).append('\n');
                }
            }
        } catch (Exception e) {
            sb.append("network_interface_error=").append(e.getMessage()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Status and diagnostics each have their own try, so one failing call still leaves the other
     * recorded. With no service instance, the only line written is service_running=false.
     */
    private static String buildDiagnosticsInfo() {
        StringBuilder sb = new StringBuilder();
        if (N2NService.INSTANCE == null) {
            sb.append("service_running=false\n");
            return sb.toString();
        }

        sb.append("service_running=true\n");
        try {
            sb.append("current_status=").append(N2NService.INSTANCE.getCurrentStatus()).append('\n');
        } catch (Exception e) {
            sb.append("current_status_error=").append(e.getMessage()).append('\n');
        }
        try {
            String diagnostics = N2NService.INSTANCE.getCurrentDiagnostics();
            sb.append("current_diagnostics=\n").append(nullToEmpty(diagnostics)).append('\n');
        } catch (Exception e) {
            sb.append("current_diagnostics_error=").append(e.getMessage()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Joins two-digit uppercase hex bytes with colons; %02X prints a negative byte as its unsigned
     * value. Example: bytes 0x02,0x00,0x5E,0xAB give 02:00:5E:AB, and a null or empty array gives
     * an empty string.
     */
    private static String formatMac(byte[] mac) {
        if (mac == null || mac.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format(Locale.US, "%02X", mac[i]));
        }
        return sb.toString();
    }

    /**
     * Turns backslashes into slashes, then deletes each ../ and each /.. occurrence in turn.
     * Example: a\..\b becomes a/../b and then a/b. A null name gives an empty string, which both
     * entry helpers treat as skip.
     */
    private static String sanitizeEntryName(String entryName) {
        if (entryName == null) {
            return "";
        }
        return entryName.replace('\\', '/').replace("../", "").replace("/..", "");
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}

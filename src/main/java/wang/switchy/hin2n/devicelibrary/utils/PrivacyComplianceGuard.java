/*
 * Gates collection of sensitive device information on the privacy-policy consent held by
 * PrivacyPolicyManager. checkPrivacyConsent asks that manager on every call, logs warnings and
 * returns false when consent is missing. guardSensitiveInfo and the canCollect methods are thin
 * wrappers that pass a fixed label into it. Nothing is cached, so consent given later takes effect
 * on the next call.
 */
package wang.switchy.hin2n.devicelibrary.utils;

import android.os.Build;
import android.util.Log;

import wang.switchy.hin2n.tool.PrivacyPolicyManager;

/**
 * 隐私合规守护类
 *
 * 使用方式：
 * 在所有敏感信息采集前调用checkPrivacyConsent()验证用户是否已同意隐私政策
 * 未同意时不应采集任何敏感信息
 */
public class PrivacyComplianceGuard {

    private static final String TAG = "PrivacyComplianceGuard";

    /**
     * 检查用户是否已同意隐私政策
     * 
     * @param infoType 信息类型描述（用于日志）
     * @return true-已同意，可以采集；false-未同意，不应采集
     */
    public static boolean checkPrivacyConsent(String infoType) {
        if (!PrivacyPolicyManager.getInstance().hasAgreedPrivacyPolicy()) {
            Log.w(TAG, "⚠️ 隐私合规警告：尝试在用户同意隐私政策前收集敏感信息：" + infoType);
            Log.w(TAG, "⚠️ 违反《个人信息保护法》第13条：处理个人信息应当征得个人同意");
            
            // 在开发版本中输出堆栈信息便于定位
            if (Build.TYPE.equals("eng") || Build.TYPE.equals("userdebug")) {
                // The Throwable is never thrown; it only hands Log.w a stack trace showing which
                // caller asked for data before consent.
                Log.w(TAG, "⚠️ 调用堆栈：", new Throwable());
            }
            
            return false;
        }
        return true;
    }

    /**
     * 安全获取信息（隐私保护版本）
     * 
     * @param infoType 信息类型描述
     * @param value 信息值
     * @return 信息值（如未同意则返回空字符串）
     */
    public static String guardSensitiveInfo(String infoType, String value) {
        if (!checkPrivacyConsent(infoType)) {
            return "";  // 未同意时返回空值
        }
        // With consent, a null value also becomes an empty string, so callers cannot tell a
        // refused read from a missing value by the result alone.
        return value != null ? value : "";
    }

    /**
     * 检查是否可以采集IMEI
     */
    public static boolean canCollectIMEI() {
        return checkPrivacyConsent("IMEI");
    }

    /**
     * 检查是否可以采集MAC地址
     */
    public static boolean canCollectMAC() {
        return checkPrivacyConsent("MAC");
    }

    /**
     * 检查是否可以采集Android ID
     */
    public static boolean canCollectAndroidID() {
        return checkPrivacyConsent("Android ID");
    }

    /**
     * 检查是否可以采集IMSI
     */
    public static boolean canCollectIMSI() {
        return checkPrivacyConsent("IMSI");
    }

    /**
     * 检查是否可以采集OAID
     */
    public static boolean canCollectOAID() {
        return checkPrivacyConsent("OAID");
    }

    /**
     * 检查是否可以采集应用列表
     */
    public static boolean canCollectAppList() {
        return checkPrivacyConsent("应用列表");
    }

    /**
     * 检查是否可以采集设备序列号
     */
    public static boolean canCollectSerialNumber() {
        return checkPrivacyConsent("设备序列号");
    }
}

/*
 * Keeps two boolean flags, privacy-policy agreement and SDK initialization, in the default MMKV
 * store behind a lazily created singleton. If MMKV cannot be opened when the singleton is built,
 * every read reports false and every write or reset is skipped, and this is never retried for that
 * instance.
 */
package wang.switchy.hin2n.tool;

import android.util.Log;

import com.tencent.mmkv.MMKV;

public class PrivacyPolicyManager {
    private static final String TAG = "PrivacyPolicyManager";
    private static final String KEY_PRIVACY_POLICY_AGREED = "privacy_policy_agreed";
    private static final String KEY_SDK_INITIALIZED = "sdk_initialized";
    
    /**
     * volatile plus the second null check inside the lock gives double-checked locking, so
     * concurrent first callers share a single instance.
     */
    private static volatile PrivacyPolicyManager instance;
    private MMKV mmkv;
    private boolean mmkvInitialized = false;
    
    /**
     * Runs once per process through getInstance; mmkvInitialized is the gate every other method
     * checks before touching mmkv.
     */
    private PrivacyPolicyManager() {
        // 尝试初始化 MMKV，失败时所有读写操作都会被跳过
        try {
            mmkv = MMKV.defaultMMKV();
            if (mmkv != null) {
                mmkvInitialized = true;
                Log.e(TAG, "MMKV 初始化成功");
            } else {
                Log.e(TAG, "MMKV 初始化失败：defaultMMKV() 返回 null");
            }
        } catch (Exception e) {
            Log.e(TAG, "MMKV 初始化异常: " + e.getMessage());
            e.printStackTrace();
            mmkvInitialized = false;
        }
    }
    
    public static PrivacyPolicyManager getInstance() {
        if (instance == null) {
            synchronized (PrivacyPolicyManager.class) {
                if (instance == null) {
                    instance = new PrivacyPolicyManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * 保存用户已同意隐私政策的状态
     */
    public void agreePrivacyPolicy() {
        if (!mmkvInitialized) {
            Log.e(TAG, "MMKV 未初始化，无法保存隐私政策同意状态");
            return;
        }
        try {
            mmkv.encode(KEY_PRIVACY_POLICY_AGREED, true);
            Log.e(TAG, "隐私政策同意状态已保存");
        } catch (Exception e) {
            Log.e(TAG, "保存隐私政策同意状态失败: " + e.getMessage());
        }
    }
    
    /**
     * Unavailable storage and read errors both count as not agreed.
     */
    public boolean hasAgreedPrivacyPolicy() {
        if (!mmkvInitialized) {
            Log.e(TAG, "MMKV 未初始化，返回 false（未同意）");
            return false;
        }
        try {
            return mmkv.decodeBool(KEY_PRIVACY_POLICY_AGREED, false);
        } catch (Exception e) {
            Log.e(TAG, "读取隐私政策状态失败: " + e.getMessage());
            return false;
        }
    }
    
    public boolean isSdkInitialized() {
        if (!mmkvInitialized) return false;
        return mmkv.decodeBool(KEY_SDK_INITIALIZED, false);
    }
    
    public void markSdkInitialized() {
        if (!mmkvInitialized) return;
        mmkv.encode(KEY_SDK_INITIALIZED, true);
    }
    
    /**
     * Removes both keys, so later reads fall back to their false defaults.
     */
    public void reset() {
        if (!mmkvInitialized) return;
        mmkv.removeValueForKey(KEY_PRIVACY_POLICY_AGREED);
        mmkv.removeValueForKey(KEY_SDK_INITIALIZED);
    }
}

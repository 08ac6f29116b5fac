package wang.switchy.hin2n;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.kongzue.dialogx.DialogX;
import com.tencent.mmkv.MMKV;

import wang.switchy.hin2n.devicelibrary.broadcast.BatteryBroadcastReceiver;
import wang.switchy.hin2n.storage.db.base.DaoMaster;
import wang.switchy.hin2n.storage.db.base.DaoSession;
import wang.switchy.hin2n.tool.PrivacyPolicyManager;
import wang.switchy.hin2n.tool.xlog.XLog;

public class Hin2nApplication extends Application {
    private static final String TAG = "Hin2nApplication";
    private static final String DB_NAME = "hin2n.db";

    private static Hin2nApplication instance;
    private DaoSession daoSession;

    public static Hin2nApplication getInstance() {
        return instance;
    }

    /**
     * MMKV, DialogX and the database are set up at once: the privacy dialog needs them before
     * consent. What may only run after consent starts in initThirdPartySdks.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MMKV.initialize(this);
        DialogX.init(this);
        daoSession = new DaoMaster(new DaoMaster.OpenHelper(this, DB_NAME).getWritableDb()).newSession();
        if (PrivacyPolicyManager.getInstance().hasAgreedPrivacyPolicy()) {
            initThirdPartySdks();
        }
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    /**
     * Starts what collects device data; called only once the user agreed to the privacy policy.
     */
    public void initThirdPartySdks() {
        registerReceiver(new BatteryBroadcastReceiver(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        PrivacyPolicyManager.getInstance().markSdkInitialized();
        XLog.i(TAG, "第三方SDK初始化完成");
    }
}

/*
 * Turns a battery-changed broadcast into a BatteryStatusData snapshot and publishes it by
 * replacing UtilsApp.batteryStatusData. onReceive ignores any other action. It passes the status,
 * health and plug extras through switches that keep only the listed BatteryManager codes. It
 * copies level and temperature as delivered and takes screen brightness from OtherUtils. Each
 * broadcast builds a new object and fills it fully before assigning it to the shared field.
 */
package wang.switchy.hin2n.devicelibrary.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import wang.switchy.hin2n.devicelibrary.UtilsApp;
import wang.switchy.hin2n.devicelibrary.data.BatteryStatusData;
import wang.switchy.hin2n.devicelibrary.utils.OtherUtils;

public class BatteryBroadcastReceiver extends BroadcastReceiver {

    /**
     * A data object is created for every intent, but only a battery-changed intent fills it and
     * stores it; any other action leaves UtilsApp.batteryStatusData untouched.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        //创建Data
        BatteryStatusData batteryStatusData = new BatteryStatusData();

        //获取intent带过来的事件
        String action = intent.getAction();
        //判断事件是不是电池变化（上下电等）
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

            //设备充电（上电）还是放电（下电）的状态
            int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                    BatteryManager.BATTERY_STATUS_UNKNOWN);

            // The listed platform status codes are kept. 0 means a value that none of these cases
            // match.
            int status = 0;
            // A missing EXTRA_STATUS falls back to BATTERY_STATUS_UNKNOWN, so status stays 0 only
            // when the intent carries a code outside the five cases below.
            switch (batteryStatus) {
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    //未知状态
                    status = BatteryManager.BATTERY_STATUS_UNKNOWN;
                    break;
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    //充电状态
                    status = BatteryManager.BATTERY_STATUS_CHARGING;
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    //放电状态
                    status = BatteryManager.BATTERY_STATUS_DISCHARGING;
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    //未充电
                    status = BatteryManager.BATTERY_STATUS_NOT_CHARGING;
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    //充满电
                    status = BatteryManager.BATTERY_STATUS_FULL;
                    break;
                // Unlisted status codes leave status at 0, which readers must treat as distinct
                // from BATTERY_STATUS_UNKNOWN.
                default:
                    break;
            }

            // A missing EXTRA_HEALTH falls back to BATTERY_HEALTH_UNKNOWN rather than 0.
            int batteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH,
                    BatteryManager.BATTERY_HEALTH_UNKNOWN);

            // Health uses the same scheme: the listed codes are kept and 0 stands for any other
            // reported value.
            int health = 0;
            // Platform codes not listed here, such as BATTERY_HEALTH_COLD or
            // BATTERY_HEALTH_UNSPECIFIED_FAILURE, end up as 0.
            switch (batteryHealth) {
                case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                    //电池健康情况未知
                    health = BatteryManager.BATTERY_HEALTH_UNKNOWN;
                    break;
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    //电池健康良好
                    health = BatteryManager.BATTERY_HEALTH_GOOD;
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    //电池过热
                    health = BatteryManager.BATTERY_HEALTH_OVERHEAT;
                    break;
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    //电池没有电
                    health = BatteryManager.BATTERY_HEALTH_DEAD;
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    //电池过电压
                    health = BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE;
                    break;
                default:
                    break;
            }

            //设备上下电的方式
            int powerMode = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // The AC, USB and wireless codes are kept. 0 covers the unplugged default and any other
            // source.
            int plugged = 0;
            // A missing EXTRA_PLUGGED defaults to 0, which the platform also uses for running on
            // battery, so "unplugged" and "unknown source" both read as 0.
            switch (powerMode) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    //充电器充电
                    plugged = BatteryManager.BATTERY_PLUGGED_AC;
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    //USB充电
                    plugged = BatteryManager.BATTERY_PLUGGED_USB;
                    break;
                case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                    //无线充电
                    plugged = BatteryManager.BATTERY_PLUGGED_WIRELESS;
                    break;
                default:
                    break;
            }

            //上报剩余电池电量
            batteryStatusData.battery_pct = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,
                    0);
            //上报电池温度
            batteryStatusData.battery_temperature = intent.getIntExtra(
                    BatteryManager.EXTRA_TEMPERATURE, 0);

            //上报设备是上电（充电）还是放电（下电）的状态
            batteryStatusData.is_charging = status;
            //上报电池健康情况
            batteryStatusData.battery_health = health;
            //上报上下电的方式
            batteryStatusData.charge_type = plugged;
            //上报屏幕亮度
            batteryStatusData.screen_brightness = OtherUtils.getBrightness();

            // Level is stored raw from EXTRA_LEVEL without dividing by EXTRA_SCALE, so it is a
            // percentage only when the scale is 100. Temperature stays in the platform's tenths of
            // a degree Celsius, so 315 means 31.5 °C. The finished snapshot then replaces the
            // previous one in one assignment.
            UtilsApp.batteryStatusData = batteryStatusData;
        }
    }
}

package wang.switchy.hin2n.devicelibrary;

import wang.switchy.hin2n.devicelibrary.data.BatteryStatusData;

/**
 * Device data kept for the whole process. BatteryBroadcastReceiver replaces the battery snapshot
 * on every ACTION_BATTERY_CHANGED; it is null until the first one arrives.
 */
public class UtilsApp {
    public static BatteryStatusData batteryStatusData;
}

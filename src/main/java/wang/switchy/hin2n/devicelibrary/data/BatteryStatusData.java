/*
 * Plain holder for one battery reading, filled by the battery broadcast receiver and shared
 * through UtilsApp.batteryStatusData.
 */
package wang.switchy.hin2n.devicelibrary.data;

public class BatteryStatusData {
    //上报剩余电池电量
    public double battery_pct;
    //上报电池温度
    public int battery_temperature;
    //上报设备是上电（充电）还是放电（下电）的状态
    public int is_charging;
    //上报电池健康情况
    public int battery_health;
    //上报上下电的方式
    public int charge_type;
    //上报屏幕亮度
    public double screen_brightness;
}

/*
 * Holds descriptions of sensors, each SensorInfo carrying one sensor's reported properties.
 */
package wang.switchy.hin2n.devicelibrary.data;

import java.util.ArrayList;
import java.util.List;

public class SensorData {
    /**
     * Created as an empty list, so callers can add entries without a null check.
     */
    public List<SensorInfo> sensor_lists = new ArrayList<SensorInfo>();

    public static class SensorInfo {
        //名字
        public String name;
        //出厂商
        public String vendor;
        //器件版本号
        public int version;
        //type传感类型
        public int type;
        //最大量程
        public float max_range;
        //分辨率
        public float resolution;
        //功率
        public float power;
        public int min_delay;
    }
}

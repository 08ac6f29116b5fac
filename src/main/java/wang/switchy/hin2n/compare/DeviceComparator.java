/*
 * Sorts DeviceEntity objects for a device list. Null entries go last, and an entry whose uuid
 * equals the current username goes first. Among the rest, entries with a status come before those
 * without, and higher status sorts first. Ties fall back to ascending clientId, with a null
 * clientId last.
 */
package wang.switchy.hin2n.compare;

import java.util.Comparator;

import wang.switchy.hin2n.entity.DeviceEntity;
import wang.switchy.hin2n.user.UserSingleton;

/**
 * 设备列表排序:
 * 1、自己的设备始终置顶显示
 * 2、其余设备中，有状态的排在无状态的上面，有状态的依据状态降序展示
 * 3、状态相同时，依据ClientId升序展示
 */
public class DeviceComparator implements Comparator<DeviceEntity> {

    @Override
    public int compare(DeviceEntity d1, DeviceEntity d2) {

        // 设置比较的逻辑
        if (d1 == null && d2 == null) {
            return 0;
        }

        if (d1 == null) {
            return 1;
        }

        if (d2 == null) {
            return -1;
        }

        // The username is read again on every comparison, so a sort sees whichever user
        // UserSingleton holds at that moment.
        String selfUuid = UserSingleton.getInstance().getUsername();

        // 自己的设备始终排在前面
        if (d1.getUuid() != null && d1.getUuid().equals(selfUuid)) {
            if (d2.getUuid() != null && d2.getUuid().equals(selfUuid)) {
                return 0;
            }
            return -1;
        }
        if (d2.getUuid() != null && d2.getUuid().equals(selfUuid)) {
            return 1;
        }

        // 有状态的设备排在前面，状态按降序排列
        if (d1.getStatus() == null && d2.getStatus() == null) {

        } else if (d1.getStatus() == null) {
            return 1;
        } else if (d2.getStatus() == null) {
            return -1;
        } else {
            // The operands are swapped to give descending order: d1 status 2 and d2 status 1 gives
            // a negative result, so d1 sorts first.
            int result = d2.getStatus().compareTo(d1.getStatus());
            if (result != 0) {
                return result;
            }
        }

        // clientId 依据字母顺序asc排序
        if (d1.getClientId() == null && d2.getClientId() == null) {
            return 0;
        } else if (d1.getClientId() == null) {
            return 1;
        } else if (d2.getClientId() == null) {
            return -1;
        } else {
            return d1.getClientId().compareTo(d2.getClientId());
        }
    }
}

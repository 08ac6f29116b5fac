/*
 * Turns the untyped data of a device-list response into a flat list of DeviceEntity objects via
 * Gson. parse accepts a top-level array whose entries are either groups holding a "list" array,
 * which are flattened, or device objects recognized by any of four keys; everything else is
 * skipped. Non-array input yields an empty list, never null.
 */
package wang.switchy.hin2n.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import wang.switchy.hin2n.entity.DeviceEntity;

public class DeviceListParser {

    private static final Gson GSON = new Gson();

    private DeviceListParser() {
    }

    public static ArrayList<DeviceEntity> parse(Object data) {
        ArrayList<DeviceEntity> devices = new ArrayList<>();
        // Re-serializing to a tree lets maps or lists from the response converter be inspected as
        // JSON; null becomes JsonNull.
        JsonElement element = GSON.toJsonTree(data);
        if (element == null || element.isJsonNull() || !element.isJsonArray()) {
            return devices;
        }

        JsonArray items = element.getAsJsonArray();
        for (JsonElement item : items) {
            if (item == null || !item.isJsonObject()) {
                continue;
            }

            JsonObject object = item.getAsJsonObject();
            JsonElement nestedList = object.get("list");
            if (nestedList != null && nestedList.isJsonArray()) {
                addDevices(devices, nestedList.getAsJsonArray());
            } else if (isDeviceObject(object)) {
                addDevice(devices, item);
            }
        }
        return devices;
    }

    private static void addDevices(ArrayList<DeviceEntity> devices, JsonArray items) {
        for (JsonElement item : items) {
            addDevice(devices, item);
        }
    }

    /**
     * Items inside a group's list skip the key check and only need to be objects.
     */
    private static void addDevice(ArrayList<DeviceEntity> devices, JsonElement item) {
        if (item == null || !item.isJsonObject()) {
            return;
        }
        devices.add(GSON.fromJson(item, DeviceEntity.class));
    }

    private static boolean isDeviceObject(JsonObject object) {
        return object.has("uuid")
                || object.has("MAC")
                || object.has("clientId")
                || object.has("networking_ip");
    }
}

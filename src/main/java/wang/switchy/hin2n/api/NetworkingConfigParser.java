/*
 * Converts a networking config response into an N2NSettingInfo for the VPN, and also updates the
 * shared SettingInfo held by UserSingleton. parse first turns the response into a Gson tree. It
 * builds an N2NSettingModel from the address, supernode, network name, password and MAC fields,
 * then attaches routes, port-forward rules and route mode. It then calls applyNetworkConfig and
 * applyFilterRules, each of which reads the singleton's SettingInfo, overwrites only keys present
 * in the response and stores it back. Field reads go through lenient getters that return a default
 * for absent, JSON null or unconvertible values, and several fields accept alias keys.
 */
package wang.switchy.hin2n.api;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import wang.switchy.hin2n.model.N2NSettingInfo;
import wang.switchy.hin2n.model.PortForwardRule;
import wang.switchy.hin2n.model.RouteConfig;
import wang.switchy.hin2n.model.SettingInfo;
import wang.switchy.hin2n.storage.db.base.model.N2NSettingModel;
import wang.switchy.hin2n.user.UserSingleton;

/**
 * Parses a networking config response into the app's existing VPN + per-network
 * runtime settings models.
 */
public class NetworkingConfigParser {

    private static final String TAG = "NetworkingConfigParser";
    /**
     * Used whenever the address has no usable "/prefix" or the prefix is not an integer in 0..32.
     */
    private static final String DEFAULT_NETMASK = "255.255.255.0";

    /**
     * Shared converter used only by toObject to turn the arbitrary response object into a
     * JsonElement tree.
     */
    private static final Gson GSON = new Gson();

    /**
     * Private so the class is used only through its static methods.
     */
    private NetworkingConfigParser() {
    }

    /**
     * Throws IllegalArgumentException, via toObject, when the response does not serialize to a
     * JSON object. Otherwise missing fields fall back to empty strings, empty lists or defaults.
     * localPort is passed into the model as given.
     */
    public static N2NSettingInfo parse(Object responseData, int localPort) {
        JsonObject root = toObject(responseData);
        Supernodes supernodes = parseSupernodes(root);

        JsonObject networkConfig = getObject(root, "networkConfig");
        // False when networkConfig is absent. applyNetworkConfig later calls setHeaderEnc again
        // only if the key is present, so both reads agree.
        boolean headerEncryption = networkConfig != null && getBoolean(networkConfig, "headerEncryption", false);

        AddressParts address = parseAddress(getString(root, "networking_ip"));

        // Arguments are positional, so their order must follow the N2NSettingModel constructor.
        // supernodes.backup is a comma-joined list of every supernode after the first.
        N2NSettingModel model = new N2NSettingModel(null, 3, "settingName", 0, address.ip, address.netmask,
                getString(root, "network_name"), getString(root, "password"), "", supernodes.primary, false,
                supernodes.backup, getString(root, "mac_address"), 1386, "", 20, false, localPort, false, true, false,
                2, true, "", "", "AES-CBC", headerEncryption);

        N2NSettingInfo settingInfo = new N2NSettingInfo(model);
        settingInfo.setRouterConfig(parseRouterConfig(root));
        settingInfo.setPortForwardRules(parsePortForwardList(root));
        // "gatewayMode" wins when it is readable as a boolean. Otherwise "routeMode" is used, then
        // false; for example {"routeMode":true} alone gives true.
        settingInfo.setRouteMode(getBoolean(root, "gatewayMode", getBoolean(root, "routeMode", false)));

        // Order matters: both calls read and write the singleton SettingInfo, and applyFilterRules
        // reads whatever applyNetworkConfig stored, so neither call discards the other's changes.
        applyNetworkConfig(root, settingInfo);
        applyFilterRules(root);

        return settingInfo;
    }

    /**
     * A null response becomes JsonNull and a scalar becomes a JsonPrimitive; the object check
     * rejects both.
     */
    private static JsonObject toObject(Object responseData) {
        JsonElement element = GSON.toJsonTree(responseData);
        if (element == null || element.isJsonNull() || !element.isJsonObject()) {
            throw new IllegalArgumentException("invalid networking config response");
        }
        return element.getAsJsonObject();
    }

    /**
     * Returns an empty list, never null, when "routerConfig" is missing or not an array.
     * Non-object entries and entries lacking a destination ("destination", else "subnet") or a
     * gateway ("gateway", else "via") are dropped without a warning.
     */
    private static List<RouteConfig> parseRouterConfig(JsonObject root) {
        List<RouteConfig> routeConfigs = new ArrayList<>();
        JsonArray routerConfig = getArray(root, "routerConfig");
        if (routerConfig == null) {
            return routeConfigs;
        }
        for (JsonElement element : routerConfig) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject obj = element.getAsJsonObject();
            String destination = firstNonEmpty(getString(obj, "destination"), getString(obj, "subnet"));
            String gateway = firstNonEmpty(getString(obj, "gateway"), getString(obj, "via"));
            if (isEmpty(destination) || isEmpty(gateway)) {
                continue;
            }
            RouteConfig item = new RouteConfig(destination, gateway);
            item.setDescription(getString(obj, "description"));
            item.setDestinationId(getInt(obj, "destination_id", 0));
            item.setDestinationNetworkCardName(firstNonEmpty(getString(obj, "network_card"),
                    getString(obj, "destination_network_card_name")));
            item.setMetric(getInt(obj, "metric", 0));
            routeConfigs.add(item);
            Log.d(TAG, "add route config: " + destination + " -> " + gateway);
        }
        Log.d(TAG, "parsed route config count: " + routeConfigs.size());
        return routeConfigs;
    }

    private static List<PortForwardRule> parsePortForwardList(JsonObject root) {
        List<PortForwardRule> rules = new ArrayList<>();
        JsonArray forwardList = getArray(root, "forwardList");
        if (forwardList == null) {
            return rules;
        }

        for (JsonElement element : forwardList) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject obj = element.getAsJsonObject();
            String forwardingAddress = firstNonEmpty(getString(obj, "target_ip"),
                    getString(obj, "targetIP"),
                    getString(obj, "forwarding_address"),
                    getString(obj, "forwardingAddress"),
                    getString(obj, "target_address"),
                    getString(obj, "targetAddress"));
            // An alias that is present but unparseable, such as "abc", falls through to the next
            // alias rather than yielding 0.
            int forwardingPort = firstInt(obj, 0,
                    "forwarding_port",
                    "forwardingPort",
                    "target_port",
                    "targetPort");
            int listeningPort = firstInt(obj, 0,
                    "listening_port",
                    "listeningPort",
                    "listen_port",
                    "listenPort");
            String protocol = firstNonEmpty(getString(obj, "protocol"), getString(obj, "type"));
            String description = firstNonEmpty(getString(obj, "description"), getString(obj, "name"));

            // Invalid entries are logged at warn level and skipped, so one bad entry does not stop
            // the remaining rules from parsing.
            if (isEmpty(forwardingAddress) || isEmpty(protocol) || !isValidPort(forwardingPort) || !isValidPort(listeningPort)) {
                Log.w(TAG, "skip invalid port forward config: " + obj);
                continue;
            }

            rules.add(new PortForwardRule(description, protocol, forwardingAddress, forwardingPort, listeningPort));
            Log.d(TAG, "add port forward config: " + protocol + " " + listeningPort + " -> "
                    + forwardingAddress + ":" + forwardingPort);
        }

        Log.d(TAG, "parsed port forward count: " + rules.size());
        return rules;
    }

    /**
     * Each setting is overwritten only when its key is present and not JSON null. The default
     * passed to each getter matters only when the value is present but cannot be converted.
     * "changed" tracks whether anything needs to be written back to the singleton.
     */
    private static void applyNetworkConfig(JsonObject root, N2NSettingInfo vpnSetting) {
        JsonObject networkConfig = getObject(root, "networkConfig");
        SettingInfo settingInfo = UserSingleton.getInstance().getSettingInfo();
        if (settingInfo == null) {
            settingInfo = new SettingInfo();
        }

        boolean changed = false;
        // rateLimit is read from the root rather than networkConfig, so it is applied even when
        // networkConfig is missing, and the early return below still stores it.
        if (hasValue(root, "rateLimit")) {
            settingInfo.setRateLimit(getLong(root, "rateLimit", 0));
            changed = true;
        }

        if (networkConfig == null) {
            if (changed) {
                UserSingleton.getInstance().setSettingInfo(settingInfo);
            }
            return;
        }

        if (hasValue(networkConfig, "enableSTUN")) {
            settingInfo.setEnableStun(getBoolean(networkConfig, "enableSTUN", true));
            changed = true;
        }
        if (hasValue(networkConfig, "stunServers")) {
            settingInfo.setStunServers(joinStrings(getStringList(networkConfig, "stunServers")));
            changed = true;
        }
        if (hasValue(networkConfig, "forcedTransferMode")) {
            settingInfo.setForcedTransferMode(getInt(networkConfig, "forcedTransferMode", 0));
            changed = true;
        }
        if (hasValue(networkConfig, "enableTCPP2P")) {
            settingInfo.setEnableTcpP2P(getBoolean(networkConfig, "enableTCPP2P", true));
            changed = true;
        }
        if (hasValue(networkConfig, "enablePortMapping")) {
            settingInfo.setEnablePortMapping(getBoolean(networkConfig, "enablePortMapping", true));
            changed = true;
        }
        if (hasValue(networkConfig, "enableMulticast")) {
            settingInfo.setEnableMulticast(getBoolean(networkConfig, "enableMulticast", false));
            changed = true;
        }
        if (hasValue(networkConfig, "enableMeshRelay")) {
            settingInfo.setEnableMeshRelay(getBoolean(networkConfig, "enableMeshRelay", true));
            changed = true;
        }
        if (hasValue(networkConfig, "willingRelay")) {
            settingInfo.setWillingRelay(getBoolean(networkConfig, "willingRelay", false));
            changed = true;
        }
        if (hasValue(networkConfig, "enableHappyEyeballs")) {
            settingInfo.setEnableHappyEyeballs(getBoolean(networkConfig, "enableHappyEyeballs", false));
            changed = true;
        }
        if (hasValue(networkConfig, "enableDynamicSwitch")) {
            settingInfo.setEnableDynamicSwitch(getBoolean(networkConfig, "enableDynamicSwitch", false));
            changed = true;
        }
        if (hasValue(networkConfig, "enableRedundancy")) {
            settingInfo.setEnableRedundancy(getBoolean(networkConfig, "enableRedundancy", false));
            changed = true;
        }
        // Writes to the VPN setting, not to the shared SettingInfo, and does not set "changed", so
        // this key alone causes no write-back.
        if (hasValue(networkConfig, "headerEncryption")) {
            vpnSetting.setHeaderEnc(getBoolean(networkConfig, "headerEncryption", false));
        }
        if (hasValue(networkConfig, "disableIPv6")) {
            // Inverted: disableIPv6 true stores enableIPv6 false.
            settingInfo.setEnableIPv6(!getBoolean(networkConfig, "disableIPv6", true));
            changed = true;
        }
        if (hasValue(networkConfig, "happyEyeballsDelay")) {
            settingInfo.setHappyEyeballsDelay(getInt(networkConfig, "happyEyeballsDelay", 0));
            changed = true;
        }
        if (hasValue(networkConfig, "relayMode")) {
            String relayMode = getString(networkConfig, "relayMode");
            // A blank relayMode keeps the previous value, whereas httpsRelayURL and
            // httpsRelayProxy below store a blank string as given.
            if (!isEmpty(relayMode)) {
                settingInfo.setRelayMode(relayMode);
                changed = true;
            }
        }
        if (hasValue(networkConfig, "maxRelayBandwidth")) {
            settingInfo.setMaxRelayBandwidth(getLong(networkConfig, "maxRelayBandwidth", 0));
            changed = true;
        }
        if (hasValue(networkConfig, "maxRelaySessions")) {
            settingInfo.setMaxRelaySessions(getInt(networkConfig, "maxRelaySessions", 0));
            changed = true;
        }
        if (hasValue(networkConfig, "compressionID")) {
            settingInfo.setCompressionID(getInt(networkConfig, "compressionID", 0));
            changed = true;
        }
        if (hasValue(networkConfig, "registerTTL")) {
            settingInfo.setRegisterTTL(getInt(networkConfig, "registerTTL", 0));
            changed = true;
        }
        if (hasValue(networkConfig, "httpsRelayURL")) {
            settingInfo.setHttpsRelayUrl(getString(networkConfig, "httpsRelayURL"));
            changed = true;
        }
        if (hasValue(networkConfig, "httpsRelayInsecure")) {
            settingInfo.setHttpsRelayInsecure(getBoolean(networkConfig, "httpsRelayInsecure", false));
            changed = true;
        }
        if (hasValue(networkConfig, "httpsRelayProxy")) {
            settingInfo.setHttpsRelayProxy(getString(networkConfig, "httpsRelayProxy"));
            changed = true;
        }

        // Without any change the singleton is left untouched, and a SettingInfo freshly created
        // above is discarded.
        if (changed) {
            UserSingleton.getInstance().setSettingInfo(settingInfo);
        }
    }

    private static void applyFilterRules(JsonObject root) {
        JsonObject networkConfig = getObject(root, "networkConfig");
        // A top-level "filterRules" takes precedence over the one inside networkConfig.
        JsonObject filterRulesSource = hasValue(root, "filterRules") ? root : networkConfig;
        if (filterRulesSource == null || !hasValue(filterRulesSource, "filterRules")) {
            return;
        }
        SettingInfo settingInfo = UserSingleton.getInstance().getSettingInfo();
        if (settingInfo == null) {
            settingInfo = new SettingInfo();
        }
        // Rules are trimmed and joined with newlines. A present but empty array stores "", which
        // clears previously stored rules.
        settingInfo.setFilterRules(joinFilterRules(getStringList(filterRulesSource, "filterRules")));
        UserSingleton.getInstance().setSettingInfo(settingInfo);
    }

    /**
     * "supernode_addresses" may be an array or a single string. For example
     * ["a:7654","b:7654","c:7654"] gives primary "a:7654" and backup "b:7654,c:7654", and a single
     * string gives an empty backup. Only when that list is empty is "supernode_address" used.
     */
    private static Supernodes parseSupernodes(JsonObject root) {
        List<String> values = getStringList(root, "supernode_addresses");
        if (!values.isEmpty()) {
            String primary = values.get(0);
            String backup = joinStrings(values.subList(1, values.size()));
            return new Supernodes(primary, backup);
        }
        return new Supernodes(getString(root, "supernode_address"), "");
    }

    private static AddressParts parseAddress(String address) {
        if (address == null) {
            return new AddressParts("", DEFAULT_NETMASK);
        }
        String trimmed = address.trim();
        int slash = trimmed.indexOf('/');
        // Without a usable prefix, meaning no slash, a leading slash or a trailing slash, the
        // whole trimmed text is returned as the ip with the default mask.
        if (slash <= 0 || slash == trimmed.length() - 1) {
            return new AddressParts(trimmed, DEFAULT_NETMASK);
        }
        String ip = trimmed.substring(0, slash);
        String prefix = trimmed.substring(slash + 1);
        return new AddressParts(ip, prefixToNetmask(prefix));
    }

    private static String prefixToNetmask(String prefixText) {
        try {
            int prefix = Integer.parseInt(prefixText);
            if (prefix < 0 || prefix > 32) {
                return DEFAULT_NETMASK;
            }
            long mask = prefix == 0 ? 0L : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
            // Locale.US keeps ASCII digits in the dotted form regardless of the device locale.
            return String.format(Locale.US, "%d.%d.%d.%d",
                    (mask >> 24) & 0xFFL,
                    (mask >> 16) & 0xFFL,
                    (mask >> 8) & 0xFFL,
                    mask & 0xFFL);
        } catch (NumberFormatException e) {
            return DEFAULT_NETMASK;
        }
    }

    private static JsonObject getObject(JsonObject obj, String key) {
        JsonElement element = getElement(obj, key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static JsonArray getArray(JsonObject obj, String key) {
        JsonElement element = getElement(obj, key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    /**
     * Treats a missing key and an explicit JSON null the same way, returning null; every getter
     * here relies on this.
     */
    private static JsonElement getElement(JsonObject obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        JsonElement element = obj.get(key);
        return element == null || element.isJsonNull() ? null : element;
    }

    private static boolean hasValue(JsonObject obj, String key) {
        return getElement(obj, key) != null;
    }

    /**
     * Never returns null. Numbers and booleans come back as their text, and objects or arrays that
     * cannot be read as a string become "".
     */
    private static String getString(JsonObject obj, String key) {
        JsonElement element = getElement(obj, key);
        if (element == null) {
            return "";
        }
        try {
            return element.getAsString();
        } catch (UnsupportedOperationException | ClassCastException | IllegalStateException e) {
            return "";
        }
    }

    /**
     * Returns defaultValue for absent, null or unconvertible values, so callers choose the
     * fallback per key.
     */
    private static boolean getBoolean(JsonObject obj, String key, boolean defaultValue) {
        JsonElement element = getElement(obj, key);
        if (element == null) {
            return defaultValue;
        }
        try {
            return element.getAsBoolean();
        } catch (UnsupportedOperationException | ClassCastException | IllegalStateException e) {
            return defaultValue;
        }
    }

    /**
     * A non-numeric string such as "abc" raises NumberFormatException and yields defaultValue.
     */
    private static int getInt(JsonObject obj, String key, int defaultValue) {
        JsonElement element = getElement(obj, key);
        if (element == null) {
            return defaultValue;
        }
        try {
            return element.getAsInt();
        } catch (UnsupportedOperationException | ClassCastException | NumberFormatException | IllegalStateException e) {
            return defaultValue;
        }
    }

    /**
     * Same rules as getInt but for long values, used for rate and bandwidth limits.
     */
    private static long getLong(JsonObject obj, String key, long defaultValue) {
        JsonElement element = getElement(obj, key);
        if (element == null) {
            return defaultValue;
        }
        try {
            return element.getAsLong();
        } catch (UnsupportedOperationException | ClassCastException | NumberFormatException | IllegalStateException e) {
            return defaultValue;
        }
    }

    private static int firstInt(JsonObject obj, int defaultValue, String... keys) {
        if (obj == null || keys == null) {
            return defaultValue;
        }
        for (String key : keys) {
            JsonElement element = getElement(obj, key);
            if (element == null) {
                continue;
            }
            try {
                return element.getAsInt();
            } catch (UnsupportedOperationException | ClassCastException | NumberFormatException | IllegalStateException e) {
                // Try the next alias.
            }
        }
        return defaultValue;
    }

    /**
     * For an array, null, unreadable and blank items are skipped and the rest are trimmed; for
     * example ["  a ", "", null, 5] gives ["a","5"]. A scalar becomes a one-element list, and a
     * missing key gives an empty list.
     */
    private static List<String> getStringList(JsonObject obj, String key) {
        List<String> values = new ArrayList<>();
        JsonElement element = getElement(obj, key);
        if (element == null) {
            return values;
        }
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                if (item == null || item.isJsonNull()) {
                    continue;
                }
                String value;
                try {
                    value = item.getAsString();
                } catch (UnsupportedOperationException | ClassCastException | IllegalStateException e) {
                    continue;
                }
                if (!isEmpty(value)) {
                    values.add(value.trim());
                }
            }
            return values;
        }

        String value = getString(obj, key);
        if (!isEmpty(value)) {
            values.add(value.trim());
        }
        return values;
    }

    /**
     * Comma-joins trimmed non-blank values; for example ["x", " ", "y "] gives "x,y". The
     * separator is added only before the second and later kept values, so no leading comma
     * appears.
     */
    private static String joinStrings(List<String> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (isEmpty(value)) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(value.trim());
        }
        return builder.toString();
    }

    /**
     * Same as joinStrings but separated by newlines, one filter rule per line.
     */
    private static String joinFilterRules(List<String> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (isEmpty(value)) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(value.trim());
        }
        return builder.toString();
    }

    /**
     * Returns the first non-blank value trimmed, or "" when all are blank, so callers can test the
     * result with isEmpty.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!isEmpty(value)) {
                return value.trim();
            }
        }
        return "";
    }

    private static boolean isEmpty(String value) {
        // Whitespace-only strings count as empty.
        return value == null || value.trim().isEmpty();
    }

    private static boolean isValidPort(int port) {
        // Port 0 is excluded, which is what makes the 0 default from firstInt reject a rule.
        return port >= 1 && port <= 65535;
    }

    /**
     * Primary supernode plus a comma-joined backup list, as produced by parseSupernodes.
     */
    private static final class Supernodes {
        final String primary;
        final String backup;

        Supernodes(String primary, String backup) {
            this.primary = primary;
            this.backup = backup;
        }
    }

    /**
     * IP text and dotted netmask split from a "ip/prefix" string by parseAddress.
     */
    private static final class AddressParts {
        final String ip;
        final String netmask;

        AddressParts(String ip, String netmask) {
            this.ip = ip;
            this.netmask = netmask;
        }
    }
}

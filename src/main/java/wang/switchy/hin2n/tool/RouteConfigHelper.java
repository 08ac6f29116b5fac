/*
 * Handles the static route list for the tunnel: converting between RouteConfig lists and the
 * semicolon-separated "subnet:via" string, storing the list as Gson JSON in a private
 * SharedPreferences file, and offering built-in defaults. It also compares each route's subnet
 * with the IPv4 addresses of the device's active network, so routes that overlap the local LAN can
 * be filtered out before use. The overlap check answers false on any missing system data or parse
 * error.
 */
package wang.switchy.hin2n.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import wang.switchy.hin2n.model.RouteConfig;

public class RouteConfigHelper {
    private static final String TAG = "RouteConfigHelper";
    private static final String PREFS_NAME = "n2n_routes";
    private static final String KEY_ROUTES = "routes";

    /**
     * 将路由列表转换为n2n -R参数格式
     * 格式: "10.10.10.0/24:192.168.188.1;172.20.0.0/16:192.168.188.1"
     */
    public static String routesToString(List<RouteConfig> routes) {
        if (routes == null || routes.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (RouteConfig route : routes) {
            if (route.getSubnet() != null && route.getVia() != null) {
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(route.getSubnet()).append(":").append(route.getVia());
            }
        }

        Log.d(TAG, "Routes string: " + sb.toString());
        return sb.toString();
    }

    /**
     * 从n2n -R参数格式转换为路由列表
     * 格式: "10.10.10.0/24:192.168.188.1;172.20.0.0/16:192.168.188.1"
     */
    public static List<RouteConfig> parseRoutesString(String routesStr) {
        List<RouteConfig> routes = new ArrayList<>();

        if (routesStr == null || routesStr.isEmpty()) {
            return routes;
        }

        String[] routeArray = routesStr.split(";");
        for (String routeItem : routeArray) {
            // Only items that split into exactly two parts are kept, so an empty item from ";;" or
            // an item with an extra colon is dropped.
            String[] parts = routeItem.split(":");
            if (parts.length == 2) {
                RouteConfig route = new RouteConfig(parts[0].trim(), parts[1].trim());
                routes.add(route);
            }
        }

        return routes;
    }

    /**
     * 保存路由列表到SharedPreferences
     */
    public static void saveRoutes(Context context, List<RouteConfig> routes) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // The whole list is serialized and overwrites any earlier value; apply() writes to disk
        // asynchronously.
        String routesJson = gson.toJson(routes);
        prefs.edit().putString(KEY_ROUTES, routesJson).apply();
        Log.d(TAG, "Routes saved: " + routesJson);
    }

    /**
     * 从SharedPreferences加载路由列表
     */
    public static List<RouteConfig> loadRoutes(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String routesJson = prefs.getString(KEY_ROUTES, "");

        // Nothing saved yet gives a new empty list rather than null.
        if (routesJson.isEmpty()) {
            return new ArrayList<>();
        }

        Type type = new TypeToken<List<RouteConfig>>() {}.getType();
        Gson gson = new Gson();
        List<RouteConfig> routes = gson.fromJson(routesJson, type);
        Log.d(TAG, "Routes loaded: " + routes.size() + " routes");
        return routes;
    }

    /**
     * 检查路由是否与本地网络冲突
     * @param context Android上下文
     * @param subnet 要检查的子网 (例如 "10.10.10.0/24")
     * @return true 如果冲突，false 如果不冲突
     */
    public static boolean isRouteConflict(Context context, String subnet) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }

            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null) {
                return false;
            }

            LinkProperties linkProperties = cm.getLinkProperties(activeNetwork);
            if (linkProperties == null) {
                return false;
            }

            // 解析要检查的子网
            String[] subnetParts = subnet.split("/");
            // A subnet lacking exactly one "/" is treated as non-conflicting.
            if (subnetParts.length != 2) {
                return false;
            }

            String targetNetwork = subnetParts[0];
            String[] targetParts = targetNetwork.split("\\.");
            if (targetParts.length != 4) {
                return false;
            }
            // The local network is taken as the /24 around its address, so a longer prefix is
            // compared on its first 24 bits.
            int prefixLength = Math.min(Integer.parseInt(subnetParts[1]), 24);
            // Builds the network mask from the prefix, e.g. 16 gives -1 << 16 = 0xFFFF0000; prefix
            // 0 needs its own case because Java masks shift distances to five bits, so -1 << 32
            // would stay -1.
            int mask = prefixLength == 0 ? 0 : -1 << (32 - prefixLength);

            // 检查本地网络地址是否与目标子网冲突
            for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                String localAddr = linkAddress.getAddress().getHostAddress();
                if (localAddr == null || localAddr.contains(":")) {
                    continue; // 跳过IPv6
                }

                String[] localParts = localAddr.split("\\.");
                if (localParts.length != 4) {
                    continue;
                }

                // 冲突检测: 本地地址在目标子网内 (按前缀长度比较)
                int local = 0;
                int target = 0;
                for (int i = 0; i < 4; i++) {
                    local = local << 8 | Integer.parseInt(localParts[i]);
                    target = target << 8 | Integer.parseInt(targetParts[i]);
                }
                if ((local & mask) == (target & mask)) {
                    Log.w(TAG, "Route conflict detected: " + subnet + " conflicts with local network " + localAddr);
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            Log.e(TAG, "Error checking route conflict: " + e.getMessage());
            return false; // 出错时视为不冲突
        }
    }

    /**
     * 过滤掉与本地网络冲突的路由
     * @param context Android上下文
     * @param routes 路由列表
     * @return 过滤后的路由列表
     */
    public static List<RouteConfig> filterConflictingRoutes(Context context, List<RouteConfig> routes) {
        // Null or empty input comes back as the same reference, not as a new list.
        if (routes == null || routes.isEmpty()) {
            return routes;
        }

        List<RouteConfig> filteredRoutes = new ArrayList<>();
        for (RouteConfig route : routes) {
            // Each route queries ConnectivityManager again through isRouteConflict.
            if (!isRouteConflict(context, route.getSubnet())) {
                filteredRoutes.add(route);
            } else {
                Log.w(TAG, "Skipping conflicting route: " + route.getSubnet());
            }
        }

        return filteredRoutes;
    }

    /**
     * 创建默认路由配置
     */
    public static List<RouteConfig> getDefaultRoutes() {
        List<RouteConfig> routes = new ArrayList<>();
        // Both default routes use the same gateway.
        routes.add(new RouteConfig("10.10.10.0/24", "192.168.188.1"));
        routes.add(new RouteConfig("172.20.0.0/16", "192.168.188.1"));
        return routes;
    }
}

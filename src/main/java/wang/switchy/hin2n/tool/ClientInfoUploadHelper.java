/*
 * Reports the device's network identity to the server after login. uploadAfterLogin gathers, on
 * the calling thread, one IPv4 network chosen by preference (Wi-Fi, then ethernet, then cellular
 * with no subnet), the app version and a device hostname. It then sends them with the credentials
 * through an asynchronous Retrofit call. The outcome is only logged: nothing is returned to the
 * caller and a failed call is not retried. Every method is static and no state is kept between
 * calls.
 */
package wang.switchy.hin2n.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import wang.switchy.hin2n.activity.data.model.RespJson;
import wang.switchy.hin2n.api.ApiConstants;
import wang.switchy.hin2n.api.ApiMannger;
import wang.switchy.hin2n.tool.xlog.XLog;

/**
 * 登录后上报客户端网络信息到服务端。
 */
public class ClientInfoUploadHelper {

    private static final String TAG = "ClientInfoUploadHelper";
    /**
     * Transport labels drive network selection and the log line; they are not part of the request.
     */
    private static final String TRANSPORT_WIFI = "wifi";
    private static final String TRANSPORT_ETHERNET = "ethernet";
    private static final String TRANSPORT_CELLULAR = "cellular";
    private static final String TRANSPORT_OTHER = "other";

    private ClientInfoUploadHelper() {
    }

    /**
     * Returns silently when context is null or either credential is empty. The username is trimmed
     * before sending; the password is sent as given.
     */
    public static void uploadAfterLogin(Context context, String userName, String password) {
        if (context == null || TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            return;
        }

        final Context appContext = context.getApplicationContext();
        ClientNetworkInfo networkInfo = collectNetworkInfo(appContext);
        String appVersion = N2nTools.getVersionName(appContext);
        String hostname = getHostname(appContext);

        XLog.i(TAG, "上报客户端信息: username=" + userName
                + ", networkCard=" + networkInfo.networkCardName
                + ", internalIp=" + networkInfo.internalIp
                + ", subnet=" + networkInfo.subnet
                + ", transport=" + networkInfo.transport);

        // Null network fields become empty strings so each form value is always present; enqueue
        // returns at once and the callback runs later, on the main thread under Retrofit's Android
        // defaults.
        ApiMannger.getApiService(ApiConstants.BASE_URL).updateClientInfo(
                userName.trim(),
                password,
                nullToEmpty(networkInfo.networkCardName),
                nullToEmpty(networkInfo.internalIp),
                nullToEmpty(networkInfo.subnet),
                hostname,
                ApiConstants.GOOS_ANDROID,
                appVersion
        ).enqueue(new Callback<RespJson>() {
            @Override
            public void onResponse(Call<RespJson> call, Response<RespJson> response) {
                RespJson body = response.body();
                // Success needs all three: an HTTP 2xx status, a parsed body, and an application
                // code equal to CODE_SUCCESS. On failure the body's message is logged if there is
                // a body, otherwise the HTTP reason phrase.
                if (response.isSuccessful() && body != null && body.getCode() == ApiConstants.CODE_SUCCESS) {
                    XLog.i(TAG, "客户端信息上报成功");
                    return;
                }
                String message = body == null ? response.message() : body.getMessage();
                XLog.w(TAG, "客户端信息上报失败: http=" + response.code() + ", message=" + message);
            }

            @Override
            public void onFailure(Call<RespJson> call, Throwable t) {
                XLog.w(TAG, "客户端信息上报请求失败: " + t.getMessage());
            }
        });
    }

    /**
     * A missing ConnectivityManager yields the empty record rather than null, so callers can read
     * its fields directly.
     */
    private static ClientNetworkInfo collectNetworkInfo(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return ClientNetworkInfo.empty();
        }
        return collectNetworkInfoLollipop(connectivityManager);
    }

    /**
     * Walks every known network and returns the first Wi-Fi one at once. Otherwise the first
     * ethernet network wins, then the first cellular one with its subnet blanked, then the empty
     * record. A Wi-Fi network without an IPv4 address still returns at once, with an empty IP.
     */
    private static ClientNetworkInfo collectNetworkInfoLollipop(ConnectivityManager connectivityManager) {
        ClientNetworkInfo fallbackEthernetInfo = null;
        ClientNetworkInfo fallbackCellularInfo = null;

        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
            ClientNetworkInfo info = buildNetworkInfo(capabilities, linkProperties);
            // Null means missing capabilities or link properties, or a VPN; such networks are
            // never candidates.
            if (info == null) {
                continue;
            }

            if (TRANSPORT_WIFI.equals(info.transport)) {
                return info;
            }
            if (TRANSPORT_ETHERNET.equals(info.transport) && fallbackEthernetInfo == null) {
                fallbackEthernetInfo = info;
            } else if (TRANSPORT_CELLULAR.equals(info.transport) && fallbackCellularInfo == null) {
                fallbackCellularInfo = info;
            }
        }

        if (fallbackEthernetInfo != null) {
            return fallbackEthernetInfo;
        }
        if (fallbackCellularInfo != null) {
            return fallbackCellularInfo.withoutLanSubnet();
        }
        return ClientNetworkInfo.empty();
    }

    private static ClientNetworkInfo collectNetworkInfoLegacy() {
        try {
            ClientNetworkInfo firstEthernetInfo = null;
            ClientNetworkInfo firstOtherInfo = null;

            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                String interfaceName = nullToEmpty(networkInterface.getName());
                if (interfaceName.startsWith("tun") || interfaceName.startsWith("ppp")) {
                    continue;
                }

                InterfaceAddress interfaceAddress = findIpv4InterfaceAddress(networkInterface);
                if (interfaceAddress == null) {
                    continue;
                }

                String ip = interfaceAddress.getAddress().getHostAddress();
                int prefixLength = interfaceAddress.getNetworkPrefixLength();
                String transport;
                if (interfaceName.startsWith("wlan")) {
                    transport = TRANSPORT_WIFI;
                } else if (interfaceName.startsWith("eth")) {
                    transport = TRANSPORT_ETHERNET;
                } else {
                    transport = TRANSPORT_OTHER;
                }
                String subnet = TRANSPORT_WIFI.equals(transport) || TRANSPORT_ETHERNET.equals(transport)
                        ? buildSubnet(ip, prefixLength)
                        : "";
                ClientNetworkInfo info = new ClientNetworkInfo(interfaceName, ip, subnet, transport);

                if (TRANSPORT_WIFI.equals(transport)) {
                    return info;
                } else if (TRANSPORT_ETHERNET.equals(transport) && firstEthernetInfo == null) {
                    firstEthernetInfo = info;
                } else if (firstOtherInfo == null) {
                    firstOtherInfo = info;
                }
            }

            if (firstEthernetInfo != null) {
                return firstEthernetInfo;
            }
            if (firstOtherInfo != null) {
                return firstOtherInfo;
            }
        } catch (Exception e) {
            XLog.w(TAG, "采集旧版本网络信息失败: " + e.getMessage());
        }
        return ClientNetworkInfo.empty();
    }

    private static InterfaceAddress findIpv4InterfaceAddress(NetworkInterface networkInterface) {
        List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
        for (InterfaceAddress interfaceAddress : interfaceAddresses) {
            InetAddress address = interfaceAddress.getAddress();
            if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                return interfaceAddress;
            }
        }
        return null;
    }

    /**
     * Returns null to make the caller skip the network, or a record whose IP and subnet may be
     * empty.
     */
    private static ClientNetworkInfo buildNetworkInfo(NetworkCapabilities capabilities,
                                                      LinkProperties linkProperties) {
        if (capabilities == null || linkProperties == null) {
            return null;
        }
        // A VPN's virtual interface is excluded so that only an underlying physical network is
        // reported.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return null;
        }

        String transport = getTransport(capabilities);
        LinkAddress linkAddress = findIpv4Address(linkProperties);
        String interfaceName = nullToEmpty(linkProperties.getInterfaceName());
        // A network with no usable IPv4 address is still kept, carrying only its interface name
        // and transport.
        if (linkAddress == null) {
            return new ClientNetworkInfo(interfaceName, "", "", transport);
        }

        String ip = linkAddress.getAddress().getHostAddress();
        // Only Wi-Fi and ethernet get a subnet; cellular and other transports send an empty one.
        String subnet = TRANSPORT_WIFI.equals(transport) || TRANSPORT_ETHERNET.equals(transport)
                ? buildSubnet(ip, linkAddress.getPrefixLength())
                : "";
        return new ClientNetworkInfo(interfaceName, ip, subnet, transport);
    }

    /**
     * Picks the first IPv4 address that is neither loopback nor link-local (169.254.x.x); IPv6
     * addresses are skipped. Returns null when none qualifies.
     */
    private static LinkAddress findIpv4Address(LinkProperties linkProperties) {
        List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
        for (LinkAddress linkAddress : linkAddresses) {
            InetAddress address = linkAddress.getAddress();
            if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                return linkAddress;
            }
        }
        return null;
    }

    /**
     * Checked in this order, so a network reporting several transports is labelled Wi-Fi first,
     * then ethernet, then cellular.
     */
    private static String getTransport(NetworkCapabilities capabilities) {
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return TRANSPORT_WIFI;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return TRANSPORT_ETHERNET;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return TRANSPORT_CELLULAR;
        }
        return TRANSPORT_OTHER;
    }

    private static String buildSubnet(String ip, int prefixLength) {
        if (TextUtils.isEmpty(ip) || prefixLength < 0 || prefixLength > 32) {
            return "";
        }
        try {
            // The IP is a literal from getHostAddress, so getByName parses it without a DNS lookup
            // and yields four bytes.
            byte[] bytes = InetAddress.getByName(ip).getAddress();
            // Prefix 0 is special-cased because Java shifts an int by the count modulo 32, so
            // shifting by 32 would leave all ones instead of zero.
            int mask = prefixLength == 0 ? 0 : (0xFFFFFFFF << (32 - prefixLength));
            int value = ((bytes[0] & 0xFF) << 24)
                    | ((bytes[1] & 0xFF) << 16)
                    | ((bytes[2] & 0xFF) << 8)
                    | (bytes[3] & 0xFF);
            int networkValue = value & mask;
            // Each octet is masked with 0xFF after shifting, so the sign carried by the arithmetic
            // right shift never reaches the output.
            String networkAddress = ((networkValue >> 24) & 0xFF) + "."
                    + ((networkValue >> 16) & 0xFF) + "."
                    + ((networkValue >> 8) & 0xFF) + "."
                    + (networkValue & 0xFF);
            return networkAddress + "/" + prefixLength;
        } catch (Exception e) {
            XLog.w(TAG, "计算本地子网失败: " + e.getMessage());
            return "";
        }
    }

    /**
     * Prefers the user-set device name from global settings, then the model, then the device
     * codename, and finally "" when none is set.
     */
    private static String getHostname(Context context) {
        String deviceName = Settings.Global.getString(context.getContentResolver(), "device_name");
        if (!TextUtils.isEmpty(deviceName)) {
            return deviceName;
        }
        if (!TextUtils.isEmpty(Build.MODEL)) {
            return Build.MODEL;
        }
        return Build.DEVICE == null ? "" : Build.DEVICE;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Immutable result of network selection; empty strings stand for unknown values, never null,
     * as built here.
     */
    private static class ClientNetworkInfo {
        final String networkCardName;
        final String internalIp;
        final String subnet;
        final String transport;

        ClientNetworkInfo(String networkCardName, String internalIp, String subnet, String transport) {
            this.networkCardName = networkCardName;
            this.internalIp = internalIp;
            this.subnet = subnet;
            this.transport = transport;
        }

        /**
         * Sent when no network qualifies: all values blank and transport "other".
         */
        static ClientNetworkInfo empty() {
            return new ClientNetworkInfo("", "", "", TRANSPORT_OTHER);
        }

        /**
         * Copies the record with the subnet cleared, for the cellular fallback.
         */
        ClientNetworkInfo withoutLanSubnet() {
            return new ClientNetworkInfo(networkCardName, internalIp, "", transport);
        }
    }
}

package wang.switchy.hin2n.service;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import wang.switchy.hin2n.event.ConnectingEvent;
import wang.switchy.hin2n.event.ErrorEvent;
import wang.switchy.hin2n.event.LogChangeEvent;
import wang.switchy.hin2n.event.StartEvent;
import wang.switchy.hin2n.event.StopEvent;
import wang.switchy.hin2n.event.SupernodeDisconnectEvent;
import wang.switchy.hin2n.model.EdgeCmd;
import wang.switchy.hin2n.model.EdgeStatus;
import wang.switchy.hin2n.model.N2NSettingInfo;
import wang.switchy.hin2n.model.RouteConfig;
import wang.switchy.hin2n.storage.db.base.model.N2NSettingModel;
import wang.switchy.hin2n.tool.RouteConfigHelper;
import wang.switchy.hin2n.tool.xlog.XLog;

/**
 * The VPN service. Each start builds the VPN interface from the N2NSettingInfo in the intent's
 * "Setting" bundle and runs the edge on it through GoMobileEdge; the edge's status goes to the
 * screens as EventBus events, and each session writes its own connection log file.
 */
public class N2NService extends VpnService {
    private static final String TAG = "N2NService";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, or null. */
    public static N2NService INSTANCE;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GoMobileEdge edge;
    private volatile boolean stopInProgress;
    private String currentLogPath;
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
        startForeground(NOTIFICATION_ID, ForeService.buildNotification(this, "星空组网 VPN 服务运行中"));
        watchNetwork();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle setting = intent == null ? null : intent.getBundleExtra("Setting");
        if (setting != null) {
            setting.setClassLoader(N2NSettingInfo.class.getClassLoader());
        }
        N2NSettingInfo settingInfo = setting == null ? null : (N2NSettingInfo) setting.getParcelable("n2nSettingInfo");
        if (settingInfo == null) {
            XLog.e(TAG, "启动 VPN 缺少配置");
            EventBus.getDefault().post(new ErrorEvent("VPN 配置为空，无法启动连接"));
            return START_NOT_STICKY;
        }
        startEdge(settingInfo);
        return START_NOT_STICKY;
    }

    /**
     * A start while an edge runs restarts it. The routes the active network does not overlap are
     * saved for GoMobileEdge (its AcceptedRoutes) and routed into the VPN interface. The interface's
     * fd goes to the engine; if the engine did not take it, it is closed here.
     */
    private void startEdge(N2NSettingInfo settingInfo) {
        if (edge != null) {
            edge.stopForRestart();
            edge = null;
        }
        newConnectionLog();
        appendEdgeLog("INFO start VPN: " + settingInfo);
        N2NSettingModel model = settingInfo.getModel();
        List<RouteConfig> routes = RouteConfigHelper.filterConflictingRoutes(this, settingInfo.getRouterConfig());
        RouteConfigHelper.saveRoutes(this, routes);

        GoMobileEdge goEdge = new GoMobileEdge(this);
        ParcelFileDescriptor tun = null;
        try {
            int prefixLength = prefixLength(model.getNetmask());
            Builder builder = new Builder().setSession(String.valueOf(model.getName())).setMtu(model.getMtu());
            builder.addAddress(model.getIp(), prefixLength);
            builder.addRoute(networkAddress(model.getIp(), prefixLength), prefixLength);
            if (routes != null) {
                for (RouteConfig route : routes) {
                    builder.addRoute(route.getNetworkAddress(), route.getPrefixLength());
                }
            }
            tun = builder.establish();
            if (tun == null) {
                throw new IllegalStateException("VPN interface not established (no VPN consent)");
            }
            EdgeCmd cmd = new EdgeCmd();
            cmd.ipMode = model.getIpMode();
            cmd.vpnFd = tun.getFd();
            cmd.ipAddr = model.getIp();
            cmd.ipNetmask = model.getNetmask();
            cmd.macAddr = model.getMacAddr();
            cmd.dropMuticast = model.getDropMuticast();
            cmd.httpTunnel = model.getUseHttpTunnel();
            cmd.gatewayIp = settingInfo.isRouteMode() ? model.getGatewayIp() : "";
            cmd.localIP = model.getLocalIP();
            cmd.supernodes = new String[]{model.getSuperNode(), model.getSuperNodeBackup()};
            cmd.community = model.getCommunity();
            cmd.encKey = model.getPassword();
            cmd.devDesc = model.getDevDesc();
            cmd.encryptionMode = model.getEncryptionMode();
            cmd.headerEnc = model.getHeaderEnc();
            cmd.mtu = model.getMtu();
            cmd.localPort = model.getLocalPort();
            cmd.portForwardRules = settingInfo.getPortForwardRules();
            edge = goEdge;
            goEdge.start(cmd);
        } catch (Exception e) {
            edge = null;
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            XLog.e(TAG, "启动 VPN 失败: " + message, e);
            appendEdgeLog("ERROR VPN start failed: " + message);
            EventBus.getDefault().post(new ErrorEvent("VPN 启动失败：" + message));
        } finally {
            handOverTun(tun, goEdge.isFdConsumed());
        }
    }

    /** The engine owns a tun fd it took (detached here); one it did not take is closed. */
    private void handOverTun(ParcelFileDescriptor tun, boolean consumed) {
        if (tun == null) {
            return;
        }
        try {
            if (consumed) {
                tun.detachFd();
            } else {
                tun.close();
            }
        } catch (IOException e) {
            XLog.w(TAG, "close VPN interface failed", e);
        }
    }

    /**
     * A change of the network under the VPN (a non-VPN network with internet) makes the edge rebind
     * its sockets.
     */
    private void watchNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        networkCallback = new ConnectivityManager.NetworkCallback() {
            private Network current;

            @Override
            public void onAvailable(Network network) {
                Network previous = current;
                current = network;
                GoMobileEdge currentEdge = edge;
                if (previous != null && !previous.equals(network) && currentEdge != null) {
                    currentEdge.rebind("default network changed");
                }
            }
        };
        cm.requestNetwork(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkCallback);
    }

    @Override
    public void onDestroy() {
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        }
        if (edge != null) {
            edge.stop();
            edge = null;
        }
        INSTANCE = null;
        super.onDestroy();
    }

    /**
     * Posts the event NewMainActivity's subscribers expect for the status: DISCONNECT and FAILED
     * both post StopEvent.
     */
    void reportEdgeStatus(EdgeStatus status) {
        XLog.i(TAG, "edge status: " + status.runningStatus);
        switch (status.runningStatus) {
            case CONNECTING:
                EventBus.getDefault().post(new ConnectingEvent());
                break;
            case CONNECTED:
                EventBus.getDefault().post(new StartEvent());
                break;
            case SUPERNODE_DISCONNECT:
                EventBus.getDefault().post(new SupernodeDisconnectEvent());
                break;
            default:
                EventBus.getDefault().post(new StopEvent());
                break;
        }
    }

    public EdgeStatus.RunningStatus getCurrentStatus() {
        GoMobileEdge current = edge;
        return current == null ? EdgeStatus.RunningStatus.DISCONNECT : current.getStatus().runningStatus;
    }

    public boolean isStopInProgress() {
        return stopInProgress;
    }

    /**
     * Stops the edge off the main thread, then the service. Returns true when such a stop began;
     * onStopped (may be null) then runs on the main thread once it has ended. Returns false when
     * nothing runs or a stop is already in progress.
     */
    public boolean stop(final Runnable onStopped) {
        final GoMobileEdge current = edge;
        if (current == null || stopInProgress) {
            return false;
        }
        stopInProgress = true;
        edge = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                current.stop();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopInProgress = false;
                        appendEdgeLog("INFO VPN stopped");
                        // A start that came in meanwhile keeps the service.
                        if (edge == null) {
                            stopForeground(true);
                            stopSelf();
                        }
                        if (onStopped != null) {
                            onStopped.run();
                        }
                    }
                });
            }
        }, "n2n-stop").start();
        return true;
    }

    /**
     * Starts this session's connection log file; its path is stored as "current_log_path" in the
     * "Hin2n" preferences and posted as LogChangeEvent.
     */
    private void newConnectionLog() {
        File dir = new File(getFilesDir(), "edge_logs");
        dir.mkdirs();
        String name = "edge_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".txt";
        currentLogPath = new File(dir, name).getAbsolutePath();
        getSharedPreferences("Hin2n", MODE_PRIVATE).edit().putString("current_log_path", currentLogPath).apply();
        EventBus.getDefault().post(new LogChangeEvent(currentLogPath));
    }

    /**
     * Appends one timestamped line to the current connection log (called from any thread).
     */
    synchronized void appendEdgeLog(String line) {
        if (currentLogPath == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(currentLogPath, true), StandardCharsets.UTF_8)) {
            writer.write(time + " " + line + "\n");
        } catch (IOException e) {
            XLog.w(TAG, "写入连接日志失败", e);
        }
    }

    public String getCurrentLogPath() {
        return currentLogPath;
    }

    /**
     * {"peers": the session's stats (its "peers" array lists the peers), "health": its health},
     * or "" when no edge runs.
     */
    public String getCurrentDiagnostics() {
        GoMobileEdge current = edge;
        if (current == null) {
            return "";
        }
        try {
            JSONObject diagnostics = new JSONObject();
            String stats = current.statsJSON();
            String health = current.healthJSON();
            if (!TextUtils.isEmpty(stats)) {
                diagnostics.put("peers", new JSONObject(stats));
            }
            if (!TextUtils.isEmpty(health)) {
                diagnostics.put("health", new JSONObject(health));
            }
            return diagnostics.toString();
        } catch (Exception e) {
            XLog.w(TAG, "diagnostics failed", e);
            return "";
        }
    }

    /** "255.255.255.0" gives 24. */
    private static int prefixLength(String netmask) {
        int bits = 0;
        for (String part : netmask.split("\\.")) {
            bits += Integer.bitCount(Integer.parseInt(part.trim()) & 0xFF);
        }
        return bits;
    }

    /** "10.0.0.5" with prefix 24 gives "10.0.0.0". */
    private static String networkAddress(String ip, int prefixLength) {
        long address = 0;
        for (String part : ip.trim().split("\\.")) {
            address = (address << 8) | Integer.parseInt(part);
        }
        address &= prefixLength == 0 ? 0 : (0xFFFFFFFFL << (32 - prefixLength)) & 0xFFFFFFFFL;
        return (address >> 24) + "." + ((address >> 16) & 0xFF) + "." + ((address >> 8) & 0xFF) + "." + (address & 0xFF);
    }
}

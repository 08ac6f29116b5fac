/*
 * Routes incoming MQTT messages to per-type actions: it shows system notifications, stops the VPN,
 * clears the login, disconnects MQTT, or zips and uploads the app logs. `handleMessage` reads the
 * message type from the header and passes the whole message to one private handler, which reads
 * its fields from the body map. The shared context and `NotificationManager` are set by `init`,
 * and the notification id counter advances with every notification. `init` must run before any
 * message that posts a notification or uploads logs, because those paths use the context and
 * `notificationManager` it sets.
 */
package wang.switchy.hin2n.mqtt;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import wang.switchy.hin2n.R;
import wang.switchy.hin2n.activity.NewMainActivity;
import wang.switchy.hin2n.activity.data.model.RespJson;
import wang.switchy.hin2n.api.ApiConstants;
import wang.switchy.hin2n.api.ApiMannger;
import wang.switchy.hin2n.event.StopEvent;
import wang.switchy.hin2n.mqtt.model.MqttMessage;
import wang.switchy.hin2n.service.N2NService;
import wang.switchy.hin2n.tool.LogArchiveHelper;
import wang.switchy.hin2n.tool.VpnStopHelper;
import wang.switchy.hin2n.user.UserSingleton;

/**
 * MQTT消息处理器
 * 负责根据消息类型分发处理
 */
public class MqttMessageHandler {
    private static final String TAG = "MqttMessageHandler";
    /**
     * Every notification is built against this id, and it must match the channel registered in
     * `createNotificationChannel`.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "mqtt_notification";
    /**
     * First notification id. Each later notification takes the next id, so a new notification
     * never replaces an earlier one.
     */
    private static final int NOTIFICATION_ID_BASE = 10000;
    
    /**
     * Created lazily by `getInstance` and shared process-wide.
     */
    private static MqttMessageHandler instance;
    /**
     * Null until `init` runs. `stopVpnForRemoteCommand` checks it to choose how to stop the VPN.
     */
    private Context context;
    private NotificationManager notificationManager;
    private Gson gson;
    /**
     * Post-incremented on each `showNotification` call, giving 10000, 10001, 10002 and so on.
     */
    private int notificationId = NOTIFICATION_ID_BASE;
    
    /**
     * Only Gson is set up here. The context and notification manager stay null until `init`.
     */
    private MqttMessageHandler() {
        gson = new Gson();
    }
    
    /**
     * Synchronized so concurrent first calls create one instance. It does not call `init`.
     */
    public static synchronized MqttMessageHandler getInstance() {
        if (instance == null) {
            instance = new MqttMessageHandler();
        }
        return instance;
    }
    
    /**
     * 初始化
     */
    public void init(Context context) {
        // Keeps the application context rather than the caller's, so the static singleton does not
        // hold a shorter-lived component such as an Activity.
        this.context = context.getApplicationContext();
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Must follow the `notificationManager` assignment above, because channel creation goes
        // through it.
        createNotificationChannel();
    }
    
    /**
     * 处理消息
     */
    public void handleMessage(MqttMessage message) {
        // A message with no header has no type to switch on, so it is logged and dropped.
        if (message == null || message.getHeader() == null) {
            Log.w(TAG, "收到无效消息");
            return;
        }
        
        MqttConstants.MessageType messageType = message.getHeader().getMessageType();
        Log.d(TAG, "处理消息类型: " + messageType);
        
        // Each case hands the full message to exactly one handler; unknown types fall through to
        // the default log.
        switch (messageType) {
            // ========== 消息通知类 ==========
            case SYSTEM_NOTICE:
                handleSystemNotice(message);
                break;
            case SYSTEM_MAINTENANCE:
                handleSystemMaintenance(message);
                break;
            case SYSTEM_UPGRADE:
                handleSystemUpgrade(message);
                break;
            
            // ========== 远程控制类 ==========
            case COMMAND_RESTART:
                handleCommandRestart(message);
                break;
            case COMMAND_SHUTDOWN:
                handleCommandShutdown(message);
                break;
            case COMMAND_UPGRADE:
                handleCommandUpgrade(message);
                break;
            case COMMAND_CONFIG:
                handleCommandConfig(message);
                break;
            case COMMAND_UPLOAD_LOG:
                handleCommandUploadLog(message);
                break;
            
            // ========== 安全与账号类 ==========
            case DEVICE_KICK_OFF:
                handleDeviceKickOff(message);
                break;
            case DEVICE_FORCE_LOGIN:
                handleDeviceForceLogin(message);
                break;
            
            // ========== 服务器控制类 ==========
            case BUSINESS_EXPIRE:
                handleBusinessExpire(message);
                break;
            case BUSINESS_RENEWAL:
                handleBusinessRenewal(message);
                break;
            case BUSINESS_TRAFFIC:
                handleBusinessTraffic(message);
                break;
            case BUSINESS_PORT_CHANGE:
                handleBusinessPortChange(message);
                break;
            case NETWORK_LINE_SWITCH:
                handleNetworkLineSwitch(message);
                break;
            case NETWORK_NODE_CHANGE:
                handleNetworkNodeChange(message);
                break;
            case NETWORK_STATUS:
                handleNetworkStatus(message);
                break;
            
            // ========== 实时监测类 ==========
            case REALTIME_TRAFFIC:
                handleRealtimeTraffic(message);
                break;
            case REALTIME_CONN_COUNT:
                handleRealtimeConnCount(message);
                break;
            case REALTIME_LATENCY:
                handleRealtimeLatency(message);
                break;
            
            default:
                Log.w(TAG, "未处理的消息类型: " + messageType);
                break;
        }
    }
    
    // ========== 消息通知处理 ==========
    
    private void handleSystemNotice(MqttMessage message) {
        // Body fields are looked up by key. A missing key yields null, and `String.format` prints
        // a null `%s` as the text "null".
        Map<String, Object> body = (Map<String, Object>) message.getBody();
        String title = (String) body.get("title");
        String content = (String) body.get("content");
        
        showNotification(title, content, MqttConstants.MessagePriority.NORMAL);
    }
    
    private void handleSystemMaintenance(MqttMessage message) {
        Map<String, Object> body = (Map<String, Object>) message.getBody();
        String startTime = (String) body.get("startTime");
        String endTime = (String) body.get("endTime");
        String content = (String) body.get("content");
        
        // For example, startTime "02:00", endTime "04:00" and content "X" give "系统维护时间：02:00 至
        // 04:00", a line break, then "X".
        String notice = String.format("系统维护时间：%s 至 %s\n%s", startTime, endTime, content);
        showNotification("系统维护通知", notice, MqttConstants.MessagePriority.HIGH);
    }
    
    private void handleSystemUpgrade(MqttMessage message) {
        Map<String, Object> body = (Map<String, Object>) message.getBody();
        String version = (String) body.get("version");
        String content = (String) body.get("content");
        String downloadUrl = (String) body.get("downloadUrl");
        
        String notice = String.format("新版本：%s\n%s", version, content);
        showNotification("系统升级通知", notice, MqttConstants.MessagePriority.HIGH);
    }
    
    // ========== 远程控制处理 ==========
    
    private void handleCommandRestart(MqttMessage message) {
        // Unlike the shutdown path, this stops the running service instance directly, and only if
        // one exists.
        Log.d(TAG, "收到重启命令");
        
        // 停止VPN服务
        if (N2NService.INSTANCE != null) {
            N2NService.INSTANCE.stop(null);
        }
        
        new Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
        }, 3000);
    }
    
    private void handleCommandShutdown(MqttMessage message) {
        // Stops the VPN first, then posts a `StopEvent` on the default EventBus so registered
        // subscribers learn of the shutdown.
        Log.d(TAG, "收到关闭命令");
        stopVpnForRemoteCommand();
        EventBus.getDefault().post(new StopEvent());
    }
    
    private void handleCommandUpgrade(MqttMessage message) {
        Map<String, Object> body = (Map<String, Object>) message.getBody();
        String version = (String) body.get("version");
        String downloadUrl = (String) body.get("downloadUrl");
        // `forceUpgrade` falls back to false when the key is absent. Version and flag are only
        // logged.
        boolean forceUpgrade = (Boolean) body.getOrDefault("forceUpgrade", false);
        
        Log.d(TAG, "收到升级命令: version=" + version + ", forceUpgrade=" + forceUpgrade);
    }
    
    private void handleCommandConfig(MqttMessage message) {
        Map<String, Object> body = (Map<String, Object>) message.getBody();
        Map<String, Object> config = (Map<String, Object>) body.get("config");
        
        // The nested `config` value is forwarded only when present; a missing key just logs the
        // receipt.
        Log.d(TAG, "收到配置更新命令");
        if (config != null) {
            updateConfiguration(config);
        }
    }
    
    private void handleCommandUploadLog(MqttMessage message) {
        Log.d(TAG, "收到上传日志命令");

        // The archive is built synchronously on the calling thread. A null or blank path signals
        // that zipping failed.
        String zipPath = LogArchiveHelper.createUploadArchive(context);
        if (zipPath == null || zipPath.trim().isEmpty()) {
            Log.e(TAG, "日志文件压缩失败");
            return;
        }

        File zipFile = new File(zipPath);
        // Also guards against a returned path whose file is no longer on disk.
        if (!zipFile.exists()) {
            Log.e(TAG, "日志文件不存在");
            return;
        }

        // OkHttp streams the zip file itself as the request body with type `application/zip`.
        RequestBody requestFile = RequestBody.create(MediaType.parse("application/zip"), zipFile);
        // The server receives the archive in form field "file", under the name returned by
        // `ensureZipFileName`.
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", LogArchiveHelper.ensureZipFileName(zipFile), requestFile);
        String username = UserSingleton.getInstance().getUsername();
        // A missing username becomes an empty string, so the username part is always sent.
        if (username == null) username = "";
        // These text parts are built with a null media type, so they go out without a content
        // type.
        RequestBody userNameBody = RequestBody.create(null, username);
        RequestBody contentBody = RequestBody.create(null, "MQTT命令上传");
        RequestBody contactBody = RequestBody.create(null, "");
        RequestBody typeBody = RequestBody.create(null, "android_mqtt");

        Call<RespJson> call = ApiMannger.getApiService(ApiConstants.BASE_URL)
                .uploadLog(body, userNameBody, contentBody, contactBody, typeBody);

        // The upload runs asynchronously, and this method returns before it finishes.
        call.enqueue(new Callback<RespJson>() {
            @Override
            public void onResponse(Call<RespJson> call, Response<RespJson> response) {
                Log.d(TAG, "日志上传成功");
                if (zipFile.exists()) {
                    zipFile.delete();
                }
            }

            @Override
            public void onFailure(Call<RespJson> call, Throwable t) {
                // On a transport failure the archive is left on disk.
                Log.e(TAG, "日志上传失败", t);
            }
        });
    }
    
    // ========== 安全与账号处理 ==========
    
    private void handleDeviceKickOff(MqttMessage message) {
        Map<String, Object> body = (Map<String, Object>) message.getBody();
        String reason = (String) body.get("reason");
        
        // Stops the VPN, drops the MQTT connection, then posts an URGENT notification. A null
        // reason appears as "null" in its text.
        Log.d(TAG, "设备被踢下线: " + reason);
        
        // 停止VPN
        stopVpnForRemoteCommand();
        
        // 断开MQTT连接
        MqttManager.getInstance().disconnect();
        
        // 显示通知
        showNotification("设备下线通知", "您的设备已被踢下线：" + reason, MqttConstants.MessagePriority.URGENT);
    }
    
    private void handleDeviceForceLogin(MqttMessage message) {
        // Clears the stored user first, then stops the VPN and disconnects MQTT. No notification
        // is shown.
        Log.d(TAG, "收到强制重新登录命令");
        
        // 清除登录信息
        UserSingleton.getInstance().clear();
        
        // 停止VPN
        stopVpnForRemoteCommand();
        
        // 断开MQTT连接
        MqttManager.getInstance().disconnect();
    }
    
    // ========== 服务器控制处理 ==========
    
    private void handleBusinessExpire(MqttMessage message) {
        Map<String, Object> body = (Map<String, Object>) message.getBody();
        String expireDate = (String) body.get("expireDate");
        // Reading the value as `Number` accepts any numeric type; for example 7.0 becomes 7. An
        // absent key gives 0.
        int remainingDays = ((Number) body.getOrDefault("remainingDays", 0)).intValue();
        
        // For example, expireDate "2030-01-31" with remainingDays 7 reads
        // "您的服务将于2030-01-31到期，剩余7天".
        String notice = String.format("您的服务将于%s到期，剩余%d天", expireDate, remainingDays);
        showNotification("服务到期提醒", notice, MqttConstants.MessagePriority.HIGH);
    }
    
    private void handleBusinessRenewal(MqttMessage message) {
        Map<String, Object> body = (Map<String, Object>) message.getBody();
        String newExpireDate = (String) body.get("newExpireDate");
        
        String notice = String.format("续费成功！新的到期时间：%s", newExpireDate);
        showNotification("续费成功", notice, MqttConstants.MessagePriority.NORMAL);
    }
    
    private void handleBusinessTraffic(MqttMessage message) {
        Map<String, Object> body = (Map<String, Object>) message.getBody();
        long usedTraffic = ((Number) body.get("usedTraffic")).longValue();
        long totalTraffic = ((Number) body.get("totalTraffic")).longValue();
        // Multiplying before dividing keeps integer precision. For example, used 900 and total
        // 1000 give 90, and used 899 gives 89. A totalTraffic of 0 (no limit) gives 0.
        int percentage = totalTraffic > 0 ? (int) (usedTraffic * 100 / totalTraffic) : 0;
        
        // For example, used 966367642 of total 1073741824 gives 90, and the text
        // "已使用流量：90%（921.60MB/1.00GB）". `%%` prints a literal percent sign.
        String notice = String.format("已使用流量：%d%%（%s/%s）", 
            percentage, formatTraffic(usedTraffic), formatTraffic(totalTraffic));
        
        // Below 90 percent the notice is built but nothing is shown.
        if (percentage >= 90) {
            showNotification("流量警告", notice, MqttConstants.MessagePriority.HIGH);
        }
    }
    
    private void handleBusinessPortChange(MqttMessage message) {
        Map<String, Object> body = (Map<String, Object>) message.getBody();
        String oldPort = (String) body.get("oldPort");
        String newPort = (String) body.get("newPort");
        
        // For example, oldPort "7654" and newPort "7655" read "端口已变更：7654 -> 7655".
        String notice = String.format("端口已变更：%s -> %s", oldPort, newPort);
        showNotification("端口变更通知", notice, MqttConstants.MessagePriority.HIGH);
    }
    
    private void handleNetworkLineSwitch(MqttMessage message) {
        Map<String, Object> body = (Map<String, Object>) message.getBody();
        String oldLine = (String) body.get("oldLine");
        String newLine = (String) body.get("newLine");
        
        // Line and node changes and network status are only logged.
        Log.d(TAG, "线路切换: " + oldLine + " -> " + newLine);
    }
    
    private void handleNetworkNodeChange(MqttMessage message) {
        Map<String, Object> body = (Map<String, Object>) message.getBody();
        String oldNode = (String) body.get("oldNode");
        String newNode = (String) body.get("newNode");
        
        Log.d(TAG, "节点变更: " + oldNode + " -> " + newNode);
    }
    
    private void handleNetworkStatus(MqttMessage message) {
        Map<String, Object> body = (Map<String, Object>) message.getBody();
        String status = (String) body.get("status");
        
        Log.d(TAG, "网络状态: " + status);
    }
    
    // ========== 实时监测处理 ==========
    
    private void handleRealtimeTraffic(MqttMessage message) {
        Map<String, Object> body = (Map<String, Object>) message.getBody();
        long uploadSpeed = ((Number) body.get("uploadSpeed")).longValue();
        long downloadSpeed = ((Number) body.get("downloadSpeed")).longValue();
    }
    
    private void handleRealtimeConnCount(MqttMessage message) {
        Map<String, Object> body = (Map<String, Object>) message.getBody();
        int connectionCount = ((Number) body.get("connectionCount")).intValue();
    }
    
    private void handleRealtimeLatency(MqttMessage message) {
        Map<String, Object> body = (Map<String, Object>) message.getBody();
        int latency = ((Number) body.get("latency")).intValue();
    }
    
    // ========== 辅助方法 ==========
    
    private void createNotificationChannel() {
        // Notification channels exist only from Android 8.0 (API 26). On older versions the
        // channel id passed to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "MQTT通知",
                NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("MQTT消息通知");
            // Creating a channel whose id already exists keeps the user's settings, so `init` may
            // be called more than once.
            notificationManager.createNotificationChannel(channel);
        }
    }
    
    /**
     * Builds and posts one notification; tapping it opens the main screen and dismisses it.
     */
    private void showNotification(String title, String content, MqttConstants.MessagePriority priority) {
        Intent intent = new Intent(context, NewMainActivity.class);
        // Request code 0 with `FLAG_UPDATE_CURRENT` means all these notifications share one
        // PendingIntent. `FLAG_IMMUTABLE` states the mutability that Android 12 targets require.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent);
        
        // 根据优先级设置声音和震动
        switch (priority) {
            // URGENT adds sound, vibration and lights, HIGH adds sound only, and NORMAL and LOW
            // set priority alone. On Android 8.0+ the channel's importance decides, rather than
            // these priority values.
            case URGENT:
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setDefaults(NotificationCompat.DEFAULT_ALL);
                break;
            case HIGH:
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
                break;
            case NORMAL:
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                break;
            case LOW:
                builder.setPriority(NotificationCompat.PRIORITY_LOW);
                break;
        }
        
        // The current id is used, then advanced, so the first notification gets 10000.
        notificationManager.notify(notificationId++, builder.build());
    }
    
    /**
     * With a context, stopping goes through `VpnStopHelper`. Before `init`, it falls back to
     * stopping any running service instance directly.
     */
    private void stopVpnForRemoteCommand() {
        if (context != null) {
            VpnStopHelper.stopForLogout(context, null);
            return;
        }

        if (N2NService.INSTANCE != null) {
            N2NService.INSTANCE.stop(null);
        }
    }

    /**
     * Uses binary units with two decimals: 1023 gives "1023B", 1536 gives "1.50KB", and 1073741824
     * gives "1.00GB". `String.format` uses the default locale, so the decimal separator follows
     * it.
     */
    private String formatTraffic(long bytes) {
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format("%.2fKB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.2fMB", bytes / (1024.0 * 1024.0));
        return String.format("%.2fGB", bytes / (1024.0 * 1024.0 * 1024.0));
    }
    
    private void updateConfiguration(Map<String, Object> config) {
        // The config is only serialized with Gson and logged; nothing is applied.
        Log.d(TAG, "更新配置: " + gson.toJson(config));
    }
}

/*
 * Holds the shared constants of the HTTP layer: timeouts, version tags, response codes, client
 * type strings, forward states, endpoint paths and the base URL read by ApiService and the
 * helpers.
 */
package wang.switchy.hin2n.api;

/**
 * API常量定义
 * 集中管理API相关的常量
 */
public class ApiConstants {

    // HTTP超时配置
    public static final int CONNECT_TIMEOUT = 30;
    public static final int READ_TIMEOUT = 30;
    public static final int WRITE_TIMEOUT = 30;

    // API版本
    public static final String API_VERSION_V1 = "v1";
    public static final String API_VERSION_V2 = "v2";
    public static final String API_VERSION_V3 = "v3";
    public static final String API_VERSION_V4 = "v4";
    public static final String API_VERSION_V5 = "v5";
    public static final String API_VERSION_V7 = "v7";

    // 响应码
    public static final int CODE_SUCCESS = 0;              // 成功
    public static final int CODE_PARAM_ERROR = 400;        // 参数错误
    public static final int CODE_UNAUTHORIZED = 401;       // 未授权
    public static final int CODE_SERVER_ERROR = 500;       // 服务器错误

    // 客户端类型
    public static final String GOOS_ANDROID = "Android";
    /**
     * These strings are sent as-is in the goos field, so their exact casing is what the server
     * receives.
     */
    public static final String GOOS_IOS = "ios";

    // 转发状态
    public static final String FORWARD_STATUS_ENABLE = "enable";
    /**
     * Values for the status field of ApiService.updateForwardStatus.
     */
    public static final String FORWARD_STATUS_DISABLE = "disable";

    // API路径
    @Deprecated
    public static final String VERIFICATION_ACCOUNT_V2 = "open/client/v2/verification/accountNumber";  // 已废弃
    /**
     * Path of ApiService.checkAccount, which both AccountLoginHelper and ApiHelper.checkAccountV3
     * call.
     */
    public static final String VERIFICATION_ACCOUNT_V3 = "open/client/v3/verification/accountNumber";
    public static final String UPDATE_CLIENT_MAC = "v1/update/client/mac";
    /**
     * Retrofit resolves paths starting with '/' from the host root and appends the others to
     * BASE_URL; both forms give the same URL because BASE_URL ends in '/' with no further path
     * segment.
     */
    public static final String FORWARD_UPDATE_STATUS = "/open/client/forward/update/status";
    @Deprecated
    public static final String NETWORKING_CONFIG_V5 = "open/client/v5/networking/config";              // 已废弃，使用 V7
    /**
     * Current config path, reached through ApiService.getNetworkingConfig.
     */
    public static final String NETWORKING_CONFIG_V7 = "open/client/v7/networking/config";
    public static final String DEVICE_LIST_V7 = "open/client/v7/list";
    @Deprecated
    public static final String NETWORKING_CONFIG_V2 = "open/client/v2/networking/config";              // 已废弃，使用 V7
    @Deprecated
    public static final String LOGIN_CLIENT = "login/client";                                          // 已废弃
    public static final String CLIENT_STATUS = "/open/api/client/status";
    public static final String UPLOAD_LOG_V3 = "/open/api/client/upload/log/v3";
    public static final String VIP_INFO_V4 = "/open/client/v4/vip/info";

    // API基础URL
    public static final String BASE_URL = "https://api.service.example/";

    // 服务器环境配置
    public static final boolean DEVELOP_SERVER = false;
    /**
     * As set, only PRODUCT_SERVER is true among the three environment flags.
     */
    public static final boolean TEST_SERVER = false;
    public static final boolean PRODUCT_SERVER = true;
}

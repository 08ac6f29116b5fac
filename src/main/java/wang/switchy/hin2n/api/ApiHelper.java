/*
 * Wraps three ApiService calls, forward-status update, networking config and member-account check,
 * behind one ApiCallback contract. Each method builds the call, queues it asynchronously and
 * applies the same triage. An HTTP 200 with a body and CODE_SUCCESS gives onSuccess with the data
 * field; a non-success code gives onError with the backend message. Any other HTTP result or a
 * transport failure gives onError with a prefixed message. A null callback drops the result, and
 * the deprecated V5 entry forwards to the V7 method.
 */
package wang.switchy.hin2n.api;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import wang.switchy.hin2n.activity.data.model.RespJson;

/**
 * API业务封装类
 * 封装API调用逻辑，处理错误和响应
 */
public class ApiHelper {

    /**
     * API回调接口
     */
    public interface ApiCallback {
        /**
         * 成功回调
         */
        void onSuccess(Object data);

        /**
         * 失败回调
         */
        void onError(String error);
    }

    /**
     * 更新转发状态
     * @param uuid 成员账号
     * @param secret 密码
     * @param status 转发状态（enable/disable）
     * @param port 端口号
     * @param callback 回调
     */
    public static void updateForwardStatus(String uuid, String secret, String status, String port, ApiCallback callback) {
        // A service instance is fetched from ApiMannger for BASE_URL on every call; this class
        // keeps no state of its own.
        ApiService apiService = ApiMannger.getApiService(ApiConstants.BASE_URL);
        Call<RespJson> call = apiService.updateForwardStatus(uuid, secret, status, port);
        call.enqueue(new Callback<RespJson>() {
            @Override
            public void onResponse(Call<RespJson> call, Response<RespJson> response) {
                // Only status 200 qualifies, so any other 2xx code, such as 204 with no body,
                // falls to the server-error branch.
                if (response.code() == 200 && response.body() != null) {
                    RespJson respJson = response.body();
                    if (respJson.getCode() == ApiConstants.CODE_SUCCESS) {
                        if (callback != null) {
                            // getData() is passed on unconverted, and the callback receives it as
                            // a plain Object that it must interpret itself.
                            callback.onSuccess(respJson.getData());
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(respJson.getMessage());
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError("服务器响应异常：" + response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<RespJson> call, Throwable t) {
                if (callback != null) {
                    // Transport failures such as timeouts or DNS errors land here with only the
                    // throwable's message appended, unlike AccountLoginHelper, which names
                    // specific exception types.
                    callback.onError("网络请求失败：" + t.getMessage());
                }
            }
        });
    }

    /**
     * 获取网络配置 V7
     * @param ucid 成员账号
     * @param secret 密码
     * @param callback 回调
     */
    public static void getNetworkingConfigV7(String ucid, String secret, ApiCallback callback) {
        ApiService apiService = ApiMannger.getApiService(ApiConstants.BASE_URL);
        // ucid is trimmed before sending, so it must not be null; secret is sent unchanged.
        Call<RespJson> call = apiService.getNetworkingConfig(ucid.trim(), secret);
        call.enqueue(new Callback<RespJson>() {
            @Override
            public void onResponse(Call<RespJson> call, Response<RespJson> response) {
                if (response.code() == 200 && response.body() != null) {
                    RespJson respJson = response.body();
                    if (respJson.getCode() == ApiConstants.CODE_SUCCESS) {
                        if (callback != null) {
                            callback.onSuccess(respJson.getData());
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(respJson.getMessage());
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError("服务器响应异常：" + response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<RespJson> call, Throwable t) {
                if (callback != null) {
                    callback.onError("网络请求失败：" + t.getMessage());
                }
            }
        });
    }

    /**
     * @deprecated 使用 getNetworkingConfigV7 代替
     * 获取网络配置 V5
     * @param ucid 成员账号
     * @param secret 密码
     * @param version 版本（未使用）
     * @param callback 回调
     */
    @Deprecated
    public static void getNetworkingConfigV5(String ucid, String secret, String version, ApiCallback callback) {
        // Forwards to the V7 request, so this method never requests the V5 path.
        getNetworkingConfigV7(ucid, secret, callback);
    }

    /**
     * 验证账号 V3
     * @param uuid 成员账号
     * @param password 密码
     * @param machineID 设备ID
     * @param callback 回调
     */
    public static void checkAccountV3(String uuid, String password, String machineID, ApiCallback callback) {
        ApiService apiService = ApiMannger.getApiService(ApiConstants.BASE_URL);
        // Calls the same endpoint as AccountLoginHelper's member check, but without input
        // validation or username normalization, and only CODE_SUCCESS counts as success here, so
        // code 30000 goes to onError.
        Call<RespJson> call = apiService.checkAccount(uuid, password, machineID);
        call.enqueue(new Callback<RespJson>() {
            @Override
            public void onResponse(Call<RespJson> call, Response<RespJson> response) {
                if (response.code() == 200 && response.body() != null) {
                    RespJson respJson = response.body();
                    if (respJson.getCode() == ApiConstants.CODE_SUCCESS) {
                        if (callback != null) {
                            callback.onSuccess(respJson.getData());
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(respJson.getMessage());
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError("服务器响应异常：" + response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<RespJson> call, Throwable t) {
                if (callback != null) {
                    callback.onError("网络请求失败：" + t.getMessage());
                }
            }
        });
    }
}

/*
 * Logs a user in against the account service in one of two ways and reports the outcome through a
 * LoginCallback. login cleans the inputs, then chooses a path by the username. A username without
 * a colon goes through checkMainAccount, which must return member credentials that are then
 * verified with checkAccount. A username with a colon goes straight to checkAccount. Both requests
 * are queued asynchronously with Retrofit, each failure branch ends in exactly one onError call
 * and success in one onSuccess call, and a null callback is tolerated throughout.
 */
package wang.switchy.hin2n.api;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import wang.switchy.hin2n.activity.data.model.AccountMainResp;
import wang.switchy.hin2n.activity.data.model.RespJson;

public class AccountLoginHelper {

    /**
     * Receives the single outcome of a login attempt; mainAccount tells whether the credentials
     * handed to onSuccess came from a main-account lookup rather than from the user's input.
     */
    public interface LoginCallback {
        void onSuccess(String username, String password, RespJson respJson, boolean mainAccount);
        void onError(String message, Throwable throwable);
    }

    /**
     * Validation happens before any request: a blank username, empty password or missing machineId
     * is rejected synchronously, so onError can run before login returns. The password is only
     * null-checked, never trimmed.
     */
    public static void login(String username, String password, String machineId, LoginCallback callback) {
        final String finalUsername = normalizeUsername(username);
        final String finalPassword = password == null ? "" : password;

        if (finalUsername.length() == 0 || finalPassword.length() == 0) {
            notifyError(callback, "账号或密码不能为空", null);
            return;
        }

        if (machineId == null || machineId.length() == 0) {
            notifyError(callback, "设备ID不能为空", null);
            return;
        }

        // Example: " team：alice " normalizes to "team:alice" and takes the member path, while
        // "alice" has no colon and takes the main-account path.
        if (isMainAccount(finalUsername)) {
            loginWithMainAccount(finalUsername, finalPassword, machineId, callback);
        } else {
            loginWithMemberAccount(finalUsername, finalPassword, machineId, false, callback);
        }
    }

    /**
     * Trims the name and turns full-width colons into ASCII ones, so member names typed with a
     * full-width colon still contain the ':' that isMainAccount looks for; null becomes an empty
     * string.
     */
    public static String normalizeUsername(String username) {
        if (username == null) {
            return "";
        }
        return username.trim().replace("：", ":");
    }

    private static boolean isMainAccount(String username) {
        return !username.contains(":");
    }

    private static void loginWithMainAccount(String username, String password, String machineId, LoginCallback callback) {
        ApiService apiService = ApiMannger.getApiService(ApiConstants.BASE_URL);
        Call<AccountMainResp> call = apiService.checkMainAccount(username, password, machineId);
        call.enqueue(new Callback<AccountMainResp>() {
            @Override
            public void onResponse(Call<AccountMainResp> call, Response<AccountMainResp> response) {
                if (!response.isSuccessful()) {
                    notifyError(callback, "主账号验证失败: " + response.message(), null);
                    return;
                }

                AccountMainResp mainResp = response.body();
                if (mainResp == null) {
                    notifyError(callback, "主账号验证失败: 服务器返回为空", null);
                    return;
                }

                if (mainResp.getCode() != ApiConstants.CODE_SUCCESS) {
                    notifyError(callback, messageOrDefault(mainResp.getMessage(), "主账号验证失败"), null);
                    return;
                }

                AccountMainResp.DataBean data = mainResp.getData();
                // The member request is only made when the lookup returned both a non-empty uuid
                // and a non-empty password.
                if (data == null || isEmpty(data.getUuid()) || isEmpty(data.getPassword())) {
                    notifyError(callback, "主账号验证失败: 未返回成员账号", null);
                    return;
                }

                // From here on the returned member credentials, not the main account's, are what
                // onSuccess reports, with mainAccount set to true.
                loginWithMemberAccount(normalizeUsername(data.getUuid()), data.getPassword(), machineId, true, callback);
            }

            @Override
            public void onFailure(Call<AccountMainResp> call, Throwable t) {
                notifyError(callback, networkErrorMessage("主账号验证失败", t), t);
            }
        });
    }

    private static void loginWithMemberAccount(String username, String password, String machineId,
                                               boolean mainAccount, LoginCallback callback) {
        ApiService apiService = ApiMannger.getApiService(ApiConstants.BASE_URL);
        Call<RespJson> call = apiService.checkAccount(username, password, machineId);
        call.enqueue(new Callback<RespJson>() {
            @Override
            public void onResponse(Call<RespJson> call, Response<RespJson> response) {
                if (!response.isSuccessful()) {
                    notifyError(callback, "登录失败: " + response.message(), null);
                    return;
                }

                RespJson respJson = response.body();
                if (respJson == null) {
                    notifyError(callback, "登录失败: 服务器返回为空", null);
                    return;
                }

                // Code 30000 is accepted alongside CODE_SUCCESS, so a response carrying it also
                // reaches onSuccess with its body.
                if (respJson.getCode() != ApiConstants.CODE_SUCCESS
                        && respJson.getCode() != 30000) {
                    notifyError(callback, loginErrorMessage(respJson.getCode(), respJson.getMessage()), null);
                    return;
                }

                if (callback != null) {
                    callback.onSuccess(username, password, respJson, mainAccount);
                }
            }

            @Override
            public void onFailure(Call<RespJson> call, Throwable t) {
                notifyError(callback, networkErrorMessage("登录失败", t), t);
            }
        });
    }

    /**
     * Known backend codes map to fixed messages; any other code uses the backend message if it is
     * non-empty, otherwise a generic text ending in the code, so code 7000 with no message yields
     * text ending in "7000".
     */
    private static String loginErrorMessage(int code, String backendMessage) {
        switch (code) {
            case 1003:
                return "请输入成员账号";
            case 1004:
                return "请输入密码";
            case 1005:
                return "设备ID不能为空";
            case 1006:
                return "您输入的账号格式不正确，请使用成员账号登录";
            case 2001:
                return "用户名或密码错误";
            case 3002:
                return "该账号已在其他设备上登录";
            case 4001:
                return "数据库查询失败，请稍后重试";
            case 5002:
                return "获取MQTT认证信息失败";
            case 5004:
                return "检查MQTT在线状态失败";
            default:
                if (!isEmpty(backendMessage)) {
                    return backendMessage;
                }
                return "未知错误，错误码: " + code;
        }
    }

    /**
     * The specific exception types are checked first; otherwise the exception's own message is
     * appended, so an IOException with message "reset" and prefix "登录失败" yields "登录失败: reset". A
     * null or message-less throwable gets the generic network text.
     */
    private static String networkErrorMessage(String prefix, Throwable t) {
        if (t instanceof UnknownHostException) {
            return prefix + ": DNS解析失败，请检查网络连接";
        }
        if (t instanceof SocketTimeoutException) {
            return prefix + ": 连接超时，请检查网络状态";
        }
        if (t instanceof SSLException) {
            return prefix + ": SSL证书验证失败";
        }
        if (t != null && !isEmpty(t.getMessage())) {
            return prefix + ": " + t.getMessage();
        }
        return prefix + ": 网络请求失败，请检查您的网络连接";
    }

    private static String messageOrDefault(String message, String defaultMessage) {
        if (isEmpty(message)) {
            return defaultMessage;
        }
        return message;
    }

    /**
     * Only null and zero length count as empty; whitespace-only strings pass as non-empty.
     */
    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    private static void notifyError(LoginCallback callback, String message, Throwable throwable) {
        if (callback != null) {
            callback.onError(message, throwable);
        }
    }
}

package wang.switchy.hin2n.activity.data;

import java.io.IOException;
import java.util.Map;

import retrofit2.Response;
import wang.switchy.hin2n.api.ApiConstants;
import wang.switchy.hin2n.api.ApiMannger;

/**
 * Account calls that answer synchronously; run them off the main thread.
 */
public class LoginDataSource {

    /**
     * Registers a MAC address for a member account (the v1 MAC call). Success carries the reply;
     * an HTTP error, a non-zero code or a failed request gives an Error.
     */
    public Result<Object> addMac(String ucid, String mac) {
        try {
            Response<Object> response = ApiMannger.getApiService(ApiConstants.BASE_URL).addMac(ucid, mac).execute();
            Object body = response.body();
            if (!response.isSuccessful() || body == null) {
                return new Result.Error<>(new IOException("添加MAC失败: " + response.code() + " " + response.message()));
            }
            if (body instanceof Map) {
                Object code = ((Map<?, ?>) body).get("code");
                if (code instanceof Number && ((Number) code).intValue() != ApiConstants.CODE_SUCCESS) {
                    return new Result.Error<>(new IOException("添加MAC失败: " + ((Map<?, ?>) body).get("message")));
                }
            }
            return new Result.Success<>(body);
        } catch (Exception e) {
            return new Result.Error<>(new IOException("添加MAC失败", e));
        }
    }
}

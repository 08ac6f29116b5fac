/*
 * Declares the Retrofit endpoints of the account service, each returning a Call that callers queue
 * asynchronously. The endpoints cover account verification, login info, networking config, device
 * list, client info and status, VIP info, forward status, log upload and MAC registration. Most
 * responses deserialize into the common RespJson envelope. Main-account verification uses
 * AccountMainResp, login info uses LoggedInUser and the MAC call uses a generic Object.
 */
package wang.switchy.hin2n.api;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

import wang.switchy.hin2n.activity.data.model.AccountMainResp;
import wang.switchy.hin2n.activity.data.model.LoggedInUser;
import wang.switchy.hin2n.activity.data.model.RespJson;

public interface ApiService{

    // ========== 客户端认证 ==========

    /**
     * 验证账号接口
     */
    @GET(ApiConstants.VERIFICATION_ACCOUNT_V3 + "?")
    Call<RespJson> checkAccount(@Query("uuid") String ucid, @Query("password") String pwd,
                                @Query("machineID") String mdid);

    /**
     * 验证账号接口 V2
     * @deprecated 使用 {@link #checkAccount} 代替
     */
    @Deprecated
    @GET(ApiConstants.VERIFICATION_ACCOUNT_V2 + "?")
    Call<RespJson> checkAccountV2(@Query("uuid") String ucid, @Query("password") String pwd,
                                  @Query("machineID") String mdid);

    /**
     * 主账号验证
     * 输入主账号和密码，返回对应的成员账号
     */
    @POST("open/client/v3/verification/accountMain?")
    Call<AccountMainResp> checkMainAccount(@Query("username") String username,
                                           @Query("password") String password,
                                           @Query("machineID") String mdid);

    // ========== 登录相关 ==========

    @GET(ApiConstants.LOGIN_CLIENT + "?")
    Call<LoggedInUser> getLoginInfo(@Query("uuid") String ucid, @Query("password") String pwd);

    // ========== 网络配置 ==========

    @FormUrlEncoded
    @POST(ApiConstants.NETWORKING_CONFIG_V7)
    Call<RespJson> getNetworkingConfig(@Field("uuid") String ucid, @Field("password") String pwd);

    /**
     * @deprecated 使用 {@link #getNetworkingConfig(String, String)} 代替
     */
    @Deprecated
    @FormUrlEncoded
    @POST(ApiConstants.NETWORKING_CONFIG_V2)
    Call<RespJson> getNetworkingConfigV2(@Field("uuid") String ucid, @Field("password") String pwd,
                                       @Field("version") String version, @Field("goos") String goos);

    // ========== 设备列表 ==========

    /**
     * 获取设备列表 V7
     */
    @GET(ApiConstants.DEVICE_LIST_V7)
    Call<RespJson> getDeviceList(@Query("uuid") String uuid, @Query("password") String password);

    // ========== Client Info ==========

    @FormUrlEncoded
    @POST("/open/client/v6/update/info")
    Call<RespJson> updateClientInfo(@Field("uuid") String ucid, @Field("password") String pwd,
                                    @Field("network_card_name") String adaperName, @Field("internal_ip") String ip,
                                    @Field("subnet") String subnet, @Field("hostname") String hostname,
                                    @Field("goos") String goos, @Field("version") String clietnVersion);

    // ========== VIP ==========

    @GET(ApiConstants.VIP_INFO_V4)
    Call<RespJson> getVIPInfo(@Query("uuid") String ucid, @Query("password") String pwd);

    // ========== Client Status ==========

    @GET(ApiConstants.CLIENT_STATUS)
    Call<RespJson> getClientStatus(@Query("uuid") String ucid, @Query("password") String pwd,
                                   @Query("edgeMac") String edgeMac, @Query("localIp") String localIp);

    // ========== Forward Status ==========

    @FormUrlEncoded
    @POST(ApiConstants.FORWARD_UPDATE_STATUS)
    Call<RespJson> updateForwardStatus(@Field("uuid") String ucid, @Field("password") String pwd,
                                       @Field("status") String status, @Field("port") String port);

    // ========== Upload Log ==========

    @Multipart
    @POST(ApiConstants.UPLOAD_LOG_V3)
    Call<RespJson> uploadLog(@Part MultipartBody.Part file,
                             @Part("username") RequestBody username,
                             @Part("content") RequestBody content,
                             @Part("contact") RequestBody contact,
                             @Part("feedback_type") RequestBody feedbackType);

    // ========== MAC ==========

    @POST(ApiConstants.UPDATE_CLIENT_MAC)
    Call<Object> addMac(@Query("ucID") String ucID, @Query("MAC") String MAC);

}

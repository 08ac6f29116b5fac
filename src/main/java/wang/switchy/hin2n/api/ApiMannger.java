package wang.switchy.hin2n.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit {@link ApiService} for a base URL. All services share one OkHttp client,
 * with the timeouts from {@link ApiConstants}; bodies are read and written as JSON by Gson.
 * Callbacks of enqueued calls run on the main thread, where the callers update their views.
 */
public class ApiMannger {

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(ApiConstants.CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(ApiConstants.READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(ApiConstants.WRITE_TIMEOUT, TimeUnit.SECONDS)
            .build();

    private ApiMannger() {
    }

    /**
     * @param baseUrl the service root, ending with '/'
     */
    public static ApiService getApiService(String baseUrl) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(CLIENT)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(ApiService.class);
    }
}

/*
 * Runs network reachability checks and reports each result through a callback. The active-network
 * check is synchronous, while the DNS lookup and the HEAD request each run in an AsyncTask whose
 * result comes back in onPostExecute. performFullDiagnostics chains the steps: DNS starts only
 * after the network check passes, and HTTP only after DNS succeeds. Each step appends one line to
 * a shared report, a failing step ends the chain, and the completion callback is called once with
 * the report so far.
 */
package wang.switchy.hin2n.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

import wang.switchy.hin2n.api.ApiConstants;

public class NetworkDiagnostics {
    private static final String TAG = "NetworkDiagnostics";
    
    /**
     * 网络诊断回调接口
     */
    public interface DnsCallback {
        /**
         * Receives either the first resolved address as text or an error message.
         */
        void onDnsResolved(String ip);
        void onDnsFailed(String error);
    }
    
    public interface HttpCallback {
        /**
         * responseCode is the HTTP status, between 200 and 399 whenever success is reported.
         */
        void onHttpSuccess(int responseCode);
        void onHttpFailed(String error);
    }
    
    public interface DiagnosticsCallback {
        /**
         * success is true only when every step passed; report holds one line for each step
         * reached.
         */
        void onDiagnosticsComplete(boolean success, String report);
    }
    
    /**
     * 检查网络是否可用
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) 
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
        return false;
    }
    
    /**
     * DNS解析测试
     */
    public static void checkDnsResolution(String host, DnsCallback callback) {
        // The anonymous task's fields carry the result from doInBackground to onPostExecute. The
        // host is read from the enclosing parameter, not from params.
        new AsyncTask<String, Void, Boolean>() {
            String resolvedIP = "";
            String errorMessage = "";
            
            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    // Only the first address is reported, even when several are returned.
                    InetAddress[] addresses = InetAddress.getAllByName(host);
                    if (addresses != null && addresses.length > 0) {
                        resolvedIP = addresses[0].getHostAddress();
                        Log.d(TAG, "DNS解析成功: " + host + " -> " + resolvedIP);
                        return true;
                    }
                } catch (UnknownHostException e) {
                    errorMessage = "DNS解析失败: " + e.getMessage();
                    Log.e(TAG, errorMessage);
                    
                    // 关闭DNS缓存后重试解析
                    try {
                        System.setProperty("networkaddress.cache.ttl", "0");
                        System.setProperty("networkaddress.cache.negative.ttl", "0");
                        InetAddress address = InetAddress.getByName(host);
                        if (address != null) {
                            resolvedIP = address.getHostAddress();
                            Log.d(TAG, "备用DNS解析成功: " + host + " -> " + resolvedIP);
                            return true;
                        }
                    } catch (Exception ex) {
                        errorMessage = "备用DNS解析也失败: " + ex.getMessage();
                        Log.e(TAG, errorMessage);
                    }
                } catch (Exception e) {
                    errorMessage = "网络异常: " + e.getMessage();
                    Log.e(TAG, errorMessage);
                }
                // Reached when both lookups fail, on any other exception, or when no address came
                // back; on the exception paths errorMessage holds the last failure text.
                return false;
            }
            
            @Override
            protected void onPostExecute(Boolean success) {
                if (callback != null) {
                    if (success) {
                        callback.onDnsResolved(resolvedIP);
                    } else {
                        callback.onDnsFailed(errorMessage);
                    }
                }
            }
        }.execute(host);
    }
    
    /**
     * HTTP连接测试
     */
    public static void checkHttpConnection(String url, HttpCallback callback) {
        // Allows 5 seconds each for connecting and for reading; HEAD asks for the status line and
        // headers only.
        new AsyncTask<String, Void, Boolean>() {
            int responseCode = -1;
            String errorMessage = "";
            
            @Override
            protected Boolean doInBackground(String... params) {
                HttpURLConnection connection = null;
                try {
                    URL urlObj = new URL(url);
                    connection = (HttpURLConnection) urlObj.openConnection();
                    connection.setRequestMethod("HEAD");
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    
                    responseCode = connection.getResponseCode();
                    Log.d(TAG, "HTTP连接成功，响应码: " + responseCode);
                    // Example: 200 or a 301 redirect count as success, while 404 or 503 return
                    // false without setting errorMessage, so onHttpFailed receives an empty string
                    // even though responseCode holds the real code.
                    return responseCode >= 200 && responseCode < 400;
                    
                } catch (IOException e) {
                    errorMessage = "HTTP连接失败: " + e.getMessage();
                    Log.e(TAG, errorMessage);
                    return false;
                } finally {
                    // Runs on every path, including after an IOException, once a connection object
                    // exists.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            
            @Override
            protected void onPostExecute(Boolean success) {
                if (callback != null) {
                    if (success) {
                        callback.onHttpSuccess(responseCode);
                    } else {
                        callback.onHttpFailed(errorMessage);
                    }
                }
            }
        }.execute(url);
    }
    
    /**
     * 综合诊断
     */
    public static void performFullDiagnostics(Context context, DiagnosticsCallback callback) {
        // Shared by the nested callbacks below, which extend it one step at a time before passing
        // it to the completion callback.
        StringBuilder report = new StringBuilder();
        
        // 1. 检查网络连接
        boolean networkAvailable = isNetworkAvailable(context);
        report.append("网络连接: ").append(networkAvailable ? "正常" : "异常").append("\n");
        
        // With no network the callback fires on the caller's thread before this method returns; on
        // the other paths it fires later, from onPostExecute.
        if (!networkAvailable) {
            callback.onDiagnosticsComplete(false, report.toString());
            return;
        }
        
        // 2. DNS解析测试
        checkDnsResolution("api.service.example", new DnsCallback() {
            @Override
            public void onDnsResolved(String ip) {
                report.append("DNS解析: 成功 (").append(ip).append(")\n");
                
                // 3. HTTP连接测试
                checkHttpConnection(ApiConstants.BASE_URL, new HttpCallback() {
                    @Override
                    public void onHttpSuccess(int responseCode) {
                        report.append("HTTPS连接: 成功 (").append(responseCode).append(")\n");
                        callback.onDiagnosticsComplete(true, report.toString());
                    }
                    
                    @Override
                    public void onHttpFailed(String error) {
                        report.append("HTTPS连接: 失败 (").append(error).append(")\n");
                        callback.onDiagnosticsComplete(false, report.toString());
                    }
                });
            }
            
            @Override
            public void onDnsFailed(String error) {
                report.append("DNS解析: 失败 (").append(error).append(")\n");
                callback.onDiagnosticsComplete(false, report.toString());
            }
        });
    }
}

/*
 * Uploads one payload string per call. sendData appends common parameters from the SdkCore config
 * as a URL query and POSTs the gzipped UTF-8 body. It returns true only for an HTTP 200 response
 * whose JSON body has "content" equal to "ok". Every other outcome returns false, including a
 * missing user id, a bad URL, network errors and parse errors. buildCommonParams and putIfNotEmpty
 * supply the query map.
 */
package com.zaltavik.analysis.upload;

import android.text.TextUtils;

import com.zaltavik.analysis.core.SdkCore;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.AppInfo;
import com.zaltavik.analysis.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class HttpUploader {

    private final static boolean LOG_ENABLED = false;
    private static List<String> pendingList;
    private static List<String> retryList;

    public static List<String> getPendingList() {
        return pendingList;
    }

    public static List<String> getRetryList() {
        return retryList;
    }

    /**
     * vc, ver, net and type are always non-null strings and so are always sent, while userId, pid
     * and cid are left out when null.
     */
    private static Map buildCommonParams() {
        Map<String, String> params = new ConcurrentHashMap<>();
        putIfNotEmpty(params, "userId", SdkCore.getInstance().getConfig().userId);
        String pid = SdkCore.getInstance().getConfig().productId;
        int versionCode = SdkCore.getInstance().getConfig().versionCode;
        String cid = SdkCore.getInstance().getConfig().customerId;
        putIfNotEmpty(params, "pid", pid);
        putIfNotEmpty(params, "vc", String.valueOf(versionCode));
        putIfNotEmpty(params, "cid", cid);
        putIfNotEmpty(params, "ver", String.valueOf(ALYSDKConstant.SDK_VERSION_CODE));
        String net = String.valueOf(AppInfo.getNetworkType(SdkCore.getInstance().getContext()));
        putIfNotEmpty(params, "net", net);
        String type = String.valueOf(ALYSDKConstant.PLATFORM_TYPE);
        putIfNotEmpty(params, "type", type);
        return params;
    }

    /**
     * Despite the name, only null values are skipped; an empty string is still put.
     */
    private static void putIfNotEmpty(Map<String, String> map, String key, String value) {
        if (map == null || TextUtils.isEmpty(key) || value == null) {
            return;
        }
        map.put(key, value);
    }

    public static boolean sendData(String data) {
        final String userId = SdkCore.getInstance().getConfig().userId;
        // An empty user id stops the upload before any URL or network work.
        if (TextUtils.isEmpty(userId))
            return false;
        String strUrl = UploadUrl.getUrl();
        // 将公共参数拼接到url
        Map<String, String> commonPar = buildCommonParams();
        if (commonPar != null) {
            StringBuilder query = new StringBuilder();
            Set<String> keys = commonPar.keySet();
            // ConcurrentHashMap gives no fixed iteration order, so the parameter order in the
            // query can differ between calls.
            for (String key : keys) {
                String value = commonPar.get(key);
                if (query.length() > 0) {
                    query.append('&');
                }
                if (value == null) {
                    value = "";
                }
                try {
                    query.append(URLEncoder.encode(key, "UTF-8"));
                    query.append('=');
                    query.append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }

            }
            // A URL that already carries a query gets the parameters joined with "&" instead of
            // starting a new query with "?".
            if (strUrl.contains("?")) {
                strUrl = strUrl + "&" + query.toString();
            }else{
                strUrl = strUrl + "?" + query.toString();
            }
        }
        URL url = null;
        try {
            url = new URL(strUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url == null)
            return false;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connect timeout is 25 s and read timeout is 12 s; with redirects off, a 3xx reply is
            // a non-200 code and the method returns false.
            urlConnection.setConnectTimeout(25000);
            urlConnection.setReadTimeout(12000);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-type",
                    "text/plain;application/json;charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "*/*");
            urlConnection.setRequestProperty("Content-Encoding", "gzip");

            OutputStream os = new GZIPOutputStream(urlConnection.getOutputStream());
            // The payload's UTF-8 bytes are gzipped, as the Content-Encoding header says.
            os.write(data.getBytes("UTF-8"));
            // Closing the gzip stream writes its trailer, so it has to happen before the response
            // code is requested.
            os.close();

            int code = urlConnection.getResponseCode();

            if (code == HttpURLConnection.HTTP_OK) {
                String result = null;

                InputStream inputStream = null;
                ByteArrayOutputStream bos = null;
                try {
                    inputStream = urlConnection.getInputStream();
                    bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                    // Decoded with the platform default charset, since toString is called without
                    // one.
                    result = bos.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (bos != null) {
                        bos.close();
                    }
                }
                if (ALYSDKConstant.sDebugLog) {
                    LogUtil.log("===> sendData body: " + result);
                }
                // An empty body counts as failure, including one left empty by a read error caught
                // above.
                if (TextUtils.isEmpty(result)) {
                    return false;
                }
                JSONObject jsonObject = new JSONObject(result);
                // getString throws when "content" is missing, and the outer catch turns that into
                // false.
                String resultValue = jsonObject.getString("content");
                if (ALYSDKConstant.sDebugLog) {
                    LogUtil.log("===> sendData result: " + resultValue);
                }
                if ("ok".equals(resultValue)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // If openConnection threw, urlConnection is null here and the resulting exception
                // is caught by this inner catch.
                urlConnection.disconnect();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return false;
    }

}

/*
 * Sends user feedback to a fixed server address as a UTF-8 form POST and reduces the outcome to an
 * integer error code. submitFeedback packs the content, contact and type fields into form pairs
 * and hands them to post, then passes on the errorCode of the Response it gets back. toastMsgOf
 * turns such a code into a string resource for display. Each post builds its own client, so calls
 * share no connection state.
 */
package com.fennono.client.http;

import android.util.Log;

import com.fennono.client.R;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class FeedbackHelper {
    private static String FEEDBACK_URL = "http://www.sample-app.example/action/iso_back_Action.php";
    private static String KEY_CONTENT = "content";
    private static String KEY_CONTACT = "contact";
    private static String KEY_TYPE    = "type";

    /**
     * Result holder for post; errorCode starts at ERROR_NOERROR and post overwrites it on every
     * path.
     */
    public static class Response {
        public static final int ERROR_NOERROR  = 0;
        public static final int ERROR_NETWORK  = -1;
        public static final int ERROR_RESPONSE = -2;   // Http连接成功但错误码非200
        public static final int ERROR_SERVER   = -3;   // 服务器返回的Error字符串
        public static final int ERROR_JSON     = -4;

        int    errorCode      = 0;
        String responseString;
    }

    /**
     * In Java the remainder keeps the dividend's sign, so ERROR_NETWORK%100 is -1 % 100 = -1, and
     * each case matches its constant unchanged. Zero and any unlisted code fall to error_unknown.
     */
    public static int toastMsgOf(int errorCode) {
        switch (errorCode) {
            case Response.ERROR_NETWORK%100: return R.string.error_network;
            case Response.ERROR_RESPONSE%100: return R.string.error_response;
            case Response.ERROR_SERVER%100: return R.string.error_server;
            case Response.ERROR_JSON%100: return R.string.error_json;
            default:
                return R.string.error_unknown;
        }
    }

    public static int submitFeedback(String content, String contact, String type) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(KEY_CONTENT, content));
        params.add(new BasicNameValuePair(KEY_CONTACT, contact));
        params.add(new BasicNameValuePair(KEY_TYPE, type));
        Response response = post(FEEDBACK_URL, params);
        return response.errorCode;
    }

    /**
     * Only a 200 status yields ERROR_NOERROR. Any other status, and any exception from encoding or
     * executing the request, yields ERROR_NETWORK. The response body is never read.
     */
    public static Response post(String uri, ArrayList<NameValuePair> paramsList) {
        Response response = new Response();
        HttpPost httpRequest = new HttpPost(uri);// 创建HttpPost对象
        HttpClient client = new DefaultHttpClient();
        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(paramsList, HTTP.UTF_8));// 设置请求参数
            HttpResponse httpRes = client.execute(httpRequest);
            if (httpRes.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                response.errorCode = Response.ERROR_NOERROR;
            } else {
                Log.e("tag_http", "Error in http connection");
                response.errorCode = Response.ERROR_NETWORK;
            }
        } catch (Exception e) {
            Log.e("tag_http", "Error in http connection" + e.toString());
            response.errorCode = Response.ERROR_NETWORK;
        }
        return response;
    }
}

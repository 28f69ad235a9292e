/*
 * Sends a signed JSON body as a single "_json" form field and routes the JSON reply by its "code"
 * field. request either answers from cfg.testData without sending anything, or stamps the caller's
 * param with a timestamp and a sign, then posts through one of two shared clients chosen by URL
 * scheme. The handler's callbacks go through handleSuccess, handleFail or handleCanceled, which
 * dismiss the loading dialog and pass the result to the Response or to the RestfulHandler
 * singleton. There is no caching here, and fewer reply codes get their own handling.
 */
package com.valretro.common.socket;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.LogUtil;
import com.valretro.common.util.StringUtil;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SoulRestfulHttp {

    private static final String tag = SoulRestfulHttp.class.getName();
    /**
     * Shared by every request from this class; the URL scheme alone picks the client.
     */
    public static final AsyncHttpClient httpClient = new AsyncHttpClient();
    public static final AsyncHttpClient httpsClient = new AsyncHttpClient(false, 80, 443);

    static {
        // Zero retries, so a failed request reaches onFailure once instead of being resent.
        httpClient.setMaxRetriesAndTimeout(0, 10000);
        httpsClient.setMaxRetriesAndTimeout(0, 10000);
    }

    public static void request(final Activity activity, final String url, final JSONObject param, final RequestConfig cfg, final Response response) {
        // With test data set, the reply is delivered synchronously from cfg.testData and nothing
        // is sent; only "unmodifyed" consults onCached before onSuccess.
        if (cfg.testData != null) {
            String code = cfg.testData.getString("code");
            JSONObject data = cfg.testData.getJSONObject("data");
            switch (code) {
                case "success":
                    response.onSuccess(data, code);
                    break;
                case "unmodifyed":
                    if (response.onCached(data)) {
                        response.onSuccess(data, code);
                    }
                    break;
                default:
                    response.onSuccess(data, code);
                    break;
            }
            return;
        }
        final WeakReference<Activity> weakActivity = new WeakReference<>(activity);
        // The caller's JSONObject is changed: it gains "timestamp" here and "sign" below, and both
        // are sent.
        param.put("timestamp", System.currentTimeMillis());
        // sign = md5 of the sorted characters of the params joined with the sign key
        JSONObject signInput = JSON.parseObject(param.toJSONString());
        // Adding the key to a parsed copy keeps it out of param, so it enters the hash but never
        // the body that is sent.
        signInput.put("key", "YOUR_SIGN_KEY");
        // Spaces and newlines are dropped before sorting, including those inside string values;
        // sorting by char code makes the hash independent of field order. For example {"a":1}
        // sorts to ""1:a{}.
        char[] sortedChars = signInput.toJSONString().replace("\n", "").replace(" ", "").toCharArray();
        Arrays.sort(sortedChars);
        // The sign is added after hashing, so it is not part of its own input, while the timestamp
        // is.
        param.put("sign", StringUtil.md5(new String(sortedChars)));
        final Map<String, String> postParam = new HashMap<String, String>();
        // The whole param, sign included, travels as one form field.
        postParam.put("_json", param.toJSONString());
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

            // Set in onStart only when cfg.mask is on, and read by the later callbacks to dismiss
            // it.
            Dialog dialog;

            @Override
            public void onStart() {
                // Each callback first checks that the Activity still exists; once it has been
                // collected, no dialog is shown or dismissed and the Response gets no callback.
                final Activity activity = weakActivity.get();
                if (activity != null) {
                    JSONObject requestJson = new JSONObject();
                    requestJson.put("url", url);
                    requestJson.put("_json", param);
                    Log.d(tag, "发起请求:\n" + JSON.toJSONString(requestJson, true));
                    if (cfg.mask) {
                        dialog = DialogUtil.createLoading(activity, cfg.maskMsg, true, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Log.d(tag, "取消请求");
                                // Cancels every request started with this Activity on both shared
                                // clients, not only this one.
                                httpClient.cancelRequests(activity, true);
                                httpsClient.cancelRequests(activity, true);
                            }
                        });
                        dialog.show();
                    }
                    if (response != null) {
                        response.onStart();
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Activity activity = weakActivity.get();
                if (activity != null) {
                    JSONObject responseJson = null;
                    try {
                        responseJson = responseBody == null ? null : JSON.parseObject(new String(responseBody, Charset.forName("utf-8")));
                    } catch (JSONException e) {
                        // a body that is not a JSON object leaves responseJson null, like an empty one: a failure below
                    }
                    LogUtil.log(tag, "接收响应:\n" + JSON.toJSONString(responseJson, true));
                    // A missing body, a non-object body or a reply without "code" counts as a
                    // failure, so handleSuccess never switches on null.
                    if (responseJson == null || responseJson.getString("code") == null) {
                        handleFail(activity, dialog, cfg, new JSONException("response without code"), response);
                        return;
                    }
                    handleSuccess(activity, dialog, cfg, responseJson, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Activity activity = weakActivity.get();
                if (activity != null) {
                    handleFail(activity, dialog, cfg, error, response);
                }
            }

            @Override
            public void onCancel() {
                Activity activity = weakActivity.get();
                if (activity != null) {
                    handleCanceled(response);
                }
            }
        };
        if (url.startsWith("https://")) {
            httpsClient.post(activity, url, new RequestParams(postParam), handler);
        } else {
            httpClient.post(activity, url, new RequestParams(postParam), handler);
        }
    }

    public static void request(final Activity activity, final String url, final JSONObject param, final Response response) {
        request(activity, url, param, new RequestConfig(), response);
    }

    /**
     * Dismisses the dialog, then routes by code: "success" reaches onSuccess; "denied", "unlogin",
     * "exception", "notfound" and "invalid" go to the matching RestfulHandler method; every other
     * code, "timeout" and "unmodifyed" included, goes to the caller when cfg.care is set and
     * otherwise to onRestfulBusiness with the reply's msg.
     */
    protected final static void handleSuccess(Context context, Dialog dialog, RequestConfig cfg, JSONObject responseJson, Response response) {
        if (cfg.mask && dialog != null) {
            dialog.dismiss();
        }
        String code = responseJson.getString("code");
        String msg = responseJson.getString("msg");
        JSONObject data = responseJson.getJSONObject("data");
        switch (code) {
            case "success":
                if (response != null) {
                    response.onSuccess(data, code);
                }
                break;
            case "denied":
                RestfulHandler.getInstance().onRestfulDenied(context, cfg, response, data, code);
                break;
            case "unlogin":
                RestfulHandler.getInstance().onRestfulUnlogin(context, cfg, response, data, code);
                break;
            case "exception":
                RestfulHandler.getInstance().onRestfulException(context, cfg, response, data, code);
                break;
            case "notfound":
                RestfulHandler.getInstance().onRestfulNotFound(context, cfg, response, data, code);
                break;
            case "invalid":
                RestfulHandler.getInstance().onRestfulInvalid(context, cfg, response, data, code);
                break;
            default:
                if (cfg.care) {
                    if (response != null) {
                        response.onSuccess(data, code);
                    }
                } else {
                    RestfulHandler.getInstance().onRestfulBusiness(context, cfg, response, data, code, msg);
                }
                break;
        }
    }

    /**
     * The Response decides through onFailed whether the shared RestfulHandler also reports the
     * error; with no Response, only the dialog is dismissed.
     */
    protected final static void handleFail(Context context, Dialog dialog, RequestConfig cfg, Throwable error, Response response) {
        if (cfg.mask && dialog != null) {
            dialog.dismiss();
        }
        if (response != null && response.onFailed()) {
            RestfulHandler.getInstance().onRequestFail(context, error);
        }
    }

    protected final static void handleCanceled(Response response) {
        Log.d(tag, "request was canceled");
        if (response != null) {
            response.onCanceled();
        }
    }

    private static AsyncHttpClient getHttpClient(String url) {
        AsyncHttpClient httpClient;
        if (url.startsWith("https://")) {
            httpClient = new AsyncHttpClient(false, 80, 443);
        } else {
            httpClient = new AsyncHttpClient();
        }
        httpClient.setMaxRetriesAndTimeout(0, 10000);
        httpClient.setMaxRetriesAndTimeout(0, 10000);
        return httpClient;
    }

}

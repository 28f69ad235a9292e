/*
 * Wraps one shared AsyncHttpClient for GET and HEAD requests. It adapts the client's byte-array
 * callbacks to HttpResponse, which receives the request URL and the body decoded as UTF-8 text.
 */
package com.valretro.common.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.nio.charset.StandardCharsets;

import cz.msebera.android.httpclient.Header;

/**
 * 异步HTTP请求, 回调在发起请求的线程
 */
public class HttpUtil {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Only onSuccess must be implemented; the start and failure callbacks do nothing unless
     * overridden.
     */
    public static abstract class HttpResponse {

        public void onStart() {
        }

        public abstract void onSuccess(String url, Header[] headers, String response);

        public void onFailed(String url, Throwable error) {
        }

    }

    public static void get(Context context, String url, HttpResponse response) {
        client.get(context, url, handler(url, response));
    }

    public static void head(Context context, String url, HttpResponse response) {
        client.head(context, url, handler(url, response));
    }

    private static AsyncHttpResponseHandler handler(String url, HttpResponse response) {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                response.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                // A null body becomes an empty string, so onSuccess never receives null text.
                response.onSuccess(url, headers, body == null ? "" : new String(body, StandardCharsets.UTF_8));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                // The status code and body of a failed response are dropped; only the URL and the
                // error reach the caller.
                response.onFailed(url, error);
            }
        };
    }

}

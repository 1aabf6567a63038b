/*
 * Sends JSON bodies to the server and turns each reply into one callback: a success with
 * ReturnData, or a failure shown as a toast. Every post goes to getServer() plus a path and is
 * answered through CustomJsonResponseHander. That handler checks the reply's Code before any
 * ReturnData reaches the caller's overrides.
 */
package com.velmerio.sport.util;

import android.text.TextUtils;

import com.velmerio.sport.MyApp;
import com.velmerio.sport.view.MyToast;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * Talks to the gym's server. Every call posts a JSON body to the server's base address plus a
 * path; every answer is {"Code":0,"Message":"","ReturnData":...}. The base address is read from
 * the system property "sport.server" on each request.
 */
public class BaseHttpClient {
    public static final String SERVER = "http://www.fitness-app.example/";

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static String getServer() {
        // The property is read on every call, so setting it takes effect from the next request
        // onward.
        return System.getProperty("sport.server", SERVER);
    }

    public static void post(String path, JSONObject jsonObject, CustomJsonResponseHander handler) {
        try {
            StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
            // The application context is used because no screen is passed in.
            client.post(MyApp.getContext(), getServer() + path, entity, "application/json", handler);
        } catch (UnsupportedEncodingException e) {
            // The handler's message is still empty here, so the default onReturnFailure shows the
            // generic network-error text.
            handler.onReturnFailure();
        }
    }

    /**
     * The URL is used as given and is not prefixed with getServer().
     */
    public static void get(String url, FileAsyncHttpResponseHandler handler) {
        client.get(url, handler);
    }

    /**
     * Code 0 hands ReturnData to the onReturnSuccess that fits its type; any other Code, or a
     * failed request, calls onReturnFailure, which shows the server's Message by default.
     */
    public static class CustomJsonResponseHander extends JsonHttpResponseHandler {
        /**
         * Set by fail just before onReturnFailure runs; null or empty selects the generic text.
         */
        private String message;

        public void onReturnSuccess(JSONObject returnData) {
        }

        public void onReturnSuccess(JSONArray returnData) {
        }

        /**
         * Subclasses that override this replace the toast; it is reached through fail.
         */
        public void onReturnFailure() {
            MyToast.makeText(TextUtils.isEmpty(message) ? "网络错误，请稍后再试" : message);
        }

        private void fail(String message) {
            this.message = message;
            onReturnFailure();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            // A missing Code reads as -1, so it fails like any other non-zero Code and the
            // server's Message is toasted.
            if (response.optInt("Code", -1) != 0) {
                fail(response.optString("Message"));
                return;
            }
            Object data = response.opt("ReturnData");
            if (data instanceof JSONArray) {
                onReturnSuccess((JSONArray) data);
            } else {
                // A missing or null ReturnData, or any other type, becomes an empty object, so the
                // object overload never receives null.
                onReturnSuccess(data instanceof JSONObject ? (JSONObject) data : new JSONObject());
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            // A top-level array or plain text is not the expected envelope, so it fails with the
            // generic text.
            fail(null);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            fail(null);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            fail(null);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            fail(null);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            fail(null);
        }
    }
}

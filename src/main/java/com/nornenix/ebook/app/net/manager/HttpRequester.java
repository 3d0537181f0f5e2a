/*
 * One-shot HTTP call wrapper. The constructor fixes the context and the verb, and the chained
 * setters store the url, params, headers, JSON body and loading flag in fields. execute() then
 * dispatches on the verb to one of five private senders. Each sender can show a loading dialog,
 * copies the headers (and either params or a body that defaults to "{}") into a NetClient builder
 * tagged with the url, and starts it with a RequestCallback. Both outcomes converge: errors pass
 * through handleError and bodies through handleResponse, and each of these dismisses the dialog
 * before reporting to the JsonCallback.
 */
package com.nornenix.ebook.app.net.manager;

import android.content.Context;
import android.text.TextUtils;

import com.nornenix.ebook.app.net.NetClient;
import com.nornenix.ebook.app.net.builder.FormRequestBuilder;
import com.nornenix.ebook.app.net.builder.GetRequestBuilder;
import com.nornenix.ebook.app.net.builder.PostStringRequestBuilder;
import com.nornenix.ebook.app.net.builder.PutRequestBuilder;
import com.nornenix.ebook.app.net.callback.RequestCallback;
import com.nornenix.ebook.app.net.utils.LoadingDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and sends one HTTP request whose verb is fixed at construction; set url, params, headers,
 * JSON body and the loading flag through the chained setters, then call execute().
 */
public class HttpRequester {
    private Context context;
    private String url;
    private Map<String, String> params;
    private Map<String, String> headers;
    private String jsonBody;
    private boolean showLoading;
    private HttpHelper.HttpMethod httpMethod;
    /**
     * Created by showLoading and kept so that handleResponse or handleError can dismiss it later.
     * It is replaced only when no dialog from this requester is currently showing.
     */
    private LoadingDialog loadingDialog;
    /**
     * The verb cannot be changed afterwards. Any value other than get, postString, put or delete,
     * including null, makes execute() send a form post.
     */
    public HttpRequester(Context context, HttpHelper.HttpMethod httpMethod){
        this.context = context;
        this.httpMethod = httpMethod;
    }

    /**
     * Any exception thrown while dismissing is printed and swallowed, so the callback that follows
     * still runs.
     */
    private void dismissLoading() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception _e) {
            _e.printStackTrace();
        }
    }

    private void showLoading(Context context) {
        try {
            // A null context skips the dialog. A dialog that is already showing is reused, so
            // repeated execute() calls on one requester do not stack dialogs.
            if (context != null && (loadingDialog == null || !loadingDialog.isShowing())) {
                loadingDialog = LoadingDialog.create(context, false);
                loadingDialog.show();
            }
        } catch (Exception _e) {
            _e.printStackTrace();
        }
    }

    /**
     * Headers are added first, then params, then the body. A null or empty body is sent as "{}".
     */
    private void putJson(final Context context, String url, String jsonBody, Map<String, String> params, Map<String, String> headers, boolean showLoading, final JsonCallback callback){
        if (showLoading) {
            showLoading(context);
        }
        PutRequestBuilder putRequestBuilder = NetClient.put().url(url).tag(url);
        if (headers != null && headers.size() > 0){
            for (Map.Entry<String, String> stringStringEntry : headers.entrySet()) {
                putRequestBuilder.addHeader(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
        }
        if (params != null && params.size() > 0){
            for (Map.Entry<String, String> stringStringEntry : params.entrySet()) {
                putRequestBuilder.addParam(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
        }
        String content = jsonBody;
        if (TextUtils.isEmpty(jsonBody)) {
            content = "{}";
        }
        putRequestBuilder.content(content);
        putRequestBuilder.build().execute(new RequestCallback() {
            @Override
            public void onError(okhttp3.Call _call, Exception _e, int _id) {
                // The exception message may be null; handleError turns it into "".
                handleError(_e.getMessage(), callback);
            }

            @Override
            public void onResponse(String _response, int _id){
                handleResponse(_response, callback);
            }
        });
    }

    /**
     * Pure delegate to postString. The params field is not used for this verb.
     */
    private void postJsonBody(Context context, String url, String jsonBody, Map<String, String> headers, boolean showLoading, final JsonCallback callback) {
        this.postString(context, url, jsonBody, headers, showLoading, callback);
    }

    /**
     * Params are passed to the builder with addParam and no body is set.
     */
    private void getRequest(Context context, String url, Map<String, String> params, Map<String, String> headers, boolean showLoading, final JsonCallback callback) {
        if (showLoading) {
            showLoading(context);
        }
        GetRequestBuilder getRequestBuilder = NetClient.get().url(url).tag(url);
        if (headers != null && headers.size() > 0){
            for (Map.Entry<String, String> stringStringEntry : headers.entrySet()) {
                getRequestBuilder.addHeader(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
        }
        if (params != null && params.size() > 0){
            for (Map.Entry<String, String> stringStringEntry : params.entrySet()) {
                getRequestBuilder.addParam(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
        }
        getRequestBuilder.build().execute(new RequestCallback() {
            @Override
            public void onError(okhttp3.Call _call, Exception _e, int _id) {
                handleError(_e.getMessage(), callback);
            }

            @Override
            public void onResponse(String _response, int _id){
                handleResponse(_response, callback);
            }
        });
    }

    /**
     * The dialog is closed before parsing, so it is gone before onSuccess or onFailure runs. The
     * returned object is ignored by every caller in this class.
     */
    private JSONObject handleResponse(String response, JsonCallback jsonCallback) {
        dismissLoading();
        return parseResponse(response, jsonCallback);
    }

    /**
     * Decides success from the body alone: "status" equal to 1, or, when "status" is absent or -1,
     * "code" equal to 0. For example, {"code":0,"data":{}} gives status -1, then code 0 sets it to
     * 1, so onSuccess is called. {"status":0,"info":"bad"} calls onFailure("bad"). {"code":5} has
     * no info, so onFailure receives the whole JSON text. A body that is not JSON calls onFailure
     * with the raw response, and the method returns null.
     */
    public static JSONObject parseResponse(String response, JsonCallback callback) {
        JSONObject rspJson = null;
        try {
            // Every line feed is removed before parsing, including any inside string values.
            rspJson = new JSONObject(response.replace("\n", ""));
            int status = rspJson.optInt("status", -1);
            if (status == -1 && rspJson.has("code")) {
                int rspCode = rspJson.optInt("code", -1);
                if (rspCode == 0){
                    status = 1;
                }
            }
            String info = rspJson.optString("info");
            if (1 == status) {
                if (callback != null) {
                    callback.onSuccess(rspJson);
                }
            } else {
                // Falling back to the serialized object guarantees the failure message is never
                // empty.
                if (TextUtils.isEmpty(info)) {
                    info = rspJson.toString();
                }
                if (callback != null) {
                    callback.onFailure(info);
                }
            }

        } catch (JSONException _e) {
            _e.printStackTrace();
            if (callback != null) {
                callback.onFailure(response);
            }
        }
        return rspJson;
    }

    /**
     * Built the same way as putJson, but the builder comes from NetClient.delete(). A null or
     * empty body is still sent as "{}".
     */
    private void deleteJson(final Context context, String url, String jsonBody, Map<String, String> params, Map<String, String> headers, boolean showLoading, final JsonCallback callback){
        if (showLoading) {
            showLoading(context);
        }
        PutRequestBuilder deleteRequestBuilder = NetClient.delete().url(url).tag(url);
        if (headers != null && headers.size() > 0){
            for (Map.Entry<String, String> stringStringEntry : headers.entrySet()) {
                deleteRequestBuilder.addHeader(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
        }
        if (params != null && params.size() > 0){
            for (Map.Entry<String, String> stringStringEntry : params.entrySet()) {
                deleteRequestBuilder.addParam(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
        }
        String content = jsonBody;
        if (TextUtils.isEmpty(jsonBody)) {
            content = "{}";
        }
        deleteRequestBuilder.content(content);
        deleteRequestBuilder.build().execute(new RequestCallback() {
            @Override
            public void onError(okhttp3.Call _call, Exception _e, int _id) {
                handleError(_e.getMessage(), callback);
            }

            @Override
            public void onResponse(String _response, int _id){
                handleResponse(_response, callback);
            }
        });
    }

    /**
     * Only headers and a body are set here; params are not sent.
     */
    private void postString(final Context context, String url, String jsonBody, Map<String, String> headers, boolean showLoading, final JsonCallback callback){
        if (showLoading) {
            showLoading(context);
        }
        PostStringRequestBuilder postRequestBuilder = NetClient.postString().url(url).tag(url);
        if (headers != null && headers.size() > 0){
            for (Map.Entry<String, String> stringStringEntry : headers.entrySet()) {
                postRequestBuilder.addHeader(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
        }
        String content = jsonBody;
        if (TextUtils.isEmpty(jsonBody)) {
            content = "{}";
        }
        postRequestBuilder.content(content).build();
        postRequestBuilder.build().execute(new RequestCallback() {
            @Override
            public void onError(okhttp3.Call _call, Exception _e, int _id) {
                handleError(_e.getMessage(), callback);
            }

            @Override
            public void onResponse(String _response, int _id){
                handleResponse(_response, callback);
            }
        });
    }

    /**
     * Params become form fields and no JSON body is set.
     */
    private void postForm(final Context context, String url, Map<String, String> params, Map<String, String> headers, boolean showLoading, final JsonCallback callback) {
        if (showLoading) {
            showLoading(context);
        }
        FormRequestBuilder formRequestBuilder = NetClient.post().url(url).tag(url);
        if (headers != null && headers.size() > 0){
            for (Map.Entry<String, String> stringStringEntry : headers.entrySet()) {
                formRequestBuilder.addHeader(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
        }
        if (params != null && params.size() > 0){
            for (Map.Entry<String, String> stringStringEntry : params.entrySet()) {
                formRequestBuilder.addParam(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
        }
        formRequestBuilder.build().execute(new RequestCallback() {
            @Override
            public void onError(okhttp3.Call _call, Exception _e, int _id) {
                handleError(_e.getMessage(), callback);
            }

            @Override
            public void onResponse(String _response, int _id){
                handleResponse(_response, callback);
            }
        });
    }

    /**
     * A null message becomes "", so onFailure always receives a non-null string. When there is no
     * callback, only the dialog is closed.
     */
    private void handleError(String message, JsonCallback jsonCallback) {
        dismissLoading();
        if (jsonCallback != null) {
            if (message == null) {
                message = "";
            }
            jsonCallback.onFailure(message);
        }
    }

    public HttpRequester setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * The map reference itself is stored, so changes the caller makes before execute() are
     * included in the request.
     */
    public HttpRequester setParams(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public HttpRequester setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public HttpRequester setJsonBody(String jsonBody) {
        this.jsonBody = jsonBody;
        return this;
    }

    public HttpRequester setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
        return this;
    }

    /**
     * Each call sends a new request built from the current field values, so the same requester can
     * be executed again after its setters change.
     */
    public void execute(JsonCallback callback){
        if (httpMethod == HttpHelper.HttpMethod.get) {
            this.getRequest(context, url, params, headers, showLoading, callback);
        } else if (httpMethod == HttpHelper.HttpMethod.postString) {
            this.postJsonBody(context, url, jsonBody, headers, showLoading, callback);
        } else if (httpMethod == HttpHelper.HttpMethod.put) {
            this.putJson(context, url, jsonBody, params, headers, showLoading, callback);
        } else if (httpMethod == HttpHelper.HttpMethod.delete) {
            this.deleteJson(context, url, jsonBody, params, headers, showLoading, callback);
        } else {
            this.postForm(context, url, params, headers, showLoading, callback);
        }
    }
}

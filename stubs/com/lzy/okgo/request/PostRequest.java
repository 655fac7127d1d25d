/*
 * Stand-in for OkGo's com.lzy.okgo.request.PostRequest (OkGo is not served here): builds the POST
 * and runs it through OkHttp 3. The body is, in this order: the RequestBody given to upRequestBody,
 * the JSON given to upJson, a multipart form of the file params (field name = the params key), or
 * an empty form.
 */
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class PostRequest<T> {
    private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");

    private final String url;
    private final Request.Builder builder;
    private Object tag;
    private RequestBody requestBody;
    private JSONObject json;
    private HttpParams params;
    private boolean multipart;

    public PostRequest(String url) {
        this.url = url;
        this.builder = new Request.Builder();
    }

    public PostRequest<T> tag(Object tag) {
        this.tag = tag;
        return this;
    }

    /** A null value leaves the header out. */
    public PostRequest<T> headers(String key, String value) {
        if (value != null) {
            builder.header(key, value);
        }
        return this;
    }

    public PostRequest<T> upJson(JSONObject json) {
        this.json = json;
        return this;
    }

    /** null: no body of its own (see the class comment). */
    public PostRequest<T> upRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    public PostRequest<T> params(HttpParams params) {
        this.params = params;
        return this;
    }

    public PostRequest<T> isMultipart(boolean multipart) {
        this.multipart = multipart;
        return this;
    }

    private RequestBody body() {
        if (requestBody != null) {
            return requestBody;
        }
        if (json != null) {
            return RequestBody.create(JSON, json.toString());
        }
        if (params != null && (multipart || !params.fileParams.isEmpty())) {
            MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, List<File>> entry : params.fileParams.entrySet()) {
                for (File file : entry.getValue()) {
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    form.addFormDataPart(entry.getKey(), file.getName(),
                            RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), file));
                }
            }
            return form.build();
        }
        return new FormBody.Builder().build();
    }

    /**
     * Sends the request. The callback runs on the main thread: onSuccess for a 2xx reply, onError
     * otherwise, then onFinish. A request cancelled through OkGo.cancelTag calls back nothing.
     */
    @SuppressWarnings("unchecked")
    public void execute(final Callback<T> callback) {
        final OkGo okGo = OkGo.getInstance();
        Call call = okGo.getOkHttpClient().newCall(builder.url(url).post(body()).build());
        okGo.addCall(tag, call);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled()) {
                    deliver(call, callback, false, new Response<T>(null, -1, e.toString(), e));
                }
                okGo.removeCall(tag, call);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                String text;
                try (ResponseBody body = response.body()) {
                    text = body == null ? null : body.string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                if (!call.isCanceled()) {
                    boolean ok = response.isSuccessful();
                    if (!ok && text != null && text.isEmpty()) {
                        text = null;
                    }
                    deliver(call, callback, ok, new Response<T>((T) text, response.code(), response.message(), null));
                }
                // Removed once its callback is queued on the main thread, so no running call means nothing is on its way.
                okGo.removeCall(tag, call);
            }
        });
    }

    private static <T> void deliver(final Call call, final Callback<T> callback, final boolean success,
                                    final Response<T> response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (call.isCanceled()) {
                    return;
                }
                if (success) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response);
                }
                callback.onFinish();
            }
        });
    }
}

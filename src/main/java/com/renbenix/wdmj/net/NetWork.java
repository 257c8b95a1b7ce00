/*
 * Sends the health services' HTTP requests on one shared OkHttp client and hands each reply to the
 * caller's NetCallBack, which is a Handler. Each public entry point first rewrites its URL through
 * route, then builds a GET, a form or multipart body, or a JSON body, and passes the request to
 * send. send enqueues the call, so the reply comes on an OkHttp thread and reaches the caller only
 * as a Message posted to that Handler. A URL that cannot be routed, a transport failure or a body
 * that cannot be read all end in fail, with what 1000.
 */
package com.renbenix.wdmj.net;

import android.os.Message;

import com.google.gson.Gson;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.util.PreferenceUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP for the health services. Every request goes to the configured health host (preference "health_host",
 * else string R.string.health_host) with the path and query of the URL it is given; the reply reaches the
 * NetCallBack as a Message whose what is the HTTP status and obj the body text, or what 1000 when the
 * request failed.
 */
public class NetWork {

    /**
     * One static client for all requests, so every call shares its connection pool. A connect that
     * takes more than 10 s, or a read that stalls more than 20 s, ends in onFailure and so in what
     * 1000.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    /**
     * Content type of the JSON post. The JPEG type below labels the uploaded file whatever its
     * real format is.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType JPEG = MediaType.parse("image/jpeg");

    /**
     * The parameters are added after routing, so they join any query that the given URL already
     * had; they do not replace it. OkHttp encodes each name and value.
     */
    public static void doGet(String url, Map<String, String> params, NetCallBack netCallBack) {
        HttpUrl httpUrl = route(url);
        if (httpUrl == null) {
            fail(netCallBack);
            return;
        }
        // With a null map, the routed URL is sent as it is.
        if (params != null) {
            HttpUrl.Builder builder = httpUrl.newBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            httpUrl = builder.build();
        }
        send(new Request.Builder().url(httpUrl).get().build(), netCallBack);
    }

    /** A form post; with a file, a multipart post whose part "file" is the (JPEG) file. */
    public static void doPost(String url, Map<String, String> form, File file, NetCallBack netCallBack) {
        HttpUrl httpUrl = route(url);
        if (httpUrl == null) {
            fail(netCallBack);
            return;
        }
        RequestBody body;
        // A file switches the body to multipart. The form fields go first as text parts, then the
        // file. In both branches a null value is sent as an empty string, not left out.
        if (file != null) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (form != null) {
                for (Map.Entry<String, String> entry : form.entrySet()) {
                    builder.addFormDataPart(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
            }
            // The part is always named "file" and uses the file's own name as its filename.
            builder.addFormDataPart("file", file.getName(), RequestBody.create(JPEG, file));
            body = builder.build();
        } else {
            // With no file the body is URL-encoded. A null or empty map gives an empty form body,
            // but the request is still a POST.
            FormBody.Builder builder = new FormBody.Builder();
            if (form != null) {
                for (Map.Entry<String, String> entry : form.entrySet()) {
                    builder.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
            }
            body = builder.build();
        }
        send(new Request.Builder().url(httpUrl).post(body).build(), netCallBack);
    }

    /** A post whose body is the map as JSON (it may hold lists of beans). */
    public static void doPost(String url, Map map, NetCallBack netCallBack) {
        HttpUrl httpUrl = route(url);
        if (httpUrl == null) {
            fail(netCallBack);
            return;
        }
        // The map is serialized as a raw Map by a new Gson on each call. A null map becomes the
        // JSON text "null".
        String json = new Gson().toJson(map);
        send(new Request.Builder().url(httpUrl).post(RequestBody.create(JSON, json)).build(), netCallBack);
    }

    /** The URL with its origin (scheme, host, port) replaced by the configured health host. */
    static HttpUrl route(String url) {
        if (url == null) {
            return null;
        }
        // The preference wins when it is set. A missing, empty or blank value falls back to the
        // resource string.
        String base = PreferenceUtil.getInstance().getString("health_host", "");
        if (base == null || base.trim().equals("")) {
            base = StringResolver.getString(R.string.health_host);
        }
        base = base.trim();
        // At most one trailing slash is removed, so the slash that begins the kept path is not
        // doubled.
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String rest = url;
        // Text with no "://" is taken as a path and appended to the base as it is, so it must
        // begin with "/". A full URL with no slash after its host keeps only "/".
        int scheme = url.indexOf("://");
        if (scheme >= 0) {
            int slash = url.indexOf('/', scheme + 3);
            rest = slash < 0 ? "/" : url.substring(slash);
        }
        return HttpUrl.parse(base + rest);
    }

    /**
     * The callbacks run on OkHttp's thread. Posting a Message moves the result onto the looper of
     * the NetCallBack.
     */
    private static void send(Request request, final NetCallBack netCallBack) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(netCallBack);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The whole body is read as a string. Non-2xx replies are delivered too, with
                    // their status as what, so callers must check what themselves.
                    String text = response.body() == null ? "" : response.body().string();
                    if (netCallBack != null) {
                        // With a null callback the reply is dropped, but the finally block below
                        // still closes the response.
                        Message.obtain(netCallBack, response.code(), text).sendToTarget();
                    }
                } catch (IOException e) {
                    fail(netCallBack);
                } finally {
                    // Closing in finally releases the connection on every path, including a failed
                    // read.
                    response.close();
                }
            }
        });
    }

    /**
     * 1000 lies outside the three-digit HTTP status range, so a handler can tell a transport
     * failure from any server status.
     */
    private static void fail(NetCallBack netCallBack) {
        if (netCallBack != null) {
            netCallBack.sendEmptyMessage(1000);
        }
    }
}

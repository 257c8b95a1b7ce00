package com.obtenix.qmsdk.common.util;

import android.os.Message;

import com.renbenix.common.c2s.Result;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.JsonUtils;
import com.obtenix.qmsdk.handler.ResultHandler;
import com.obtenix.qmsdk.net.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads any file (e.g. a voice clip) as multipart field "file" within the cookie session; the
 * reply is a Result whose data holds {"url":...}. The handler gets what = HTTP code, obj = Result,
 * like Utilities.uploadFile.
 */
public class UpLoadUtil {
    public static final String UPLOAD_URL = "/app/user/uploadfile";

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .cookieJar(new CookieJar() {
                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                    Map<String, Object> map = HostInterfaceManager.getHostApplicationItf().getGlobalMap();
                    map.put("PREF_COOKIES", Utilities.mergeCookies(map.get("PREF_COOKIES"), cookies));
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    Object cookies = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("PREF_COOKIES");
                    return cookies != null ? Utilities.matchingCookies((List<Cookie>) cookies, url) : new ArrayList<Cookie>();
                }
            })
            .build();

    public static void uploadFile(File file, final ResultHandler handler) {
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), fileBody)
                .build();
        Request request = new Request.Builder()
                .url(Utilities.getIPAddress() + UPLOAD_URL)
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HostInterfaceManager.getHostApplicationItf().addlog("uploadFile:" + e.getMessage());
                handler.sendEmptyMessage(1000);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Message msg = new Message();
                try {
                    msg.obj = JsonUtils.jsonToBean(response.body().string(), Result.class);
                    msg.what = response.code();
                } catch (Exception e) {
                    HostInterfaceManager.getHostApplicationItf().addlog("uploadFile:" + e.getMessage());
                    msg.what = 1000;
                }
                handler.sendMessage(msg);
            }
        });
    }
}

/*
 * Wraps OkHttp calls to a base address plus image and click helpers. init builds two clients that
 * share one cookie list kept in the host's global map under PREF_COOKIES: a 10/60/60 s client for
 * most calls and a 5 s client for retrieveiceserver paths. doPost encrypts a JSON body with App's
 * key and iv, records the request on the handler and hands it to exeute or exeute2, which enqueue
 * it and later deliver a Message whose what is the HTTP code, or 1000 on failure. initSession
 * clears cookies and stores the new session id. Before init the clients are default OkHttpClient
 * instances, which keep no cookies.
 */
package com.obtenix.qmsdk.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.renbenix.common.bean.UserInfo;
import com.renbenix.common.c2s.InitSessionResult;
import com.renbenix.common.c2s.LoginResult;
import com.renbenix.common.c2s.Result;
import com.renbenix.plugincommon.CommonDefine;
import com.renbenix.plugincommon.FileDeliver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.CipherUtil;
import com.renbenix.util.JsonUtils;
import com.obtenix.qmsdk.QMCoreApi;
import com.obtenix.qmsdk.common.util.App;
import com.obtenix.qmsdk.handler.InitSessionBaseHandler;
import com.obtenix.qmsdk.handler.ResultHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Utilities {

    /**
     * Base for relative paths, replaced by init or setIPAddress; paths are appended as is, so they
     * must start with "/".
     */
    private static String ipAddress="http://127.0.0.1:28057";
    private static Lock lock = new ReentrantLock();
    private static Lock filelock = new ReentrantLock();

    /**
     * Starts at 0, so the first isFastDoubleClick call always returns false.
     */
    private static long lastClickTime = 0;

    public static final String COOKIE = "Cookie";
    public static final String JSESSION = "JSESSIONID=";

    /**
     * In seconds; used only by mOkHttpClient as built in init.
     */
    public static final int CONNECT_TIMEOUT = 10;
    public static final int READ_TIMEOUT = 60;
    public static final int WRITE_TIMEOUT = 60;


    static OkHttpClient mOkHttpClient = new OkHttpClient();
    static OkHttpClient mOkHttpClient1 = new OkHttpClient();

    public  static void setIPAddress(String ip){
        ipAddress = ip;
    }

    public  static String getIPAddress(){
        return ipAddress;
    }
    private static String errorMsg = "";


    /**
     * ip becomes the base for relative paths and ip_vo goes to CommonDefine.MASTERSERVER_IP; both
     * clients are rebuilt, so calls already enqueued keep the old ones.
     */
    public static void init(String ip, String ip_vo) {
        ipAddress=ip;
        CommonDefine.MASTERSERVER_IP= ip_vo;
        mOkHttpClient = new OkHttpClient()
                .newBuilder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        // Cookies from the latest response replace stored ones with the same name,
                        // domain and path; the others are kept.
                        Map<String, Object> map = HostInterfaceManager.getHostApplicationItf().getGlobalMap();
                        map.put("PREF_COOKIES", mergeCookies(map.get("PREF_COOKIES"), cookies));
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        Map<String, Object> map = HostInterfaceManager.getHostApplicationItf().getGlobalMap();
                        Object object = map.get("PREF_COOKIES");
                        List<Cookie> cookies = object != null ? (List<Cookie>) object : null;
                        // Only stored cookies that match the url are sent. With nothing stored, an
                        // empty list is returned, so no Cookie header is sent.
                        return cookies != null ? matchingCookies(cookies, url) : new ArrayList<Cookie>();
                    }
                })
                .build();
        // Same cookie store as mOkHttpClient, so a session cookie set by one is sent by the other.
        mOkHttpClient1 = new OkHttpClient()
                .newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        Map<String, Object> map = HostInterfaceManager.getHostApplicationItf().getGlobalMap();
                        map.put("PREF_COOKIES", mergeCookies(map.get("PREF_COOKIES"), cookies));
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        Map<String, Object> map = HostInterfaceManager.getHostApplicationItf().getGlobalMap();
                        Object object = map.get("PREF_COOKIES");
                        List<Cookie> cookies = object != null ? (List<Cookie>) object : null;
                        return cookies != null ? matchingCookies(cookies, url) : new ArrayList<Cookie>();
                    }
                })
                .build();
    }

    /**
     * lastClickTime moves only on a false result. Calls at 1000, 1300 and 1600 ms: 1300 is 300 ms
     * after 1000 and returns true, then 1600 is 600 ms after 1000 and returns false.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (timeD < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }



    /**
     * A stored cookie is dropped when any new cookie has the same name, domain and path; survivors
     * keep their order and the new ones follow. Stored [A on /, B on /] with new [A' on /] gives
     * [B, A']; an A on /x would survive. Null stored yields just the new cookies.
     */
    public static List<Cookie> mergeCookies(Object stored, List<Cookie> cookies) {
        List<Cookie> merged = new ArrayList<Cookie>();
        if (stored != null) {
            for (Cookie old : (List<Cookie>) stored) {
                boolean replaced = false;
                for (Cookie c : cookies) {
                    if (c.name().equals(old.name()) && c.domain().equals(old.domain()) && c.path().equals(old.path())) replaced = true;
                }
                if (!replaced) merged.add(old);
            }
        }
        merged.addAll(cookies);
        return merged;
    }

    /**
     * Cookie.matches checks domain, path and the secure flag against the url; the result is a
     * fresh list, empty when nothing matches.
     */
    public static List<Cookie> matchingCookies(List<Cookie> cookies, HttpUrl url) {
        List<Cookie> matching = new ArrayList<Cookie>();
        for (Cookie c : cookies) {
            if (c.matches(url)) matching.add(c);
        }
        return matching;
    }

    /**
     * The stamp has one-second resolution, so two saves in the same second write the same file and
     * the later one wins. JPEG quality 100. Only the stamp is returned, and callers rebuild the
     * path from it; on IOException the trace is printed and the stamp is still returned.
     */
    public static String saveBitmapFile(Bitmap bitmap){
        String timeStamp= new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        File file=new File(Environment.getExternalStorageDirectory()+"/"+ QMCoreApi.parentFileName+"/uploadtemp/"+timeStamp+".jpg");//将要保存图片的路径
        if(!file.getParentFile().exists()){
            file.getParentFile().mkdirs();
        }
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch ( IOException e) {
            e.printStackTrace();
        }
        return timeStamp;
    }
    /**
     * The form part is named file with the stamp as its file name, without .jpg. The Message what
     * is the HTTP code with the parsed Result, 1000 with a null obj if reading or parsing throws,
     * and 0 with "" on network failure. Callbacks run on an OkHttp thread; the Handler moves the
     * message to its own looper.
     */
    public static void uploadFile(Bitmap bitmap, final Handler handler, String path) {
        String timeStamp= saveBitmapFile(bitmap);
        File file=new File(Environment.getExternalStorageDirectory()+"/"+ QMCoreApi.parentFileName+"/uploadtemp/"+timeStamp+".jpg");//将要保存图片的路径
        //定义上传的内容类型
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        //创建RequestBody，设置类型等
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", timeStamp, fileBody)
                .build();
        //创建请求
        Request request = new Request.Builder()
                .url(ipAddress+path)
                .post(requestBody)
                .build();

        //执行请求
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HostInterfaceManager.getHostApplicationItf().addlog("uploadFile:"+(e==null?"null":e.getMessage()));
                Message msg = new Message();
                msg.obj = "";
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Message msg = new Message();
                try {
                    String jsonStr = response.body().string();
                    Result bsResult = JsonUtils.jsonToBean(jsonStr, Result.class);
                    msg.obj = bsResult;
                    msg.what=response.code();
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = 1000;
                }
                handler.sendMessage(msg);
            }

        });
    }

    // 根据rul获取远程图片
    public static void getBitmapFromURL(final String f, final Handler handler, BitmapFactory.Options options) {
        //创建请求
        Request request = new Request.Builder()
                .get()
                .url("http://"+HostInterfaceManager.getHostApplicationItf().get_me().getImage_server_ip()+f)
                .build();
        //执行请求
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Message msg = new Message();
                msg.obj = null;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()){
                    Bitmap resizeBmp=null;
                    resizeBmp = Utilities.Bytes2Bimap(response.body().bytes());
                    Message msg = new Message();
                    FileDeliver file = new FileDeliver();
                    file.setUrl(f);
                    file.setFile(resizeBmp);
                    msg.obj = file;
                    handler.sendMessage(msg);
                }
                else
                {
                    Message msg = new Message();
                    msg.obj = null;
                    handler.sendMessage(msg);
                }
            }
        });
    }
    //byte转成Bitmap
    public static Bitmap Bytes2Bimap(byte[] b) {
        if (b.length != 0) {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        }
        else {
            return null;
        }
    }
    /**
     * Cookies are cleared first, so /app/init goes out with none and the session cookie in its
     * reply becomes the only stored one. If building the request throws, the trace is printed and
     * the handler hears nothing.
     */
    public static void initSession(String init_info, final InitSessionBaseHandler handler){
        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("init_info", init_info)
                    .build();
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("PREF_COOKIES");
             exeute(true,ipAddress+"/app/init", formBody, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * A null formBody sends a GET, otherwise a POST. The call is asynchronous, so "exeute finish"
     * is logged right after enqueueing, before any response.
     */
    private static void exeute(final boolean isInitSession, String url, RequestBody formBody, final ResultHandler resultHandler) {
        try {
            Request request =null;
            if (formBody == null) {
                //GET请求
                request = new Request.Builder()
                        .url(url)
                        .build();
            } else {
                //POST请求
                request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();
            }

            HostInterfaceManager.getHostApplicationItf().addlog("enter exeute:"+url);
            mOkHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                //请求失败
                public void onFailure(Call call, IOException e) {
                    Log.e("sub", "mOkHttpClient Fail" + e.getMessage());
                    sendMessage(1000,null, resultHandler);
                }

                @Override
                //请求成功
                public void onResponse(Call call, Response response) {
                    try {

                        String body = response.body().string();
                        String url = call.request().url().uri().toString();
                        Log.i("main", url);

                        // For the init call the data is decrypted with App's key and iv unless
                        // empty, and its session id stored in App.
                        Result result = JsonUtils.jsonToBean(body, Result.class);
                        if (isInitSession) {
                            String data=result.getData();
                            data = TextUtils.isEmpty(data)?data : CipherUtil.getDataFromAES(data, App.getInst().getKey(), App.getInst().getIv());
                            InitSessionResult initSessionResult = JsonUtils.jsonToBean(data, InitSessionResult.class);
                            App.getInst().setSessionid(initSessionResult.getSessionId());
                        }
                        else if(null!=resultHandler && resultHandler.getUrl().equals("/app/login") && result.getRetCode()==1){
                            try {
                            String data=result.getData();
                            data = !TextUtils.isEmpty(data)? CipherUtil.getDataFromAES(data, App.getInst().getKey(), App.getInst().getIv()) : data;
                            LoginResult r = JsonUtils.jsonToBean(data, LoginResult.class);
                            App.getInst().setSessionid(r.getSessionid());
                            HostInterfaceManager.getHostApplicationItf().set_me((UserInfo) r.getUser().get(0));
                            }catch (Exception e2){
                                ResultHandler.retryLoginFlag=false;
                            }
                        }
                        // The HTTP code goes out even for non-2xx replies whose body parses;
                        // anything thrown above, decryption included, yields 1000 with a null
                        // Result.
                        sendMessage(response.code(),result, resultHandler);
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendMessage(1000,null, resultHandler);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        HostInterfaceManager.getHostApplicationItf().addlog("exeute finish");
    }

    /**
     * With a null handler nothing is sent; each call uses a new Message.
     */
    private static void sendMessage(int what,Result result, Handler handler) {
        if (handler != null) {
            Message msg = new Message();
            msg.obj = result;
            msg.what = what;
            handler.sendMessage(msg);
        }
    }


    /**
     * A zero-length array used only as a monitor; it serializes encryption and enqueueing in
     * doPost, not the network round trips.
     */
    private static final int[] postLock=new int[0];
    /**
     * A body is built only when key and postObj are both non-null. If encryption throws, formBody
     * stays null and exeute sends a GET to the same url.
     */
    public static void doPost(String url, String key, Object postObj, final ResultHandler handler) {
        synchronized (postLock) {
            RequestBody formBody = null;
            if (null != key && null != postObj) {
                try {
                    String body = null;
                    body = JsonUtils.objectToJson(postObj);
                    Log.i("QMSDK","url:"+url+" key:"+key);
                    String secretData = CipherUtil.makeAESBlock(body, App.getInst().getKey(), App.getInst().getIv());
                    formBody = new FormBody.Builder().add(key, secretData).build();
                } catch (Exception e) {
                    e.printStackTrace();
                    formBody = null;
                }
            }
            // The url is stored as given, usually relative, which is what the /app/login check in
            // exeute compares.
            if (null != handler) {
                handler.setKey(key);
                handler.setUrl(url);
                handler.setObj(postObj);
            }
            // An absolute url (the push server's) is used as given. A "retrieveiceserver" path goes
            // through the 5 s client, and every other path is prefixed with ipAddress.
            if (null!=url && url.startsWith("http://")) exeute(false, url, formBody, handler);
            else if(null!=url && url.contains("retrieveiceserver"))exeute2(false, ipAddress+url, formBody, handler);
            else exeute(false, ipAddress+url, formBody, handler);
        }
    }
    /**
     * Same flow as exeute but on mOkHttpClient1 with 5 s timeouts; doPost routes retrieveiceserver
     * paths here, always passing false for isInitSession.
     */
    private static void exeute2(final boolean isInitSession, String url, RequestBody formBody, final ResultHandler resultHandler) {
        try {
            Request request =null;
            if (formBody == null) {
                //GET请求
                request = new Request.Builder()
                        .url(url)
                        .build();
            } else {
                //POST请求
                request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();
            }

            HostInterfaceManager.getHostApplicationItf().addlog("enter exeute:"+url);
            mOkHttpClient1.newCall(request).enqueue(new Callback() {
                @Override
                //请求失败
                public void onFailure(Call call, IOException e) {
                    Log.e("sub", "mOkHttpClient Fail" + e.getMessage());
                    sendMessage(1000,null, resultHandler);
                }

                @Override
                //请求成功
                public void onResponse(Call call, Response response) {
                    try {

                        String body = response.body().string();
                        String url = call.request().url().uri().toString();
                        Log.i("main", url);

                        Result result = JsonUtils.jsonToBean(body, Result.class);
                        if (isInitSession) {
                            String data=result.getData();
                            data = TextUtils.isEmpty(data)?data : CipherUtil.getDataFromAES(data, App.getInst().getKey(), App.getInst().getIv());
                            InitSessionResult initSessionResult = JsonUtils.jsonToBean(data, InitSessionResult.class);
                            App.getInst().setSessionid(initSessionResult.getSessionId());
                        }
                        else if(null!=resultHandler && resultHandler.getUrl().equals("/app/login") && result.getRetCode()==1){
                            try {
                                String data=result.getData();
                                data = !TextUtils.isEmpty(data)? CipherUtil.getDataFromAES(data, App.getInst().getKey(), App.getInst().getIv()) : data;
                                LoginResult r = JsonUtils.jsonToBean(data, LoginResult.class);
                                App.getInst().setSessionid(r.getSessionid());
                                HostInterfaceManager.getHostApplicationItf().set_me((UserInfo) r.getUser().get(0));
                            }catch (Exception e2){
                                ResultHandler.retryLoginFlag=false;
                            }
                        }
                        sendMessage(response.code(),result, resultHandler);
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendMessage(1000,null, resultHandler);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        HostInterfaceManager.getHostApplicationItf().addlog("exeute finish");
    }
}

/*
 * Base Android Handler that turns a network reply into a callback and reacts to session-level
 * result codes. For what 200, handleMessage reads message.obj as a Result, AES-decrypts retcode 1
 * data with the app key and IV, and passes it to processMessage. Every other outcome goes to
 * onError, with some codes first logging the user out. Retcode 3 starts a shared retry: requests
 * wait in a static list, one re-login runs through InitSessionBaseHandler and /app/login, and then
 * each waiting request is sent again or its handler gets the error. The static timestamps and list
 * are shared by all instances, while url, key and obj describe one instance's request.
 */
package com.obtenix.qmsdk.handler;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.renbenix.common.IceServer;
import com.renbenix.common.c2s.IceServerInfo;
import com.renbenix.common.c2s.LoginInfo;
import com.renbenix.common.c2s.Result;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.util.CipherUtil;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.util.Tea;
import com.obtenix.qmsdk.QMCoreApi;
import com.obtenix.qmsdk.common.util.App;
import com.obtenix.qmsdk.common.util.UpLoadUtil;
import com.obtenix.qmsdk.mqtt.MqttUtil;
import com.obtenix.qmsdk.net.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class ResultHandler extends Handler {
    /**
     * url, key and obj describe the request this handler is serving and are reused when that
     * request must be queued or resent. handleMessage nulls all three at the end of every message.
     */
    private String key;
    private Object obj;
    private String url;
    /**
     * These fields are static, so the 3000 ms window is shared by every handler. A 1000 code
     * updates the pair only when the recorded cause differs or 3000 ms have passed since the
     * recorded tick.
     */
    private static int lastToastCause = 0;
    private static long lastToastTick = 0;
    /**
     * When true, a 1000 code skips updating the shared pair, but onError is still called.
     */
    private boolean isFaultTolerant = false;//容错处理
    /**
     * Compared with retryLoginEndTime: a login that ended before this time cannot have covered the
     * request, so a code 3 for it starts a new login.
     */
    private long visitTime;//访问时间
    /**
     * A start time later than the end time means a login is in flight. Both start at 0, so at
     * first none is.
     */
    public static long retryLoginStartTime=0;//开始重新登录时间
    public static long retryLoginEndTime=0;//结束重新登录时间
    public static boolean retryLoginFlag;
    /**
     * Shared by every handler. Requests that hit code 3 while a login is pending wait here until
     * the login reply replays or fails them, and the list is then cleared.
     */
    private static List<UrlBean> retryurls = new ArrayList<>();//重新连接的接口列表

    public long getVisitTime() {
        return visitTime;
    }

    public void setVisitTime(long visitTime) {
        this.visitTime = visitTime;
    }

    /**
     * Bound to the host application's main looper, so handleMessage, processMessage and onError
     * run on the main thread.
     */
    public ResultHandler() {
        super(HostInterfaceManager.getHostApplicationItf().getApplication().getMainLooper());
        isFaultTolerant = false;
    }

    public ResultHandler(Looper looper) {
        super(looper);
        isFaultTolerant = false;
    }

    private Object saveobj;

    public Object getSaveobj() {
        return saveobj;
    }

    public void setSaveobj(Object saveobj) {
        this.saveobj = saveobj;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    public boolean isFaultTolerant() {
        return isFaultTolerant;
    }

    public void setIsFaultTolerant(boolean isFaultTolerant) {
        this.isFaultTolerant = isFaultTolerant;
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);

        // Non-200 codes are logged here with the URL. 200 replies are logged below only when the
        // retcode is not 1.
        if (message.what != 200) {
            HostInterfaceManager.getHostApplicationItf().addlog("R:" + url + ":code:" + message.what);
        }
        switch (message.what) {
            case 1000: {
                if (!isFaultTolerant) {
                    long ts = System.currentTimeMillis();
                    // Example: 1000 codes at 0 ms, 1200 ms and 3500 ms update the pair at 0 and
                    // 3500 only, because 1200 - 0 < 3000.
                    if (lastToastCause != 1000 || ts - lastToastTick >= 3000) {
                        lastToastCause = 1000;
                        lastToastTick = ts;
                    }
                }
                processError(1000);
                break;
            }
            case 200: {
                // For what 200, obj must be a Result, or the cast throws ClassCastException.
                Result result = (Result) message.obj;
                if (result.getRetCode() != 1) {
                    HostInterfaceManager.getHostApplicationItf().addlog(url + ":r:" + result.getRetCode());
                }
                String resultData = null;
                switch (result.getRetCode()) {
                    // Codes 12, 4 and 9 each clear the stored login flag and notify App before
                    // reporting. Code 9 also clears the host's user and stops the MQTT client when
                    // one exists.
                    case 12:
                        PreferenceUtil.getInstance().setIsLogin(false);
                        App.getInst().invalidpwd();
                        processError(12);
                        break;
                    case 1:
                        resultData = result.getData();

                        // Null or empty data skips decryption and is passed on unchanged.
                        if (!TextUtils.isEmpty(resultData)) {
                            resultData = CipherUtil.getDataFromAES(resultData, App.getInst().getKey(), App.getInst().getIv());
                        }

                        // For the ICE server request only, each server's username and password go
                        // through Tea.encrypt and the list is rebuilt with the URI kept.
                        // processMessage then receives JSON with those two fields transformed. A
                        // null payload here becomes error 1000.
                        if (url != null && url.equals("/app/user/retrieveiceserver")) {
                            if (resultData == null) {
                                processError(1000);
                                break;
                            }
                            IceServerInfo iceServerInfo = JsonUtils.jsonToBean(resultData, IceServerInfo.class);
                            LinkedList<IceServer> inputIceServers = iceServerInfo.getIceServers();
                            LinkedList<IceServer> outputServers = new LinkedList<IceServer>();
                            for (IceServer inputIceServer : inputIceServers) {
                                IceServer outputIceServer = new IceServer(inputIceServer.getUri(), Tea.encrypt(inputIceServer.getUsername()),
                                        Tea.encrypt(inputIceServer.password));
                                outputServers.add(outputIceServer);
                            }

                            iceServerInfo.setIceServers(outputServers);
                            resultData = JsonUtils.objectToJson(iceServerInfo);
                        }

                        processMessage(resultData);
                        break;
                    // Code 3 does not reach onError directly; judgementAndRetryLogin decides
                    // whether to queue the request, start a login or resend.
                    case 3:
                        judgementAndRetryLogin();
                        break;
                    case 4:
                        HostInterfaceManager.getHostApplicationItf().addlog("user not exit");
                        PreferenceUtil.getInstance().setIsLogin(false);
                        App.getInst().userNotExist();
                        HostInterfaceManager.getHostApplicationItf().set_me(null);
                        processError(4);
                        break;
                    // Codes 6, 7 and 8 are reported as 1000, the same as a transport failure.
                    case 6:
                        processError(1000);
                        break;
                    case 7:
                    case 8:
                        processError(1000);
                        break;
                    case 9:
                        PreferenceUtil.getInstance().setIsLogin(false);
                        HostInterfaceManager.getHostApplicationItf().set_me(null);
                        if (MqttUtil.getInst() != null) {
                            MqttUtil.getInst().finish();
                        }
                        App.getInst().bekickoff();
                        processError(9);
                        break;
                    // Code 11 and any unlisted code reach onError unchanged.
                    case 11:
                        processError(result.getRetCode());
                        break;
                    default:
                        processError(result.getRetCode());
                        break;
                }
                break;
            }
            default: {
                long ts = System.currentTimeMillis();
                if (lastToastCause != 1000 || ts - lastToastTick >= 3000) {
                    lastToastCause = 1000;
                    lastToastTick = ts;
                }
                processError(1000);
                break;
            }
        }
        // Cleared so a reused handler does not carry the last request. addreTryUrl and reSendUrl
        // take their copies before this runs.
        setKey(null);
        setObj(null);
        setUrl(null);
    }

    /**
     * 判断是否需要重新登录并加回调进集合
     */
    protected  void judgementAndRetryLogin(){
        // Example: a login starts at 5000 and ends at 5400. A request whose visitTime is 5200 and
        // later gets code 3 is resent at once, since 5400 < 5200 is false. One with visitTime 5600
        // starts another login. While the start is later than the end, every code 3 is only
        // queued.
        if (retryLoginStartTime > retryLoginEndTime) {//正在重新登录,则添加重连的接口进队列，然后等待重新登录成功
            addreTryUrl(this);
            HostInterfaceManager.getHostApplicationItf().addlog("already login,wait.");
        }else if (retryLoginEndTime < visitTime) {//登录完成,但是登录完成时间在接口请求时间之前,则添加重连的接口进队列，并请求重新登录
            HostInterfaceManager.getHostApplicationItf().addlog("retrylogin.");
            addreTryUrl(this);
            retryLogin(this);
        }else {//已登录,则请求这个接口
            HostInterfaceManager.getHostApplicationItf().addlog("already logined.");
            reSendUrl(this);
        }
    }

    /**
     * 将需要重新请求的接口加到队列中
     */
    private void addreTryUrl(ResultHandler resultHandler) {
        // Copies url, key and obj now because handleMessage nulls them on this handler straight
        // after. Both callers pass this as the handler.
        UrlBean urlBean = new UrlBean();
        urlBean.setUrl(this.url);
        urlBean.setKey(this.key);
        urlBean.setObj(this.obj);
        urlBean.setHandler(resultHandler);
        retryurls.add(urlBean);
    }

    /**
     * 使用已保存的账号信息重新登录
     */
    private void retryLogin(final ResultHandler owner) {
        // Setting the start first makes it exceed retryLoginEndTime, so other code 3 replies queue
        // instead of starting a second login. The flag ends when one of the callbacks below stamps
        // the end time.
        retryLoginStartTime = System.currentTimeMillis();
        // Receives the /app/login reply. It is built first so afterInitSession can pass it to
        // doPost.
        final ResultHandler processHandler = new ResultHandler() {
            @Override
            public void processMessage(String result) {
                retryLoginEndTime = System.currentTimeMillis();
                MqttUtil.startReconnect(false);
                // Each entry is replayed by its url tag. "upload_any" sends obj as a File through
                // UpLoadUtil, "upload_bmp" sends it as a Bitmap with key, and any other url is
                // posted with its saved key and obj. Each goes to its own handler.
                for (UrlBean bean : retryurls) {
                    if (bean.getUrl().equals("upload_any")) {
                        UpLoadUtil.uploadFile((File) bean.getObj(), bean.getHandler());
                    } else if (bean.getUrl().equals("upload_bmp")) {
                        Utilities.uploadFile((Bitmap) bean.getObj(), bean.getHandler(), bean.getKey());
                    } else
                        Utilities.doPost(bean.getUrl(), bean.getKey(), bean.getObj(), bean.getHandler());
                }
                // The list is cleared only after every entry was sent, so each queued request is
                // replayed once per successful login.
                retryurls.clear();
            }

            @Override
            public void onError(int errCode) {
                // A rejected login stamps the end time, forwards its code to every queued handler
                // and empties the list.
                retryLoginEndTime = System.currentTimeMillis();
                for (UrlBean bean : retryurls) {
                    ResultHandler resultHandler = bean.getHandler();
                    resultHandler.onError(errCode);
                }
                retryurls.clear();
            }
        };
        // The session comes first. Only its success calls afterInitSession, which builds and posts
        // the login with the stored credentials.
        InitSessionBaseHandler handler = new InitSessionBaseHandler() {

            @Override
            public void onError(int errCode) {
                // A session failure reaches every waiting handler, owner included, since it was
                // queued before retryLogin ran.
                retryLoginEndTime = System.currentTimeMillis();
                for (UrlBean bean : retryurls) {
                    ResultHandler resultHandler = bean.getHandler();
                    resultHandler.onError(errCode);
                }
                retryurls.clear();
            }

            @Override
            public void afterInitSession() {
                // Starts with login_type 2 and the stored identity as both serial and phone. The
                // branches below choose user_type and may replace the serial.
                LoginInfo loginInfo = new LoginInfo(App.getInst().getVersionName(), App.getInst().getPluginVersionName());
                loginInfo.setLogin_type(2);
                loginInfo.setDevice_serial_num(PreferenceUtil.getInstance().getIdentity());
                loginInfo.setUser_pwd(PreferenceUtil.getInstance().getPassword());
                loginInfo.setUser_tel(PreferenceUtil.getInstance().getIdentity());
                Object sdkUserOb = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("sdkUser");
                String fwstr=PreferenceUtil.getInstance().getString("IsService", "0");
                // Branch order matters: sdkUser "1" wins over IsService "1", which wins over
                // start_mode. Example: sdkUser absent, IsService "1" and ISOLDAPP "1" give
                // user_type 6, keep the identity as serial and do not call setType.
                if (null != sdkUserOb && ((String) sdkUserOb).equals("1")) {
                    loginInfo.setUser_type(5);
                    loginInfo.setDevice_serial_num(QMCoreApi.getApi_key());
                } else if(null!=fwstr&&fwstr.equals("1")){
                    loginInfo.setUser_type(7);
                    if (PreferenceUtil.getInstance()
                            .getString("ISOLDAPP", "0").equals("1")) {
                        loginInfo.setUser_type(6);
                    }
                } else {
                    // Only this branch stores a type in preferences, matching the user_type sent:
                    // 2 in device mode, with identity plus password as the serial, otherwise 7, or
                    // 1 when ISOLDAPP is "1".
                    if (PluginCommon.start_mode.equals("obtenix.device")) {
                        PreferenceUtil.getInstance().setType(2);
                        loginInfo.setDevice_serial_num(PreferenceUtil.getInstance().getIdentity()+
                                                       PreferenceUtil.getInstance().getPassword());
                        loginInfo.setUser_type(2);
                    } else {
                        PreferenceUtil.getInstance().setType(7);
                        loginInfo.setUser_type(7);
                        if (PreferenceUtil.getInstance()
                                .getString("ISOLDAPP", "0").equals("1")) {
                            PreferenceUtil.getInstance().setType(1);
                            loginInfo.setUser_type(1);
                        }
                    }
                }

                loginInfo.setDev_id(PreferenceUtil.getInstance().getDevID());

                Utilities.doPost("/app/login", "logininfo", loginInfo, processHandler);
            }
        };

        // Without a stored identity or password, no session is attempted. The end time is stamped
        // so later code 3 replies are not held in the queue, and only the owner gets error 4.
        if (PreferenceUtil.getInstance().getIdentity().isEmpty() ||
                PreferenceUtil.getInstance().getPassword().isEmpty()) {
            retryLoginEndTime = System.currentTimeMillis();
            HostInterfaceManager.getHostApplicationItf().addlog("user info not exist!");
            owner.onError(4);
        } else {
            handler.initSession();
        }
    }

    /**
     * Used when a login that finished after this request was made already covers it, so the same
     * request goes again to the same handler without a new login.
     */
    private void reSendUrl(final ResultHandler owner) {
        // Resends with this handler's fields, which are still set because handleMessage clears
        // them only afterwards; posted so doPost sets them again after that clearing.
        final String u = url, k = key; final Object o = obj;
        post(new Runnable() { public void run() { Utilities.doPost(u, k, o, owner); } });
    }
    /**
     * Receives the decrypted data of a retcode 1 reply, which may be null or empty. It runs on
     * this handler's looper.
     */
    public abstract void processMessage(String result);


    /**
     * Receives 1000 for transport failures and for retcodes 6, 7 and 8, and the retcode itself
     * otherwise. The retry flow also calls it with a session or login error code, or with 4 when
     * no credentials are stored.
     */
    public abstract void onError(int errCode);


    private void processError(int errCode) {
        onError(errCode);
    }

    /**
     * 实体类
     */
    public class UrlBean {
        /**
         * Snapshot of one queued request. url also acts as a tag: "upload_any" and "upload_bmp"
         * select upload paths instead of a POST. As a non-static inner class, each instance also
         * refers to the ResultHandler that created it.
         */
        private String url;
        private String key;
        private Object obj;
        private ResultHandler handler;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public Object getObj() {
            return obj;
        }

        public void setObj(Object obj) {
            this.obj = obj;
        }

        public ResultHandler getHandler() {
            return handler;
        }

        public void setHandler(ResultHandler handler) {
            this.handler = handler;
        }
    }
}

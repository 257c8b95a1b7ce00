/*
 * Connects the host application's network interface to the plugin's HTTP, MQTT and file-transfer
 * helpers. The login and registration methods first run an InitSessionBaseHandler session setup,
 * or start one after a session error. They then build a LoginInfo, RegistInfo or PhoneNum body and
 * post it through Utilities.doPost with a ResultHandler. Each ResultHandler turns a reply into a
 * message for the caller's ResultCallback or Handler: what 1, with the reply text in obj on
 * success, or an empty message whose what is the error code. After a successful login the MQTT
 * client subscribes to the user's own topic, and a reconnect starts when it is not connected. The
 * identity and password that login stores in PreferenceUtil are the values fast_login and
 * fast_regist later read back.
 */
package com.obtenix.qmsdk.plugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.compat.throwable.trace.internal.helper.util.ErrorLogger;
import com.renbenix.common.Notification;
import com.renbenix.common.c2s.LoginInfo;
import com.renbenix.common.c2s.PhoneNum;
import com.renbenix.common.c2s.RegistInfo;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.HostNetItf;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.PreferenceUtil;
import com.obtenix.qmsdk.QMCoreApi;
import com.obtenix.qmsdk.common.util.App;
import com.obtenix.qmsdk.common.util.UpLoadUtil;
import com.obtenix.qmsdk.handler.InitSessionBaseHandler;
import com.obtenix.qmsdk.handler.ResultHandler;
import com.obtenix.qmsdk.mqtt.MqttUtil;
import com.obtenix.qmsdk.net.C2CMessageUtil;
import com.obtenix.qmsdk.net.DownloadUtil;
import com.obtenix.qmsdk.net.Utilities;
import com.obtenix.qmsdk.notification.NotificationService;

import java.io.File;

/**
 * Holds no instance state; every call builds fresh handlers, so calls share only the preference
 * store and the App, MqttUtil and NotificationService singletons.
 */
public class HostNetImp implements HostNetItf {
  /**
   * Sent as the PhoneNum type by get_verifycode when the host's global map marks an SDK user;
   * every other verify or reset request sends "1".
   */
  public static final String REGIST_TYPE_SDK_PHONE = "SDK USER";

  /**
   * Full login with the given credentials and login type 1. The identity, password and logged-in
   * flag are stored only in the success path, so a rejected attempt leaves the stored values as
   * they were. The callback gets 1 on success, or the session or server error code.
   */
  @Override
  public void login(final String username, final String password, final ResultCallback handler) {
    ResultHandler resultHandler = new ResultHandler() {
      @Override
      public void processMessage(String data) {
        Log.d("main", "login:" + data);
        PreferenceUtil.getInstance().setIdentity(username);
        PreferenceUtil.getInstance().setPassword(password);
        PreferenceUtil.getInstance().setIsLogin(true);
        // Reconnects only when the MQTT client reports it is not connected, and sets user_online
        // to 1 before startReconnect is called.
        if(MqttUtil.getInstance(HostInterfaceManager.getHostApplicationItf().getApplication()).isConnected() == false){
          App.getInst().getUserMe().setUser_online(1);
          MqttUtil.startReconnect(false);
        }
        // Subscribes to the topic App's current user record gives for messages addressed to this
        // user; this runs whether or not a reconnect was started just above.
        MqttUtil.getInstance(HostInterfaceManager.getHostApplicationItf().getApplication()).subscribe(App.getInst().getUserMe().getTopic_tome());
        handler.sendEmptyMessage(1);
      }

      @Override
      public void onError(int error) {
        handler.sendEmptyMessage(error);
      }
    };
    InitSessionBaseHandler initSessionBaseHandler = new InitSessionBaseHandler(){
      @Override
      public void onError(int error) {
        handler.sendEmptyMessage(error);
      }

      @Override
      public void afterInitSession() {
        // The two version names go into the constructor; login type, credentials and device id are
        // set next, and the user type is chosen below.
        LoginInfo loginInfo = new LoginInfo(App.getInst().getVersionName(),App.getInst().getPluginVersionName());
        loginInfo.setLogin_type(1);
        loginInfo.setUser_pwd(password);
        loginInfo.setUser_tel(username);
        loginInfo.setDev_id(PreferenceUtil.getInstance().getDevID());
        // User type rules: sdkUser "1" in the global map gives 5, with the API key as device
        // serial. Otherwise IsService "1" gives 7, or 6 when ISOLDAPP is "1". Otherwise it is 7,
        // or 1 when ISOLDAPP is "1". For example, a non-SDK, non-service install with ISOLDAPP "1"
        // posts user type 1.
        Object type = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("sdkUser");
        String isservice = PreferenceUtil.getInstance().getString("IsService","0");
        if(type != null && ((String) type).equals("1")){
          loginInfo.setUser_type(5);
          loginInfo.setDevice_serial_num(QMCoreApi.getApi_key());
        }else if(isservice != null && isservice.equals("1")){
          loginInfo.setUser_type(7);
          String old = PreferenceUtil.getInstance().getString("ISOLDAPP","0");
          if(old.equals("1"))
            loginInfo.setUser_type(6);
        }else {
          loginInfo.setUser_type(7);
          String old = PreferenceUtil.getInstance().getString("ISOLDAPP","0");
          if(old.equals("1"))
            loginInfo.setUser_type(1);
        }
        Utilities.doPost("/app/login", "logininfo", loginInfo, resultHandler);
      }
    };
    HostInterfaceManager.getHostApplicationItf().addlog("login");
    // The login POST is never sent from here; it goes out only from afterInitSession once the
    // session setup completes, and a setup failure reaches the callback through onError instead.
    initSessionBaseHandler.initSession();
  }

  /**
   * Same flow and user type rules as login but with login type 2. The success path stores identity
   * and password without setting the logged-in flag, and it subscribes before checking the MQTT
   * connection rather than after.
   */
  public void autologin(final String username, final String password, final ResultCallback handler) {
    ResultHandler resultHandler = new ResultHandler() {
      @Override
      public void processMessage(String data) {
        Log.d("main", "autologin:" + data);
        PreferenceUtil.getInstance().setIdentity(username);
        PreferenceUtil.getInstance().setPassword(password);
        MqttUtil.getInstance(HostInterfaceManager.getHostApplicationItf().getApplication()).subscribe(App.getInst().getUserMe().getTopic_tome());
        if(MqttUtil.getInstance(HostInterfaceManager.getHostApplicationItf().getApplication()).isConnected() == false){
          App.getInst().getUserMe().setUser_online(1);
          MqttUtil.startReconnect(false);
        }
        handler.sendEmptyMessage(1);
      }

      @Override
      public void onError(int error) {
        handler.sendEmptyMessage(error);
      }
    };
    InitSessionBaseHandler initSessionBaseHandler = new InitSessionBaseHandler(){
      @Override
      public void onError(int error) {
        handler.sendEmptyMessage(error);
      }

      @Override
      public void afterInitSession() {
        LoginInfo loginInfo = new LoginInfo(App.getInst().getVersionName(),App.getInst().getPluginVersionName());
        loginInfo.setLogin_type(2);
        loginInfo.setUser_pwd(password);
        loginInfo.setUser_tel(username);
        loginInfo.setDev_id(PreferenceUtil.getInstance().getDevID());
        Object type = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("sdkUser");
        String isservice = PreferenceUtil.getInstance().getString("IsService","0");
        if(type != null && ((String) type).equals("1")){
          loginInfo.setUser_type(5);
          loginInfo.setDevice_serial_num(QMCoreApi.getApi_key());
        }else if(isservice != null && isservice.equals("1")){
          loginInfo.setUser_type(7);
          String old = PreferenceUtil.getInstance().getString("ISOLDAPP","0");
          if(old.equals("1"))
            loginInfo.setUser_type(6);
        }else {
          loginInfo.setUser_type(7);
          String old = PreferenceUtil.getInstance().getString("ISOLDAPP","0");
          if(old.equals("1"))
            loginInfo.setUser_type(1);
        }
        Utilities.doPost("/app/login", "logininfo", loginInfo, resultHandler);
      }
    };
    HostInterfaceManager.getHostApplicationItf().addlog("login");
    initSessionBaseHandler.initSession();
  }

  /**
   * Generic command post to path cmd under the given service name. With a callback, its
   * fault-tolerance flag and the request start time are copied onto the handler. With a null
   * callback the handler is dropped, and the request goes out with no reply handling. Any
   * exception thrown while building or posting is only logged and never reaches the caller.
   */
  @Override
  public void c2s_cmd(String cmd, String service, Object arg, final ResultCallback hdl) {
    try{
    ResultHandler resultHandler = new ResultHandler() {
      @Override
      public void processMessage(String data) {
        Message msg = new Message();
        msg.obj = data;
        msg.what = 1;
        hdl.sendMessage(msg);
      }

      @Override
      public void onError(int error) {
        hdl.sendEmptyMessage(error);
      }
    };
    if(hdl!=null){
      resultHandler.setIsFaultTolerant(hdl.isFaultTolerant());
      resultHandler.setVisitTime(System.currentTimeMillis());
    }else {
      resultHandler = null;
    }
    Utilities.doPost(cmd, service, arg, resultHandler);
    }catch (Exception e){
      ErrorLogger.log(e);
    }
  }

  @Override
  public void c2c_cmd(String uid, Notification data) {
    // Sends a peer message to a user id through C2CMessageUtil; nothing is reported back to the
    // caller.
    C2CMessageUtil.sendmsgbyid(uid,data);
  }

  @Override
  public void c2c_cmd_bytopic(String topicTo, Notification data) {
    // Same as c2c_cmd but addressed by an MQTT topic instead of a user id.
    C2CMessageUtil.sendmsgbytopic(topicTo,data);
  }

  @Override
  public void addNotificationProcessor(int type, NotificationProcessItf p) {
    // Registers a processor for one notification type on the shared NotificationService instance.
    NotificationService.instance().addNotificationProcessor(type, p);
  }

  @Override
  public void setProcessor(Handler p) {
    NotificationService.instance().setProcessor(p);
  }

  /**
   * Requests a verification code. Unlike login, it posts first and sets up a session only when the
   * server answers with error 10. afterInitSession then calls this method again with the same
   * arguments, so every error 10 reply leads to one more session setup and post. Any other error
   * goes straight to the callback.
   */
  @Override
  public void get_verifycode(final String phoneno, final ResultCallback hdl){
    final InitSessionBaseHandler initSessionBaseHandler = new InitSessionBaseHandler(){
      @Override
      public void onError(int error) {
       hdl.sendEmptyMessage(error);
      }

      @Override
      public void afterInitSession() {
        get_verifycode(phoneno,hdl);
      }
    };
    ResultHandler resultHandler = new ResultHandler() {
      @Override
      public void processMessage(String data) {
        HostInterfaceManager.getHostApplicationItf().addlog("get verify code ok");
        Message msg = new Message();
        msg.obj = data;
        msg.what = 1;
        hdl.sendMessage(msg);
      }

      @Override
      public void onError(int error) {
        if(error==10)//session invalid ,reget
          initSessionBaseHandler.initSession();
        else
          hdl.sendEmptyMessage(error);
      }
    };
    // An empty number returns without posting and without ever invoking the callback; a null
    // number throws here, after both handlers are already built.
    if(phoneno.isEmpty())return;
    PhoneNum data = new PhoneNum();
    data.setPhonenum(phoneno);
    // The SDK flag is read from the host's global map as a String; only the value "1" selects the
    // SDK type.
    Object type = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("sdkUser");
    if(type != null && ((String) type).equals("1")){
      data.setType(REGIST_TYPE_SDK_PHONE);
    }else{
      data.setType("1");
    }
    Utilities.doPost("/app/verify","phonenum",data,resultHandler);
  }

  @Override
  public void reset_pwd(final String phoneno, final ResultCallback hdl){
    final InitSessionBaseHandler initSessionBaseHandler = new InitSessionBaseHandler(){
      @Override
      public void onError(int error) {
        hdl.sendEmptyMessage(error);
      }

      @Override
      public void afterInitSession() {
       reset_pwd(phoneno,hdl);
      }
    };
    ResultHandler resultHandler = new ResultHandler() {
      @Override
      public void processMessage(String data) {
        HostInterfaceManager.getHostApplicationItf().addlog("reset pwd ok!");
        Message msg = new Message();
        msg.obj = data;
        msg.what = 1;
        hdl.sendMessage(msg);
      }

      @Override
      public void onError(int error) {
        if(error==10)//session invalid ,reget
          initSessionBaseHandler.initSession();
        else
          hdl.sendEmptyMessage(error);
      }
    };
    if(phoneno.isEmpty())return;
    PhoneNum data = new PhoneNum();
    data.setPhonenum(phoneno);
    data.setType("1");
    Utilities.doPost("/app/user/resetpwdrequest","phonenum",data,resultHandler);
  }

  @Override
  public void fast_regist(final int user_type, final ResultCallback hdl){
    final InitSessionBaseHandler sessionHandler = new InitSessionBaseHandler(){
      public ResultHandler bindHandler = new ResultHandler() {

          @Override
          public void processMessage(String data) {
              HostInterfaceManager.getHostApplicationItf().addlog("regist ok");
              Message msg = new Message();
              msg.obj = data;
              msg.what = 1;
              hdl.sendMessage(msg);
          }

          @Override
          public void onError(int error) {
              HostInterfaceManager.getHostApplicationItf().addlog("regist error:" + error);
              hdl.sendEmptyMessage(error);
          }
      };

      @Override
      public void onError(int error) {
        HostInterfaceManager.getHostApplicationItf().addlog("fast_regist session error:" + error);
        hdl.sendEmptyMessage(error);
      }

      @Override
      protected void afterInitSession() {
        RegistInfo rinfo = new RegistInfo();
        rinfo.setUser_pwd(PreferenceUtil.getInstance().getPassword());
        // User type 3 sends the identity alone as the device serial. Other types send the identity
        // followed by the password, so identity "abc" and password "123" give "abc123".
        if( user_type == 3){
          rinfo.setDevice_serial_num(PreferenceUtil.getInstance().getIdentity());
        }else{
          rinfo.setDevice_serial_num(PreferenceUtil.getInstance().getIdentity()+ PreferenceUtil.getInstance().getPassword());
        }
        rinfo.setUser_type(user_type);
        // The log line is written after doPost is called, not after its reply arrives.
        Utilities.doPost("/app/register","userinfo",rinfo,bindHandler);
        HostInterfaceManager.getHostApplicationItf().addlog("start regist");
      }
    };
    HostInterfaceManager.getHostApplicationItf().addlog("fast_regist");
    if(PreferenceUtil.getInstance().getIdentity().isEmpty()||PreferenceUtil.getInstance().getPassword().isEmpty()){
      HostInterfaceManager.getHostApplicationItf().addlog("empty id or pwd");
      return;
    }
    sessionHandler.initSession();
  }

  @Override
  public void fast_login(final int user_type, final ResultCallback hdl){
    ResultHandler resultHandler = new ResultHandler() {
      @Override
      public void processMessage(String data) {
        MqttUtil.getInstance(HostInterfaceManager.getHostApplicationItf().getApplication()).subscribe(App.getInst().getUserMe().getTopic_tome());
        if(MqttUtil.getInstance(HostInterfaceManager.getHostApplicationItf().getApplication()).isConnected() == false){
          App.getInst().getUserMe().setUser_online(1);
          MqttUtil.startReconnect(false);
        }
        hdl.sendEmptyMessage(1);
      }

      @Override
      public void onError(int error) {
        hdl.sendEmptyMessage(error);
      }
    };
    InitSessionBaseHandler initSessionBaseHandler = new InitSessionBaseHandler(){
      @Override
      public void onError(int error) {
        HostInterfaceManager.getHostApplicationItf().addlog("fast_login:session error");
        hdl.sendEmptyMessage(error);
      }

      @Override
      public void afterInitSession() {
        HostInterfaceManager.getHostApplicationItf().addlog("fast_login:afterInitSession");
        LoginInfo loginInfo = new LoginInfo(App.getInst().getVersionName(),App.getInst().getPluginVersionName());
        loginInfo.setLogin_type(1);
        loginInfo.setUser_pwd(PreferenceUtil.getInstance().getPassword());
        if(user_type == 3)
          loginInfo.setDevice_serial_num(PreferenceUtil.getInstance().getIdentity());
        else
          loginInfo.setDevice_serial_num(PreferenceUtil.getInstance().getIdentity()+ PreferenceUtil.getInstance().getPassword());
        // toString is called on both global map lookups, so the keys main_verion_str and
        // plugin_verion_str must be present before the session completes.
        loginInfo.setClient_version(HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("main_verion_str").toString());
        loginInfo.setPlugin_version(HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("plugin_verion_str").toString());
        loginInfo.setDev_id(PreferenceUtil.getInstance().getDevID());
        loginInfo.setUser_type(user_type);
        Utilities.doPost("/app/login", "logininfo", loginInfo, resultHandler);
      }
    };
    HostInterfaceManager.getHostApplicationItf().addlog("fast_login");
    if(PreferenceUtil.getInstance().getIdentity().isEmpty()||PreferenceUtil.getInstance().getPassword().isEmpty()){
      HostInterfaceManager.getHostApplicationItf().addlog("empty id or pwd!");
      return;
    }
    initSessionBaseHandler.initSession();
  }

  @Override
  public void startReconnect(boolean startall){
    MqttUtil.startReconnect(startall);
  }

  @Override
  public void closeConnetion(){
    // finish runs only if getInst returns a client, and the host's closeVelladex method is called
    // with null arguments in either case.
    if(MqttUtil.getInst()!=null)
    MqttUtil.getInst().finish();
    HostInterfaceManager.getHostApplicationItf().hostMethod("closeVelladex",null,null);
  }

  /**
   * Subscribes on the MqttUtil instance obtained for the host's Application, the same instance the
   * login flows use.
   */
  public void subscribe(String topic){
    MqttUtil.getInstance(HostInterfaceManager.getHostApplicationItf().getApplication()).subscribe(topic);
  }

    /**
     * Hands hdl to the MQTT client's setConHandler; the client keeps a single handler at a time.
     */
    public void addConnectHandler(Handler hdl) {
        MqttUtil.getInstance(HostInterfaceManager.getHostApplicationItf().getApplication()).setConHandler(hdl);
    }

    /**
     * Unlike the other handlers here, this ResultHandler is built with App's main looper. The tag
     * "upload_bmp", the bitmap, the key and the start time are stored on the handler before
     * Utilities.uploadFile is called with the same bitmap and key.
     */
    @Override
    public void c2s_uploadFile(Bitmap file, final Handler callback, String key) {
        ResultHandler resultHandler = new ResultHandler(App.getInst().getMainLooper()) {
            @Override
            public void processMessage(String data) {
                Message msg = new Message();
                msg.obj = data;
                msg.what = 1;
                callback.sendMessage(msg);
            }

            @Override
            public void onError(int error) {
                callback.sendEmptyMessage(error);
            }
        };
        resultHandler.setUrl("upload_bmp");
        resultHandler.setObj(file);
        resultHandler.setKey(key);
        resultHandler.setVisitTime(System.currentTimeMillis());
        Utilities.uploadFile(file, resultHandler, key);
    }

    @Override
    public void c2s_uploadFile(File file, final ResultCallback hdl) {
        ResultHandler resultHandler = new ResultHandler() {
            @Override
            public void processMessage(String data) {
                Message msg = new Message();
                msg.obj = data;
                msg.what = 1;
                hdl.sendMessage(msg);
            }

            @Override
            public void onError(int error) {
                hdl.sendEmptyMessage(error);
            }
        };
        resultHandler.setUrl("upload_any");
        resultHandler.setObj(file);
        resultHandler.setVisitTime(System.currentTimeMillis());
        UpLoadUtil.uploadFile(file, resultHandler);
    }

    @Override
    public void c2s_getBitmap(String url, Handler hdl, BitmapFactory.Options options){
        Utilities.getBitmapFromURL(url,hdl, options);
    }

    @Override
    public void downloadFile(String url,String path,final Handler callback) {
        DownloadUtil downloadUtil = DownloadUtil.get();
        downloadUtil.download(url, path, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess() {
                callback.sendEmptyMessage(11011);
                HostInterfaceManager.getHostApplicationItf().addlog("download file suc");
            }

            @Override
            public void onDownloading(int progress) {
            }

            @Override
            public void onDownloadFailed() {
                callback.sendEmptyMessage(11012);
                HostInterfaceManager.getHostApplicationItf().addlog("download file fail");
            }
        });
    }
}

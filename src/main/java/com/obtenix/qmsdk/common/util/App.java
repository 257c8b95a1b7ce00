/*
 * Process-wide holder for plugin state that it shares with the host application through
 * HostInterfaceManager. getInst finds or publishes the single instance under the "app" key of the
 * host's global map, so host and plugin see the same object. Most getters prefer values the host
 * supplies (global map, current user, application context) and fall back to fields kept here when
 * no host interface is registered. Status changes such as kick-off, bad password or a new call
 * action become Messages on the host's global Handler. Listeners and the RTC connection are parked
 * in the shared map under fixed string keys.
 */
package com.obtenix.qmsdk.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.UserInfo;
import com.renbenix.plugincommon.ContactListUIItf;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.AESUtil;
import com.obtenix.qmsdk.apprtc.RTCConnection;
import com.obtenix.qmsdk.listener.VideoCallListener;
import com.obtenix.qmsdk.listener.XJBVideoCallListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class App {

	/**
	 * Cached instance; getInst overwrites it with whatever the host map holds under "app" on each
	 * call, so the host's copy wins over one created here.
	 */
	private static App inst;
	/**
	 * Generated once, when getInst builds a new instance; an instance adopted from the host map
	 * keeps the values it was created with.
	 */
	private String key, iv;
	/**
	 * Used by getGlobalMap only while the host offers no map of its own.
	 */
	private Map<String, Object> globalMap = new ConcurrentHashMap<>();
	/**
	 * Host-owned Handler that receives the status messages; each sender skips silently while it is
	 * null.
	 */
	private Handler global_message;
	private UserInfo me;
	/**
	 * At most five submitted tasks run at once; the rest wait in the pool's queue.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	private int[] taskLock = new int[0];
	private boolean heartbeat = false;
	private int heartCount = 0;// 心跳异常次数

	private String sessionid;
	private Context context;

	private static final int G_ACTION_MSG = 4;

	private static final int G_SHOWMSG_MSG = 5;

	public static App getInst() {
		// A stored instance is adopted first and, if it has no Handler yet, is given the host's
		// and stored back; a new instance is built only when neither the host map nor an earlier
		// call supplied one.
		if (HostInterfaceManager.getHostApplicationItf() != null && HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("app")!=null) {
			inst = (App) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("app");
			if(inst.global_message==null){
				inst.global_message = HostInterfaceManager.getHostApplicationItf().getGlobalMessage();
				HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("app", inst);
			}
		}
		if (inst == null) {
			inst = new App();
			inst.iv = AESUtil.generateIV();
			inst.key = AESUtil.generateKey();
			if (HostInterfaceManager.getHostApplicationItf() != null) {
				inst.global_message = HostInterfaceManager.getHostApplicationItf().getGlobalMessage();
				HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("app", inst);
			}
		}
		return inst;
	}

	public Context getContext() {
		Object sdkUser = HostInterfaceManager.getHostApplicationItf() != null ? HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("sdkUser") : null;
		// When the host sets sdkUser to "1", the context from setContext is used; otherwise the
		// host's Application wins and setContext only covers the no-host case.
		if(sdkUser!=null&&((String) sdkUser).equals("1")){
			return  this.context;
		}else {
			if(HostInterfaceManager.getHostApplicationItf()!=null){
				return HostInterfaceManager.getHostApplicationItf().getApplication();
			}
			return  this.context;
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	public String getIv() {
		return iv;
	}

	public String getKey() {
		return key;
	}

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		Log.d("main", "setSessionid:" + sessionid);
		this.sessionid = sessionid;
	}

	public void submitTask(Runnable task) {
		synchronized (taskLock) {
			executorService.submit(task);
		}
	}

	/**
	 * 获取用户当前应用程序的版本号
	 */
	public String getVersionName() {
		if (HostInterfaceManager.getHostApplicationItf() != null) {
			PackageManager manager = HostInterfaceManager.getHostApplicationItf().getApplication().getPackageManager();
			String name = "unknow";
			try {
				PackageInfo info = manager.getPackageInfo(HostInterfaceManager.getHostApplicationItf().getApplication().getPackageName(), 0);
				name = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				ThrowableExtension.printStackTrace(e);
			}
			return name;
		} else {
			return "unknow";
		}
	}

	public boolean isHeartbeat() {
		return heartbeat;
	}

	public void setHeartbeat(boolean heartbeat) {
		// The first true after a reset is swallowed so that a single failure does not flip the
		// flag: true then true sets heartbeat on the second call. Any call that gets through
		// resets the counter, so the next true is ignored again.
		if (heartbeat && heartCount < 1) {
			heartCount++;// 忽略第一次心跳异常
			return;
		}
		this.heartbeat = heartbeat;
		heartCount = 0;
	}

	/**
	 * Unlike getContext, this method, getPackageName and getMainLooper read the context field
	 * directly, so setContext must run before them or they throw NullPointerException.
	 */
	public PackageManager getPackageManager() {
		return context.getPackageManager();
	}

	public String getPackageName() {
		return context.getPackageName();
	}

	public Map<String, Object> getGlobalMap() {
		// The host's map is returned whenever it exists, so each key written through here is
		// shared with the host.
		if (HostInterfaceManager.getHostApplicationItf() != null && HostInterfaceManager.getHostApplicationItf().getGlobalMap() != null) {
			return HostInterfaceManager.getHostApplicationItf().getGlobalMap();
		} else {
			return globalMap;
		}
	}

	public UserInfo getUserMe() {
		if (HostInterfaceManager.getHostApplicationItf() != null && HostInterfaceManager.getHostApplicationItf().get_me() != null) {
			return HostInterfaceManager.getHostApplicationItf().get_me();
		} else {
			return me;
		}
	}

	public Looper getMainLooper() {
		return context.getMainLooper();
	}

	public void setPeerConnectionClient(RTCConnection pc) {
		// A null removes the key instead of storing null, which the local ConcurrentHashMap would
		// reject with NullPointerException.
		if (pc == null) {
			getGlobalMap().remove("RTCConnection");
		} else {
			getGlobalMap().put("RTCConnection", pc);
		}
	}

	public RTCConnection getPeerConnectionClient() {
		return (RTCConnection) getGlobalMap().get("RTCConnection");
	}

	public void actionChanged(int action) {
		if (global_message != null) {
			// The action code travels boxed in obj with what set to 4.
			Message msg = new Message();
			msg.what = G_ACTION_MSG;
			msg.obj = action;
			global_message.sendMessage(msg);
		}
	}

	public void invalidpwd() {
		if (global_message != null) {
			// Codes 3 here, 2 in userNotExist and 1 in bekickoff are all that tell these
			// notifications apart on the host Handler.
			global_message.sendEmptyMessage(3);
		}
	}

	public void userNotExist() {
		if (global_message != null) {
			global_message.sendEmptyMessage(2);
		}
		// Replaces the host's friend list with an empty one; unlike the message, this step runs
		// even without a Handler.
		HostInterfaceManager.getHostApplicationItf().set_friendList(new ArrayList<FriendInfo>());
	}

	public void bekickoff() {
		if (global_message != null) {
			global_message.sendEmptyMessage(1);
		}
	}

	public void refreshMystatusforce() {
		// The view is looked up on every call; nothing happens until an object implementing
		// ContactListUIItf is stored under "contactview".
		if (getGlobalMap().get("contactview") != null && getGlobalMap().get("contactview") instanceof ContactListUIItf) {
			((ContactListUIItf) getGlobalMap().get("contactview")).refreshMystatusforce();
		}
	}

	public void refreshMystatus() {
		if (getGlobalMap().get("contactview") != null && getGlobalMap().get("contactview") instanceof ContactListUIItf) {
			((ContactListUIItf) getGlobalMap().get("contactview")).refreshMystatus();
		}
	}

	public void reStartForce(int delay_time) {
		// Posts to the main looper of the context field, so the host restart runs on the UI thread
		// after delay_time milliseconds.
		Handler mHandler = new Handler(getMainLooper());
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				HostInterfaceManager.getHostApplicationItf().restart(true);
			}
		}, delay_time);
	}

	public FriendInfo getFriendById(long friend_id) {
		return HostInterfaceManager.getHostApplicationItf().get_friendById(friend_id);
	}

	public void setMe(UserInfo info) {
		if (HostInterfaceManager.getHostApplicationItf() != null) {
			HostInterfaceManager.getHostApplicationItf().set_me(info);
		}
		// Also kept locally, so getUserMe still answers when the host reports no user.
		me = info;
	}

	public void setCallBack(VideoCallListener callBack) {
		if (callBack == null) {
			getGlobalMap().remove("callback");
		} else {
			getGlobalMap().put("callback", callBack);
		}
	}

	public VideoCallListener getCallBack() {
		VideoCallListener vcl = (VideoCallListener) getGlobalMap().get("callback");
		// A missing listener yields a fresh no-op object on each call, which is not stored, so
		// callers can fire events without a null check.
		if (vcl == null) {
			vcl = new VideoCallListener() {

				@Override
				public void onInvite(String resultinfo, List<String> ids) {

				}

				@Override
				public void onAccept(String numbers) {

				}

				@Override
				public void connected(String peerid) {

				}

				@Override
				public void onBye(String numbers) {

				}

				@Override
				public void onBusy(String peerid) {

				}
			};
		}
		return vcl;
	}

	public void setXJBCallBack(XJBVideoCallListener callBack) {
		if (callBack == null) {
			getGlobalMap().remove("xjbcallback");
		} else {
			getGlobalMap().put("xjbcallback", callBack);
		}
	}

	public XJBVideoCallListener getXJBCallBack() {
		XJBVideoCallListener vcl = (XJBVideoCallListener) getGlobalMap().get("xjbcallback");
		if (vcl == null) {
			vcl = new XJBVideoCallListener() {

				@Override
				public void onInvite(String resultinfo, List<FriendInfo> ids) {

				}

				@Override
				public void onAccept(String numbers) {

				}

				@Override
				public void connected(FriendInfo finfo) {

				}

				@Override
				public void onBye(String numbers) {

				}

				@Override
				public void onBusy(String peerid) {

				}
			};
		}
		return vcl;
	}

	public String getPluginVersionName() {
		if (HostInterfaceManager.getHostApplicationItf() != null) {
			Object verion = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("plugin_verion_str");
			if (verion != null) {
				return verion.toString();
			}
		}
		return "unknow";
	}

}

/*
 * Applies a remote setting notification to the device. It works out which voice files the timers
 * need, prunes and fills a local download cache one file at a time, publishes the timer list to
 * the host's global map, and arms or cancels an SMS alarm for the exception reminder.
 * initRemoteSetting runs these steps in order on one shared instance while holding the static
 * fileLock, which downloadHandler also takes while it advances the queue. The download chain and
 * the page refresh meet through downloadDone and refreshPending, so finishHandler gets message 1
 * from whichever of the two finishes later.
 */
package com.renbenix.plugin.substitute.remote;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.renbenix.common.RemoteEcpNotification;
import com.renbenix.common.bean.VoiceInfo;
import com.renbenix.common.c2c.ExceptionRemind;
import com.renbenix.common.c2c.RemoteTimer;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.NumberUtil;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RemoteSettingManager {

	/**
	 * Created lazily by initRemoteSetting; saveRemoteSetting applies its alarm only once this
	 * exists.
	 */
	static RemoteSettingManager instance;
	
	/**
	 * Shared by initRemoteSetting and downloadHandler so one does not change pendingFiles while
	 * the other walks it.
	 */
	static Lock fileLock = new ReentrantLock();
	//远程设置
	RemoteEcpNotification notification;
	private ExceptionSmsHandler smsHandler = new ExceptionSmsHandler();
	/**
	 * 当前还需要下载的资源
	 */
	List<String> pendingFiles = new ArrayList<String>();
	/**
	 * 下载资源的handler
	 */
	Handler downloadHandler = null;
	/**
	 * Set when the queue empties before any refresh request arrived; refreshCurrentPage then
	 * signals finishHandler directly.
	 */
	boolean downloadDone = false;
	/**
	 * 界面刷新请求到达时下载尚未完成则置为true
	 */
	boolean refreshPending = false;
	/**
	 * 下载完成后处理的handler
	 */
	Handler finishHandler = null;
	
	

	/**
	 * 根据异常提醒设置短信通知
	 * @param remind
	 */
	private void applyExceptionRemind(ExceptionRemind remind){
		// A null reminder leaves any alarm already queued untouched.
		if(remind==null){
			return;
		}
		if(!NumberUtil.numberToBoolean(remind.getIsOpen())){
			cancelSmsAlarm();
			return;
		}
		scheduleSmsAlarm();
	}

	/**
	 * 注册短信通知
	 */
	private void scheduleSmsAlarm() {

		// The stored end time is in seconds, so it is scaled to milliseconds to compare with the
		// clock.
		long endTime = PreferenceUtil.getInstance().getExceptionEndTime()*1000L;
		long now = new Date().getTime();

		long diff = endTime - now;
		// An end time already past becomes a delay until the same minute value comes round again.
		// If the calls give 480 for the end and 630 now, dmunite is 150 and the delay is
		// (1440-150)%1440 = 1290 minutes; with 420 now, dmunite is -60 and the modulo gives 60
		// minutes; equal values give 0, so the alarm fires at once.
		if (diff < 0) {
			int dayMunite = TimeUtil.getMuniteForDay(endTime);
			int dmunite = (TimeUtil.getMuniteForDay(now) - dayMunite);

			diff = ((24 * 60 - dmunite) % (24 * 60)) * 60 * 1000;
		}

		// Removing first keeps at most one message 0 queued.
		cancelSmsAlarm();
		smsHandler.sendEmptyMessageDelayed(0,diff);

	}

	private void cancelSmsAlarm() {
		smsHandler.removeMessages(0);
	}
	
	/**
	 * 刷新当前界面
	 */
	private void refreshCurrentPage(){
		//刷新当前界面
		if(FragmentSwitcher.getInstance().currentTag!=null && FragmentSwitcher.getInstance().currentTag.equals(SubContactFragment.class.getName())){
			// Only when this fragment is the one shown is its user name refreshed; other pages are
			// left alone.
			SubContactFragment fragment = (SubContactFragment) FragmentSwitcher.getInstance().getFragmentByTag(SubContactFragment.class.getName());
			fragment.refreshUserName();			
		}
		if(downloadDone){
			//一切ok恢复正常界面
			finishHandler.sendEmptyMessage(1);
		}else{
			//还没完成，等下载结束后再通知
			refreshPending = true;
		}
	}
	
	private void cacheTimerList(RemoteEcpNotification notification){
		if(notification==null){
			return;
		}
		List timerlist = notification.getTimerlst();
		if(timerlist!=null){
			// A null list leaves whatever the global map already holds under this key.
			HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("remotetimerlst", timerlist);
			
		}
	}
	
	private void initDownloadDir(){
		String path;
		// Falls back to the app's private files directory when external storage is not mounted.
		if (Environment.getExternalStorageState().equals("mounted")) {
			path = Environment.getExternalStorageDirectory() + "/" + CommonUtils.getAppParentFileName() + "/download_cache";
		} else {
			path = HostInterfaceManager.getHostApplicationItf().getApplication().getFilesDir().getAbsolutePath()+"/download_cache";
		}
		cleanAndDownloadNext(path);
	}
	
	/**
	 * 清除未用的文件 并且下载下一个文件
	 * @param filepath
	 */
	
	public void cleanAndDownloadNext(String filepath){
		try {
			File file = new File(filepath);
			// A missing directory is created; if that fails, or the path is a plain file, nothing
			// is pruned or downloaded and the chain stops here.
			if (!file.exists() && !file.mkdirs()) {
				return;
			}
			if (!file.isDirectory()) {
				return;
			}
			String[] tempList = file.list();
			File temp = null;
			for (int i = 0; i < tempList.length; i++) {
				if (filepath.endsWith(File.separator)) {
					temp = new File(filepath + tempList[i]);
				} else {
					temp = new File(filepath + File.separator + tempList[i]);
				}
				if (temp.isFile()) {
					boolean isache = false;
					// Matching uses the name after the last slash and ignores case, so a pending
					// path a/b/Voice.AMR matches a cached voice.amr. That path is then dropped
					// from the queue because it is already on disk. The removal inside the
					// for-each works only because break follows at once.
					for(String name:pendingFiles)
					{
						String shortName = name.substring(name.lastIndexOf("/") + 1);
						if(temp.getName().equalsIgnoreCase(shortName)){
							isache = true;
							pendingFiles.remove(name);
							break;
						}
					}
					if(isache){
						continue;
					}
					long create = temp.lastModified();
					Date crt = new Date();
					// 889032704 ms is about 10.3 days; unmatched files older than that are
					// deleted.
					if(crt.getTime()-create>889032704L){
						//约10天
						temp.delete();
					}
					
				}
			}// end for

			// Only the first remaining file is started here; the later ones start one by one as
			// message 1 reaches downloadHandler.
			if (pendingFiles.size() > 0) {
				//还有文件需要下载 先下一个
				String filename = pendingFiles.get(0);
				FileDownloader download = new FileDownloader(downloadHandler, 1);
				// Removed before the download starts so that the next message 1 moves on to the
				// following path.
				pendingFiles.remove(filename);
				download.download(filename, new Handler(new Handler.Callback() {
					
					@Override
					public boolean handleMessage(Message msg) {
						int code = msg.what;
						// A failed file is skipped, so the files after it still download.
						if (code == 11012) {
							downloadHandler.sendEmptyMessage(1);
						}
						return false;
					}
				}));
			} else{
				if(refreshPending){
					//有msg后来过来，通知 finishHandler刷新页面
					finishHandler.sendEmptyMessage(1);
				}else{
					downloadDone = true;
					//下载完成 等待页面消息
				}
			}
		} catch (Exception e) {
			// Any failure, such as file.list() returning null, is only logged, which leaves the
			// queue and the refresh handshake where they stood.
			HostInterfaceManager.getHostApplicationItf().addlog("delAllFile:"+(e==null?"null":e.getMessage()));
		} 
	}

	public void loadNotification(RemoteEcpNotification notification){
		this.notification = notification;
		// Cleared before rebuilding so that paths from an earlier notification are not fetched
		// again.
		pendingFiles.clear();
		List<RemoteTimer> timerlst = (List<RemoteTimer>) (List) notification.getTimerlst();
		// Only timers of type 2 or 4 are parsed as VoiceInfo JSON from mms; a timer whose JSON
		// fails to parse is logged and skipped without stopping the rest.
		for(RemoteTimer timer:timerlst == null ? new ArrayList<RemoteTimer>() : timerlst){
			//计算需要下载的文件
			if((timer.getType()==4 || timer.getType() == 2))
			{
				try {
					VoiceInfo voice = JsonUtils.jsonToBean(timer.getMms(), VoiceInfo.class);
					pendingFiles.add(voice.getPath());
					
				} catch (Exception e) {
					HostInterfaceManager.getHostApplicationItf().addlog("RemotesettingOpt:init error:"+(e==null?"null":e.getMessage()));
				}
			}
		}
		
		finishHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				if(this.equals(finishHandler)){
					
				}
			}
		};
		
		// Both handlers are rebuilt on each load; messages still addressed to a replaced handler
		// are ignored by the equals check below.
		downloadHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				if(this.equals(downloadHandler)){
					fileLock.lock();
					try {
						// what 1 advances the download queue just as cleanAndDownloadNext does;
						// any other code is passed unchanged to finishHandler.
						switch (msg.what) {
						//下载文件的通知
						case 1:
							if (pendingFiles.size() > 0) {
								// 还有文件需要下载 先下一个
								String filename = pendingFiles.get(0);
								FileDownloader download = new FileDownloader(
										downloadHandler, 1);
								pendingFiles.remove(filename);
								download.download(filename, new Handler(
										new Handler.Callback() {

											@Override
											public boolean handleMessage(
													Message msg) {
												int code = msg.what;
												if (code == 11012) {
													downloadHandler.sendEmptyMessage(1);
												}
												return false;
											}
										}));
							} else {
								if (refreshPending) {
									// 有msg后来过来，通知 finishHandler刷新页面
									finishHandler.sendEmptyMessage(1);
								} else {
									downloadDone = true;
									// 下载完成 等待页面消息
								}
							}
							break;
						
						default:
							finishHandler.sendEmptyMessage(msg.what);
							break;
						}						
					} finally {
						fileLock.unlock();
					}

				}

			}
		};
	}

	
	
	/**
	 * 远程设置
	 * @param notification
	 */
	/**
	 * Keeps a setting the device sets for itself (e.g. the defaults after unbinding) as JSON in
	 * "remotesetting" and applies its no-activity alarm at once.
	 */
	public synchronized static void saveRemoteSetting(RemoteEcpNotification notification){
		// Until initRemoteSetting has created the instance, the setting is only stored.
		PreferenceUtil.getInstance().setString("remotesetting", JsonUtils.objectToJson(notification));
		if(instance!=null){
			instance.applyExceptionRemind(notification.getExceptionObj());
		}
	}

	public synchronized static void initRemoteSetting(RemoteEcpNotification notification){
		
		// The lock is held across all five steps, so downloadHandler cannot take from pendingFiles
		// while the list is rebuilt and pruned.
		fileLock.lock();
		try {
			// Order matters: loadNotification creates both handlers and the pending list that
			// initDownloadDir and refreshCurrentPage use. A null notification throws inside
			// loadNotification and is only logged below.
			if(instance==null){
				instance = new RemoteSettingManager();
			}
			//1、加载通知
			instance.loadNotification(notification);
			//2、初始化下载
			instance.initDownloadDir();
			//3.缓存定时和事件信息
			instance.cacheTimerList(notification);
			//4.异常提醒
			instance.applyExceptionRemind(notification.getExceptionObj());
			//5.刷新当前界面
			instance.refreshCurrentPage();
		} catch (Exception e) {
			HostInterfaceManager.getHostApplicationItf().addlog("initRemotesetting error:"+(e==null?"null":e.getMessage()));
		}finally{
			fileLock.unlock();
		}
		
		
	}
	

	
}

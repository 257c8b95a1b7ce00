/*
 * Downloads a server-relative path from the user's image server into the host's download_cache
 * folder, and checks whether a file is already cached locally. The constructor's Handler and id
 * let callers chain downloads, as RemoteSettingManager does with id 1.
 */
package com.renbenix.plugin.substitute.remote;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renbenix.plugin.substitute.helper.AudioPathUtil;
import com.renbenix.plugincommon.HostInterfaceManager;

import java.io.File;

public class FileDownloader {
	
	Handler handler;
	int threadId;
	public FileDownloader(Handler handler,int id) {
		this.handler=handler;
		threadId=id;
	}

	
	/**
	 * 从图片服务器下载录音和文件到download_cache
	 * The result code (11011 done, 11012 failed) goes to callback; the constructor's handler also
	 * hears a finished download: what = id, obj = uri.
	 */
	public void download(final String uri,final Handler callback){
		String ip = HostInterfaceManager.getHostApplicationItf().get_me().getImage_server_ip();
		String filepath = uri;
		String url = "http://"+ip+filepath;
		// The relay Handler runs on the main looper, so both target Handlers get their messages
		// from the main thread.
		HostInterfaceManager.getHostNetItf().downloadFile(url, "download_cache", new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (callback != null) {
					callback.sendEmptyMessage(msg.what);
				}
				if (handler != null && msg.what == 11011) {
					handler.obtainMessage(threadId, uri).sendToTarget();
				}
				return true;
			}
		}));
	}
	
	/**
	 * 文件是否已经缓存
	 * @param uri
	 * @return
	 */
	public boolean isCached(final String uri) {
		String local_file = AudioPathUtil.getLocalPath(uri);
		File file = new File(local_file);
		// Only existence is checked, so a partial file at that path also counts as cached.
		if (file.exists()) {
			return true;
		}
		return false;
	}
}

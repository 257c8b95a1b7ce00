package com.renbenix.plugin.substitute.remote;

import android.os.Handler;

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
	 */
	public void downloadFile2(String uri,Handler handler){
		String ip = HostInterfaceManager.getHostApplicationItf().get_me().getImage_server_ip();
		String filepath = uri;
		String url = "http://"+ip+filepath;
		HostInterfaceManager.getHostNetItf().downloadFile(url, "download_cache", handler);
	}
	
	/**
	 * 文件是否已经缓存
	 * @param uri
	 * @return
	 */
	public boolean isFileCached(final String uri) {
		String local_file = AudioPathUtil.getLocalPath(uri);
		File file = new File(local_file);
		if (file.exists()) {
			return true;
		}
		return false;
	}
}

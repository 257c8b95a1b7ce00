/*
 * Checks a version file on the server, asks whether to upgrade, downloads the package with
 * progress and starts the system installer. Threads report back through uiHandler: checkVersion
 * posts 3 for a newer version and 4 otherwise. The dialog leads to startUpdate, which shows
 * progress through resultHandler or its own dialog and starts DownloadThread. That thread posts 1
 * for each chunk, 2 at end of stream and 5 on an exception. versionInfo must be filled by
 * checkVersion before startUpdate, and downloadDir must be set by the download thread before
 * installApk reads it. Outcomes 4, 5 and 6 clear "isuploading", restore the UI chrome and call
 * listener.onFinished.
 */
package com.renbenix.plugin.substitute.update;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.net.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 版本升级服务
 * 
 */
@SuppressLint("HandlerLeak")
public class SoftwareUpdater {

	private boolean stopped = false;

	private Context context;
	public Dialog confirmDialog;
	public Dialog progressDialog;
	private ProgressBar progressBar;

	/**
	 * Set by the progress dialog's cancel button; DownloadThread checks it after each written
	 * chunk and stops reading.
	 */
	public boolean cancelled = false;
	/**
	 * A percentage computed on the download thread and read by uiHandler case 1. It is also sent
	 * to resultHandler as the message what, so resultHandler sees 0 at start, the percentages,
	 * then 101 at the end.
	 */
	private int progress;
	private UpdateListener listener;
	/**
	 * The keys read are "version", "name", "url" and "device_url".
	 */
	HashMap<String, String> versionInfo;
	private String downloadDir;

	/**
	 * When non-null, it receives progress and start/end codes instead of the built-in progress
	 * dialog being shown.
	 */
	private Handler resultHandler;

	public SoftwareUpdater(Context context, UpdateListener listener,
			Handler resultHandler) {
		this.context = context;
		this.listener = listener;
		this.resultHandler = resultHandler;
	}

	public void checkVersion() {
		new Thread() {
			@Override
			public void run() {
				int currentVersion = getVersionCode(HostInterfaceManager
						.getHostApplicationItf().getApplication());
				
				// The resource string is appended directly to Utilities.getIPAddress(), with no
				// separator added.
				String filename = Utilities
						.getIPAddress()
						+ StringResolver.getString(R.string.VERSIONFILE);
				
				HttpGet httpRequest = new HttpGet(filename);
				try {
					HttpClient httpClient = new DefaultHttpClient();

					HttpParams params = httpClient.getParams();
					// Connect and read timeouts of 10 seconds; a timeout throws into the outer
					// catch, which posts 4.
					HttpConnectionParams.setConnectionTimeout(params, 10000);
					HttpConnectionParams.setSoTimeout(params, 10000);

					HttpResponse httpResponse = httpClient.execute(httpRequest);
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						InputStream input = httpResponse.getEntity()
								.getContent();

						VersionInfoParser parser = new VersionInfoParser();
						try {
							// A parse failure is treated like "no update" (4).
							versionInfo = parser.parse(input);
						} catch (Exception e) {
							uiHandler.sendEmptyMessage(4);
							return;
						}

						if (versionInfo != null) {
							// Server version 12 against installed 11 posts 3 and shows the dialog;
							// 11 against 11 posts 4. A non-numeric value throws, and the outer
							// catch posts 4.
							int newVersion = Integer.valueOf(versionInfo
									.get("version"));
							if (newVersion > currentVersion) {
								uiHandler.sendEmptyMessage(3);
	
							} else {
								uiHandler.sendEmptyMessage(4);
							}
						}

					} else {
						uiHandler.sendEmptyMessage(4);
					}
				} catch (Exception e) {
					uiHandler.sendEmptyMessage(4);
				}
			}
		}.start();
	}

	private int getVersionCode(Context context) {
		// Stays 0 when the package is not found, so any positive server version then counts as
		// newer.
		int versionCode = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return versionCode;
	}
	
	private void showUpdateDialog() {

		CommonUtils.hideAppBackBtn();
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(StringResolver.getString(R.string.sw_update));
		alert.setMessage(StringResolver.getString(R.string.sw_update_msg));
		alert.setPositiveButton(
				StringResolver.getString(R.string.sw_update_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startUpdate();
						cancelTimeout();
					}
				});
		alert.setNegativeButton(StringResolver.getString(R.string.sw_update_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						uiHandler.sendEmptyMessage(6);
						cancelTimeout();
					}
				});
		try {
			// On devices where judgeFunction("tvdev") holds, both buttons are replaced by ones
			// labelled "1--->" and "2--->" with the same actions.
			if(CommonUtils.judgeFunction("tvdev")){
				alert.setPositiveButton("1--->"+
						StringResolver.getString(R.string.sw_update_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								startUpdate();
								cancelTimeout();
							}
						});
				alert.setNegativeButton("2--->"+StringResolver.getString(R.string.sw_update_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								uiHandler.sendEmptyMessage(6);
								cancelTimeout();
							}
						});
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		confirmDialog = alert.create();
		// Not cancelable, so only a button or the 60-second timeout closes it.
		confirmDialog.setCancelable(false);
		// Armed before show; if neither button is pressed within 60 seconds, dismissHandler closes
		// the dialog and posts 4. Both buttons call cancelTimeout.
		scheduleTimeout();
		confirmDialog.show();
		CommonUtils.hideDialogUIMenu(confirmDialog);
		// Runs on every dismissal path, whether a button or the timeout, clearing "isuploading"
		// and restoring the back button and bottom menu.
		confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("isuploading");
				CommonUtils.showAppBackBtn();
				CommonUtils.hideBottomUIMenu();
			}
		});

	}

	private Handler dismissHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==1){
				if(confirmDialog!=null){
					confirmDialog.dismiss();
					uiHandler.sendEmptyMessage(4);
				}
			}
			
		}
		
	};
	
	private void scheduleTimeout(){
		dismissHandler.sendEmptyMessageDelayed(1, 60*1000);
	}
	
	public void cancelTimeout(){
		dismissHandler.removeMessages(1);
	}
	
	public void startUpdate() {
		if(resultHandler!=null){
			// Code 0 tells an external progress view that the download is starting.
			resultHandler.sendEmptyMessage(0);
		}else{
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(R.string.sw_updating);
			LayoutInflater li = LayoutInflater.from(context);
			View layout = li.inflate(HostInterfaceManager.getHostApplicationItf()
					.getApplication().getResources()
					.getLayout(R.layout.softupdate_progress), null);
			progressBar = (ProgressBar) layout.findViewById(R.id.update_progress);
			alert.setView(layout);
	
			alert.setNegativeButton(
					StringResolver.getString(R.string.sw_update_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The thread stops after its next chunk; 4 then ends the flow as if no
							// update had been taken.
							cancelled = true;
							uiHandler.sendEmptyMessage(4);
						}
					});
			try {
				if(CommonUtils.judgeFunction("tvdev")){
					alert.setNegativeButton("2--->"+StringResolver.getString(R.string.sw_update_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									cancelled = true;
									uiHandler.sendEmptyMessage(4);
								}
							});
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			progressDialog = alert.create();
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		startDownload();

	}

	private void startDownload() {
		new DownloadThread().start();
	}

	@SuppressLint("WorldReadableFiles")
	private class DownloadThread extends Thread {
		public void run() {
			try {
				FileOutputStream fos;
				// 判断是否挂载了SD卡
				String savePath = "";
				// With external storage, the file goes to <external>/download_cache/<name>.
				// Otherwise openFileOutput writes it into the app's files directory, and
				// downloadDir is set to match, so installApk finds it in both cases.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					savePath = Environment.getExternalStorageDirectory()
							+ "/download_cache";
					downloadDir = savePath;
					File savedir = new File(savePath);
					if (!savedir.exists()) {
						// mkdir creates only the last path segment.
						savedir.mkdir();
					}
					// resolveInDir rejects a "name" that would land outside the download folder;
					// the IOException leads to 5.
					File apkFile = resolveInDir(savePath, versionInfo.get("name"));
					fos = new FileOutputStream(apkFile);
				} else {
					downloadDir = HostInterfaceManager.getHostApplicationItf()
							.getApplication().getFilesDir()
							.getAbsolutePath();
					String filename = versionInfo.get("name");
					fos = context.openFileOutput(filename,
							Context.MODE_WORLD_READABLE);
				}
				String filename;
				// A package name ending in ".home" downloads from "device_url"; any other
				// downloads from "url".
				if (HostInterfaceManager.getHostApplicationItf()
						.getApplication().getPackageName().endsWith(".home")) {
					filename = versionInfo.get("device_url");
				} else {
					filename = versionInfo.get("url");
				}
				Log.e("sub","url="+filename);
				HttpGet httpRequest = new HttpGet(filename);
				HttpClient httpClient = new DefaultHttpClient();

				HttpParams params = httpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(params, 10000);
				HttpConnectionParams.setSoTimeout(params, 10000);

				HttpResponse httpResponse = httpClient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// With 512000 total and 256000 read, progress is 50. An unknown length makes
					// getContentLength return a negative value, which makes progress negative.
					long totalSize = httpResponse.getEntity().getContentLength();
					InputStream input = httpResponse.getEntity().getContent();
					int size = 0;
					int downloadedSize = 0;
					byte[] buffer = new byte[1024];
					while (true) {
						size = input.read(buffer);
						// read returns -1 at end of stream; 2 then leads uiHandler to installApk.
						if (size <= 0) {
							// 下载完成，安装
							uiHandler.sendEmptyMessage(2);
							break;
						}
						downloadedSize += size;
						// Float division keeps the ratio from truncating to 0 before the multiply
						// by 100.
						progress = (int) ((float) downloadedSize / totalSize * 100);
	
						// One UI message is posted for each chunk of up to 1024 bytes.
						uiHandler.sendEmptyMessage(1);
	
						fos.write(buffer, 0, size);
	
						if (cancelled) {
							break;
						}
					}
					fos.close();
					input.close();
				}
			} catch (Exception e) {
				// A non-OK status posts nothing and falls through; only exceptions post 5.
				uiHandler.sendEmptyMessage(5);
			}

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// 101 is sent after every path, whether success, cancel, error or non-OK status.
			if (resultHandler != null) {
				resultHandler.sendEmptyMessage(101);
			}

		}
	}

	/**
	 * Bound to the looper of the thread that constructs the updater; all dialogs and listener
	 * calls run there.
	 */
	public Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if(stopped) return;
			switch (msg.what) {
			case 1:
				if (progressBar != null)
					progressBar.setProgress(progress);
				if (resultHandler != null) {
					resultHandler.sendEmptyMessage(progress);
				}
				break;
			case 2:
				installApk();
				break;
			case 3:
				showUpdateDialog();
				break;
			// The "no update needed" toast appears only when no listener is set.
			case 4:
            	HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("isuploading");
				CommonUtils.showAppBackBtn();
				CommonUtils.hideBottomUIMenu();
				if (listener != null) {
					listener.onFinished();
				}else{
					HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.not_need_update));
				}
				break;
			case 5:
            	HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("isuploading");
				CommonUtils.showAppBackBtn();
				CommonUtils.hideBottomUIMenu();
				HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.update_exception));
				if (listener != null) {
					listener.onFinished();
				}
				break;
			case 6:
            	HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("isuploading");
				CommonUtils.showAppBackBtn();
				CommonUtils.hideBottomUIMenu();
				if (listener != null) {
					listener.onFinished();
				}
				
				break;
			}
		}
	};

	private static File resolveInDir(String dir, String name) throws IOException {
		// Both paths are canonicalized before comparison. Base /sd/download_cache with "app.apk"
		// passes; "../x.apk" resolves to /sd/x.apk and is rejected. A name that resolves to the
		// folder itself also fails, because the separator is required.
		File base = new File(dir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (!target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("file name outside download folder: " + name);
		}
		return target;
	}

	private void installApk() {

		// Rebuilt from downloadDir and "name" as the download thread wrote it; if the file is
		// missing, it returns without calling the listener.
		File apkFile = new File(downloadDir, versionInfo.get("name"));
		if (!apkFile.exists()) {
			return;
		}
		Intent intent = new Intent();
		// NEW_TASK lets the installer start even when context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
		// The host exits right after handing the package to the installer.
		HostInterfaceManager.getHostApplicationItf().exit();
	}
}

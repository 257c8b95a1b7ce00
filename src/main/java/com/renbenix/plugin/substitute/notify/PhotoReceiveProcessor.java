/*
 * Receives a photo shared by a friend and shows a loading message naming the sender. It first
 * requests "/app/testconnect" and, on success, downloads the bitmap from the notification's file
 * URL. The result reaches a Handler, which saves it, refreshes the album if showing, plays a tip
 * sound if enabled and toasts. Loading is dismissed on every path.
 */
package com.renbenix.plugin.substitute.notify;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.c2c.ShareFileNotification;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.settings.AlbumFragment;
import com.renbenix.plugin.substitute.helper.BitmapSaver;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.FileDeliver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

/**
 * 接收照片通知处理器
 */
public class PhotoReceiveProcessor implements NotificationProcessItf {
    ProgressDialog progressDialog = null;

    @Override
    public void process(String msgInfo) {
        ShareFileNotification notification = JsonUtils.jsonToBean(msgInfo, ShareFileNotification.class);
        FriendInfo friendInfo = HostInterfaceManager.getHostApplicationItf().get_friendById((int) notification.getUid());
        String shareUser;
        // The uid is narrowed to int for the lookup. The label uses a non-empty alias first.
        // Without one, user type 1 gives just the phone number, and any other type gives phone,
        // the of_ string, then name.
        shareUser = (friendInfo.getFriend_alias_name() != null && !friendInfo.getFriend_alias_name().isEmpty()) ? friendInfo.getFriend_alias_name() : ((notification.getUser_type() == 1) ? friendInfo.getUser_tel() : (friendInfo.getUser_tel() + StringResolver.getString(R.string.of_) + friendInfo.getUser_name()));
        LoadingHelper.show(StringResolver.getString(R.string.receive) + shareUser + StringResolver.getString(R.string.receiving_sending_photo));
        // A Handler built without a Looper argument is bound to the Looper of the thread running
        // process(), so handleMessage runs there.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A non-null obj is a FileDeliver whose Bitmap and URL are passed to
                // BitmapSaver.save. A null obj means the download failed.
                if (msg.obj != null) {
                    FileDeliver fileDeliver = (FileDeliver) msg.obj;
                    BitmapSaver.save((Bitmap) fileDeliver.getFile(), fileDeliver.getUrl(), true);
                    if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(AlbumFragment.class.getName())) {
                        AlbumFragment fragment = (AlbumFragment) FragmentSwitcher.getInstance().getFragmentByTag(AlbumFragment.class.getName());
                        fragment.refreshPhotos();
                    }
                    if (PreferenceUtil.getInstance().getCallringring())
                        HostInterfaceManager.getHostApplicationItf().playTipSound();
                    try {
                        // The success toast comes one second after saving, and the handler's
                        // thread is blocked meanwhile.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.receive_a_new_photo));
                } else
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.download_photo_fail));
                // Reached after either toast, so loading closes on success and failure alike.
                LoadingHelper.dismiss();
                super.handleMessage(msg);
            }
        };
        ResultCallback resultCallback = new ResultCallback() {
            @Override
            public void processMessage(String result) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inPurgeable = true;
                options.inInputShareable = true;
                // Reads back the file URL stored with setSaveobj, and the download result goes to
                // the handler above.
                HostInterfaceManager.getHostNetItf().c2s_getBitmap((String) getSaveobj(), handler, options);
            }

            @Override
            public void onError(int errcode) {
                LoadingHelper.dismiss();
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.download_photo_network_exception));
                HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.download_photo_network_exception_));
            }
        };
        // Must run before c2s_cmd, since processMessage reads the URL from the callback itself.
        resultCallback.setSaveobj(notification.getFile_url());
        String url = "/app/testconnect";
        HostInterfaceManager.getHostNetItf().c2s_cmd(url, null, null, resultCallback);
    }
}

/*
 * Sends one SMS to the signed-in user's own phone when a counter kept in PreferenceUtil is below a
 * configured threshold, then resets the counter and posts itself again a day later.
 * RemoteSettingManager starts the cycle by posting what 0 and stops it by removing what 0.
 */
package com.renbenix.plugin.substitute.remote;

import android.os.Handler;
import android.os.Message;

import com.renbenix.common.c2s.SMSInfo;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

public class ExceptionSmsHandler extends Handler {

	
	@Override
	public void handleMessage(Message msg) {
		// Compares getSomneoneCount with getExceptionTimesNum; for example, count 0 with threshold
		// 1 sends the SMS, and count 1 with threshold 1 does not.
		if(PreferenceUtil.getInstance().getSomneoneCount() < PreferenceUtil.getInstance().getExceptionTimesNum()){
			//发送短信
			ResultCallback resultCallback = new ResultCallback() {
				
				@Override
				public void processMessage(String data) {
					HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.msg_send_success));
					HostInterfaceManager.getHostApplicationItf().addlog("send sms success ");
				}
				
				@Override
				public void onError(int responseCode) {
					HostInterfaceManager.getHostApplicationItf().addlog("send sms error code:"+responseCode);
				}
			};
			HostInterfaceManager.getHostApplicationItf().addlog("exception activi");
			SMSInfo sms = new SMSInfo();
			String content = StringResolver.getString(R.string.your_obtenix)+"("+HostInterfaceManager.getHostApplicationItf().get_me().getUser_name()+")"+StringResolver.getString(R.string.suffix_bj_sms);
			sms.setContent(content);
			sms.setPhonenum(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel());
			HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/sendsms", "smsinfo", sms, resultCallback);
		}
		// Runs whether or not an SMS was sent, so each day's count starts from 0, and the 24-hour
		// repost keeps the cycle alive until what 0 is removed.
		PreferenceUtil.getInstance().setSomneoneCount(0);
		this.sendEmptyMessageDelayed(0, 1000*60*60*24);
	}
}

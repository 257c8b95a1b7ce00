/*
 * Builds alert texts from string resources and the current user's name, then delivers them. Most
 * builders pass their text to sendSms. sendSms reads the emergency-contact JSON from preferences
 * on every call and issues one host c2s request per contact, all sharing one callback. sendSmsToOK
 * instead sends its text as a message to the one-key video-call friend through C2SMethod.
 */
package com.renbenix.plugin.substitute.common;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.renbenix.common.bean.MsgInfo;
import com.renbenix.common.c2s.SMSInfo;
import com.renbenix.plugin.substitute.entity.EmergencyContactsInfo;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

import java.lang.reflect.Type;
import java.util.List;

public class SendSmsUtils {

	public static final String E_C_FILE_KEY = "ListEcp";
	public static final String E_C_FILE_DEFULT = "-1";

	static private MsgInfo msg = new MsgInfo();
	/**
	 * Resolved once at class initialization and reused by every success callback, so later calls
	 * never look the string up again.
	 */
	private static final String sucMsg = StringResolver
			.getString(R.string.msg_send_success);

	public static void sendSms(String message) {
		Log.e("sub", "msg==" + message);
		ResultCallback callback = new ResultCallback() {
			@Override
			public void processMessage(String msgString) {
				HostInterfaceManager.getHostApplicationItf().toast(sucMsg);
				HostInterfaceManager.getHostApplicationItf().addlog(
						"send sms success ");
			}

			@Override
			public void onError(int errorCode) {
				HostInterfaceManager.getHostApplicationItf().addlog(
						"send sms error code:" + errorCode);
			}
		};

		// 读取保存的紧急联系人列表
		String string = PreferenceUtil.getInstance().getString(
				E_C_FILE_KEY, E_C_FILE_DEFULT);

		// Three stored forms mean no contacts: null or empty, the "-1" default returned when the
		// key is absent, and the exact text "[]". A value such as "[ ]" passes this test but
		// parses to an empty list, so nothing is sent and nothing is logged.
		if (TextUtils.isEmpty(string) || string.equals(E_C_FILE_DEFULT)
				|| string.equals("[]")) {
			// The toast is skipped when the face2face function is enabled, but the log line below
			// is written either way.
			if (!CommonUtils.judgeFunction("face2face")) {
				HostInterfaceManager.getHostApplicationItf()
						.toast(StringResolver.getString(R.string.nothing)
								+ StringResolver
										.getString(R.string.ecp));
			}
			HostInterfaceManager.getHostApplicationItf().addlog(
					"No Emergency Contact Person!");
			return;
		} else {
			List<EmergencyContactsInfo> listInfo = null;
			try {
				// The anonymous TypeToken keeps the generic element type, so Gson builds
				// EmergencyContactsInfo objects instead of untyped maps.
				Type listType = new TypeToken<List<EmergencyContactsInfo>>() {
				}.getType();
				listInfo = JsonUtils.jsonToList(string, listType);

				if (listInfo != null && listInfo.size() > 0) {
					HostInterfaceManager.getHostApplicationItf().addlog(
							"Send sms to Emergency Contact Person!");

					for (EmergencyContactsInfo eci : listInfo) {
						// A failure for one contact, such as a null number, is logged and the loop
						// moves on to the next contact.
						try {
						String number = eci.getECNumber();
						// Only plain spaces are removed, so "123 456 7890" becomes "1234567890"
						// while tabs or dashes stay.
						number = number.replaceAll(" ", "");

						SMSInfo info = new SMSInfo();
						info.setContent(message);
						info.setPhonenum(number);

						// Each request reuses the same callback, so a success toast can appear
						// once for every contact reached.
						HostInterfaceManager.getHostNetItf().c2s_cmd(
								"/app/user/sendsms",
								"smsinfo", info, callback);
						} catch (Exception e) {
							HostInterfaceManager.getHostApplicationItf().addlog(
									"SendSms contact error:" + e.toString());
						}
					}
				}

			} catch (Exception e) {
				// A failure outside a single contact's request ends the method, and requests
				// already sent to earlier contacts are not undone.
				HostInterfaceManager.getHostApplicationItf().addlog(
						"SendSmsToOK Method error:" + e.toString());
			}
		}
	}

	/**
	 * 向紧急联系人发送SOS短信
	 */
	public static void sendSmsToECP() {

		String prename = StringResolver
				.getString(R.string.pre_sos_sms);

		String name = HostInterfaceManager.getHostApplicationItf()
				.get_me().getUser_name();

		String suffix = StringResolver
				.getString(R.string.suffix_sos_sms);

		String message = prename + name + suffix;

		sendSms(message);
	}

	/**
	 * 向一键呼叫的好友发送平安消息
	 */
	public static void sendSmsToOK() {

		String prename = StringResolver
				.getString(R.string.pre_ok_sms);

		String name = HostInterfaceManager.getHostApplicationItf()
				.get_me().getUser_name();

		String suffix = StringResolver
				.getString(R.string.suffix_ok);

		String message = prename + name + suffix;

		// When no one-key call friend is set, nothing is sent and nothing is logged.
		if (HostInterfaceManager.getHostApplicationItf().oneKeyRequestVideoCall() != null) {

			C2SMethod.sendMsgText(message, HostInterfaceManager
					.getHostApplicationItf().oneKeyRequestVideoCall()
					.getFriend_id());
		}
	}

	/**
	 * 发送无线设备(类型4)报警短信
	 * 
	 * @param name
	 *            附加信息
	 */
	public static void sendRQSms(String name) {

		// The text has the form prefix "(name)" connector device-type "-data" suffix. For user "A"
		// and data "B", "(A)" and "-B" sit between the resources, and a null data shows as "null".
		String prename = StringResolver
				.getString(R.string.xjb_user)
				+ "("
				+ HostInterfaceManager.getHostApplicationItf().get_me()
						.getUser_name()
				+ ")"
				+ StringResolver.getString(R.string.de)
				+ StringResolver.getString(R.string.w_d_type_4);

		String suffix = "-" + name
				+ StringResolver.getString(R.string.suffix_bj_sms);

		String message = prename + suffix;

		sendSms(message);
	}

	/**
	 * 发送无线设备(类型5)报警短信
	 * 
	 * @param data
	 *            附加信息
	 */
	public static void sendYWSms(String data) {
		String prename = StringResolver
				.getString(R.string.xjb_user)
				+ "("
				+ HostInterfaceManager.getHostApplicationItf().get_me()
						.getUser_name()
				+ ")"
				+ StringResolver.getString(R.string.de)
				+ StringResolver.getString(R.string.w_d_type_5);

		String suffix = "-" + data
				+ StringResolver.getString(R.string.suffix_bj_sms);

		String message = prename + suffix;

		sendSms(message);
	}

	/**
	 * 发送无线设备(类型6)报警短信
	 * 
	 * @param data
	 *            附加信息
	 */
	public static void sendLMSms(String data) {
		String prename = StringResolver
				.getString(R.string.xjb_user)
				+ "("
				+ HostInterfaceManager.getHostApplicationItf().get_me()
						.getUser_name()
				+ ")"
				+ StringResolver.getString(R.string.de)
				+ StringResolver.getString(R.string.w_d_type_6);

		String suffix = "-" + data
				+ StringResolver.getString(R.string.suffix_bj_sms);

		String message = prename + suffix;

		sendSms(message);
	}

	/**
	 * 发送报警短信（不含附加信息）
	 * 
	 * @param data
	 *            未使用
	 */
	public static void sendHWSms(String data) {
		// The data argument is ignored, so this message has no "-" part and no device type.
		String prename = StringResolver
				.getString(R.string.your_obtenix)
				+ "("
				+ HostInterfaceManager.getHostApplicationItf().get_me()
						.getUser_name() + ")";

		String suffix = StringResolver
				.getString(R.string.suffix_bj_sms);

		String message = prename + suffix;

		sendSms(message);
	}

}

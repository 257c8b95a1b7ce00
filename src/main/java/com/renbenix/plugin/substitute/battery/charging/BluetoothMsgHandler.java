/*
 * Dispatches device messages by their what code to the matching action. The codes cover a
 * heartbeat reply, the first SN reply that leads to registration or login, screen wakes limited to
 * one per minute, a timer check, starting an emergency call, and a main-button short press. A
 * single handler instance is kept in the host global map: attachCallback creates or rebinds it,
 * and getInstance only reads it back, so getInstance returns null until attachCallback has run
 * once. Cases 3 and 7 share the lastWakeTime field. The emergency-call path passes its list and
 * status markers (ecServices, waitingemcall, ecoutoftime, agencyService, startTime) through the
 * same global map.
 */
package com.renbenix.plugin.substitute.battery.charging;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.reflect.TypeToken;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.c2s.FriendListResult;
import com.renbenix.plugin.substitute.InitPluginService;
import com.renbenix.plugin.substitute.bluetooth.DeviceStateManager;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.HostMethodUtils;
import com.renbenix.plugin.substitute.common.SendSmsUtils;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.entity.CheckOLNotification;
import com.renbenix.plugin.substitute.entity.EmergentCallBean;
import com.renbenix.plugin.substitute.entity.EmergentFriendBean;
import com.renbenix.plugin.substitute.settings.BlackScreenFragment;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugin.substitute.settings.SubLedFragment;
import com.renbenix.plugin.substitute.agreement.CallFragment;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.util.TimeUtil;
import com.renbenix.util.WakeLockMgr;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.QMCoreApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Callers reach this handler through the global map, so they all share one object and one
 * lastWakeTime. The no-argument Handler constructor binds it to the Looper of whichever thread
 * first calls attachCallback, and every message runs there.
 */
public class BluetoothMsgHandler extends Handler {
	/**
	 * Receives device-state callbacks. attachCallback replaces it and may set it to null, so every
	 * use checks for null first.
	 */
	private ChargingListener callback;
	private static DeviceStateManager deviceModeManager;
    /**
     * Milliseconds of the last wake accepted by case 3 or case 7. Its starting value of 0 lets the
     * first such message through, and either case suppresses the other for the next minute.
     */
    long lastWakeTime = 0;
    public void setLastWakeTime(long lastWakeTimeNew){
        this.lastWakeTime = lastWakeTimeNew;
    }
	/**
	 * On first use this only creates and registers the handler, with no callback fired. If an
	 * instance exists and a different listener is passed, the new listener is told the current
	 * state at once: state 3 calls onChargingState then onCallingState, and any other state calls
	 * onIdleChargingState. Passing the listener already attached changes nothing.
	 */
	public static  Handler attachCallback(ChargingListener cb) {
		BluetoothMsgHandler ibm = (BluetoothMsgHandler) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("BluetoothMsgHandler");
		deviceModeManager = DeviceStateManager.getInstance();
		if (ibm == null) {
			ibm = new BluetoothMsgHandler();
			ibm.callback = cb;
			HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("BluetoothMsgHandler", ibm);
		}
		else {
			if (ibm.callback != cb) {
				ibm.callback = cb;
				HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("BluetoothMsgHandler", ibm);
				if (cb != null) {//回调设备状态
					if (DeviceStateManager.getInstance().getState() == 3) {
						cb.onChargingState();
						cb.onCallingState();
					} else {
						cb.onIdleChargingState();
					}

				}
			}
		}
		// Returns the map entry rather than the local variable, so the result is whatever the map
		// holds under this key.
		return (Handler) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("BluetoothMsgHandler");
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
				// A heartbeat reply resets the failure counter kept in the global map.
				HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("bluetoothHeartBeatFailCount", 0);//充电宝心跳返回
				break;

		case 2:
				// The isFirstGetSN marker limits this block to the first SN reply. It is removed
				// just below, so later replies skip all of it.
				if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("isFirstGetSN") != null) {		//首次获取SN返回
					// The toast is shown only when a current tag exists and it is neither call_in
					// nor call_out.
					if (FragmentSwitcher.getInstance().currentTag!=null && !FragmentSwitcher.getInstance().currentTag.equals("call_in") && !FragmentSwitcher.getInstance().currentTag.equals("call_out"))//通话中不再提示认证消息
						HostInterfaceManager.getHostApplicationItf().toast(HostMethodUtils.get_app_name() + StringResolver.getString(R.string.mainframe_auth_success));

					HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("isFirstGetSN");

					if (callback != null) {
						callback.onChargingState();

						callback.onCallingState();
					}
					// The SN is split into login credentials: everything except the last four
					// characters is the identity, and the last four are the password. For example,
					// "ABC1234567" gives identity "ABC123" and password "4567".
					String sn = PreferenceUtil.getInstance().getDevSN();
					boolean flag=true;
					// The SN is turned into a login only in the "obtenix.device" start mode.
					if(PluginCommon.start_mode.equals("obtenix.device"))
					{
						// If there is no current user, or user_online is not 2, message what=4
						// with obj=1 is posted to the main handler and flag is cleared. The
						// equal-credentials branch then does not match, and the code falls through
						// to the login branch.
						if(HostInterfaceManager.getHostApplicationItf().get_me()==null|| HostInterfaceManager.getHostApplicationItf().get_me().getUser_online()!=2){
							if(InitPluginService.mainHandler!=null){
								Message m=new Message();
								m.what=4;
								m.obj=1;
								InitPluginService.mainHandler.sendMessage(m);
							}
							flag=false;//置false，需要重新登录
						}
						String newId = sn.substring(0, sn.length() - 4);
						String newPass = sn.substring(sn.length() - 4);
						String id = PreferenceUtil.getInstance().getIdentity();
						String pass = PreferenceUtil.getInstance().getPassword();
						// There are three outcomes. With no stored identity, the credentials are
						// stored and fastRegister runs. With matching credentials while online,
						// the contact screen is refreshed. In every other case, the credentials
						// are overwritten and fastLogin runs. The register and login steps are
						// skipped when no contact view is in the map.
						if(id.isEmpty()){
							PreferenceUtil.getInstance().setIdentity(sn.substring(0, sn.length() - 4));
							PreferenceUtil.getInstance().setPassword(sn.substring(sn.length() - 4));
							SubContactFragment frag=(SubContactFragment)HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview");
							if(frag!=null)frag.fastRegister();
						}
						else if ( newId.equals(id)&& newPass.equals(pass) && flag) {
							if(FragmentSwitcher.getInstance().currentTag!=null &&FragmentSwitcher.getInstance().currentTag.equals(SubContactFragment.class.getName())) {

								// onShow is posted to the owner activity's UI thread because this
								// handler may run on a different looper.
								FragmentSwitcher.getInstance().getOwner().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										SubContactFragment sc=(SubContactFragment)FragmentSwitcher.getInstance().getFragmentByTag(SubContactFragment.class.getName());
										sc.onShow();
									}
								});

							}
						}
						else{
							PreferenceUtil.getInstance().setIdentity(sn.substring(0, sn.length() - 4));
							PreferenceUtil.getInstance().setPassword(sn.substring(sn.length() - 4));
							SubContactFragment frag=(SubContactFragment)HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview");
							if(frag!=null)frag.fastLogin();
						}
					}
				}
			break;
			case 3:
                // Drops the wake if it comes within 60000 ms of the last accepted one. For
                // example, last at 100000 and now 150000 gives a delta of 50000, which is less
                // than 60000, so the wake is ignored.
                long deltime = System.currentTimeMillis()-lastWakeTime;
                if(deltime <60*1000){
                    return ;
                }
                // The timestamp is updated before the activity check, so a wake that finds no
                // activity still starts a new one-minute window.
                setLastWakeTime(System.currentTimeMillis());

                Activity ac = (Activity) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("main_that");
                if (ac != null) {
                    int waittime;
                    // Screen-on duration depends on the battery status stored in the map: 1 gives
                    // 10 s, 2 gives 30 s, and any other value or a missing entry gives 5 minutes.
                    if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("BatteryReceiver:batterystatus") != null) {
                        int batterystatus = (int) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("BatteryReceiver:batterystatus");
                        if (batterystatus == 1)
                            waittime = 10 * 1000;
                        else if (batterystatus == 2)
                            waittime = 30 * 1000;
                        else
                            waittime = 5 * 60 * 1000;
                    } else {
                        waittime = 5 * 60 * 1000;
                    }
                    // Only lights the screen when the BrightscreenWay preference is "0", which is
                    // also the value used when the preference is unset.
                    if(PreferenceUtil.getInstance().getString("BrightscreenWay", "0").equals("0")){
                        WakeLockMgr.getInst(ac).showScreen(waittime);
                    }
                }

			break;
		case 0:
			HostInterfaceManager.getHostApplicationItf().checkTimerThread();//检查定时器线程
			break;
		case 5:
            // Case 5 shows the loading indicator, brings the screen forward and sends the SMS
            // before reading the call list.
            LoadingHelper.show("");
            prepareCallScreen();
			SendSmsUtils.sendSmsToECP();//发送短信
			// The list is stored as JSON under the current user's id followed by "emlst".
			String str=PreferenceUtil.getInstance().getString(HostInterfaceManager.getHostApplicationItf().get_me().getId()+"emlst", "");
			Log.e("sub", "emstr="+str);
			List<EmergentFriendBean> emergentFriends = JsonUtils.jsonToList(str,
					new TypeToken<List<EmergentFriendBean>>() {}.getType());

			if (emergentFriends != null && emergentFriends.size() > 0) {
				final ArrayList<EmergentCallBean> emergentCalls = new ArrayList<>();
				// tempInt holds the index of the first entry marked as a service, or -1 if none
				// is. Only that first index is used, and it alone decides whether the operator
				// list is fetched.
				int tempInt = -1;
				for (int i=0;i<emergentFriends.size();i++) {
					if (emergentFriends.get(i).isService()) {
						tempInt=i;
						break;
					}
				}
				if(tempInt!=-1){
					final int organizeion3Hander=tempInt;
					//获取机构列表
					HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getoperatorlist", null, null, new ResultCallback() {
						@Override
						public void processMessage(String messageStr) {
							Log.e("sub", "organizeion3Hander="+messageStr);
							LoadingHelper.hide();
							// The callback rebuilds the list from scratch. It keeps the
							// non-service entries that have a topic, and each one's position is
							// its index in the stored list.
							emergentCalls.clear();
							for (int i=0;i<emergentFriends.size();i++) {
								EmergentFriendBean efb = emergentFriends.get(i);
								if (efb.getFriendInfo().getTopic_tome()!=null && !efb.isService()) {
									EmergentCallBean ec = new EmergentCallBean();
									ec.setFriendId(efb.getFriendId());
									ec.setFriendInfo(efb.getFriendInfo());
									ec.setIscalled(false);
									// Entries the isIOS check accepts are marked online in
									// advance; all others start offline.
									if (CommonUtils.isIOS(efb.getFriendInfo())) {
										ec.setIsonline(true);
									} else {
										ec.setIsonline(false);
									}
									ec.setPostion(i);
									emergentCalls.add(ec);
								}
							}
							// A null reply neither stores the list nor starts the call.
							if(messageStr!=null){
								FriendListResult friendListResult = JsonUtils.jsonToBean(
										messageStr, FriendListResult.class);
								List<FriendInfo> friends=friendListResult.getFriendlst();

								List<FriendInfo> organizeion1 = new ArrayList<FriendInfo>();

								//如果定制了无手机端的权限
								if (QMCoreApi.judgeFunction("nophoneservice")) {
									for (FriendInfo info : friends) {
										if (info.getClient_version() != null) {
											if (info.getClient_version().contains("web")) { //web类型认为是机构
												organizeion1.add(info);
											}
										}
									}
								}else{//未定制无手机端权限，则手机端正常显示
									organizeion1.addAll(friends);
								}

								// agencyService is stored even when the filtered list is empty.
								HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("agencyService",organizeion1);

								if (organizeion1 != null && organizeion1.size() > 0) {
									for (FriendInfo friendInfo : organizeion1) {
										if (friendInfo.getTopic_tome()!=null ) {
											EmergentCallBean ec = new EmergentCallBean();
											ec.setFriendId(friendInfo.getFriend_id());
											ec.setFriendInfo(friendInfo);
											ec.setIscalled(false);
											if (CommonUtils.isIOS(friendInfo)) {
												ec.setIsonline(true);
											} else {
												ec.setIsonline(false);
											}
											// Every operator gets the position of the service
											// entry, so the operators all stand in for that one
											// entry.
											ec.setPostion(organizeion3Hander);
											emergentCalls.add(ec);
										}
									}
								}
								else{
									HostInterfaceManager.getHostApplicationItf().addlog("Get Organization null!");
									HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.calling_fail));
								}
								// ecServices must be in the map before startEmergentCall runs,
								// because that method reads the list from there.
								HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("ecServices",emergentCalls);
								HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("startTime",new Date());
								startEmergentCall();
							}
						}
						@Override
						public void onError(int errcode) {
							// On error no operators are added and every contact starts offline,
							// with no isIOS check. The call still starts with the personal
							// contacts, and then the failure toast is shown.
							LoadingHelper.hide();
							emergentCalls.clear();
							for (int i=0;i<emergentFriends.size();i++) {
								EmergentFriendBean efb = emergentFriends.get(i);
								if (efb.getFriendInfo().getTopic_tome()!=null && !efb.isService()) {

									EmergentCallBean ec = new EmergentCallBean();
									ec.setFriendId(efb.getFriendId());
									ec.setFriendInfo(efb.getFriendInfo());
									ec.setIscalled(false);
									ec.setIsonline(false);
									ec.setPostion(i);
									emergentCalls.add(ec);
								}
							}
							HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("ecServices",emergentCalls);
							startEmergentCall();
							HostInterfaceManager.getHostApplicationItf().addlog("Get Organization failed!");
							HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.calling_fail));
						}
					});
				}
				else {
					// With no service entry, no request is made and the list is built
					// synchronously, the same way as in the success callback.
					emergentCalls.clear();
					for (int i=0;i<emergentFriends.size();i++) {
						EmergentFriendBean efb = emergentFriends.get(i);
						if (efb.getFriendInfo().getTopic_tome()!=null && !efb.isService()) {
							EmergentCallBean ec = new EmergentCallBean();
							ec.setFriendId(efb.getFriendId());
							ec.setFriendInfo(efb.getFriendInfo());
							ec.setIscalled(false);
							if (CommonUtils.isIOS(efb.getFriendInfo())) {
								ec.setIsonline(true);
							} else {
								ec.setIsonline(false);
							}
							ec.setPostion(i);
							emergentCalls.add(ec);
						}
					}
					HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("ecServices", emergentCalls);

					startEmergentCall();
				}

			}else{
				// With no stored list, or an empty one, only this toast is shown and no call is
				// started.
				HostInterfaceManager.getHostApplicationItf().toast("没有设置一键呼叫对象");
			}
			break;
			case 6: {//主按键短按
				// Case 6 wakes the screen without the one-minute limit or the BrightscreenWay
				// check, and then acts on the current screen.
				Activity mainActivity = (Activity) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("main_that");
				if(mainActivity==null){
					HostInterfaceManager.getHostApplicationItf().addlog("DEV_BL_MAINBUTTON_SHORTPRESS:ac==null");
					return ;
				}
				int waittime;
				if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("BatteryReceiver:batterystatus") != null) {
					int batterystatus = (int) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("BatteryReceiver:batterystatus");
					if (batterystatus == 1)
						waittime = 10 * 1000;
					else if (batterystatus == 2)
						waittime = 30 * 1000;
					else
						waittime = 5 * 60 * 1000;
				} else {
					waittime = 5 * 60 * 1000;
				}
				WakeLockMgr.getInst(mainActivity).showScreen(waittime);
				
                // When xjbIsBg is true, a back key press is injected. If the injection throws, the
                // home screen is launched with an intent instead, and a failure there is only
                // printed.
                if(CommonUtils.xjbIsBg()){
                	try{
	                	Instrumentation inst = new Instrumentation();
	                	inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                	}catch(Exception ex){
						ThrowableExtension.printStackTrace(ex);
						try{
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addCategory(Intent.CATEGORY_HOME);
							FragmentSwitcher.getInstance().getOwner().startActivity(intent);
						}catch(Exception exx){
							ThrowableExtension.printStackTrace(exx);
						}
                	}
                }else{
                    // call_out hangs up when a call fragment is registered. call_in hangs up if
                    // isIncoming is true and otherwise accepts the call. The contact screen goes
                    // home only when the desk is installed. The LED screen goes home when the desk
                    // is installed and otherwise goes back. Any other screen goes back.
                    if(FragmentSwitcher.getInstance().currentTag.equals("call_out")){
                        CallFragment callFrag = (CallFragment) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("call_frag");
                        if (callFrag != null) {//挂断电话
                            QMCoreApi.byeAll();
                        }
                    }else if(FragmentSwitcher.getInstance().currentTag.equals("call_in")){
                        CallFragment calledFrag = (CallFragment) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("call_frag");
                        if(calledFrag!=null) {
                            if (calledFrag.isIncoming())//挂断电话
								QMCoreApi.byeAll();
                            else
                                calledFrag.acceptIncomingCall();//接听电话
                        }
                    }else if(FragmentSwitcher.getInstance().currentTag.equals(SubContactFragment.class.getName())){
						if(CommonUtils.deskIsInstalled(FragmentSwitcher.getInstance().getOwner())){
							CommonUtils.xjbBackToHome();
						}
                    }else if(FragmentSwitcher.getInstance().currentTag.equals(SubLedFragment.class.getName())){
                    	if(CommonUtils.deskIsInstalled(FragmentSwitcher.getInstance().getOwner())){
                    		CommonUtils.xjbBackToHome();
                    	}else{
							FragmentSwitcher.getInstance().chgFragment("back");
                        }
                    }else if(! FragmentSwitcher.getInstance().currentTag.equals(SubContactFragment.class.getName())){
						FragmentSwitcher.getInstance().chgFragment("back");
                    }
                }
				break;
			}
			case 7:
                // Case 7 uses the same one-minute limit and timestamp as case 3.
                long deltime2 = System.currentTimeMillis()-lastWakeTime;
                if(deltime2 <60*1000){
                    return ;
                }
                setLastWakeTime(System.currentTimeMillis());
                // The count is raised only inside the exception period, and at most once per
                // minute because the limit check comes first. The call-screen check comes after
                // it, so a message received during a call is still counted.
                if (isInExceptionPeriod()) {
                    int someoneCount = PreferenceUtil.getInstance().getSomneoneCount() + 1;
                    PreferenceUtil.getInstance().setSomneoneCount(someoneCount);
                }
                // The screen is not woken during call_in or call_out.
                if (FragmentSwitcher.getInstance().currentTag != null && (FragmentSwitcher.getInstance().currentTag.equals("call_in")
                        || FragmentSwitcher.getInstance().currentTag.equals("call_out"))) {
                    return;
                }

                Activity ac2 = (Activity) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("main_that");
                if (ac2 != null) {
                    int waittime2;
                    if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("BatteryReceiver:batterystatus") != null) {
                        int batterystatus2 = (int) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("BatteryReceiver:batterystatus");
                        if (batterystatus2 == 1)
                            waittime2 = 10 * 1000;
                        else if (batterystatus2 == 2)
                            waittime2 = 30 * 1000;
                        else
                            waittime2 = 5 * 60 * 1000;
                    } else {
                        waittime2 = 5 * 60 * 1000;
                    }



                    if(PreferenceUtil.getInstance().getString("BrightscreenWay", "0").equals("0")){
                        WakeLockMgr.getInst(ac2).showScreen(waittime2);
                    }

                }

                break;
		default:
				break;
		}
	}


	/**
	 * Sends a notification of type 1012 to the topic of each list entry that has one. dev_status
	 * is set to "xjb" when the device state is 3. The method then arms two timed markers and
	 * finally sends the same notification, without dev_status, to the user's own topic.
	 */
	private void startEmergentCall() {
		LoadingHelper.show("");
		// Reads the list that each caller stored just before calling this method.
		ArrayList<EmergentCallBean> ecbs=(ArrayList<EmergentCallBean>)HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("ecServices");
		Log.e("sub", "startEmergentCall.size="+ecbs.size());
		for (EmergentCallBean ec : ecbs) {
			if(ec.getFriendInfo().getTopic_tome()!=null) {
				CheckOLNotification onote = new CheckOLNotification();
				onote.setClient_version(HostInterfaceManager.getHostApplicationItf().get_me().getClient_version());
				onote.setNotify_type(1012);
				onote.setUid(HostInterfaceManager.getHostApplicationItf().get_me().getId());
				onote.setTopic_tome(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_tome());
				onote.setTopic_aboutme(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_aboutme());
				if (DeviceStateManager.getInstance().getState() == 3) {
					onote.setDev_status("xjb");
				}

				HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(ec.getFriendInfo().getTopic_tome(), onote);
			}
		}

		// waitingemcall lasts 2 seconds. The Handler created here uses the current thread's
		// Looper.
		HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("waitingemcall",
				"1");
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("waitingemcall");
			}
		}, 2000);

		//10s后仍未确认，则清除紧急呼叫状态，通话中时上报机构未接听
		HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("ecoutoftime",
				"0");
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
                // If ecoutoftime has already been removed when the 10 seconds expire, this
                // runnable does nothing. Otherwise it hides the loading indicator and clears the
                // list and both markers.
                if(HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("ecoutoftime")!=null) {
                    LoadingHelper.hide();
					HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("ecServices");
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("ecoutoftime");
                    if (FragmentSwitcher.getInstance().currentTag != null &&
                            (FragmentSwitcher.getInstance().currentTag.equals("call_in") || FragmentSwitcher.getInstance().currentTag.equals("call_out"))) {
                        // The missed call is reported only while a call screen is current.
                        CommonUtils.uploadAgencyMissed();
                    }
					HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("waitingemcall");
                }
			}
		}, 1000 * 10);

		// The self-notification reuses the fields from the loop but never sets dev_status.
		CheckOLNotification onote = new CheckOLNotification();
		onote.setClient_version(HostInterfaceManager.getHostApplicationItf().get_me().getClient_version());
		onote.setNotify_type(1012);
		onote.setUid(HostInterfaceManager.getHostApplicationItf().get_me().getId());
		onote.setTopic_tome(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_tome());
		onote.setTopic_aboutme(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_aboutme());
		HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_tome(), onote);

	}

    /** 紧急呼叫前点亮屏幕并切回前台 */
	private void prepareCallScreen() {
        CommonUtils.setPhotoPlayState();
		// If the black screen is showing, needBackDesk is recorded and showScreen is called with
		// 0.
		if (FragmentSwitcher.getInstance().currentTag.equals(BlackScreenFragment.class.getName())) {
			HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("needBackDesk",true);
			WakeLockMgr.getInst(FragmentSwitcher.getInstance().getOwner()).showScreen(0);
		}
		// The app is brought to the foreground only when the desk is installed and the app is in
		// the background.
		if(CommonUtils.deskIsInstalled(FragmentSwitcher.getInstance().getOwner())){
			if(HostInterfaceManager.getHostApplicationItf().isBackground()){
				HostInterfaceManager.getHostApplicationItf().toForegrand();
			}
		}

	}

	/**
	 * Only reads the map, so it returns null until attachCallback has registered the handler.
	 */
	public static Handler getInstance() {
		return (Handler) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("BluetoothMsgHandler");
	}



    private boolean isInExceptionPeriod() {
        // The stored times are in seconds and are multiplied by 1000 to get milliseconds. A window
        // that does not wrap, such as 08:00 to 18:00 (480 to 1080), matches between those minutes.
        // Equal start and end values match only that single minute.
        long startTime = PreferenceUtil.getInstance().getExceptionStartTime() * 1000L;
        long endTime = PreferenceUtil.getInstance().getExceptionEndTime() * 1000L;
        int minuteStart = TimeUtil.getMuniteForDay(startTime);
        int minuteEnd = TimeUtil.getMuniteForDay(endTime);
        int now = TimeUtil.getMuniteForDay(new Date().getTime());
        // Only the minute of day is compared, with both ends inclusive. A window that wraps
        // midnight matches on either side of it: 22:00 to 06:00 gives start 1320 and end 360.
        if (minuteStart > minuteEnd) {
            return (now >= minuteStart || now <= minuteEnd);
        }
        return (now >= minuteStart && now <= minuteEnd);
    }
}

/*
 * Relays Bluetooth connection status codes to a charging screen and keeps the connection state
 * across plugin reloads. Each message code arrives at handleMessage, which updates the listener's
 * UI, writes a connected flag into the host's global map and may turn off the Bluetooth adapter or
 * restart the host. When the static getInstance call registers a different listener, it replays
 * the last code received so the new screen catches up. The static last code, the map entries and
 * the instance fields are shared between those two paths, so the order of messages decides what a
 * fresh listener sees.
 */
package com.renbenix.plugin.substitute.battery.charging;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.renbenix.plugin.substitute.common.HostMethodUtils;
import com.renbenix.plugin.substitute.common.PhoneSensorManager;
import com.renbenix.plugin.substitute.helper.LightSensorListener;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

/**
 * The no-argument Handler constructor ties each instance to the Looper of the thread that first
 * calls getInstance, so messages and listener callbacks run on that thread.
 */
public class BluetoothConnHandler extends Handler {

		/**
		 * Static and written before the call-screen check, so it also records codes that were
		 * ignored while a call was shown; -1 means no code has arrived yet and nothing is
		 * replayed.
		 */
		private static int lastWhat = -1;
		private ChargingListener listener;
		/**
		 * Set by code 11 and required, with a saved MAC, before the reconnect dialog can appear on
		 * code 10.
		 */
		private boolean otherDeviceFound = false;
		private AlertDialog dialog = null;
		/**
		 * True between a code 2 and the next 7, 10 or 11; a second 2 in that window is treated as
		 * a stuck connection.
		 */
		private boolean connecting = false;
		/**
		 * Counts code 2 attempts; for example 2,10,2,10,2,10 leaves it at 3 on the third 10, which
		 * exceeds 2, so the adapter is disabled and the count resets.
		 */
		private int failCount = 0;

		// The single instance lives in the host's global map so it survives plugin reloads;
		// when the listener changes, the last known state is replayed to the new one.
		public static Handler getInstance(ChargingListener itf) {
			Log.d("sub", "getInst:itf:" + itf);
			// A null lookup means no instance exists yet, so one is created and stored; a lookup
			// for the same listener leaves everything untouched.
			Handler handler = (Handler) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("BluetoothConHandler");
			if (handler == null) {
				handler = new BluetoothConnHandler();
				((BluetoothConnHandler) handler).listener = itf;
				HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("BluetoothConHandler", handler);
			} else if (((BluetoothConnHandler) handler).listener != itf) {
				((BluetoothConnHandler) handler).listener = itf;
				HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("BluetoothConHandler", handler);
				ChargingListener listener = itf;
				// Replay happens only when the listener really changed and some code has been
				// seen; code 0 shows the checking text only if the connected flag is missing or
				// false.
				if (listener != null && lastWhat >= 0) {
					if (lastWhat == 0) {
						Boolean isConnect = (Boolean) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("BluetoothMsgHandler:isConnected");
						if (isConnect == null || !isConnect.booleanValue()) {
							listener.showMessage(StringResolver.getString(R.string.checking) + HostMethodUtils.get_app_name() + StringResolver.getString(R.string.mainframe));
						}
					} else if (lastWhat == 2) {
						listener.onChargeStart();
					} else {
						// Disconnect and failure codes skip onChargeStart; every other code starts
						// the charging view before being re-sent.
						if (!(lastWhat == 9 || lastWhat == 6 || lastWhat == 12 || lastWhat == 13 || lastWhat == 10)) {
							listener.onChargeStart();
						}
						// The re-sent code passes through handleMessage again, so codes 7 and 11
						// reset the counters and code 10 may disable the adapter once more.
						handler.sendEmptyMessage(lastWhat);
					}
				}
			}
			// Reads the map again instead of returning the local, so the caller gets whatever the
			// map now holds.
			return (Handler) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("BluetoothConHandler");
		}

		@Override
		public void handleMessage(Message msg) {
			Log.d("sub", "handleMessage:" + msg.what + ",itf:" + this.listener);
			HostInterfaceManager.getHostApplicationItf().addlog("bl con:" + msg.what);
			lastWhat = msg.what;
			// Connection state changes are ignored while a call screen is shown
			if (FragmentSwitcher.getInstance().currentTag == null || !(FragmentSwitcher.getInstance().currentTag.equals("call_in") || FragmentSwitcher.getInstance().currentTag.equals("call_out"))) {
				// Code 0 marks the next serial-number request as the first one and asks the host
				// for a heartbeat.
				if (msg.what == 0) {
					if (this.listener != null) {
						this.listener.showMessage(StringResolver.getString(R.string.checking) + HostMethodUtils.get_app_name() + StringResolver.getString(R.string.mainframe));
					}
					HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.request_serial_number));
					HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isFirstGetSN", true);
					HostInterfaceManager.getHostApplicationItf().bluetoothHeartbeat();
				} else if (msg.what != 1) {
					if (msg.what == 2) {
						// Disabling the adapter before the restart means the host starts again
						// with Bluetooth off.
						if (this.connecting) {
							BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
							if (btAdapter != null && btAdapter.isEnabled()) {
								btAdapter.disable();
							}
							HostInterfaceManager.getHostApplicationItf().restart(true);
							return;
						}
						this.connecting = true;
						this.failCount++;
						if (this.listener != null) {
							this.listener.onChargeStart();
						}
						// A reconnect dialog left open from an earlier code 10 is closed once a
						// new attempt starts.
						if (this.dialog != null && this.dialog.isShowing()) {
							this.dialog.dismiss();
							this.dialog = null;
						}
					} else if (msg.what == 14) {
						if (this.listener != null) {
							this.listener.showMessage(StringResolver.getString(R.string.conn_) + HostMethodUtils.get_app_name() + "...");
						}
					} else if (msg.what == 9) {
						HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("BluetoothMsgHandler:isConnected", Boolean.valueOf(false));
						if (this.listener != null) {
							this.listener.onChargeStop();
							this.listener.onFullBattery();
							this.listener.showMessage(null);
						}
						HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.conn_) + HostMethodUtils.get_app_name() + StringResolver.getString(R.string.fail) + "10" + StringResolver.getString(R.string.re_conn));
					} else if (msg.what != 5) {
						if (msg.what == 6) {
							HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("BluetoothMsgHandler:isConnected", Boolean.valueOf(false));
							if (this.listener != null) {
								this.listener.onChargeStop();
								this.listener.onFullBattery();
							}
						} else if (msg.what == 7) {
							if (this.listener != null) {
								this.listener.showMessage(StringResolver.getString(R.string.search_) + HostMethodUtils.get_app_name() + "！");
							}
							// Codes 7 and 11 end the attempt and clear the failure count, so a
							// later 10 starts counting from zero.
							this.connecting = false;
							this.failCount = 0;
						} else if (msg.what == 11) {
							if (this.listener != null) {
								this.listener.showMessage(StringResolver.getString(R.string.search_other) + HostMethodUtils.get_app_name() + "！");
							}
							this.otherDeviceFound = true;
							this.connecting = false;
							this.failCount = 0;
						} else if (msg.what == 8) {
							if (this.listener != null) {
								this.listener.showMessage(StringResolver.getString(R.string.pair) + HostMethodUtils.get_app_name() + "...");
							}
						} else if (msg.what == 11) {
							if (this.listener != null) {
								this.listener.showMessage(StringResolver.getString(R.string.pair) + HostMethodUtils.get_app_name() + StringResolver.getString(R.string.success));
							}
						} else if (msg.what == 12) {
							HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("BluetoothMsgHandler:isConnected", Boolean.valueOf(false));
							if (this.listener != null) {
								this.listener.onChargeStop();
								this.listener.onFullBattery();
								this.listener.showMessage(null);
							}
							HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.pair) + HostMethodUtils.get_app_name() + StringResolver.getString(R.string.fail) + "10" + StringResolver.getString(R.string.re_conn));
						} else if (msg.what == 13) {
							HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("BluetoothMsgHandler:isConnected", Boolean.valueOf(false));
							if (this.listener != null) {
								this.listener.onChargeStop();
								this.listener.onFullBattery();
								this.listener.showMessage(null);
							}
							HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.bluetooth_disconn) + "10" + StringResolver.getString(R.string.re_conn));
							// Code 13 also unregisters the light sensor listener with the value 5.
							PhoneSensorManager.unRegSensor(LightSensorListener.class, 5);
						} else if (msg.what == 10) {
							HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("BluetoothMsgHandler:isConnected", Boolean.valueOf(false));
							if (this.listener != null) {
								this.listener.onChargeStop();
								this.listener.onFullBattery();
							}
							// Clearing the flag here lets the next code 2 count as a new attempt
							// instead of forcing a restart.
							this.connecting = false;
							if (this.failCount > 2) {
								BluetoothAdapter btAdapter2 = BluetoothAdapter.getDefaultAdapter();
								if (btAdapter2 != null && btAdapter2.isEnabled()) {
									btAdapter2.disable();
								}
								this.failCount = 0;
							}
							// The dialog needs a context from the listener, which is why a null
							// listener suppresses it.
							if (!PreferenceUtil.getInstance().getBluetoothMac().isEmpty() && this.otherDeviceFound && this.listener != null) {
								this.dialog = new AlertDialog.Builder(this.listener.getContext()).setTitle(StringResolver.getString(R.string.warning)).setMessage(new StringBuilder(String.valueOf(StringResolver.getString(R.string.not_find_old))).append(HostMethodUtils.get_app_name()).append("，\n").append(StringResolver.getString(R.string.agree_conn_disconn_other)).append(HostMethodUtils.get_app_name()).append("?").toString()).setPositiveButton(StringResolver.getString(R.string.agree), new DialogInterface.OnClickListener() {
									@Override
									@SuppressLint({"NewApi"})
									public void onClick(DialogInterface dialog, int which) {
										// Accepting clears the saved MAC and replays stop, full
										// and start so the screen shows a fresh attempt.
										if (BluetoothConnHandler.this.dialog != null) {
											PreferenceUtil.getInstance().removeBluetoothMac();
											BluetoothConnHandler.this.otherDeviceFound = false;
											BluetoothConnHandler.this.dialog.dismiss();
											BluetoothConnHandler.this.dialog = null;
											BluetoothConnHandler.this.listener.onChargeStop();
											BluetoothConnHandler.this.listener.onFullBattery();
											BluetoothConnHandler.this.listener.onChargeStart();
										}
										// Bluetooth is started even when the dialog field was
										// already null.
										HostInterfaceManager.getHostApplicationItf().startBluetooth();
									}
								}).setNegativeButton(StringResolver.getString(R.string.refuse), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Refusing keeps the saved MAC and only clears the
										// other-device flag, so the dialog will not show again
										// until another code 11.
										if (BluetoothConnHandler.this.dialog != null) {
											BluetoothConnHandler.this.dialog.dismiss();
											BluetoothConnHandler.this.dialog = null;
											BluetoothConnHandler.this.otherDeviceFound = false;
										}
									}
								}).show();
							}
						}
					}
				}
			}
		}
}

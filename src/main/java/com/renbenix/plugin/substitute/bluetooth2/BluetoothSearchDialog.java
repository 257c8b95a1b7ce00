/*
 * Runs a Bluetooth discovery through the shared DeviceStateManager helper and lists found devices
 * whose address starts with a fixed prefix. It connects to one when the user taps it, or
 * automatically five seconds after a scan ends. onCreate inflates the layout and picks the
 * starting mode from the helper state and the stored MAC. It also installs the discovery listener,
 * which fills the devices list the adapter displays. Connecting stores the chosen address, runs
 * applyBleMode, notifies the static callback and dismisses. The counters messageToken and
 * scanRound make stale delayed messages ignore themselves, and the global "isSearchBlue" flag
 * gates startSearch until onStop clears it.
 */
package com.renbenix.plugin.substitute.bluetooth2;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.plugin.substitute.adapter.CommonAdapter;
import com.renbenix.plugin.substitute.adapter.ViewHolder;
import com.renbenix.plugin.substitute.alert.ActionSheetDialog;
import com.renbenix.plugin.substitute.alert.OnItemClickListener;
import com.renbenix.plugin.substitute.bluetooth.BluetoothHelper;
import com.renbenix.plugin.substitute.bluetooth.DeviceStateManager;
import com.renbenix.plugin.substitute.battery.charging.ChargingListener;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.fragment.BindByIdFragment;
import com.renbenix.plugin.substitute.fragment.GetQrFragment;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙扫描对话框
 */
public class BluetoothSearchDialog extends Dialog implements View.OnClickListener {

    /**
     * Shared dialog returned by getInstance; onStop resets it to null so the next getInstance call
     * builds a fresh dialog.
     */
    private static BluetoothSearchDialog instance;

    private Button searchButton, connectButton, cancelButton;
    private ListView deviceList;

    private ImageView searchIcon;
    private Animation rotateAnimation;
    private TextView titleView, tipsView, connectNameView, searchTipsView;
    private View searchLine, connectLine;
    private TextView setAddressView;

    private CommonAdapter<BluetoothDevice> deviceAdapter;

    private Context context;

    /**
     * Static, so each getInstance call replaces the listener for the shared dialog; it receives
     * onChargeStart after a manual or automatic connect.
     */
    private static ChargingListener callback;

    /**
     * Backing list for deviceAdapter, filled by onDeviceFound and emptied on a new search, on
     * connect, when opening the bind dialog and in onStop.
     */
    private List<BluetoothDevice> devices = new ArrayList<>();
    private BluetoothDevice selectedDevice;

    private ActionSheetDialog actionSheet;
    private LinearLayout selectLayout, connectDeviceLayout;


    /**
     * Resolved once per dialog and reused in the title, the tip texts and every list label.
     */
    private final String deviceName = StringResolver.getString(R.string.DEVICE_NAME);
    int dialogWidth = 0;
    int dialogHeight = 0;
    /**
     * Title tap counter: taps move it 1 to 2 to 3, and the third tap opens the bind dialog and
     * resets it to 1.
     */
    int titleClickCount = 1;
    /**
     * Back-press toggle used only while the dialog is not cancelable: 1 means the next back shows
     * a toast, 2 means the next back sends the task to the background.
     */
    private int backPressState = 1;
    /**
     * Kept in step with setCancelable so onKeyDown knows when to intercept back.
     */
    private boolean canDismiss = false;

    /**
     * The context is used only when a new dialog is built; the callback is replaced on every call.
     */
    public static BluetoothSearchDialog getInstance(Context context, ChargingListener callback) {
        if (instance == null) {
            instance = new BluetoothSearchDialog(context);
        }
        BluetoothSearchDialog.callback = callback;
        return instance;
    }

    public BluetoothSearchDialog(Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
    }

    DisplayMetrics displayMetrics;
    private float widthScale, heightScale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.hideDialogUIMenu(this);
        View view = getLayoutInflater().inflate(R.layout.search_bluetooth, null);
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isSearchBlue", true);
        initScreenScale();
        CommonUtils.hideAppBackBtn();
        // Takes about 5/7 of each screen side and uses the smaller as the width; for 1080x1920
        // that is 771 versus 1371, so dialogWidth is 771.
        int width = (int) (displayMetrics.widthPixels * 0.714285704f);
        int height = (int) (displayMetrics.heightPixels * 0.714285704f);
        if (width > height) {
            dialogWidth = height;
        } else {
            dialogWidth = width;
        }
        // Height cap of half the screen height (640 of a 1280 reference), e.g. 960 on a 1920-pixel
        // screen; it is applied only once the content grows past it in onDeviceFound.
        dialogHeight = (int) (heightScale * 640);
        Log.e("sub", "swidth=" + dialogWidth + "," + displayMetrics.widthPixels);
        setContentView(view, new LinearLayout.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        connectDeviceLayout = (LinearLayout) V.f(view, R.id.connect_device);
        connectNameView = (TextView) V.f(view, R.id.connect_name);
        searchButton = (Button) V.f(view, R.id.btn_search);
        deviceList = (ListView) V.f(view, R.id.search_devices);
        titleView = (TextView) V.f(view, R.id.dialog_title);
        tipsView = (TextView) V.f(view, R.id.tips);
        searchTipsView = (TextView) V.f(view, R.id.search_tips);
        searchIcon = (ImageView) V.f(view, R.id.search_icon);
        connectLine = (View) V.f(view, R.id.connect_line);
        searchLine = (View) V.f(view, R.id.search_line);
        selectLayout = (LinearLayout) V.f(view, R.id.sel_layout);
        connectButton = (Button) V.f(view, R.id.btn_connect);
        cancelButton = (Button) V.f(view, R.id.btn_cancel);
        setAddressView = (TextView) V.f(view, R.id.btn_set_address);
        // One full turn about the icon centre per second, repeated indefinitely while a scan runs.
        rotateAnimation = new RotateAnimation(0.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1 * 1000);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        titleView.setText(StringResolver.getString(R.string.current_) + deviceName);
        deviceAdapter = new CommonAdapter<BluetoothDevice>(FragmentSwitcher.getInstance().getOwner(), devices, R.layout.device_list_item) {
            @Override
            public void convert(ViewHolder helper, BluetoothDevice item) {
                bindDeviceItem(helper, item);
            }

            public void bindDeviceItem(ViewHolder holder, BluetoothDevice device) {
                if (device != null) {
                    TextView label = (TextView) holder.getView(R.id.device_name);
                    label.setText(deviceName + "(" + formatMac(device.getAddress()) + ")");
                }
            }
        };
        // Helper state 3 with a stored MAC shows the bound device and waits for the user to press
        // search, and the dialog can be cancelled. State 3 without a MAC scans at once and blocks
        // cancelling. Any other state scans at once and is cancelable only if a MAC is stored.
        if (DeviceStateManager.getInstance().helper.getState() == 3) {
            if (!PreferenceUtil.getInstance().getBluetoothMac().isEmpty()) {
                showBoundDevice();

                tipsView.setText(StringResolver.getString(R.string.please_choose_device) + deviceName);
                searchButton.setVisibility(View.VISIBLE);
                searchIcon.setVisibility(View.GONE);
                searchTipsView.setText(StringResolver.getString(R.string.choose) + deviceName + "...");
                setCancelable(true);
                canDismiss = true;
            } else {
                connectDeviceLayout.setVisibility(View.GONE);
                connectLine.setVisibility(View.GONE);
                tipsView.setText(StringResolver.getString(R.string.five_seconds_auto_conn));
                setCancelable(false);
                canDismiss = false;
                startSearch();
            }
        } else {
            if (!PreferenceUtil.getInstance().getBluetoothMac().isEmpty()) {
                setCancelable(true);
                canDismiss = true;
            } else {
                setCancelable(false);
                canDismiss = false;
            }
            connectDeviceLayout.setVisibility(View.GONE);
            connectLine.setVisibility(View.GONE);
            tipsView.setText(StringResolver.getString(R.string.five_seconds_auto_conn));
            startSearch();
        }

        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In state 3 with a stored MAC a tap opens the confirm layout and locks the list
                // and search button until connect or cancel; every other case connects at once.
                selectedDevice = (BluetoothDevice) parent.getItemAtPosition(position);
                if (DeviceStateManager.getInstance().helper.getState() == 3) {
                    if (!PreferenceUtil.getInstance().getBluetoothMac().isEmpty()) {
                        selectLayout.setVisibility(View.VISIBLE);
                        deviceList.setClickable(false);
                        searchButton.setClickable(false);
                    } else {
                        connectDevice(selectedDevice);
                    }
                } else {
                    connectDevice(selectedDevice);
                }
            }
        });

        DeviceStateManager.getInstance().helper.setDiscoveryListener(new BluetoothHelper.DiscoveryListener() {
            @Override
            public void onDeviceFound(Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                HostInterfaceManager.getHostApplicationItf().addlog("ble searching..." + device.getAddress() +","+ device.getName());
                // Only addresses starting with "97:13:" are kept; BluetoothDevice.equals compares
                // addresses, so repeated reports of one device add it once.
                if (device != null && device.getAddress() != null && device.getAddress().substring(0, 6).equals("97:13:")) {
                    if (!devices.contains(device)) {
                        devices.add(device);
                    }
                    Log.e("sub", StringResolver.getString(R.string.obtenix) + "(" + device.getAddress() + ")");
                    deviceAdapter.setData(devices);
                    deviceAdapter.notifyDataSetChanged();
                    // Once the inflated view is taller than dialogHeight the content is re-set at
                    // that fixed height, so the list scrolls instead of growing the dialog.
                    if (view.getHeight() > dialogHeight) {
                        setContentView(view, new LinearLayout.LayoutParams(dialogWidth, dialogHeight));
                    }
                    searchLine.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onDiscoveryFinished() {
                HostInterfaceManager.getHostApplicationItf().addlog("ble searching...finish");
                // Bumping scanRound makes the pending 30-second timeout from scheduleBleClose
                // stale, so it will not call closeBle.
                scanRound++;
                DeviceStateManager.getInstance().scanning = false;
                searchButton.setVisibility(View.VISIBLE);
                searchIcon.setVisibility(View.GONE);
                setCancelable(true);
                canDismiss = true;
                searchTipsView.setText(StringResolver.getString(R.string.choose) + deviceName + "...");
                stopSearch();
                // With devices found, state 3 with a stored MAC waits for the user to choose;
                // otherwise the first device is auto-connected after five seconds. With none
                // found, a shown bound device leads to a retry prompt, no stored MAC starts
                // another scan, and otherwise the user is told to bind first.
                if (devices.size() > 0) {
                    if (DeviceStateManager.getInstance().helper.getState() == 3) {
                        if (!PreferenceUtil.getInstance().getBluetoothMac().isEmpty()) {
                            tipsView.setText(StringResolver.getString(R.string.please_choose_device) + deviceName);
                        } else {
                            tipsView.setText(StringResolver.getString(R.string.five_seconds_auto_conn));
                            scheduleAutoConnect();
                        }
                    } else {
                        tipsView.setText(StringResolver.getString(R.string.five_seconds_auto_conn));
                        scheduleAutoConnect();
                    }
                } else {
                    searchLine.setVisibility(View.GONE);
                    if (connectDeviceLayout.getVisibility() == View.VISIBLE) {
                        tipsView.setText(StringResolver.getString(R.string.search_no_obtenix_try_again));
                    } else {
                        if (PreferenceUtil.getInstance().getBluetoothMac().isEmpty()) {
                            // With no stored MAC this keeps rescanning until something is found,
                            // each round also posting a new 30-second timeout.
                            startSearch();
                        } else {
                            tipsView.setText(StringResolver.getString(R.string.search_no_obtenix_first_bind));
                        }
                    }
                }
            }
        });

        searchButton.setOnClickListener(this);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceList.setClickable(true);
                searchButton.setClickable(true);
                selectLayout.setVisibility(View.GONE);
                // The layout and clickability are restored before the null check, so the confirm
                // panel closes even when nothing is selected.
                if (selectedDevice == null) {
                    return;
                }
                connectDevice(selectedDevice);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceList.setClickable(true);
                searchButton.setClickable(true);
                selectLayout.setVisibility(View.GONE);
            }
        });
        OnItemClickListener itemClickListener = new OnItemClickListener() {

            @Override
            public void onItemClick(Object sheetO, int id) {
                // Item 0 opens the QR fragment and item 1 the bind-by-ID fragment; the sheet is
                // dismissed for any id.
                switch (id) {
                    case 0:
                        FragmentSwitcher.getInstance().chgFragment(GetQrFragment.class.getName());
                        break;
                    case 1:
                        FragmentSwitcher.getInstance().chgFragment(BindByIdFragment.class.getName());
                        break;
                }
                actionSheet.dismiss();
            }
        };

        actionSheet = new ActionSheetDialog(null, null, StringResolver.getString(R.string.cancel_), new String[]{StringResolver.getString(R.string.scan_xjb_code), StringResolver.getString(R.string.input_) + StringResolver.getString(R.string.DEVICE_NAME) + "S/N"}, null, FragmentSwitcher.getInstance().getOwner(), ActionSheetDialog.DialogStyle.ActionSheet, itemClickListener);

        setAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothSearchDialog.this.dismiss();
                stopSearch();
                devices.clear();
                // Incrementing messageToken makes any pending auto-connect message stale, so it
                // cannot connect after the dialog has been swapped for the bind dialog.
                messageToken++;
                BindDialog bindDialog = new BindDialog(FragmentSwitcher.getInstance().getOwner(), 0);
                bindDialog.show();
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the counter starting at 1, the first two taps only increment it and the
                // third tap opens the bind dialog.
                if (titleClickCount == 3) {
                    titleClickCount = 1;
                    stopSearch();
                    devices.clear();
                    messageToken++;
                    BluetoothSearchDialog.this.dismiss();
                    BindDialog bindDialog = new BindDialog(FragmentSwitcher.getInstance().getOwner(), 0);
                    bindDialog.show();
                } else {
                    titleClickCount++;
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only while the dialog is not cancelable: the first back shows a toast and arms state 2,
        // and the second moves the owner task to the background and rearms state 1. super is still
        // called in every case.
        if (!canDismiss) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                if (backPressState == 1) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.again_pressing_to_exit));
                    backPressState = 2;
                } else {
                    backPressState = 1;
                    FragmentSwitcher.getInstance().getOwner().moveTaskToBack(true);
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the stored MAC through formatMac in the bound-device row.
     */
    public void showBoundDevice() {
        connectDeviceLayout.setVisibility(View.VISIBLE);
        connectLine.setVisibility(View.VISIBLE);
        connectNameView.setText(deviceName + "(" + formatMac(PreferenceUtil.getInstance().getBluetoothMac()) + ")");
    }

    /**
     * Manual connect path. If preference "noble" is "1", it resets "noble" and "BrightscreenWay"
     * to "0" and forces helper state 0, so the following applyBleMode takes its checkConnection
     * branch.
     */
    private void connectDevice(BluetoothDevice device) {
        deviceList.setClickable(true);
        searchButton.setClickable(true);
        HostInterfaceManager.getHostApplicationItf().addlog("ble connt by hands");
        connectDeviceLayout.setVisibility(View.GONE);
        connectLine.setVisibility(View.GONE);
        if (PreferenceUtil.getInstance().getString("noble", "").equals("1")) {
            PreferenceUtil.getInstance().setString("noble", "0");
            PreferenceUtil.getInstance().setString("BrightscreenWay", "0");
            DeviceStateManager.getInstance().helper.setState(0);
        }
        if (DeviceStateManager.getInstance().helper.isDiscovering()) {
            Log.e("sub", "stop ble 2");
            DeviceStateManager.getInstance().helper.cancelDiscovery();
        }
        // The chosen address is stored before applyBleMode and the callback run.
        PreferenceUtil.getInstance().setBluetoothMac(device.getAddress());
        applyBleMode();
        if (callback != null) {
            callback.onChargeStart();
        }
        devices.clear();
        dismiss();
    }

    /**
     * Each call increments messageToken and posts that value as the message what with a
     * five-second delay. The handler acts only if what still equals messageToken and the list is
     * non-empty. For example, two calls post tokens 1 and 2, and message 1 then finds 2 and is
     * ignored. After acting it increments again, and it connects to devices.get(0), the first
     * address found. The handler is bound to the calling thread's looper.
     */
    private void scheduleAutoConnect() {
        messageToken++;
        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == messageToken && devices.size() > 0) {
                    messageToken++;
                    HostInterfaceManager.getHostApplicationItf().addlog("ble connt by auto");
                    BluetoothDevice device = devices.get(0);
                    if (DeviceStateManager.getInstance().helper.isDiscovering()) {
                        Log.e("sub", "stop ble 1");
                        DeviceStateManager.getInstance().helper.cancelDiscovery();
                    }
                    PreferenceUtil.getInstance().setBluetoothMac(device.getAddress());
                    applyBleMode();
                    if (callback != null) {
                        callback.onChargeStart();
                    }
                    devices.clear();
                    dismiss();
                }
                return false;
            }
        }).sendEmptyMessageDelayed(messageToken, 5 * 1000);
    }

    /**
     * Shared by scheduleAutoConnect and the bind-dialog click handlers; any increment cancels the
     * auto-connect in flight.
     */
    private int messageToken = 0;

    /**
     * Sets bind type 0 on the host user when present, then calls checkConnection if the helper
     * state is 0 and disconnect for any other state.
     */
    private void applyBleMode() {
        if (HostInterfaceManager.getHostApplicationItf().get_me() != null)
            HostInterfaceManager.getHostApplicationItf().get_me().setBind_type(0);
        if (DeviceStateManager.getInstance().helper.getState() == 0) {
            DeviceStateManager.getInstance().checkConnection();
        } else {
            DeviceStateManager.getInstance().helper.disconnect();
        }
    }

    /**
     * Scales against a 720x1280 reference; e.g. 1080x1920 gives 1.5 for both factors.
     */
    public void initScreenScale() {
        try {
            displayMetrics = context.getResources().getDisplayMetrics();
            widthScale = displayMetrics.widthPixels / 720.0f;
            heightScale = displayMetrics.heightPixels / 1280.0f;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-set on every start because onStop clears the flag, while onCreate does not run again
        // for a reshown dialog.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isSearchBlue", true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (DeviceStateManager.getInstance().helper.isDiscovering()) {
            Log.e("sub", "stop ble 4");
            DeviceStateManager.getInstance().helper.cancelDiscovery();
        }
        // Dropping the shared dialog makes getInstance build a new one next time.
        instance = null;
        devices.clear();
        deviceAdapter.setData(devices);
        deviceAdapter.notifyDataSetChanged();
        DeviceStateManager.getInstance().scanning = false;
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isSearchBlue", false);
        CommonUtils.showAppBackBtn();
        CommonUtils.hideBottomUIMenu();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_search) {
            startSearch();
        }
    }

    private String formatMac(String mac) {
        try {
            if (mac == null || mac.equals("")) {
                return mac;
            }
            // Keeps the last 11 characters (four octets with colons) and strips the colons, e.g.
            // "00:11:22:33:44:55" becomes "22334455", then replaces "A90" with "A00". Null or
            // empty input is returned unchanged. Shorter input throws, is logged and is returned
            // unchanged.
            mac = mac.substring(mac.length() - 11, mac.length()).replace(":", "");
            if (mac.contains("A90")) {
                mac = mac.replace("A90", "A00");
            }
        } catch (Exception e) {
            HostInterfaceManager.getHostApplicationItf().addlog("changeMac error = " + e.toString());
        }
        return mac;
    }

    @Override
    public void show() {
        super.show();
        // Restarts the spinner if the dialog appears while a scan is in progress.
        if (searchButton.getVisibility() == View.GONE && searchIcon.getVisibility() == View.VISIBLE) {
            searchIcon.startAnimation(rotateAnimation);
        }
    }

    private void startSearch() {
        Log.e("sub", "HostInterfaceManager.getHostApplicationItf().getGlobalMap().get(isSearchBlue)=" + HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("isSearchBlue"));
        // Does nothing unless the global "isSearchBlue" flag is true, so a stopped dialog cannot
        // start a scan.
        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("isSearchBlue") != null && (Boolean) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("isSearchBlue")) {
            searchIcon.setVisibility(View.VISIBLE);
            searchIcon.startAnimation(rotateAnimation);
            searchButton.setVisibility(View.GONE);
            searchTipsView.setText(StringResolver.getString(R.string.search_) + deviceName + "...");
            if (DeviceStateManager.getInstance().helper.getState() == 3) {
                if (!PreferenceUtil.getInstance().getBluetoothMac().isEmpty()) {
                    tipsView.setText(StringResolver.getString(R.string.please_choose_device) + deviceName);
                } else {
                    tipsView.setText(StringResolver.getString(R.string.five_seconds_auto_conn));
                }
            } else {
                tipsView.setText(StringResolver.getString(R.string.five_seconds_auto_conn));
            }
            devices.clear();
            deviceAdapter.setData(devices);
            deviceAdapter.notifyDataSetChanged();
            searchLine.setVisibility(View.GONE);
            DeviceStateManager.getInstance().scanning = true;
            // Discovery starts now only when no MAC is stored or the helper state is 3 or 4;
            // otherwise reopenPending is set on DeviceStateManager instead.
            if (PreferenceUtil.getInstance().getBluetoothMac().isEmpty() || DeviceStateManager.getInstance().helper.getState() == 3 || DeviceStateManager.getInstance().helper.getState() == 4) {
                DeviceStateManager.getInstance().helper.enableAndDiscover();
            } else {
                DeviceStateManager.getInstance().reopenPending = true;
            }
            // The 30-second timeout is scheduled whether discovery started or was deferred.
            scheduleBleClose();
        }
    }

    private Handler timeoutHandler;
    int scanRound = 0;

    /**
     * Lazily builds a main-looper handler. Each call increments scanRound and posts it as the
     * message what with a 30-second delay, and the message calls closeBle only if it still
     * matches. For example, scanRound 4 posts 5, then a finished discovery raises it to 6, so
     * message 5 is ignored.
     */
    private synchronized void scheduleBleClose() {
        if (timeoutHandler == null) {
            timeoutHandler = new Handler(HostInterfaceManager.getHostApplicationItf().getApplication().getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == scanRound) {
                        closeBle();
                    }
                    return false;
                }
            });
        }
        scanRound++;
        timeoutHandler.sendEmptyMessageDelayed(scanRound, 30 * 1000);
    }

    /**
     * Increments scanRound so no other pending timeout fires, then clears reopenPending and
     * cancels discovery.
     */
    private synchronized void closeBle() {
        scanRound++;
        Log.e("sub", "ble close 3");
        DeviceStateManager.getInstance().reopenPending = false;
        DeviceStateManager.getInstance().helper.cancelDiscovery();
    }

    /**
     * Stops the spinner and cancels discovery only if the helper is discovering.
     */
    private void stopSearch() {
        searchIcon.clearAnimation();
        if (DeviceStateManager.getInstance().helper.isDiscovering())
            DeviceStateManager.getInstance().helper.cancelDiscovery();
    }
}

/*
 * Shows how many stored emergency tools fall into each wireless device type and lets the user open
 * the list for one type. initView binds the views and calls setupDeviceList, which installs the
 * adapter and a static Handler. Posting message 1 to that handler runs reloadToolList: it reads
 * the JSON list under "etlist" in the "emergencytools" preferences, repairs entries that have no
 * type, counts entries by type, writes the list back and rebuilds deviceTypes. Row taps and number
 * keys both put the chosen WirelessDeviceTypeBean into the host global map as "w_d_cur" and then
 * switch to WirelessDeviceListFragment.
 */
package com.renbenix.plugin.substitute.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbenix.plugin.substitute.adapter.CommonAdapter;
import com.renbenix.plugin.substitute.adapter.ViewHolder;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.bluetooth.DeviceStateManager;
import com.renbenix.plugin.substitute.entity.EmergencyToolBean;
import com.renbenix.plugin.substitute.entity.WirelessDeviceTypeBean;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.WakeLockMgr;
import com.renbenix.obtenix.R;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AddEmergencyToolFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Static, so other code can post message 1 here to trigger reloadToolList. setupDeviceList
     * replaces it with a new Handler each time it runs, so it always targets the most recently
     * built view.
     */
    public static android.os.Handler uiHandler;
    /**
     * 用于存储增加设备fragment的返回按钮
     */
    private ImageView backIcon;
    private TextView editLabel;
    private TextView tipsText;
    private ListView toolsList;
    private Button addButton;
    private CommonAdapter<WirelessDeviceTypeBean> deviceAdapter;
    private ImageView usbIcon;
    /**
     * reloadToolList replaces this whole list with the one parsed from preferences. A null parse
     * result becomes an empty list, so it is never null after a reload.
     */
    private List<EmergencyToolBean> emergencyTools = new ArrayList<>();
    private boolean dataLoaded = false;
    private com.google.gson.Gson gson = new com.google.gson.Gson();
    /**
     * 用于存储设备类型的顺序
     */
    private List<WirelessDeviceTypeBean> deviceTypes = new ArrayList<>();


    /**
     * Opened in initView from the host application's private "emergencytools" file. reloadToolList
     * both reads and rewrites its "etlist" entry, so initView must run before any reload.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;


    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_add_emergency_tool, container, false);
        prefs = HostInterfaceManager.getHostApplicationItf().getApplication().getSharedPreferences("emergencytools", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        backIcon = (ImageView) V.f(rootView, R.id.iv_back);
        backIcon.setOnClickListener(this);
        TextView tv_back = (TextView) V.f(rootView, R.id.tv_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        // When the "tvdev" function is on, both touch back controls are hidden, and back
        // navigation comes from key 0 in onKeyDown.
        if (CommonUtils.judgeFunction("tvdev")) {
            backIcon.setVisibility(View.GONE);
            tv_back.setVisibility(View.GONE);
        }
        editLabel = (TextView) V.f(rootView, R.id.tv_emergency_edit);
        editLabel.setOnClickListener(this);
        tipsText = (TextView) V.f(rootView, R.id.tools_num_tips);
        toolsList = (ListView) V.f(rootView, R.id.tools_listview);
        addButton = (Button) V.f(rootView, R.id.btn_add);
        addButton.setOnClickListener(this);
        usbIcon = (ImageView) V.f(rootView, R.id.iv_usb_r);


        // Must come after the view lookups above, because setupDeviceList sets the adapter on
        // toolsList and updateUsbIcon changes usbIcon.
        setupDeviceList();


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes 1000 × 60 × 5 = 300000 to WakeLockMgr each time the fragment resumes.
        WakeLockMgr.getInst(getOwner()).showScreen(1000 * 60 * 5);
    }

    private void setupDeviceList() {
        // The adapter shares the deviceTypes list, so reloadToolList only has to refill that list
        // and notify the adapter.
        deviceAdapter = new CommonAdapter<WirelessDeviceTypeBean>(FragmentSwitcher.getInstance().getOwner(), deviceTypes, R.layout.wireless_device_item) {
            @Override
            public void convert(ViewHolder helper, WirelessDeviceTypeBean item) {
                TextView typeName = (TextView) helper.getView(R.id.type_name);
                TextView typeNum = (TextView) helper.getView(R.id.type_num);
                // On "tvdev" builds the row label is the type id, then "--->", then the name, for
                // example "3--->" followed by the type-3 name. With all six types listed, that id
                // matches the number key onKeyDown uses for the row.
                if (CommonUtils.judgeFunction("tvdev")) {
                    typeName.setText(item.getType() + "--->" + item.getName());
                } else {
                    typeName.setText(item.getName());
                }
                typeNum.setText("" + item.getNum());
                // Binding the row whose name equals the w_d_type_2 string also writes
                // "hasInfrared" to the host global map: true when its count is above 0, false
                // otherwise. The flag changes only when that row is bound, and "zdk" builds never
                // list it.
                if (item.getName().equals(StringResolver.getString(R.string.w_d_type_2))) {
                    if (item.getNum() > 0) {
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("hasInfrared", true);
                    } else {
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("hasInfrared", false);
                    }
                }
            }
        };
        toolsList.setAdapter(deviceAdapter);
        toolsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the clicked bean under "w_d_cur" in the host global map before switching
                // to WirelessDeviceListFragment by class name.
                WirelessDeviceTypeBean bean = (WirelessDeviceTypeBean) parent.getItemAtPosition(position);
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("w_d_cur", bean);
                FragmentSwitcher.getInstance().chgFragment(WirelessDeviceListFragment.class.getName());
            }
        });
        // Built on the thread that runs initView, so reloadToolList runs on that thread. Only what
        // == 1 is handled. Returning false lets the Handler's own handleMessage run too.
        uiHandler=new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    reloadToolList();
                }
                return false;
            }
        });
        // The first load is posted rather than called directly, so reloadToolList runs after
        // initView has returned.
        uiHandler.sendEmptyMessage(1);
        updateUsbIcon();
    }

    /**
     * 更新usb s设备显示状态
     */
    public void updateUsbIcon() {
        // getOwner can return null when there is no owner, and then the icon is left as it is.
        // Otherwise the change is posted to the UI thread, so this method can be called from any
        // thread.
        if (getOwner()!=null) {
            getOwner().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The icon is visible only while DeviceStateManager reports state 7; every
                    // other state hides it.
                    if (DeviceStateManager.getInstance().getState() == 7) {
                        usbIcon.setVisibility(View.VISIBLE);
                    } else {
                        usbIcon.setVisibility(View.GONE);
                    }
                }
            });

        }

    }

    /**
     * 刷新紧急工具列表及显示
     */
    public void reloadToolList() {
        // Counters for types "1" to "6". Entries with any other type string stay in the stored
        // list but are not counted.
        int qrcode = 0, rfid = 0, ir = 0, nfc = 0, m_life = 0, m_check = 0;
        Type listType = new com.google.gson.reflect.TypeToken<ArrayList<EmergencyToolBean>>() {
        }.getType();
        // Parses the stored JSON array. If Gson returns null, the next step replaces it with an
        // empty list.
        emergencyTools = gson.fromJson(prefs.getString("etlist", ""), listType);
        if (emergencyTools == null) {
            emergencyTools = new ArrayList<>();
        }
        if (emergencyTools.size() > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            for (EmergencyToolBean t : emergencyTools) {

                // A switch on a null String would throw NullPointerException, so typeless entries
                // are repaired in place first. The name becomes "" if null, the type becomes "1"
                // and the time becomes now. Each repaired entry counts as type 1, and the commit
                // below saves the repair.
                if (t.getType() == null) {
                    String name = t.getName() == null ? "" : t.getName();
                    t.setName(name);
                    t.setType("1");
                    t.setTime(sdf.format(new Date()));
                }
                switch (t.getType()) {
                    case "1":
                        qrcode++;
                        break;
                    case "2":
                        rfid++;
                        break;
                    case "3":
                        ir++;
                        break;
                    case "4":
                        nfc++;
                        break;
                    case "5":
                        m_life++;
                        break;
                    case "6":
                        m_check++;
                        break;
                }
            }
        }
        // Written back on every reload, even when nothing changed. commit is synchronous, so the
        // preferences are updated before the rows are rebuilt.
        prefsEditor.putString("etlist", gson.toJson(emergencyTools)).commit();
        // Cleared and refilled in place because the adapter holds this same list object.
        deviceTypes.clear();

        // "zdk" builds list only the type-1 row. Other builds list all six rows in type order 1 to
        // 6, each with its count; for example, two type-3 entries show 2 on the third row.
        if (CommonUtils.judgeFunction("zdk")) {
            deviceTypes.add(new WirelessDeviceTypeBean("1", StringResolver.getString(R.string.w_d_type_1), qrcode));
        } else {
            deviceTypes.add(new WirelessDeviceTypeBean("1", StringResolver.getString(R.string.w_d_type_1), qrcode));
            deviceTypes.add(new WirelessDeviceTypeBean("2", StringResolver.getString(R.string.w_d_type_2), rfid));
            deviceTypes.add(new WirelessDeviceTypeBean("3", StringResolver.getString(R.string.w_d_type_3), ir));
            deviceTypes.add(new WirelessDeviceTypeBean("4", StringResolver.getString(R.string.w_d_type_4), nfc));
            deviceTypes.add(new WirelessDeviceTypeBean("5", StringResolver.getString(R.string.w_d_type_5), m_life));
            deviceTypes.add(new WirelessDeviceTypeBean("6", StringResolver.getString(R.string.w_d_type_6), m_check));
        }

        // Passes the same list back to the adapter and notifies it, so the rows redraw with the
        // new counts.
        deviceAdapter.setData(deviceTypes);
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // tv_back has its own listener in initView; here the back icon goes back and the add
        // button opens EmergencyToolScanFragment.
        switch (v.getId()) {
            case R.id.iv_back:
                FragmentSwitcher.getInstance().chgFragment("back");
                break;
            case R.id.btn_add:
                FragmentSwitcher.getInstance().chgFragment(EmergencyToolScanFragment.class.getName());
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only key 0 (back) and keys 1 to 6 navigate. The other keys just call logKey and then
        // fall through to super.onKeyDown.
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                //0
                logKey("0--->");
                FragmentSwitcher.getInstance().chgFragment("back");
                break;
            case KeyEvent.KEYCODE_DPAD_UP:

                logKey("up--->");
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Down is logged only on ACTION_DOWN, while the other cases run for any action.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    logKey("down--->");
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:

                logKey("left--->");

                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:

                logKey("right--->");

                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                logKey("enter--->");
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case 92:
                logKey("page up--->");
                //page up
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case 93:
                logKey("page down--->");
                //page down
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
                logKey("voice up--->");
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                logKey("voice down--->");
                break;
            case KeyEvent.KEYCODE_INFO:
                logKey("info--->");
                break;
            case KeyEvent.KEYCODE_SETTINGS:
                logKey("setting--->");
                break;
            // Back is consumed by returning true, so super.onKeyDown never sees it. Every other
            // case reaches super.onKeyDown at the end.
            case KeyEvent.KEYCODE_BACK:
                logKey("back--->");
                return true;
            case KeyEvent.KEYCODE_1:
                logKey("1--->");
                // Keys 1 to 6 select deviceTypes index 0 to 5 when that index exists. On "zdk"
                // builds the list has one row, so only key 1 navigates, and keys 2 to 6 only call
                // logKey.
                if (deviceTypes.size() > 0) {
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("w_d_cur", deviceTypes.get(0));
                    FragmentSwitcher.getInstance().chgFragment(WirelessDeviceListFragment.class.getName());
                }
                break;
            case KeyEvent.KEYCODE_2:
                logKey("2--->");
                if (deviceTypes.size() > 1) {
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("w_d_cur", deviceTypes.get(1));
                    FragmentSwitcher.getInstance().chgFragment(WirelessDeviceListFragment.class.getName());
                }
                break;
            case KeyEvent.KEYCODE_3:
                logKey("3--->");
                if (deviceTypes.size() > 2) {
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("w_d_cur", deviceTypes.get(2));
                    FragmentSwitcher.getInstance().chgFragment(WirelessDeviceListFragment.class.getName());
                }
                break;
            case KeyEvent.KEYCODE_4:
                logKey("4--->");
                if (deviceTypes.size() > 3) {
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("w_d_cur", deviceTypes.get(3));
                    FragmentSwitcher.getInstance().chgFragment(WirelessDeviceListFragment.class.getName());
                }

                break;
            case KeyEvent.KEYCODE_5:
                logKey("5--->");
                if (deviceTypes.size() > 4) {
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("w_d_cur", deviceTypes.get(4));
                    FragmentSwitcher.getInstance().chgFragment(WirelessDeviceListFragment.class.getName());
                }
                break;
            case KeyEvent.KEYCODE_6:
                logKey("6--->");
                if (deviceTypes.size() > 5) {
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("w_d_cur", deviceTypes.get(5));
                    FragmentSwitcher.getInstance().chgFragment(WirelessDeviceListFragment.class.getName());
                }
                break;
            case KeyEvent.KEYCODE_7:
                logKey("7--->");
                break;
            case KeyEvent.KEYCODE_8:
                logKey("8--->");
                break;
            case KeyEvent.KEYCODE_9:
                logKey("9--->");
                break;

        }
        return super.onKeyDown(keyCode, event);
    }

    private void logKey(String val) {
    }

    @Override
    public String getRealName() {
        return "AddEmergencyTool";
    }
}

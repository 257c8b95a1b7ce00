/*
 * Runs a home screen built around a paged view: page 0 is a grid of contacts, and up to three
 * extra health pages follow when the "homeviewpager" feature is on. Around the pager sit toolbar
 * icons, device-binding dialogs and a long-press action menu for each contact. Loading is a chain
 * of callbacks. onShow calls refreshMystatus, which either rebuilds the grid from the host's
 * friend list or calls refreshRelationList; that method logs in if needed and requests the
 * experience list, whose callback then requests the friend list that fills friendList and repaints
 * the grid. friendList is shared between network callbacks and UI-thread runnables and is guarded
 * by friendListLock. Device events swap the xjbIcon image and animation, and the fragment
 * registers itself in the host global map as "contactview" so other code can ask it to redraw.
 */
package com.renbenix.plugin.substitute.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.MsgInfo;
import com.renbenix.common.bean.RelationInfo;
import com.renbenix.common.bean.UserInfo;
import com.renbenix.common.c2c.BindQRInfo;
import com.renbenix.common.c2c.GetFriendNotification;
import com.renbenix.common.c2s.FriendListResult;
import com.renbenix.common.c2s.FunctionCodeInfo;
import com.renbenix.plugin.substitute.adapter.CommonAdapter;
import com.renbenix.plugin.substitute.adapter.ViewHolder;
import com.renbenix.plugin.substitute.bluetooth2.ActionMenuDialog;
import com.renbenix.plugin.substitute.bluetooth2.BindDeviceDialog;
import com.renbenix.plugin.substitute.bluetooth2.BindDialog;
import com.renbenix.plugin.substitute.bluetooth2.BluetoothSearchDialog;
import com.renbenix.plugin.substitute.bluetooth2.ConfirmDialog2;
import com.renbenix.plugin.substitute.common.C2CMethod;
import com.renbenix.plugin.substitute.common.C2SMethod;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.ImageMethod;
import com.renbenix.plugin.substitute.common.L;
import com.renbenix.plugin.substitute.common.SendSmsUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.bluetooth.DeviceStateManager;
import com.renbenix.plugin.substitute.entity.BtmPicBean;
import com.renbenix.plugin.substitute.entity.CheckOLNotification;
import com.renbenix.plugin.substitute.entity.EmergentFriendBean;
import com.renbenix.plugin.substitute.entity.FriendFlagBean;
import com.renbenix.plugin.substitute.entity.PeopleVipInfoGetParam;
import com.renbenix.plugin.substitute.helper.AvatarLoader;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseEditFragment;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.agreement.CallFragment;
import com.renbenix.plugin.substitute.agreement.MasterNotifyFragment;
import com.renbenix.plugin.substitute.fragment.InvitePhoneFragment;
import com.renbenix.plugin.substitute.fragment.MasterHistoryFragment;
import com.renbenix.plugin.substitute.battery.charging.BluetoothConnHandler;
import com.renbenix.plugin.substitute.battery.charging.BluetoothMsgHandler;
import com.renbenix.plugin.substitute.battery.charging.ChargingListener;
import com.renbenix.plugin.substitute.view.ChildViewPager;
import com.renbenix.plugin.substitute.view.CircleImageView;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.ContactListUIItf;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.util.WakeLockMgr;
import com.renbenix.wdmj.common.FullwayEncrypter;
import com.renbenix.wdmj.common.HtmlUtils;
import com.renbenix.wdmj.entity.RealNameInfo;
import com.renbenix.wdmj.entity.WDUserInfo;
import com.renbenix.wdmj.fragment.BookingRecordFragment;
import com.renbenix.wdmj.fragment.HealthAssessFragment;
import com.renbenix.wdmj.fragment.HealthMonitoringPager;
import com.renbenix.wdmj.fragment.HealthRecordPager;
import com.renbenix.wdmj.fragment.HealthSignPager;
import com.renbenix.wdmj.fragment.OnlineBookingFragment;
import com.renbenix.wdmj.fragment.OnlinedDoctorFragment;
import com.renbenix.wdmj.fragment.RealNamePager;
import com.renbenix.wdmj.net.InterfaceMethodManager;
import com.renbenix.wdmj.net.NetCallBack;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.QMCoreApi;
import com.obtenix.qmsdk.apprtc.CallUtils;
import com.obtenix.qmsdk.common.BitmapTool;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The overridden onDeviceSearching, onSearchStopped, onDeviceConnected, onDeviceDisconnected and
 * onDeviceTips receive device events. refreshMystatus, refreshMystatusforce and changeListOnly are
 * the refresh entry points that other code reaches through the "contactview" map entry set in
 * initView.
 */
public class SubContactFragment extends BaseFragment implements View.OnClickListener, ChargingListener, ContactListUIItf
{
    /**
     * Base delay for the login and register retries. Both failure paths schedule the retry at
     * retryDelayMs * 10, so 1000 * 10 = 10000 ms after the failure.
     */
    private final int retryDelayMs = 1000;
    private HomePagerAdapter pagerAdapter;
    /**
     * contactListView, signView, monitoringView and recordView or realNameView are the four pager
     * pages at positions 0 to 3, as wired in HomePagerAdapter.instantiateItem.
     */
    private View rootView, contactListView, monitoringView, recordView, realNameView, signView;
    TextView backgroundText, messageText, userNameText;

    LinearLayout nameLayout, onlineLayout, bindBgLayout, bindLandBgLayout;

    TextView newMessageText;
    ImageView usbIcon;
    RelativeLayout addFriendLayout, contactLayout;
    ImageView moreIcon, settingsIcon, albumIcon, messageIcon, ringIcon, xjbIcon;

    private Animation rotateAnimation;

    private ChildViewPager viewPager;

    TextView firstUseCodeText, addFriendCountText, doctorNameText, departmentText;

    ImageView sendSmsEcpIcon, sendSmsOkIcon, firstDot, secondDot, thirdDot, fourthDot, firstUseQrImage, firstHomeImage;

    private GridView friendGrid;

    private CommonAdapter<FriendInfo> friendAdapter;

    TextView clockText, albumText, tipsText;

    private ImageView clockIcon, shareButton;

    /**
     * Position whose indicator dot is drawn focused. onPageSelected resets this dot to normal
     * before focusing the new one, so exactly one dot is focused at a time.
     */
    private int pageIndex;

    private CircleImageView doctorAvatar, serviceAvatar;

    private RelativeLayout bottomLayout;
    private RelativeLayout albumLayout;

    private TextView bindYlButton;

    private ImageView wdLoginIcon, obkIcon;

    private LinearLayout pointLayout, shopParentLayout;

    private PopupWindow morePopup;

    private LinearLayout shopLayout;

    /**
     * Time of the last refreshRelationList run, or 0 if it has never run. While it is 0,
     * refreshMystatus skips its check that this fragment is the one on screen.
     */
    long lastRefreshTime = 0;
    /**
     * clickCount and lastClickTime count taps on the background text; four taps, each within 10 s
     * of the one before, start a log upload.
     */
    int clickCount = 0;
    long lastClickTime = 0;

    /**
     * The three xjbState values. They let onDeviceConnected and onDeviceDisconnected skip repeat
     * updates, and onDeviceSearching resets the state to INIT so the next event redraws the icon.
     */
    private final static int XJB_STATUS_INIT = 0;

    private final static int XJB_STATUS_CONNECTED = 1;

    private final static int XJB_STATUS_DISCONNECTED = 2;

    private int xjbState = XJB_STATUS_INIT;

    /**
     * Copy of the "isBindViewShow" global-map flag, refreshed on each updateBindView call; a
     * missing map entry counts as false.
     */
    Boolean bindViewShown = false;
    private RealNameInfo realNameInfo = new RealNameInfo();
    /**
     * Feature key checked in initView; when enabled, the two SMS icons and the obk icon are made
     * visible.
     */
    private String sosFunctionKey = "sosbtn";
    /**
     * Photo messages gathered by addPendingMessages. They are handed to AlbumFragment when the
     * album icon is tapped while the album badge is visible, and are emptied only by
     * clearPendingMessages.
     */
    private LinkedList<MsgInfo> pendingMessages = new LinkedList<>();
    /**
     * Friends whose low six flag bits equal 30, rebuilt by refreshFriendRequests. Its size is the
     * badge count, and it is passed to NewFriendFragment when the badge is showing.
     */
    private ArrayList<FriendInfo> newFriendList = new ArrayList<>();
    /**
     * The four page-indicator dots in page order, so that dotViews.get(position) matches the pager
     * position.
     */
    private List<ImageView> dotViews = new ArrayList<>();
    private int firstHomeResId = R.drawable.pic_first_home;
    /**
     * True until a getuuid request succeeds. The wd login icon only sends a new request while this
     * is true, and each failure path sets it back to true.
     */
    private boolean wdNotRegistered = true;

    /**
     * Menu opened by a long press on a grid cell. Its item positions are read by
     * actionMenuItemListener, and dismissMenuRunnable closes it after a timeout.
     */
    ActionMenuDialog actionMenuDialog;
    /**
     * firstUseDialog is created with type 0 at start-up and tvDevDialog with type 1 from
     * updateBindView. The Enter key calls submit on whichever is showing, with the same type
     * number.
     */
    BindDeviceDialog firstUseDialog, tvDevDialog;
    private BluetoothSearchDialog bleSearchDialog;
    private BindDialog bindDialog;

    /**
     * Main-thread handler used to schedule the automatic dismissal of the action menu.
     */
    private Handler uiHandler = new Handler();

    /**
     * Closes the action menu if it is still showing. setupGridListeners removes any pending copy
     * before posting a new one, so only the latest long press sets the timeout.
     */
    private Runnable dismissMenuRunnable = new Runnable() {
        @Override
        public void run() {
            if (actionMenuDialog != null && actionMenuDialog.isShowing())
            {
                actionMenuDialog.dismiss();
            }
        }
    };

    /**
     * Set as initView starts. refreshMystatus and changeListOnly return early while it is false,
     * because the views they touch do not exist yet.
     */
    boolean viewCreated = false;
    /**
     * True until the first time updateBindView shows the bind layout. That first call looks up the
     * bind views and sends the code, QR and experience requests; later calls reuse those views.
     */
    boolean firstBindViewInit = true;
    /**
     * Reentrant lock around every rebuild and read of friendList. Background callbacks fill the
     * list while UI-thread runnables pass it to the adapter.
     */
    Lock friendListLock = new ReentrantLock();
    /**
     * Contacts shown in the grid, and also the adapter's data. Entries matching the user's own
     * phone number are placed at index 0, which matters because digit keys 1 to 6 call indices 0
     * to 5.
     */
    List<FriendInfo> friendList = new ArrayList<>();
    /**
     * The UI runnable in refreshMystatus returns without touching the name or ring icon unless
     * this is true.
     */
    boolean active = false;
    /**
     * Lets the medication reminder request run only once per fragment instance; the first
     * refreshMystatus that gets past its early returns clears it.
     */
    private boolean medicationNeedsFetch = true;
    /**
     * Friend set by setServiceFriend. The service avatar click calls this friend if it is set, and
     * otherwise the first experience-list entry.
     */
    private FriendInfo selectedServiceFriend = null;

    /**
     * Grid size captured once by the global layout listener in setupFriendAdapter. Both stay 0
     * until the first layout pass, so cells bound earlier get zero-sized layout params.
     */
    private int gridHeight;

    private int gridWidth;

    /**
     * Counts presses of key 0: the first press shows a toast, the second sends the task to the
     * back and resets the count. There is no time window between the two presses.
     */
    int logCounter = 0;

    @Override
    public Context getOwnerContext()
    {
        return super.getOwner();
    }

    /**
     * Adds messages only when albumText exists, that is after initView has run; before that the
     * list is dropped. It also shows the album badge and removes the "picList" global entry so the
     * same pictures are not handed over twice.
     */
    public void addPendingMessages(LinkedList<MsgInfo> list)
    {
        if (albumText != null)
        {
            albumText.setVisibility(View.VISIBLE);
            pendingMessages.addAll(list);
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("picList");
        }
    }

    public void clearPendingMessages()
    {
        pendingMessages.clear();
    }

    /**
     * Inflates the layout and wires every view and click listener. It then picks which binding
     * dialog to show from feature flags and saved identity, and applies the "amhg" and "tvdev"
     * layout variants. Field lookups must come after initViewPager, because monitoringView and
     * friendGrid are created there.
     */
    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        viewCreated = true;
        rootView = inflater.inflate(R.layout.fragment_sub_contact_new, container, false);
        moreIcon = V.f(rootView, R.id.iv_more);
        wdLoginIcon = V.f(rootView, R.id.iv_sub_wd_login);
        onlineLayout = (LinearLayout) rootView.findViewById(R.id.ll_online);
        // The "wdmj" feature shows a registration icon. Tapping it asks the host for a uuid, and
        // the icon image reports success or failure.
        if (CommonUtils.judgeFunction("wdmj")) {
            wdLoginIcon.setVisibility(View.VISIBLE);
            wdLoginIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (wdNotRegistered) {
                        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getuuid", null, null, new ResultCallback() {
                            @Override
                            public void processMessage(final String s)
                            {
                                // A null reply counts as failure. Otherwise the reply has its
                                // double quotes stripped before it is stored as WDUUID.
                                if (s == null) {
                                    wdNotRegistered = true;
                                    wdLoginIcon.setImageResource(R.drawable.wd_register_fail);
                                } else {
                                    PreferenceUtil.getInstance().setString("WDUUID", s.replace("\"", ""));
                                    wdNotRegistered = false;
                                    wdLoginIcon.setImageResource(R.drawable.wd_register_sucss);
                                }
                            }

                            @Override
                            public void onError(int code)
                            {
                                wdNotRegistered = true;
                                wdLoginIcon.setImageResource(R.drawable.wd_register_fail);
                            }
                        });
                    }
                }
            });
            // Certification is checked at start-up so that WDSTATUS is current before page 3 is
            // instantiated.
            checkWdCertificate();
        }
        // Must run before the monitoringView lookups that follow, because it inflates the pager
        // pages and friendGrid.
        initViewPager();
        shopLayout = (LinearLayout) rootView.findViewById(R.id.ll_shop);
        doctorAvatar = (CircleImageView) monitoringView.findViewById(R.id.img_icon);
        doctorNameText = (TextView) monitoringView.findViewById(R.id.tv_doctor_name);
        departmentText = (TextView) monitoringView.findViewById(R.id.tv_departments);
        addFriendCountText = V.f(rootView, R.id.tv_sub_add_friend);
        shareButton = V.f(rootView, R.id.btn_share);
        albumLayout = V.f(rootView, R.id.album_layout);
        nameLayout = (LinearLayout) rootView.findViewById(R.id.llyt_subcontact_name);
        contactLayout = (RelativeLayout) rootView.findViewById(R.id.rl_sub_contact);
        bottomLayout = V.f(rootView, R.id.rl_btm_layout);
        bindBgLayout = (LinearLayout) rootView.findViewById(R.id.ll_sub_bind_bg);
        bindLandBgLayout = (LinearLayout) rootView.findViewById(R.id.ll_sub_bind_land_bg);
        firstHomeImage = (ImageView) rootView.findViewById(R.id.iv_first_home);
        // firstHomeImage shows a placeholder picture until a non-empty friend list arrives;
        // refreshMystatus and friendListCallback then hide and clear it.
        BitmapTool.loadbitmap(firstHomeImage, firstHomeResId, FragmentSwitcher.getInstance().getOwner());
        firstHomeImage.setVisibility(View.VISIBLE);
        userNameText = (TextView) rootView.findViewById(R.id.tv_subcontact_name);
        ringIcon = (ImageView) rootView.findViewById(R.id.iv_subcontact_ring);
        addFriendLayout = (RelativeLayout) rootView.findViewById(R.id.rl_sub_add_friend);
        // The ring icon mirrors the saved call-ring preference. refreshMystatus and
        // refreshUserName repeat this so the icon stays in sync after settings change.
        ringIcon.setImageResource(PreferenceUtil.getInstance().getCallringring() ? R.drawable.pic_ring : R.drawable.pic_mute);
        xjbIcon = (ImageView) rootView.findViewById(R.id.iv_subcontact_xjb);
        usbIcon = (ImageView) rootView.findViewById(R.id.iv_usb_xjb);
        albumText = V.f(rootView, R.id.tv_sub_contact_album);
        sendSmsEcpIcon = (ImageView) rootView.findViewById(R.id.iv_send_sms_to_ecp);
        sendSmsOkIcon = (ImageView) rootView.findViewById(R.id.iv_send_sms_to_ok);
        obkIcon = (ImageView) rootView.findViewById(R.id.iv_obk);
        settingsIcon = (ImageView) rootView.findViewById(R.id.iv_subcontact_set);
        albumIcon = (ImageView) rootView.findViewById(R.id.iv_subcontact_album);
        clockText = (TextView) rootView.findViewById(R.id.tv_subcontact_clock);
        messageText = (TextView) rootView.findViewById(R.id.tv_subcontact_message);
        tipsText = (TextView) rootView.findViewById(R.id.tv_tips);
        newMessageText = (TextView) rootView.findViewById(R.id.tv_sub_contact_newmessage);
        messageIcon = (ImageView) rootView.findViewById(R.id.iv_subcontact_message);
        backgroundText = (TextView) rootView.findViewById(R.id.tv_subcontact_bg);
        tipsText.setVisibility(View.GONE);
        newMessageText.setVisibility(View.GONE);
        messageIcon.setVisibility(View.GONE);
        addFriendCountText.setVisibility(View.GONE);
        messageText.setClickable(false);
        clockIcon = (ImageView) rootView.findViewById(R.id.iv_subcontact_clock);
        shopParentLayout = (LinearLayout) rootView.findViewById(R.id.ll_shop_par);
        // The adapter needs friendGrid, which exists only after initViewPager, and the grid
        // listeners need the adapter's data; hence this order.
        setupFriendAdapter();
        setupGridListeners();
        if (CommonUtils.judgeFunction(sosFunctionKey))
        {
            sendSmsEcpIcon.setVisibility(View.VISIBLE);
            sendSmsOkIcon.setVisibility(View.VISIBLE);
            obkIcon.setVisibility(View.VISIBLE);
        }
        sendSmsEcpIcon.setOnClickListener(this);
        moreIcon.setOnClickListener(this);
        onlineLayout.setOnClickListener(this);
        addFriendLayout.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        shopLayout.setOnClickListener(this);
        xjbIcon.setOnClickListener(this);
        sendSmsOkIcon.setOnClickListener(this);
        obkIcon.setOnClickListener(this);
        settingsIcon.setOnClickListener(this);
        albumIcon.setOnClickListener(this);
        clockText.setOnClickListener(this);
        messageText.setOnClickListener(this);
        backgroundText.setOnClickListener(this);
        // The ring icon uses a shared listener instead of the switch in onClick, so that
        // refreshUserName can reattach it after looking up the view again.
        ringIcon.setOnClickListener(ringClickListener);

        // Other code finds this fragment through the "contactview" entry and calls changeListOnly
        // on it; onDestroy removes the entry.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("contactview", this);
        BluetoothConnHandler.getInstance(this);
        BluetoothMsgHandler.attachCallback(this);
        DeviceStateManager.getInstance().setView(this);
        // Binding dialog choice. With "tvdev", an empty saved identity opens BindDeviceDialog type
        // 0. Without BLE support, an empty identity opens BindDialog type 0. Otherwise an empty
        // saved Bluetooth MAC opens the BLE search dialog.
        if (CommonUtils.judgeFunction("tvdev"))
        {
            if (PreferenceUtil.getInstance().getIdentity() == null || PreferenceUtil.getInstance().getIdentity().equals(""))
            {
                firstUseDialog = new BindDeviceDialog(FragmentSwitcher.getInstance().getOwner(), 0);
                firstUseDialog.show();
            }
            if (!DeviceStateManager.getInstance().config.isXjbSupported())
            {
                xjbIcon.setVisibility(View.GONE);
            }
        }
        else if (!DeviceStateManager.getInstance().config.isBleSupported())
        {
            // Covers both a null and an empty identity, so a cleared identity (as set by
            // fastRegistCallback on error 0) also brings the dialog back.
            if (PreferenceUtil.getInstance().getIdentity() == null || PreferenceUtil.getInstance().getIdentity().equals(""))
            {
                bindDialog = new BindDialog(FragmentSwitcher.getInstance().getOwner(), 0);
                bindDialog.show();
            }
            if (!DeviceStateManager.getInstance().config.isXjbSupported())
            {
                xjbIcon.setVisibility(View.GONE);
            }
        }
        else
        {

            // With BLE supported, a device counts as paired only when a MAC is saved. Until then
            // the search dialog opens on every initView.
            if (PreferenceUtil.getInstance().getBluetoothMac().isEmpty())
            {
                bleSearchDialog = BluetoothSearchDialog.getInstance(FragmentSwitcher.getInstance().getOwner(), this);
                HostInterfaceManager.getHostApplicationItf().addlog("start search ble ... and noble=" + PreferenceUtil.getInstance().getString("noble", "-1"));
                bleSearchDialog.show();
            }
            updateXjbVisibility();
        }

        // The "amhg" variant hides most controls. The settings icon gets alpha 0 instead of being
        // hidden, so it stays clickable while unseen.
        if (CommonUtils.judgeFunction("amhg"))
        {
            contactLayout.setBackgroundResource(R.drawable.amhg_bg);
            addFriendLayout.setVisibility(View.INVISIBLE);
            ringIcon.setVisibility(View.INVISIBLE);
            albumLayout.setVisibility(View.INVISIBLE);
            clockText.setVisibility(View.INVISIBLE);
            clockIcon.setVisibility(View.INVISIBLE);
            settingsIcon.setImageAlpha(0);
        }
        else
        {
            addFriendLayout.setVisibility(View.VISIBLE);
            ringIcon.setVisibility(View.VISIBLE);
            albumLayout.setVisibility(View.VISIBLE);
            clockText.setVisibility(View.VISIBLE);
            clockIcon.setVisibility(View.VISIBLE);
        }
        // Runs after the amhg block, so on "tvdev" the clock views end up GONE even though the
        // else branch above made them visible.
        if (CommonUtils.judgeFunction("tvdev"))
        {
            clockText.setVisibility(View.GONE);
            clockIcon.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            shopParentLayout.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Builds the pager: it looks up the dots, inflates the contact grid page, obtains the three
     * health page views, and installs HomePagerAdapter. How many pages it shows is decided by the
     * adapter's getCount.
     */
    public void initViewPager() {
        viewPager = (ChildViewPager) rootView.findViewById(R.id.my_view_pager);
        pointLayout = V.f(rootView, R.id.ll_point);
        firstDot = (ImageView) rootView.findViewById(R.id.dot_first);
        secondDot = (ImageView) rootView.findViewById(R.id.dot_second);
        thirdDot = (ImageView) rootView.findViewById(R.id.dot_thrid);
        fourthDot = (ImageView) rootView.findViewById(R.id.dot_fourth);

        dotViews.add(firstDot);
        dotViews.add(secondDot);
        dotViews.add(thirdDot);
        dotViews.add(fourthDot);

        // Starts on page 0 with the first dot focused, matching setCurrentItem(0) below.
        pageIndex = 0;
        dotViews.get(pageIndex).setImageResource(R.drawable.dot_focused);

        // friendGrid lives inside this page view rather than the fragment root, which is why it is
        // looked up from contactListView.
        contactListView = LayoutInflater.from(getOwner()).inflate(R.layout.fragment_contact_list, null);
        realNameView = RealNamePager.getView(getOwner());
        recordView = HealthRecordPager.getView(getOwner());
        monitoringView = HealthMonitoringPager.getView(getOwner());
        signView = HealthSignPager.getView(getOwner());
        friendGrid = (GridView) contactListView.findViewById(R.id.my_grid_view);
        pagerAdapter = new HomePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // A limit of 4 keeps every page attached while the user swipes, so instantiateItem runs
        // once per page unless the adapter is replaced.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setClipChildren(false);
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A missing WDSTATUS reads as "0"; a non-numeric stored value would make parseInt
                // throw.
                int wdCertificateStatis = Integer.parseInt(PreferenceUtil.getInstance().getString("WDSTATUS", "0"));
                // Opening page 3 without certification status 1 re-checks it. If the check now
                // returns 1, checkWdCertificate rebuilds the adapter so page 3 switches from the
                // real-name page to the record page.
                if (position == 3 && wdCertificateStatis != 1) {
                    checkWdCertificate();
                }
                // The online-doctor entry is shown only on pages 2 and 3.
                if (position == 2 || position == 3) {
                    onlineLayout.setVisibility(View.VISIBLE);
                } else {
                    onlineLayout.setVisibility(View.GONE);
                }
                dotViews.get(pageIndex).setImageResource(R.drawable.dot_normal);
                dotViews.get(position).setImageResource(R.drawable.dot_focused);
                pageIndex = position;
            }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // The health pages load their data only when the "wdmj" feature is on; otherwise they keep
        // whatever initial state their getView left.
        if (CommonUtils.judgeFunction("wdmj")) {
            RealNamePager.getInstances().initData();
            HealthRecordPager.getInstances().initData();
            HealthMonitoringPager.getInstances().initData();
            HealthSignPager.getInstances().intData();
        }
    }
    /**
     * Sets WDSTATUS to "0" first, so that any reader during the request sees an uncertified state.
     * It then fetches the certification page, pulls two meta values out of the HTML and decodes
     * them with FullwayEncrypter into a RealNameInfo. The resulting status is saved, and a status
     * of 1 rebuilds the pager.
     */
    public void checkWdCertificate()
    {
        PreferenceUtil.getInstance().setString("WDSTATUS", "0");
        InterfaceMethodManager.certificateStatus(new NetCallBack() {
            @Override
            public void processMessage(int status, String message)
            {
                String info = HtmlUtils.getMetaFromHtmlByName(message, "fullway:keywords");
                String token = HtmlUtils.getMetaFromHtmlByName(message, "fullway:token");
                FullwayEncrypter encrypter = new FullwayEncrypter();
                String decoded = encrypter.decode(info, token);
                Log.e("sub", "certificateStatus=" + decoded);

                // If the decoded text has no info object, the getters below throw and the catch
                // stores "0" again, so a malformed reply leaves the user uncertified.
                realNameInfo = JsonUtils.jsonToBean(decoded, RealNameInfo.class);
                try
                {
                    Log.d("realNameInfo", realNameInfo.getInfo().getStatus() + "");
                    PreferenceUtil.getInstance().setString("RNMSG", realNameInfo.getInfo().getMsg());
                    PreferenceUtil.getInstance().setString("WDSTATUS", String.valueOf(realNameInfo.getInfo().getStatus()));
                }
                catch (Exception e)
                {
                    PreferenceUtil.getInstance().setString("WDSTATUS", "0");
                }

                // After the try block WDSTATUS is never empty here, so one of the two branches
                // always runs.
                String certificateStatisString = PreferenceUtil.getInstance().getString("WDSTATUS", "");
                if (certificateStatisString != null && !certificateStatisString.equals(""))
                {
                    if (Integer.parseInt(certificateStatisString) != 1)
                    {
                        RealNamePager.getInstances().initData();
                    }
                    else
                    {
                        // The old page views are removed and a new adapter is set, so that
                        // instantiateItem runs again and picks recordView for page 3 now that the
                        // status is 1.
                        viewPager.removeAllViews();
                        pagerAdapter = new HomePagerAdapter();
                        viewPager.setAdapter(pagerAdapter);
                    }
                }
            }

            @Override
            public void onError(final int err)
            {
                Log.d("InterfaceMethodManager", err + "");
            }
        });
    }
    /**
     * Dispatches taps for every view registered with this listener in initView. Most cases switch
     * fragments, some send SMS or messages, and the background text hides a multi-tap log upload.
     */
    @Override
    public void onClick(View src)
    {
        switch (src.getId())
        {
            case R.id.btn_share:

                // InvitePhoneFragment reads the "curfriend" global entry, which here is set to the
                // user's own id.
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curfriend", HostInterfaceManager.getHostApplicationItf().get_me().getId());
                FragmentSwitcher.getInstance().chgFragment(InvitePhoneFragment.class.getName());
                break;
            case R.id.iv_more:
                toggleMorePopup();
                break;

            case R.id.iv_obk:
                BluetoothMsgHandler.getInstance().sendEmptyMessage(5);
                break;

            case R.id.iv_send_sms_to_ecp:

                // Sends the SMS first, then passes a message built from two string resources
                // around the user's name to CommonUtils.sendSmsAndMsgToAnim.
                SendSmsUtils.sendSmsToECP();
                CommonUtils.sendSmsAndMsgToAnim(StringResolver.getString(R.string.pre_sos_sms) + HostInterfaceManager.getHostApplicationItf().get_me().getUser_name() + StringResolver.getString(R.string.suffix_sos_sms));
                break;
            case R.id.iv_send_sms_to_ok:
                CommonUtils.sendMsgToAnim(StringResolver.getString(R.string.pre_ok_sms) + HostInterfaceManager.getHostApplicationItf().get_me().getUser_name() + StringResolver.getString(R.string.suffix_ok));

                break;

            case R.id.iv_subcontact_album:
                Bundle bundle = new Bundle();
                // A GONE badge means nothing new. A visible badge hands over pendingMessages with
                // isNewPhoto true and hides the badge, but the list itself stays until
                // clearPendingMessages is called.
                if (albumText.getVisibility() == View.GONE)
                {
                    bundle.putBoolean("isNewPhoto", false);
                }
                else
                {
                    bundle.putBoolean("isNewPhoto", true);
                    bundle.putSerializable("newpic_list", pendingMessages);
                    albumText.setVisibility(View.GONE);
                }
                FragmentSwitcher.getInstance().chgFragment(AlbumFragment.class.getName(), bundle);
                break;
            case R.id.iv_subcontact_set:
                FragmentSwitcher.getInstance().chgFragment(SubstituteSettingFragment.class.getName());
                break;
            case R.id.iv_subcontact_xjb:
                // Reuses BluetoothSearchDialog.getInstance and sets the field to its result;
                // hideBleSearchDialog closes it through this field.
                bleSearchDialog = BluetoothSearchDialog.getInstance(FragmentSwitcher.getInstance().getOwner(), this);
                bleSearchDialog.show();
                break;
            case R.id.ll_online:
                FragmentSwitcher.getInstance().chgFragment(OnlinedDoctorFragment.class.getName());
                break;
            case R.id.ll_shop:
                // The shop opens only when a user is logged in; otherwise the tap does nothing.
                if (HostInterfaceManager.getHostApplicationItf().get_me() != null)
                {
                    FragmentSwitcher.getInstance().chgFragment(SubShopFragment.class.getName());
                }
                break;
            case R.id.llyt_subcontact_name:
                FragmentSwitcher.getInstance().chgFragment(BaseEditFragment.class.getName());
                break;
            case R.id.rl_sub_add_friend:
                try
                {
                    // With the new-request badge showing, the tap opens the request list.
                    // Otherwise it opens the invite screen, unless the logged-in user has no phone
                    // number.
                    if (addFriendCountText.getVisibility() == View.VISIBLE)
                    {
                        Bundle b = new Bundle();
                        b.putSerializable("newlist", newFriendList);
                        FragmentSwitcher.getInstance().chgFragment(NewFriendFragment.class.getName(), b);
                    }
                    else
                    {
                        // A logged-in user without a phone number gets a toast and the method
                        // returns. If get_me() were null, the line after this check would throw,
                        // and the surrounding catch would swallow it.
                        if (HostInterfaceManager.getHostApplicationItf().get_me() != null && HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel() == null)
                        {
                            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.no_bind_admin));
                            return;
                        }
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curfriend", HostInterfaceManager.getHostApplicationItf().get_me().getId());
                        FragmentSwitcher.getInstance().chgFragment(InvitePhoneFragment.class.getName());

                    }
                }
                catch (Exception e)
                {
                    ThrowableExtension.printStackTrace(e);
                }
                break;
            case R.id.tv_subcontact_bg:
                // Trace: the first tap, or any tap more than 10 s after the previous one, sets the
                // count to 1. Taps two and three raise it to 3, and the fourth tap finds the count
                // not below 3, resets both fields and falls through to the upload. Each tap must
                // come within 10 s of the one before.
                if (clickCount < 3)
                {
                    long timeStamp = System.currentTimeMillis();
                    if (timeStamp - lastClickTime > 10 * 1000)
                    {// 10秒后算第一次点击
                        clickCount = 1;
                    }
                    else
                    {
                        clickCount++;
                    }
                    lastClickTime = timeStamp;
                    return;
                }
                else
                {
                    clickCount = 0;
                    lastClickTime = 0;
                }
                // Asks the host to log the event, upload its logs and show a toast saying the
                // upload has started.
                HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.upload_logcat));
                HostInterfaceManager.getHostApplicationItf().uploadLog();
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.upload_logcat_started));
                break;

            case R.id.tv_subcontact_clock:
                FragmentSwitcher.getInstance().chgFragment(SubLedFragment.class.getName());
                break;
            case R.id.tv_subcontact_message:
                FragmentSwitcher.getInstance().chgFragment(MasterNotifyFragment.class.getName());
                break;
            default:
                break;
        }
    }

    /**
     * Safe to call when the popup was never created, because of the null check.
     */
    public void dismissMorePopup()
    {
        if (morePopup != null && morePopup.isShowing())
            morePopup.dismiss();
    }

    /**
     * Acts as a toggle. With no popup, it builds a new one, wires its items and shows it below
     * moreIcon, offset by -60 and 20 px. With a popup present, it closes it and clears the field.
     * Every item handler also dismisses and clears the popup, so each opening builds fresh views.
     */
    public void toggleMorePopup()
    {
        if (morePopup == null)
        {
            morePopup = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            View v = LayoutInflater.from(getOwner()).inflate(R.layout.popupwindow_more, null);
            TextView tvArchives2 = V.f(v, R.id.tv_archives);
            TextView tvTelmonitor2 = V.f(v, R.id.tv_monitor);
            TextView tvConsult2 = V.f(v, R.id.tv_consult);
            TextView tvRegistration2 = V.f(v, R.id.tv_registration);
            TextView tvRecord2 = V.f(v, R.id.tv_record);
            TextView tvAssess2 = V.f(v, R.id.tv_assess);
            TextView tvSuggest2 = V.f(v, R.id.tv_suggest);
            TextView tvDrugusereminding = V.f(v, R.id.tv_drugusereminding);
            tvDrugusereminding.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    morePopup.dismiss();
                    morePopup = null;
                    FragmentSwitcher.getInstance().chgFragment(MedicationFragment.class.getName());
                }
            });
            morePopup.setContentView(v);
            // Setting a background drawable together with setOutsideTouchable lets a tap outside
            // the window dismiss it.
            morePopup.setBackgroundDrawable(new BitmapDrawable());
            morePopup.setOutsideTouchable(true);
            // When the popup closes from an outside tap, this listener clears the field, so the
            // next tap on moreIcon opens it again instead of acting as a close.
            morePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    morePopup.dismiss();
                    morePopup = null;
                }
            });
            morePopup.showAsDropDown(moreIcon, -60, 20);
            tvArchives2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without certification status 1, the user sees a toast but is still moved to
                    // page 3, which then shows the real-name page in place of the record page.
                    if (Integer.parseInt(PreferenceUtil.getInstance().getString("WDSTATUS", "0")) != 1) {
                        Toast.makeText(getOwner(), "请先完成实名认证", Toast.LENGTH_SHORT).show();
                    }
                    viewPager.setCurrentItem(3);
                    morePopup.dismiss();
                    morePopup = null;
                }
            });
            tvSuggest2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    morePopup.dismiss();
                    morePopup = null;
                    viewPager.setCurrentItem(2);
                }
            });
            tvTelmonitor2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    morePopup.dismiss();
                    morePopup = null;
                    viewPager.setCurrentItem(1);
                }
            });
            tvConsult2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    morePopup.dismiss();
                    morePopup = null;
                    FragmentSwitcher.getInstance().chgFragment(OnlinedDoctorFragment.class.getName());
                }
            });
            tvRegistration2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    morePopup.dismiss();
                    morePopup = null;
                    FragmentSwitcher.getInstance().chgFragment(OnlineBookingFragment.class.getName());
                }
            });
            tvRecord2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    morePopup.dismiss();
                    morePopup = null;
                    FragmentSwitcher.getInstance().chgFragment(BookingRecordFragment.class.getName());
                }
            });
            tvAssess2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    morePopup.dismiss();
                    morePopup = null;
                    FragmentSwitcher.getInstance().chgFragment(HealthAssessFragment.class.getName());
                }
            });
        }
        else
        {
            // Also removes the "picList" global entry when the popup is closed through the toggle.
            morePopup.dismiss();
            morePopup = null;
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("picList");
        }
    }

    /**
     * Calls the first friend whose phone number equals tel; if none match, nothing happens. Each
     * entry's getUser_tel() is dereferenced, so an entry without a number would throw.
     */
    public void callFriendByTel(String tel)
    {
        FriendInfo callFriend = null;
        for (int i = 0; i < friendList.size(); i++)
        {
            if (friendList.get(i).getUser_tel().equals(tel))
            {
                callFriend = friendList.get(i);
                break;
            }
        }
        if (callFriend != null)
            CommonUtils.startCallFragment(callFriend);
    }

    /**
     * Same as callFriendByTel but matches on user name.
     */
    public void callFriendByName(String name)
    {
        FriendInfo callFriend = null;
        for (int i = 0; i < friendList.size(); i++)
        {
            if (friendList.get(i).getUser_name().equals(name))
            {
                callFriend = friendList.get(i);
                break;
            }
        }
        if (callFriend != null)
            CommonUtils.startCallFragment(callFriend);
    }

    /**
     * 以名字或者id做条件去拨打电话
     *
     * @param param1
     *            为0则按姓名或别名从联系人中查找，否则按id查找，
     * @param name
     *            传入的名字
     */
    public void callFriendByIdOrAlias(long param1, String name)
    {
        FriendInfo callFriend = null;
        for (int i = 0; i < friendList.size(); i++)
        {
            if (param1 != 0)
            {
                if (friendList.get(i).getId() == param1)
                {
                    callFriend = friendList.get(i);
                    break;
                }
            }
            else
            {
                // Each entry is compared by the first non-null of alias, user name and phone
                // number. An entry with alias "Mum" is found by "Mum" but not by its user name.
                if ((friendList.get(i).getFriend_alias_name() != null ? friendList.get(i).getFriend_alias_name() : friendList.get(i).getUser_name() != null ? friendList.get(i).getUser_name() : friendList.get(i).getUser_tel()).equals(name))
                {
                    callFriend = friendList.get(i);
                    break;
                }
            }
        }
        if (callFriend != null)
            CommonUtils.startCallFragment(callFriend);
    }

    /**
     * Both page helpers check for a null pager and swallow exceptions, so they can be called
     * before initView without effect.
     */
    public void showSecondPage()
    {
        try
        {
            if (viewPager != null)
                viewPager.setCurrentItem(1);
        }
        catch (Exception e)
        {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public void showFirstPage()
    {
        try
        {
            if (viewPager != null)
                viewPager.setCurrentItem(0);
        }
        catch (Exception e)
        {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Forwards results to RealNamePager so its own requests, started from page 3, get their
     * replies.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RealNamePager.getInstances().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tap starts a call, or an SMS through CommonUtils, for the tapped contact. Long press builds
     * the action menu whose icon order must match the positions handled by actionMenuItemListener.
     */
    public void setupGridListeners()
    {
        friendGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> v, View view, int position, long ids)
            {
                // In the "amhg" variant the grid shows a single placeholder entry, so the tap
                // ignores it and calls the first entry of the host's friend list through
                // CallFragment instead.
                if (CommonUtils.judgeFunction("amhg"))
                {
                    if (HostInterfaceManager.getHostApplicationItf().get_friendList() != null && HostInterfaceManager.getHostApplicationItf().get_friendList().size() > 0)
                    {
                        FriendInfo info = (FriendInfo) HostInterfaceManager.getHostApplicationItf().get_friendList().get(0);
                        CallUtils.getInst().setIsamhg(true);
                        HostInterfaceManager.getHostApplicationItf().set_selFriend(info);
                        CallFragment fragment = CallFragment.createInstance(info);
                        // createInstance may return null, in which case the event is logged and no
                        // call screen opens.
                        if (fragment == null)
                        {
                            HostInterfaceManager.getHostApplicationItf().addlog("createInstance return null!!");
                            return;
                        }
                        fragment.setCallOut(true);
                        FragmentSwitcher.getInstance().chgFragment("call_out");

                    }

                }
                else
                {

                    FriendInfo info = (FriendInfo) v.getItemAtPosition(position);
                    try
                    {
                        // Clears the "serivcecall" flag before an ordinary contact call; the same
                        // removal is done before the digit-key and menu video calls.
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("serivcecall");
                    }
                    catch (Exception e)
                    {

                    }

                    CommonUtils.startCallFragmentOrSendSMS(info);
                }
            }
        });
        friendGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A long press is consumed without a menu in the "amhg" variant, and also when
                // another fragment is on screen.
                if (CommonUtils.judgeFunction("amhg"))
                {
                    return true;
                }
                if (!FragmentSwitcher.getInstance().currentTag.equals(SubContactFragment.class.getName()))
                {
                    return true;
                }
                FriendInfo info = (FriendInfo) adapterView.getItemAtPosition(position);
                // The menu handlers read the chosen friend back from "curfriend", so this must be
                // stored before the menu is shown.
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curfriend", info.getFriend_id());
                List<BtmPicBean> listDatas = new ArrayList<>();
                // Menu order is history, video, auto-answer toggle, the optional one-button icon,
                // then delete. Without "onebutton", delete sits at position 3; with it, at
                // position 4, matching cases 3 and 4 of actionMenuItemListener.
                if (info.getUser_type() == 1 && info.getUser_tel().equals("" + HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag()))
                {
                    // The agency-service entry carries friend id -2 and keeps its delete option;
                    // other service-provider entries get no delete item.
                    if (info.getFriend_id() == Long.valueOf("-2"))
                    {
                        // Friends whose low flag bits are 11 or 21 get the jietong2 toggle icon;
                        // all others get jietong1.
                        if (isManualAnswerFriend(info))
                        {
                            listDatas.add(new BtmPicBean(R.drawable.lishi_pic));
                            listDatas.add(new BtmPicBean(R.drawable.shiping_pic));
                            listDatas.add(new BtmPicBean(R.drawable.jietong2_pic));
                            if (CommonUtils.judgeFunction("onebutton"))
                            {
                                listDatas.add(new BtmPicBean(R.drawable.yjhj_pic));
                            }
                            listDatas.add(new BtmPicBean(R.drawable.shanchu_pic));
                        }
                        else
                        {
                            listDatas.add(new BtmPicBean(R.drawable.lishi_pic));
                            listDatas.add(new BtmPicBean(R.drawable.shiping_pic));
                            listDatas.add(new BtmPicBean(R.drawable.jietong1_pic));
                            if (CommonUtils.judgeFunction("onebutton"))
                            {
                                listDatas.add(new BtmPicBean(R.drawable.yjhj_pic));
                            }
                            listDatas.add(new BtmPicBean(R.drawable.shanchu_pic));
                        }
                    }
                    else
                    {
                        // For service-provider entries other than id -2, the toggle icon follows
                        // the "isASAutoAnswer" preference instead of the friend flag: "0" selects
                        // jietong2.
                        if (PreferenceUtil.getInstance().getString("isASAutoAnswer", "0").equals("0"))
                        {
                            listDatas.add(new BtmPicBean(R.drawable.lishi_pic));
                            listDatas.add(new BtmPicBean(R.drawable.shiping_pic));
                            listDatas.add(new BtmPicBean(R.drawable.jietong2_pic));
                            if (CommonUtils.judgeFunction("onebutton"))
                            {
                                listDatas.add(new BtmPicBean(R.drawable.yjhj_pic));
                            }
                        }
                        else
                        {
                            listDatas.add(new BtmPicBean(R.drawable.lishi_pic));
                            listDatas.add(new BtmPicBean(R.drawable.shiping_pic));
                            listDatas.add(new BtmPicBean(R.drawable.jietong1_pic));
                            if (CommonUtils.judgeFunction("onebutton"))
                            {
                                listDatas.add(new BtmPicBean(R.drawable.yjhj_pic));
                            }
                        }
                    }
                }
                else
                {

                    // An entry whose phone number matches the user's own, and whose type is
                    // neither 2 nor 3, gets no delete item.
                    if (info.getUser_type() != 3 && info.getUser_type() != 2 && info.getUser_tel().equals(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel()))
                    {
                        if (isManualAnswerFriend(info))
                        {
                            listDatas.add(new BtmPicBean(R.drawable.lishi_pic));
                            listDatas.add(new BtmPicBean(R.drawable.shiping_pic));
                            listDatas.add(new BtmPicBean(R.drawable.jietong2_pic));
                            if (CommonUtils.judgeFunction("onebutton"))
                            {
                                listDatas.add(new BtmPicBean(R.drawable.yjhj_pic));
                            }
                        }
                        else
                        {
                            listDatas.add(new BtmPicBean(R.drawable.lishi_pic));
                            listDatas.add(new BtmPicBean(R.drawable.shiping_pic));
                            listDatas.add(new BtmPicBean(R.drawable.jietong1_pic));
                            if (CommonUtils.judgeFunction("onebutton"))
                            {
                                listDatas.add(new BtmPicBean(R.drawable.yjhj_pic));
                            }
                        }
                    }
                    else
                    {
                        if (isManualAnswerFriend(info))
                        {
                            listDatas.add(new BtmPicBean(R.drawable.lishi_pic));
                            listDatas.add(new BtmPicBean(R.drawable.shiping_pic));
                            listDatas.add(new BtmPicBean(R.drawable.jietong2_pic));
                            if (CommonUtils.judgeFunction("onebutton"))
                            {
                                listDatas.add(new BtmPicBean(R.drawable.yjhj_pic));
                            }
                            listDatas.add(new BtmPicBean(R.drawable.shanchu_pic));
                        }
                        else
                        {
                            listDatas.add(new BtmPicBean(R.drawable.lishi_pic));
                            listDatas.add(new BtmPicBean(R.drawable.shiping_pic));
                            listDatas.add(new BtmPicBean(R.drawable.jietong1_pic));
                            if (CommonUtils.judgeFunction("onebutton"))
                            {
                                listDatas.add(new BtmPicBean(R.drawable.yjhj_pic));
                            }
                            listDatas.add(new BtmPicBean(R.drawable.shanchu_pic));

                        }
                    }
                }
                // hideBottomLayout runs before the menu opens; onShow shows the layout again if it
                // finds it GONE.
                actionMenuDialog = new ActionMenuDialog(getOwner(), listDatas, actionMenuItemListener);
                hideBottomLayout();
                actionMenuDialog.show();
                // 1 * 60 * 1000 = 60000 ms. Removing the earlier runnable first means a second
                // long press restarts the 60 s window instead of adding another timer.
                uiHandler.removeCallbacks(dismissMenuRunnable);
                uiHandler.postDelayed(dismissMenuRunnable, 1 * 60 * 1000);
                return true;
            }
        });
    }

    /**
     * Logs the call and closes the search dialog only if one exists and is showing.
     */
    public void hideBleSearchDialog()
    {
        HostInterfaceManager.getHostApplicationItf().addlog("hideSearchBleDialog...");
        if (bleSearchDialog != null && bleSearchDialog.isShowing())
        {
            bleSearchDialog.dismiss();
        }
    }

    public void dismissActionMenu()
    {
        if (actionMenuDialog != null && actionMenuDialog.isShowing())
        {
            actionMenuDialog.dismiss();
        }
    }

    /**
     * Detaches the Bluetooth message callback and the "contactview" entry, so neither keeps
     * calling into a destroyed fragment.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        BluetoothMsgHandler.attachCallback(null);
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("contactview");
    }

    /**
     * Runs each time the screen is shown. It refreshes the new-request badge and shop visibility
     * and brings the xjb and USB icons in line with the device state. A new-user argument starts
     * registration and returns; otherwise it refreshes status and name, updates the plugin version
     * and cleans up leftover menu state.
     */
    @Override
    public void onShow()
    {

        super.onShow();
        refreshFriendRequests();
        // The shop is offered only to users with bind type 1, and only when the "noshop" feature
        // is off.
        if (HostInterfaceManager.getHostApplicationItf().get_me() != null && HostInterfaceManager.getHostApplicationItf().get_me().getBind_type() == 1)
        {
            if (!CommonUtils.judgeFunction("noshop"))
            {
                shopLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                shopLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            shopLayout.setVisibility(View.GONE);
        }
        // State 0 and state 4 both stop the search animation and show the disconnected icon. State
        // 7 shows the USB icon in place of xjbIcon, 2 starts the search animation and 3 shows the
        // connected icon; any other state restores xjbIcon only if it is not already visible.
        int status = DeviceStateManager.getInstance().getState();
        if (status != 0)
        {
            if (status == 7)
            {
                if (usbIcon.getVisibility() != View.VISIBLE)
                {
                    usbIcon.setVisibility(View.VISIBLE);
                    xjbIcon.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                switch (status)
                {
                    case 2:
                        onDeviceSearching();
                        break;
                    case 3:
                        onSearchStopped();
                        onDeviceConnected();
                        break;
                    case 4:
                        onSearchStopped();
                        onDeviceDisconnected();
                        break;
                    default:
                        if (xjbIcon.getVisibility() != View.VISIBLE)
                        {
                            updateXjbVisibility();
                            usbIcon.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        }
        else
        {
            onSearchStopped();
            onDeviceDisconnected();
        }

        // Global-map flags read by other code: "iswitchtime" is set to 2, and WakeLockMgr is asked
        // to showScreen(0).
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iswitchtime", 2);
        WakeLockMgr.getInst(getOwner()).showScreen(0);

        if (getArguments() != null)
        {
            // getBoolean returns false for a missing key, so the null check can never fire; only a
            // stored true starts registration.
            Boolean isNewUser = (Boolean) getArguments().getBoolean("newuser");
            if (isNewUser != null && isNewUser.booleanValue())
            {
                fastRegister();

                // Clears the flag so the next onShow takes the normal path; fastLoginCallback also
                // removes the key after a successful login.
                getArguments().putBoolean("newuser", false);
                return;
            }
        }
        refreshMystatus();
        refreshUserName();
        ResultCallback cb = new ResultCallback() {
            @Override
            public void processMessage(final String s) {
                HostInterfaceManager.getHostApplicationItf().addlog("Update Plugin_version Suc");
                LoadingHelper.dismiss();
            }

            @Override
            public void onError(int err) {
                LoadingHelper.dismiss();
            }
        };
        // When the user's stored plugin version differs from the hard-coded string, the string is
        // written into the user object and sent to the server; both callbacks close the loading
        // dialog.
        UserInfo info = HostInterfaceManager.getHostApplicationItf().get_me();
        if (info != null)
        {
            Log.e("sub", "versionName=" + info.getPlugin_version() + "==1.2.80829b");
            if (info.getPlugin_version() == null || !info.getPlugin_version().equals("1.2.80829b"))
            {
                info.setPlugin_version("1.2.80829b");
                HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/update", "userinfo", info, cb);
            }
        }
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("needSendText", false);
        HostInterfaceManager.getHostApplicationItf().addlog("onshow finish");
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("app_start_complete", "1");
        // Runs on the UI thread and lets a USB device flag from the global map override the xjb
        // icon set above.
        checkUsbDeviceFlag();
        // An action menu left open from an earlier visit is closed, and the bottom layout hidden
        // by the long press is restored.
        if (actionMenuDialog != null)
        {
            if (actionMenuDialog.isShowing())
            {
                actionMenuDialog.dismiss();
            }

            if (bottomLayout.getVisibility() == View.GONE)
            {
                showBottomLayout();
            }

        }
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("photoPlaying", false);
    }

    /**
     * Leaves the badge untouched when the host list is null or empty. Otherwise it recounts
     * friends whose low six flag bits equal 30: for example three such friends show "3", and none
     * hides the badge.
     */
    private void refreshFriendRequests()
    {
        List<FriendInfo> list = HostInterfaceManager.getHostApplicationItf().get_friendList();
        if (list != null && list.size() > 0)
        {
            newFriendList.clear();
            for (FriendInfo friendInfo : list)
            {
                // Masking with 0x3f keeps the low six bits, so extra high bits such as 0x80 do not
                // change the match.
                if ((friendInfo.getFriend_flag() & 0x3f) == 30)
                    newFriendList.add(friendInfo);
            }
            if (newFriendList.size() > 0)
            {
                addFriendCountText.setVisibility(View.VISIBLE);
                addFriendCountText.setText(String.valueOf(newFriendList.size()));
            }
            else
            {
                addFriendCountText.setVisibility(View.GONE);
                addFriendCountText.setText("");
            }
        }
    }

    /**
     * Does nothing once the fragment is finished or when not in the device start mode. On success
     * fastRegistCallback continues with fastLogin's request.
     */
    public void fastRegister()
    {
        if (isFinished())
        {
            return;
        }

        if (PluginCommon.start_mode.equals("obtenix.device"))
        {
            LoadingHelper.show(StringResolver.getString(R.string.wait_for_init));
            HostInterfaceManager.getHostNetItf().fast_regist(2, fastRegistCallback);
        }
    }

    /**
     * In the device start mode, a missing identity or password ends the attempt with a log line
     * and no retry.
     */
    public void fastLogin()
    {
        if (isFinished())
        {
            return;
        }

        if (PluginCommon.start_mode.equals("obtenix.device") && (PreferenceUtil.getInstance().getIdentity().isEmpty() || PreferenceUtil.getInstance().getPassword().isEmpty()))
        {
            HostInterfaceManager.getHostApplicationItf().addlog("empty id or pwd!");
            return;
        }

        LoadingHelper.show(StringResolver.getString(R.string.is_the_login));
        HostInterfaceManager.getHostNetItf().fast_login(2, fastLoginCallback);
        // Login type 2 is saved after the request is sent; fastRegistCallback sets the same type
        // on its login path.
        PreferenceUtil.getInstance().setType(2);
    }

    /**
     * Fills the bind-code text with the function code from the server. On error the same text
     * shows the failure string, and tapping it sends the request again.
     */
    ResultCallback functionCodeCallback = new ResultCallback() {
        @Override
        public void processMessage(String result)
        {
            if (isFinished())
                return;
            FunctionCodeInfo info = JsonUtils.jsonToBean(result, FunctionCodeInfo.class);
            firstUseCodeText.setText(info.getFunctionCode());
        }

        @Override
        public void onError(int err)
        {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.get_bind_code_fail));
            firstUseCodeText.setText(StringResolver.getString(R.string.get_bind_code_fail));
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shows or hides the binding overlay according to the "isBindViewShow" global flag. Showing it
     * picks the landscape or portrait layout, fills the code and QR on the first call, and
     * disables the home controls. Hiding it restores them. The click listeners at the end are
     * re-attached on every call.
     */
    public void updateBindView()
    {
        bindViewShown = (Boolean) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("isBindViewShow");
        if (bindViewShown == null)
        {
            bindViewShown = false;
        }
        if (bindViewShown)
        {
            View bindView;
            // Orientation comes from the saved "screenOrientation" preference, not from the device
            // configuration; a missing value means portrait.
            if ("landscape".equals(PreferenceUtil.getInstance().getString("screenOrientation", "portrait")))
            {
                bindLandBgLayout.setVisibility(View.VISIBLE);
                bindBgLayout.setVisibility(View.GONE);
                bindView = bindLandBgLayout;
            }
            else
            {
                bindLandBgLayout.setVisibility(View.GONE);
                bindBgLayout.setVisibility(View.VISIBLE);
                bindView = bindBgLayout;
            }
            // A new tvDevDialog is created only when none is showing, so repeated calls do not
            // stack dialogs.
            if (CommonUtils.judgeFunction("tvdev") && (tvDevDialog == null || !tvDevDialog.isShowing()))
            {
                tvDevDialog = new BindDeviceDialog(FragmentSwitcher.getInstance().getOwner(), 1);
                tvDevDialog.show();
            }
            Log.e("sub", "isInitView=" + firstBindViewInit);
            // The view lookups and requests run once. Later calls reuse the views from whichever
            // orientation was chosen on the first call.
            if (firstBindViewInit)
            {
                firstUseQrImage = (ImageView) bindView.findViewById(R.id.im_sub_firstuse_qr);
                firstUseCodeText = (TextView) bindView.findViewById(R.id.tv_sub_firstuse_code);
                tipsText = (TextView) bindView.findViewById(R.id.tv_tips);
                bindYlButton = V.f(bindView, R.id.btn_bind_yl);
                // With "nobindmechanism" the bind button is hidden and the contact area gets a
                // plain background colour instead.
                if (CommonUtils.judgeFunction("nobindmechanism"))
                {
                    bindYlButton.setVisibility(View.INVISIBLE);
                    contactLayout.setBackgroundColor(Color.parseColor("#36393c"));
                }
                else
                {
                    bindYlButton.setVisibility(View.VISIBLE);
                }
                serviceAvatar = V.f(bindView, R.id.kefu_pic);
                tipsText.setVisibility(View.GONE);
                firstUseCodeText.setText("");
                firstUseCodeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FunctionCodeInfo info = new FunctionCodeInfo();
                        info.setCodeType(1);
                        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/functioncoderequest", "codeinfo", info, functionCodeCallback);
                    }
                });
                // Code type 1 is requested at once; tapping the code text repeats the same
                // request.
                FunctionCodeInfo info = new FunctionCodeInfo();
                info.setCodeType(1);
                HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/functioncoderequest", "codeinfo", info, functionCodeCallback);
                // The QR image encodes a BindQRInfo holding the user's topic_tome, serialised to
                // JSON.
                BindQRInfo qrInfo = new BindQRInfo();
                qrInfo.setTopic(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_tome());
                BitmapTool.createQRImage(JsonUtils.objectToJson(qrInfo), firstUseQrImage);
                HostInterfaceManager.getHostNetItf().c2s_cmd("/app/getexperiencexjb", null, null, experienceListCallback);
                firstBindViewInit = false;
            }
            // The home controls stay disabled while the overlay is up, so taps cannot reach the
            // grid under it.
            setClickableState(false);
        }
        else
        {
            if (CommonUtils.judgeFunction("tvdev") && tvDevDialog != null && tvDevDialog.isShowing())
            {
                tvDevDialog.dismiss();
            }
            if (CommonUtils.judgeFunction("amhg"))
            {
                contactLayout.setBackgroundResource(R.drawable.amhg_bg);
            }
            bindLandBgLayout.setVisibility(View.GONE);
            bindBgLayout.setVisibility(View.GONE);
            // tipsText may point into the bind layout after the branch above, so it is looked up
            // again from the root view before being hidden.
            tipsText = (TextView) rootView.findViewById(R.id.tv_tips);
            tipsText.setVisibility(View.GONE);
            setClickableState(true);
        }
        // bindYlButton is set only after the overlay has been shown once. Without BLE support it
        // opens BindDialog type 1; with BLE it opens the QR bind screen.
        if (bindYlButton != null)
        {
            bindYlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!DeviceStateManager.getInstance().config.isBleSupported())
                    {
                        bindDialog = new BindDialog(FragmentSwitcher.getInstance().getOwner(), 1);
                        bindDialog.show();
                    }
                    else
                    {
                        FragmentSwitcher.getInstance().chgFragment(QrBindFragment.class.getName());
                    }
                }
            });
        }
        // The service avatar calls selectedServiceFriend when it is set, otherwise the first entry
        // of the "experienceList" global list; with neither, the tap does nothing.
        if (serviceAvatar != null)
        {
            serviceAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedServiceFriend != null)
                    {
                        CommonUtils.startCallFragment(selectedServiceFriend);
                    }
                    else
                    {
                        List<FriendInfo> list = (List<FriendInfo>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("experienceList");
                        if (list != null && list.size() > 0)
                        {
                            CommonUtils.startCallFragment(list.get(0));
                        }
                    }
                }
            });
        }
    }

    /**
     * Each view is checked for null because this can run before the bind views exist. The grid is
     * disabled rather than made unclickable, which also blocks item taps.
     */
    private void setClickableState(boolean state)
    {

        try
        {
            if (clockText != null)
            {
                clockText.setClickable(state);
            }
            if (nameLayout != null)
            {
                nameLayout.setClickable(state);
            }
            if (messageText != null)
            {
                messageText.setClickable(state);
            }
            if (friendGrid != null)
            {
                friendGrid.setEnabled(state);
            }
            if (bindYlButton != null)
            {
                bindYlButton.setClickable(state);
            }
            if (serviceAvatar != null)
            {
                serviceAvatar.setClickable(state);
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Only one dialog is closed per stop: firstUseDialog if it is showing, otherwise tvDevDialog.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (firstUseDialog != null && firstUseDialog.isShowing())
        {
            firstUseDialog.dismiss();
        }
        else if (tvDevDialog != null && tvDevDialog.isShowing())
        {
            tvDevDialog.dismiss();
        }
    }

    /**
     * Refreshes the user's name, ring icon and contact grid. Without a logged-in user it calls
     * refreshRelationList, which logs in. When the user's online value is 1 it rebuilds friendList
     * from the host list; otherwise it reloads relations from the server. It then saves account
     * values to files and, with "tvdev", fetches VIP info.
     */
    @Override
    public void refreshMystatus()
    {
        // Once refreshRelationList has run, this refresh proceeds only while this fragment is the
        // current one; refreshMystatusforce resets the time to 0 to skip this check.
        if (lastRefreshTime != 0)
        {
            if (FragmentSwitcher.getInstance().currentTag == null || !FragmentSwitcher.getInstance().currentTag.equals(SubContactFragment.class.getName()))
            {
                return;
            }
        }

        HostInterfaceManager.getHostApplicationItf().addlog("refreshMystatus");

        // The log line above is written even when the views are not yet built and the method
        // returns here.
        if (!viewCreated)
            return;
        if (HostInterfaceManager.getHostApplicationItf().get_me() == null)
        {
            refreshRelationList();
            return;
        }
        // 上报WD运动数据
        CommonUtils.uploadWDList();
        HostInterfaceManager.getHostApplicationItf().addlog("runOnUiThread");

        // Runs on the UI thread and returns early unless active is true.
        getOwner().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!active)
                    return;

                userNameText.setText(HostInterfaceManager.getHostApplicationItf().get_me().getUser_name());
                if (PreferenceUtil.getInstance().getCallringring())
                {
                    ringIcon.setImageResource(R.drawable.pic_ring);
                }
                else
                {
                    ringIcon.setImageResource(R.drawable.pic_mute);
                }
            }
        });

        // The medication reminder text is stored raw under "medication_remind". A failure does not
        // reset the flag, so it is not retried until a new fragment instance is created.
        if (medicationNeedsFetch) {
            ResultCallback cb = new ResultCallback() {
                @Override
                public void processMessage(final String s) {
                    PreferenceUtil.getInstance().setString("medication_remind", s);
                }
                @Override
                public void onError(int err) {
                    LoadingHelper.dismiss();
                }
            };
            HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getMedication", null, null, cb);
            medicationNeedsFetch = false;
        }
        // For an online value of 1, every friend is first marked offline on the host. Friends
        // whose low six flag bits are not 10 or 11 are skipped, and an entry with the user's own
        // number goes to index 0.
        if (HostInterfaceManager.getHostApplicationItf().get_me().getUser_online() == 1)
        {
            HostInterfaceManager.getHostApplicationItf().setAllFriendOffline();
            List<FriendInfo> list = HostInterfaceManager.getHostApplicationItf().get_friendList();

            // The list is rebuilt under the lock, and notifyFriendListChanged is called only after
            // the unlock; its UI runnable takes the lock again.
            friendListLock.lock();
            try
            {
                friendList.clear();
                for (FriendInfo friend : list)
                {
                    if ((friend.getFriend_flag() & 0x3f) != 10 && (friend.getFriend_flag() & 0x3f) != 11)
                    {
                        continue;
                    }

                    if (friend.getUser_tel().equals(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel()))
                    {
                        friendList.add(0, friend);
                    }
                    else
                    {
                        friendList.add(friend);
                    }
                }
                // Hides the placeholder home picture once at least one contact exists.
                if (friendList.size() > 0)
                {
                    getOwner().runOnUiThread(new Runnable() {// 隐藏首页图片
                        @Override
                        public void run() {

                            firstHomeImage.setVisibility(View.GONE);
                            BitmapTool.clearImage(firstHomeImage);
                        }
                    });
                }
            }
            finally
            {
                friendListLock.unlock();
            }
            Log.e("sub", "notifyDataChanged2");
            notifyFriendListChanged();
            HostInterfaceManager.getHostNetItf().startReconnect(false);
        }
        else
        {
            refreshRelationList();
            CommonUtils.showOrHideNetTips(false);
        }
        // Writes the service-provider flag and user id into files under external storage. The
        // saves throw through @SneakyThrows, so the catch here keeps an I/O failure from ending
        // the refresh.
        if (HostInterfaceManager.getHostApplicationItf().get_me() != null)
        {
            try
            {
                saveServiceProviderFlag(HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag() + "");
                saveAppInfo(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "");
            }
            catch (Exception ex)
            {
                ThrowableExtension.printStackTrace(ex);
            }
        }
        // With "tvdev", the user's people id is sent to fetch VIP info, and the reply is saved to
        // vipinfo.txt; errors in the reply or the save are ignored.
        if (CommonUtils.judgeFunction("tvdev"))
        {
            PeopleVipInfoGetParam up = new PeopleVipInfoGetParam();
            up.setPeopleId(HostInterfaceManager.getHostApplicationItf().get_me().getPeople_id());
            HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getpeoplevipinfo", "encodeInfo", up, new ResultCallback() {
                @Override
                public void processMessage(String s) {
                    Log.e("sub", "GET_PEOPLE_VIP_INFO_URL=" + s);
                    try
                    {
                        saveVipInfo(s);
                    }
                    catch (Exception ex)
                    {
                    }
                }

                @Override
                public void onError(int i) {

                }
            });
        }
    }

    @SneakyThrows
    public void saveVipInfo(String vipInfo)
    {
        // The relative path is appended to the canonical external storage root, giving
        // root/parent/ui.
        String path = QMCoreApi.getParentFileName() + "/ui";
        if (android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            path = Environment.getExternalStorageDirectory().getCanonicalPath() + "/" + path;
            File f = new File(path);
            if (!f.exists())
            {
                // mkdir creates only the last folder; if the parent folder is missing, creation
                // fails and the FileOutputStream below throws.
                f.mkdir();
            }
            FileOutputStream out;
            out = new FileOutputStream(path + "/vipinfo.txt");
            out.write(vipInfo.getBytes());
            out.close();
        }
        else
        {
            // When external storage is not mounted, nothing is written and only a toast is shown.
            Toast.makeText(getOwner(), "SD卡不存在或者不可读写", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as saveVipInfo, but writes the user id to appinfo.txt.
     */
    @SneakyThrows
    public void saveAppInfo(String appId)
    {
        String path = QMCoreApi.getParentFileName() + "/ui";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            path = Environment.getExternalStorageDirectory().getCanonicalPath() + "/" + path;

            File f = new File(path);
            if (!f.exists())
            {
                f.mkdir();
            }
            FileOutputStream out;
            out = new FileOutputStream(path + "/appinfo.txt");
            out.write(appId.getBytes());
            out.close();
        }
        else
        {
            Toast.makeText(getOwner(), "SD卡不存在或者不可读写", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as saveVipInfo, but writes the service-provider flag to serviceProviderFlag.txt.
     */
    @SneakyThrows
    public void saveServiceProviderFlag(String serviceProviderFlag)
    {
        String path = QMCoreApi.getParentFileName() + "/ui";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            path = Environment.getExternalStorageDirectory().getCanonicalPath() + "/" + path;

            File f = new File(path);
            if (!f.exists())
            {
                f.mkdir();
            }
            FileOutputStream out;
            out = new FileOutputStream(path + "/serviceProviderFlag.txt");
            out.write(serviceProviderFlag.getBytes());
            out.close();
        }
        else
        {
            Toast.makeText(getOwner(), "SD卡不存在或者不可读写", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the grid from the host's friend list without any network call; it is also what
     * other screens call through "contactview" after deleting a friend. It updates the name text
     * and the new-request badge, and holds the lock for the whole rebuild.
     */
    @Override
    public void changeListOnly()
    {
        if (!viewCreated)
            return;
        friendListLock.lock();
        try
        {
            String name = "";
            if (HostInterfaceManager.getHostApplicationItf().get_me() != null)
                name = HostInterfaceManager.getHostApplicationItf().get_me().getUser_name();
            // An empty or missing name shows the "unnamed" string.
            userNameText.setText(TextUtils.isEmpty(name) ? StringResolver.getString(R.string.unnamed) : name);

            List<FriendInfo> list = HostInterfaceManager.getHostApplicationItf().get_friendList();

            boolean found = false;

            // Only friends whose low six flag bits are 10 or 11 enter the grid. An entry with the
            // user's own number and type 1 or 4 goes first, a stricter rule than the one in
            // refreshMystatus.
            friendList.clear();
            for (FriendInfo friend : list)
            {
                if ((friend.getFriend_flag() & 0x3f) == 10 || (friend.getFriend_flag() & 0x3f) == 11)
                {
                    if (friend.getUser_tel().equals(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel()) && (friend.getUser_type() == 1 || friend.getUser_type() == 4))
                    {
                        friendList.add(0, friend);
                    }
                    else
                    {
                        friendList.add(friend);
                    }
                }

                // A friend with low bits 30 triggers a full badge recount; with none, the badge is
                // hidden.
                if ((friend.getFriend_flag() & 0x3f) == 30)
                {
                    found = true;
                }
            }

            if (found)
                refreshFriendRequests();
            else
                addFriendCountText.setVisibility(View.GONE);
            // Called while the lock is held. runOnUiThread runs the runnable at once when already
            // on the UI thread, and the lock's reentrancy lets that runnable lock again without
            // blocking.
            notifyFriendListChanged();
        }
        finally
        {
            friendListLock.unlock();
        }
    }

    /**
     * Resetting lastRefreshTime makes refreshMystatus skip its current-fragment check, and also
     * makes the next refreshRelationList pass its 200 ms throttle.
     */
    @Override
    public void refreshMystatusforce()
    {
        lastRefreshTime = 0;
        refreshMystatus();
    }

    public void refreshUserName()
    {
        getOwner().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isRing = PreferenceUtil.getInstance().getCallringring();
                // The ring icon is looked up again from rootView and its listener re-attached
                // before the image is set from the preference.
                ImageView ringIcon = (ImageView) rootView.findViewById(R.id.iv_subcontact_ring);
                if (isRing)
                {
                    ringIcon.setImageResource(R.drawable.pic_ring);
                }
                else
                {
                    ringIcon.setImageResource(R.drawable.pic_mute);
                }
                ringIcon.setOnClickListener(ringClickListener);
                if (HostInterfaceManager.getHostApplicationItf().get_me() != null)
                {
                    String name = HostInterfaceManager.getHostApplicationItf().get_me().getUser_name();
                    userNameText.setText(TextUtils.isEmpty(name) ? StringResolver.getString(R.string.unnamed) : name);
                }
            }
        });
    }

    /**
     * Stores the friend and updates the service avatar if it exists. A null friend is still
     * stored, but leaves the avatar image unchanged; the "amhg" variant always uses its fixed
     * picture.
     */
    public void setServiceFriend(FriendInfo info)
    {
        this.selectedServiceFriend = info;
        if (serviceAvatar != null)
        {
            if (CommonUtils.judgeFunction("amhg"))
            {
                serviceAvatar.setImageResource(R.drawable.head_pic_amhg);
            }
            else
            {
                if (info == null)
                    return;
                if (info.getUser_photo() != null)
                {
                    String path = "http://" + HostInterfaceManager.getHostApplicationItf().get_me().getImage_server_ip() + info.getUser_photo();

                    ImageMethod.loadKFResize256(FragmentSwitcher.getInstance().getOwner(), path, serviceAvatar);
                }
            }
        }
    }

    /**
     * Posts to the UI thread: it sizes the grid from the entry count and orientation, trims the
     * list for "tvdev", and gives the list to the adapter. The lock is held inside the runnable
     * because the list may be rebuilt on another thread.
     */
    private void notifyFriendListChanged()
    {
        Log.d("tag", "gridview3");
        getOwner().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                friendListLock.lock();
                try
                {
                    String screenType = PreferenceUtil.getInstance().getString("screenOrientation", "portrait");
                    // The "amhg" variant replaces the whole list with one placeholder contact
                    // (phone "-1", friend id -3). Its taps are handled specially in
                    // setupGridListeners.
                    if (CommonUtils.judgeFunction("amhg"))
                    {
                        friendList.clear();
                        FriendInfo newinfo = new FriendInfo();
                        newinfo.setUser_name("按此與關員視像通話");
                        newinfo.setUser_tel("-1");
                        newinfo.setFriend_id(-3);
                        friendList.add(newinfo);
                    }

                    // A single contact gets one column, centred, with wrap-content height.
                    // Otherwise the grid fills its parent with 3 columns in landscape or 2 in
                    // portrait; bindFriendItem checks the column count to size cells.
                    if (friendList.size() == 1)
                    {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        friendGrid.setNumColumns(1);
                        params.gravity = Gravity.CENTER;
                        friendGrid.setLayoutParams(params);
                    }
                    else
                    {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        if ("landscape".equals(screenType))
                        {
                            friendGrid.setNumColumns(3);
                        }
                        else
                        {
                            friendGrid.setNumColumns(2);
                        }
                        friendGrid.setLayoutParams(params);
                    }
                    // With "tvdev", entries past the sixth are removed from friendList itself,
                    // which matches digit keys 1 to 6 and the 1-based number label drawn in each
                    // cell.
                    if (CommonUtils.judgeFunction("tvdev"))
                    {
                        if (friendList.size() > 6)
                        {
                            friendList.subList(6, friendList.size()).clear();
                        }
                    }
                    // The adapter is given the same list object it already holds, so the notify
                    // call is what redraws the cells.
                    friendAdapter.setData(friendList);
                    friendAdapter.notifyDataSetChanged();
                }
                finally
                {
                    friendListLock.unlock();
                }

                HostInterfaceManager.getHostApplicationItf().addlog("notifyDataChanged finish");
            }
        });
    }

    /**
     * Sizes one grid cell and its avatar, then fills in the avatar, number label, type icon,
     * answer-mode icon and name colour for the friend. density scales fixed pixel sizes from a
     * reference screen of 720 wide or 1280 high.
     */
    private void bindFriendItem(FriendInfo item, View view, int position)
    {
        AbsListView.LayoutParams params;
        float density = 0f;
        // Three columns give cells of gridWidth/3 by gridHeight/2, scaled by screen height / 1280.
        // Otherwise cells are gridWidth/2 by gridHeight/3, scaled by screen width / 720. Example:
        // a 700 x 1000 grid in portrait gives 350 x 333 cells.
        if (friendGrid.getNumColumns() == 3)
        {
            params = new AbsListView.LayoutParams(gridWidth / 3, gridHeight / 2);
            density = BitmapTool.getScreenHeight(getOwner()) / 1280f;
        }
        else
        {
            params = new AbsListView.LayoutParams(gridWidth / 2, gridHeight / 3);
            density = BitmapTool.getScreenWidth(getOwner()) / 720f;
        }
        // A lone contact, or the "amhg" variant, is sized from the screen instead. A 720 x 1280
        // portrait screen gives 720/3 by 1280/4 = 240 x 320.
        if (friendList.size() == 1 || CommonUtils.judgeFunction("amhg"))
        {
            if ("landscape".equals(PreferenceUtil.getInstance().getString("screenOrientation", "portrait")))
            {
                params = new AbsListView.LayoutParams(BitmapTool.getScreenWidth(getOwner()) / 4, (int) ((BitmapTool.getScreenHeight(getOwner())) / 2.5));
                density = BitmapTool.getScreenHeight(getOwner()) / 1280f;
            }
            else
            {
                params = new AbsListView.LayoutParams(BitmapTool.getScreenWidth(getOwner()) / 3, BitmapTool.getScreenHeight(getOwner()) / 4);
                density = BitmapTool.getScreenWidth(getOwner()) / 720f;
            }
        }

        view.setLayoutParams(params);

        CircleImageView iconView = (CircleImageView) view.findViewById(R.id.civ_subcontactitem_headphoto);

        FrameLayout layout = (FrameLayout) view.findViewById(R.id.layout_fl_circle);
        int width = layout.getWidth();
        int height = layout.getHeight();
        // The circle frame has no size until it is laid out, so the first binding skips the
        // resize.
        if (width != 0 && height != 0)
        {
            FrameLayout.LayoutParams cparams = (FrameLayout.LayoutParams) layout.getLayoutParams();
            int size;
            if (width <= height)
                size = width;
            else
                size = height;
            // The circle takes the smaller side of its frame, capped at 85% of the cell's smaller
            // side. A 400 x 400 frame in a 350 x 333 cell gives 333 * 0.85 = 283; a 300 x 320
            // frame keeps 300.
            int gridSmaller;
            if (params.width > params.height)
                gridSmaller = params.height;
            else
                gridSmaller = params.width;

            if (size > gridSmaller)
            {
                size = (int) (gridSmaller * 0.85);
            }

            cparams.width = cparams.height = size;

            cparams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            layout.setLayoutParams(cparams);
        }

        ImageView defaultPhotoView = (ImageView) view.findViewById(R.id.civ_defaut_headphoto);
        // Friends without a photo show the default image view, and those with one show the
        // circular view. AvatarLoader fills whichever view is visible.
        if (item.getUser_photo() == null)
        {
            iconView.setVisibility(View.GONE);
            defaultPhotoView.setVisibility(View.VISIBLE);
            AvatarLoader.loadAvatar(defaultPhotoView, item);
        }
        else
        {
            iconView.setVisibility(View.VISIBLE);
            defaultPhotoView.setVisibility(View.GONE);
            AvatarLoader.loadAvatar(iconView, item);
        }

        // The "amhg" variant overrides both images with its fixed picture after loading.
        if (CommonUtils.judgeFunction("amhg"))
        {
            iconView.setImageResource(R.drawable.head_pic_amhg);
            defaultPhotoView.setImageResource(R.drawable.head_pic_amhg);
        }

        FrameLayout offmsgView = V.f(view, R.id.fl_num);
        TextView numView = V.f(view, R.id.tv_num);
        FrameLayout.LayoutParams numParams = (FrameLayout.LayoutParams) offmsgView.getLayoutParams();
        // The top margin is 0 * density, so it is always 0 whatever the scale.
        int margin = (int) (0 * density);
        numParams.topMargin = margin;
        offmsgView.setLayoutParams(numParams);
        // The label shows the 1-based position of the first entry with the same friend id, so a
        // friend at index 2 shows "3"; it is visible only with "tvdev".
        for (int i = 0; i < friendList.size(); i++)
        {
            if (friendList.get(i).getFriend_id() == item.getFriend_id())
            {
                numView.setText((i + 1) + "");
                break;
            }
        }

        if (!CommonUtils.judgeFunction("tvdev"))
            offmsgView.setVisibility(View.GONE);
        else
            offmsgView.setVisibility(View.VISIBLE);

        // The type icon is 56 px square at density 1. At density 1.5 it becomes 84 px, with a
        // bottom margin of (int) 7.5 = 7 and a left margin of 126.
        int viewSize = (int) (56 * density);
        FrameLayout.LayoutParams typeParams = new FrameLayout.LayoutParams(viewSize, viewSize);
        typeParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        typeParams.bottomMargin = (int) (5 * density);
        typeParams.leftMargin = (int) (84 * density);

        ImageView typeView = (ImageView) view.findViewById(R.id.iv_subcontactitem_type);
        typeView.setLayoutParams(typeParams);
        ImageView onlineView = (ImageView) view.findViewById(R.id.iv_subcontactitem_online);

        // Types 2 and 3 get the home picture, and all other types the phone picture.
        if (item.getUser_type() == 3 || item.getUser_type() == 2)
        {
            typeView.setImageDrawable(getOwner().getResources().getDrawable(R.drawable.pic_home));
        }
        else
        {
            typeView.setImageDrawable(getOwner().getResources().getDrawable(R.drawable.pic_phone));
        }

        TextView textView = (TextView) view.findViewById(R.id.tv_subcontactitem_name);
        // The label shows the alias if set, else the user name, else the phone number;
        // callFriendByIdOrAlias matches on the same order.
        if (item.getFriend_alias_name() != null)
        {
            textView.setText(item.getFriend_alias_name());
        }
        else
        {
            if (item.getUser_name() == null)
                textView.setText(item.getUser_tel());
            else
                textView.setText(item.getUser_name());
        }
        // Service-provider entries take their answer icon from the "isASAutoAnswer" preference,
        // where "1" selects the auto icon. Other friends use their flag through
        // isManualAnswerFriend.
        if (item.getUser_type() == 1 && item.getUser_tel().equals("" + HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag()))
        {
            // An online value of 2 selects the white icons and the txt_while colour; any other
            // value selects gray and txt_unline.
            if (item.getUser_online() != 2)
            {
                if (PreferenceUtil.getInstance().getString("isASAutoAnswer", "0").equals("1"))
                {
                    onlineView.setImageResource(R.drawable.answer_auto_gray);
                }
                else
                {
                    onlineView.setImageResource(R.drawable.answer_manual_gray);
                }
                // A friend with flag bit 0x80 set is drawn orange.
                if ((item.getFriend_flag() & 0x80) != 0)
                {
                    textView.setTextColor(Color.parseColor("#ff7700"));
                }
                else
                {
                    textView.setTextColor(getOwner().getResources().getColor(R.color.txt_unline));
                }
                // The entry with id -2 is drawn orange only when no friend in the list has bit
                // 0x80 set; otherwise it gets the normal colour.
                if (item.getFriend_id() == -2)
                {
                    boolean flag = true;
                    for (FriendInfo friend : friendList)
                    {
                        if ((friend.getFriend_flag() & 0x80) != 0)
                        {
                            flag = false;
                            break;
                        }
                    }
                    if (flag)
                    {
                        textView.setTextColor(Color.parseColor("#ff7700"));
                    }
                    else
                    {
                        textView.setTextColor(getOwner().getResources().getColor(R.color.txt_unline));
                    }
                }
            }
            else
            {
                if (PreferenceUtil.getInstance().getString("isASAutoAnswer", "0").equals("1"))
                {
                    onlineView.setImageResource(R.drawable.answer_auto_white);
                }
                else
                {
                    onlineView.setImageResource(R.drawable.answer_manual_white);
                }
                if ((item.getFriend_flag() & 0x80) != 0)
                {
                    textView.setTextColor(Color.parseColor("#ff7700"));
                }
                else
                {
                    textView.setTextColor(getOwner().getResources().getColor(R.color.txt_while));
                }
                if (item.getFriend_id() == -2)
                {
                    boolean flag = true;
                    for (FriendInfo friend : friendList)
                    {
                        if ((friend.getFriend_flag() & 0x80) != 0)
                        {
                            flag = false;
                            break;
                        }
                    }
                    if (flag)
                    {
                        textView.setTextColor(Color.parseColor("#ff7700"));
                    }
                    else
                    {
                        textView.setTextColor(getOwner().getResources().getColor(R.color.txt_while));
                    }
                }
            }
        }
        else
        {
            if (item.getUser_online() != 2)
            {
                // Here the auto icon is chosen when isManualAnswerFriend is false, the reverse
                // test of the preference branch above.
                if (!isManualAnswerFriend(item))
                {
                    onlineView.setImageResource(R.drawable.answer_auto_gray);
                }
                else
                {
                    onlineView.setImageResource(R.drawable.answer_manual_gray);
                }
                if ((item.getFriend_flag() & 0x80) != 0)
                {
                    textView.setTextColor(Color.parseColor("#ff7700"));
                }
                else
                {
                    textView.setTextColor(getOwner().getResources().getColor(R.color.txt_unline));
                }
                if (item.getFriend_id() == -2)
                {
                    boolean flag = true;
                    for (FriendInfo friend : friendList)
                    {
                        if ((friend.getFriend_flag() & 0x80) != 0)
                        {
                            flag = false;
                            break;
                        }
                    }
                    if (flag)
                    {
                        textView.setTextColor(Color.parseColor("#ff7700"));
                    }
                    else
                    {
                        textView.setTextColor(getOwner().getResources().getColor(R.color.txt_unline));
                    }
                }
            }
            else
            {
                if (!isManualAnswerFriend(item))
                {
                    onlineView.setImageResource(R.drawable.answer_auto_white);
                }
                else
                {
                    onlineView.setImageResource(R.drawable.answer_manual_white);
                }
                if ((item.getFriend_flag() & 0x80) != 0)
                {
                    textView.setTextColor(Color.parseColor("#ff7700"));
                }
                else
                {
                    textView.setTextColor(getOwner().getResources().getColor(R.color.txt_while));
                }
                if (item.getFriend_id() == -2)
                {
                    boolean flag = true;
                    for (FriendInfo friend : friendList)
                    {
                        if ((friend.getFriend_flag() & 0x80) != 0)
                        {
                            flag = false;
                            break;
                        }
                    }
                    if (flag)
                    {
                        textView.setTextColor(Color.parseColor("#ff7700"));
                    }
                    else
                    {
                        textView.setTextColor(getOwner().getResources().getColor(R.color.txt_while));
                    }
                }
            }
        }

        // The cell view is made non-clickable so the GridView's item click and long-click
        // listeners receive the touches.
        view.setClickable(false);
    }

    /**
     * The adapter's data is friendList itself, and each cell is drawn by bindFriendItem. The
     * column count is set from orientation before the adapter is attached, and a one-shot layout
     * listener records the grid size that bindFriendItem divides.
     */
    private void setupFriendAdapter()
    {
        friendAdapter = new CommonAdapter<FriendInfo>(FragmentSwitcher.getInstance().getOwner(), friendList, R.layout.sub_contact_item_new) {
            @Override
            public void convert(ViewHolder helper, FriendInfo item)
            {
                bindItem(helper, item);
            }

            public void bindItem(ViewHolder helper, FriendInfo item)
            {
                // Cells are left unbound while no user is logged in, because bindFriendItem reads
                // the user's service-provider flag.
                if (item == null || HostInterfaceManager.getHostApplicationItf().get_me() == null)
                    return;

                View view = helper.getConvertView();

                bindFriendItem(item, view, helper.getPosition());

            }
        };

        String screenType = PreferenceUtil.getInstance().getString("screenOrientation", "portrait");
        if ("landscape".equals(screenType))
        {
            friendGrid.setNumColumns(3);
        }
        else
        {
            friendGrid.setNumColumns(2);
        }
        friendGrid.setAdapter(friendAdapter);
        // The listener removes itself after the first layout, so later size changes, such as
        // rotation, are not recorded in gridWidth and gridHeight.
        friendGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                gridHeight = friendGrid.getHeight();
                gridWidth = friendGrid.getWidth();
                friendGrid.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                HostInterfaceManager.getHostApplicationItf().addlog("OnGlobalLayoutListener: " + "gridview_height=" + gridHeight + ";gridview_width=" + gridWidth);
            }
        });
    }

    /**
     * Reloads relations from the server. Calls less than 200 ms after the previous run return at
     * once. Without a logged-in user it starts fastLogin. With "wdmj" it loads the health data.
     * Users with bind type 1 fetch the operator list, and every run ends by requesting the
     * experience list, whose callback requests the friend list.
     */
    private void refreshRelationList()
    {

        long currentTime = System.currentTimeMillis();
        // Example: a call at t = 1000 ms runs and stores 1000; a second call at t = 1150 returns,
        // and one at t = 1200 runs.
        if (currentTime - lastRefreshTime < 200)
        {
            return;
        }
        lastRefreshTime = currentTime;

        Log.w("联系人列表界面", "更新联系人");

        HostInterfaceManager.getHostApplicationItf().addlog("update relation");
        try
        {
            // fastLoginCallback calls this method again after a successful login, which then takes
            // the normal path.
            if (HostInterfaceManager.getHostApplicationItf().get_me() == null)
            {
                fastLogin();
                return;
            }
            if (CommonUtils.judgeFunction("wdmj")) {
                wdLoginIcon.setVisibility(View.VISIBLE);
                HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getuuid", null, null, new ResultCallback() {
                    @Override
                    public void processMessage(final String s)
                    {
                        // Here the uuid reply is parsed as JSON into WDUserInfo. An empty reply or
                        // an empty wduuid marks the user as unregistered.
                        if (s == null || s.equals("")) {
                            wdNotRegistered = true;
                            wdLoginIcon.setImageResource(R.drawable.wd_register_fail);
                        } else {
                            WDUserInfo uuid = JsonUtils.jsonToBean(s, WDUserInfo.class);
                            if (uuid.getWduuid() == null || uuid.getWduuid().equals("")) {
                                wdNotRegistered = true;
                                wdLoginIcon.setImageResource(R.drawable.wd_register_fail);
                            } else {
                                PreferenceUtil.getInstance().setString("WDUUID", uuid.getWduuid());
                                PreferenceUtil.getInstance().setString("WDCUSTOMERID", uuid.getCustomerId());
                                Log.e("sub", "WDUUID=" + PreferenceUtil.getInstance().getString("WDUUID", ""));
                                Log.e("sub", "WDCUSTOMERID=" + PreferenceUtil.getInstance().getString("WDCUSTOMERID", ""));
                                wdNotRegistered = false;
                                wdLoginIcon.setImageResource(R.drawable.wd_register_sucss);
                                // The BMI reply is a JSON array. Each element's
                                // bodyMassIndex.bmi.value is passed to all three health pages, so
                                // the last element wins. A missing value is passed as 0 and is not
                                // stored under "bmi".
                                InterfaceMethodManager.getBodymassindex("", "", new NetCallBack() {
                                    @Override
                                    public void processMessage(int status, String message) {
                                        try
                                        {
                                            JsonParser json = new JsonParser();
                                            for (JsonElement jeb : json.parse(message.trim()).getAsJsonArray()) {
                                                JsonObject jo = jeb.getAsJsonObject().get("bodyMassIndex").getAsJsonObject().get("bmi").getAsJsonObject();
                                                int bmi = -1;
                                                try
                                                {
                                                    bmi = jo.get("value").getAsInt();
                                                }
                                                catch (Exception ex)
                                                {

                                                }

                                                if (bmi == -1) {
                                                    bmi = 0;
                                                } else {
                                                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("bmi", bmi);
                                                }

                                                HealthMonitoringPager.getInstances().setBMI(bmi);
                                                HealthSignPager.getInstances().setBMI(bmi);
                                                HealthRecordPager.getInstances().setBMI(bmi);
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            ThrowableExtension.printStackTrace(e);
                                        }

                                    }

                                    @Override
                                    public void onError(int err) {

                                    }
                                });
                                // The sign page's chart data is requested only after a uuid has
                                // been stored.
                                HealthSignPager.getChartData();
                            }
                        }
                    }
                    @Override
                    public void onError(int err)
                    {
                        wdNotRegistered = true;
                        wdLoginIcon.setImageResource(R.drawable.wd_register_fail);
                    }
                });

                // Only a status of 200 is parsed. Its "summary" text goes to the monitoring and
                // record pages, and a missing key is caught as a JSONException.
                InterfaceMethodManager.getHealthTips(new NetCallBack() {
                    @Override
                    public void processMessage(int status, String message) {
                        if (status == 200) {
                            try
                            {
                                JSONObject jsonObject = new JSONObject(message);
                                HealthMonitoringPager.getInstances().setTips("" + jsonObject.getString("summary"));
                                HealthRecordPager.getInstances().setTips("" + jsonObject.getString("summary"));
                            }
                            catch (JSONException e)
                            {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                    }

                    @Override
                    public void onError(int err) {

                    }
                });
                HealthSignPager.getInstances().getMonitorPlan();
                // The person-info reply is stored raw as "oldmenInfo" before the pages read their
                // names from it.
                HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getselfpeopleinfo", null, null, new ResultCallback() {
                    @Override
                    public void processMessage(final String s) {
                        PreferenceUtil.getInstance().setString("oldmenInfo", s);
                        HealthMonitoringPager.getInstances().getHealthSugest();
                        HealthRecordPager.getInstances().setName();
                        HealthRecordPager.getInstances().getData();
                        HealthMonitoringPager.getInstances().setName();
                        HealthSignPager.getInstances().setName();
                        RealNamePager.getInstances().setNameID();
                    }
                    @Override
                    public void onError(int err) {

                    }
                });
            }
            Log
                    .e("sub", "HostInterfaceManager.getHostApplicationItf().get_me().getBind_type()=" + HostInterfaceManager.getHostApplicationItf().get_me().getBind_type());
            if (HostInterfaceManager.getHostApplicationItf().get_me().getBind_type() == 1)
            {
                // Setting "noneedKF" to "1", which happens when the agency-service entry is
                // deleted, stops both this request and the synthetic service entry in
                // friendListCallback.
                if (!PreferenceUtil.getInstance().getString("noneedKF", "0").equals("1"))
                {
                    HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getoperatorlist", null, null, operatorListCallback);
                }
                if (!CommonUtils.judgeFunction("noshop"))
                {
                    shopLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    shopLayout.setVisibility(View.GONE);
                }

            }
            // Every successful pass ends here, and friendListCallback is reached only through the
            // experience callback.
            HostInterfaceManager.getHostNetItf().c2s_cmd("/app/getexperiencexjb", null, null, experienceListCallback);
        }
        catch (Exception ex)
        {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * Registration result. Success logs in at once. Error 2 also goes on to log in. Error 0 clears
     * the saved identity and password. Any other error shows a toast and schedules a new
     * registration attempt 10 s later through retryHandler.
     */
    ResultCallback fastRegistCallback = new ResultCallback() {
        @Override
        public void processMessage(String result) {
            if (isFinished())
                return;

            LoadingHelper.show(StringResolver.getString(R.string.is_the_login));
            HostInterfaceManager.getHostNetItf().fast_login(2, fastLoginCallback);
            PreferenceUtil.getInstance().setType(2);
        }

        @Override
        public void onError(int err) {
            LoadingHelper.dismiss();
            if (err == 2)
            {
                LoadingHelper.show(StringResolver.getString(R.string.is_the_login));
                HostInterfaceManager.getHostNetItf().fast_login(2, fastLoginCallback);
                PreferenceUtil.getInstance().setType(2);
            }
            else if (err == 0)
            {
                // Clearing the identity makes the next initView show the binding dialog again.
                PreferenceUtil.getInstance().setIdentity("");
                PreferenceUtil.getInstance().setPassword("");
            }
            else
            {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.init_fail_ten_seconds));
                // The new retryCount doubles as the message code, so only this latest scheduled
                // retry will act.
                retryCount = retryCount + 1;
                retryHandler.sendEmptyMessageDelayed(retryCount, retryDelayMs * 10);
            }

        }

    };

    /**
     * Incremented before each scheduled retry. retryHandler ignores messages whose code differs,
     * so earlier timers become stale.
     */
    int retryCount = 0;
    /**
     * Runs on the application's main looper. Every retry, whether after a register or a login
     * failure, calls fast_regist again, and its callback then logs in.
     */
    Handler retryHandler = new Handler(HostInterfaceManager.getHostApplicationItf().getApplication().getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            // Example: failure 1 schedules code 1; failure 2 arrives before it fires and schedules
            // code 2 with retryCount now 2. Code 1 is then dropped and only code 2 registers
            // again.
            if (msg.what != retryCount)
            {
                return;
            }

            LoadingHelper.show(StringResolver.getString(R.string.wait_for_conn_service));
            HostInterfaceManager.getHostNetItf().fast_regist(2, fastRegistCallback);
        }
    };
    /**
     * Login result. Success syncs the xjb icon with the "noble" setting, marks the plugin as
     * logged in, clears the new-user argument and loads relations. Failure shows a toast and
     * schedules the 10 s registration retry.
     */
    ResultCallback fastLoginCallback = new ResultCallback() {
        @Override
        public void processMessage(String result) {
            if (isFinished())
                return;

            // With "noble" set to "1", a serial number waiting under "tempsn" is saved as the
            // device serial and removed from the map, and the xjb icon is hidden.
            if (PreferenceUtil.getInstance().getString("noble", "").equals("1"))
            {
                Object o = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("tempsn");
                if (o != null)
                {
                    PreferenceUtil.getInstance().setDevSN((String) o);
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("tempsn");
                }
                xjbIcon.setVisibility(View.GONE);
            }
            else
            {
                updateXjbVisibility();
            }

            HostInterfaceManager.getHostApplicationItf().addlog("login ok");
            PluginCommon.isLogin = true;

            if (getArguments() != null)
                getArguments().remove("newuser");

            // get_me() is expected to be set now, so refreshRelationList continues past its login
            // branch.
            refreshRelationList();

            LoadingHelper.dismiss();
        }

        @Override
        public void onError(int err) {

            LoadingHelper.dismiss();
            HostInterfaceManager.getHostApplicationItf().addlog("login failed:" + err);
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.ten_seconds_again));
            retryCount = retryCount + 1;
            retryHandler.sendEmptyMessageDelayed(retryCount, retryDelayMs * 10);

        }

    };

    /**
     * Handles the friend list from the server. It shows the bind overlay when the user has no
     * phone number. Otherwise it merges online values from the host's current list, asks remote
     * contacts for their status, splits entries into the grid list and the host list, updates the
     * saved emergency-contact list and redraws the grid.
     */
    ResultCallback friendListCallback = new ResultCallback() {
        @Override
        public void processMessage(String result) {
            Log.e("sub", "s=" + result);
            if (isFinished())
                return;
            // Hides the placeholder home picture; a failure here is ignored so the rest still
            // runs.
            try
            {
                firstHomeImage.setVisibility(View.GONE);
                BitmapTool.clearImage(firstHomeImage);
            }
            catch (Exception e)
            {
            }
            if (HostInterfaceManager.getHostApplicationItf().get_me() != null)
            {
                // A user without a phone number sees the bind overlay and the method stops before
                // touching the list.
                if (HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel() == null)
                {
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isBindViewShow", true);
                    updateBindView();
                    return;
                }
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isBindViewShow", false);
                updateBindView();
            }
            HostInterfaceManager.getHostNetItf().startReconnect(false);
            List<FriendInfo> localList = HostInterfaceManager.getHostApplicationItf().get_friendList();
            if (result != null)
            {
                // A reply without a friend list becomes an empty list, so the agency entry below
                // can still be inserted.
                List<FriendInfo> retList = (JsonUtils.jsonToBean(result, FriendListResult.class)).getFriendlst();
                if (retList == null)
                {
                    retList = new ArrayList<>();
                }
                List<FriendInfo> friendInfoList = new ArrayList<>();
                // For bind type 1 without "noneedKF", a synthetic agency-service contact with
                // friend id -2 and the user's own number is inserted first. It is named from the
                // first "agencyService" operator when one is stored.
                if (!PreferenceUtil.getInstance().getString("noneedKF", "0").equals("1")
                        && HostInterfaceManager.getHostApplicationItf().get_me() != null
                        && HostInterfaceManager.getHostApplicationItf().get_me().getBind_type() == 1)
                {
                    List<FriendInfo> agencyList = (List<FriendInfo>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("agencyService");
                    FriendInfo service = new FriendInfo();
                    service.setUser_tel(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel());
                    service.setUser_online(2);
                    service.setFriend_flag(10);
                    service.setUser_type(1);
                    service.setUser_name(StringResolver.getString(R.string.agency_service));
                    service.setFriend_id(-2L);
                    retList.add(0, service);
                    // In English only the operator's name is used. Other languages append the
                    // customer-service string, matching operatorListCallback.
                    if (agencyList != null && agencyList.size() > 0)
                    {
                        if (CommonUtils.isEnLanguage())
                        {
                            retList.get(0).setUser_name(agencyList.get(0).getUser_name());
                        }
                        else
                        {
                            retList.get(0).setUser_name(agencyList.get(0).getUser_name() + StringResolver.getString(R.string.customer_service));
                        }
                        retList.get(0).setUser_photo(agencyList.get(0).getUser_photo());
                    }
                }
                friendListLock.lock();
                try
                {
                    friendList.clear();
                    // Emergency contacts are saved as JSON under the key user id + "emlst"; a
                    // missing or unreadable value becomes an empty list.
                    List<EmergentFriendBean> emergentList = (List<EmergentFriendBean>) JsonUtils.jsonToList(
                            PreferenceUtil.getInstance().getString(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "emlst", ""),
                            new TypeToken<List<EmergentFriendBean>>() {}.getType());
                    if (emergentList == null)
                    {
                        emergentList = new ArrayList<>();
                    }
                    boolean hasNewRequest = false;
                    if (retList != null && retList.size() > 0)
                    {
                        for (FriendInfo friend : retList)
                        {
                            // The online value from the host's current list is carried into the
                            // new entry with the same friend id, before the rules below may
                            // replace it.
                            for (FriendInfo local : localList)
                            {
                                if (local.getFriend_id() == friend.getFriend_id())
                                {
                                    friend.setUser_online(local.getUser_online());
                                    break;
                                }
                            }
                            // Service-provider entries are set to online value 2. Entries with a
                            // topic are sent a status notification of type 1012 and added to the
                            // host's offline list, which they leave when they answer. Entries
                            // without a topic are set to 1.
                            if (friend.getUser_type() == 1 && friend.getUser_tel().equals(String.valueOf(HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag())))
                            {
                                friend.setUser_online(2);
                            }
                            else if (friend.getTopic_tome() != null && !friend.getTopic_tome().isEmpty())
                            {
                                CheckOLNotification notification = new CheckOLNotification();
                                notification.setClient_version(HostInterfaceManager.getHostApplicationItf().get_me().getClient_version());
                                notification.setNotify_type(1012);
                                notification.setUid(HostInterfaceManager.getHostApplicationItf().get_me().getId());
                                notification.setTopic_tome(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_tome());
                                notification.setTopic_aboutme(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_aboutme());
                                // When the device state is 3, the status notification also carries
                                // device status "xjb".
                                if (DeviceStateManager.getInstance().getState() == 3)
                                {
                                    notification.setDev_status("xjb");
                                }
                                HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(friend.getTopic_tome(), notification);
                                HostInterfaceManager.getHostApplicationItf().addOfflineList("" + friend.getFriend_id());
                            }
                            else
                            {
                                friend.setUser_online(1);
                            }
                            // Entries whose low flag bits are not 10 or 11 go only into the host
                            // list. Grid entries go into both lists, with the user's own type-1 or
                            // type-4 entry placed first.
                            if ((friend.getFriend_flag() & 0x3f) != 10 && (friend.getFriend_flag() & 0x3f) != 11)
                            {
                                friendInfoList.add(friend);
                            }
                            else if (friend.getUser_tel() != null && friend.getUser_tel().equals(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel())
                                    && (friend.getUser_type() == 1 || friend.getUser_type() == 4))
                            {
                                friendList.add(0, friend);
                                friendInfoList.add(0, friend);
                            }
                            else
                            {
                                friendList.add(friend);
                                friendInfoList.add(friend);
                            }
                            // Saved emergency entries get the fresh FriendInfo for their id, and
                            // the list is saved again after each friend.
                            for (EmergentFriendBean bean : emergentList)
                            {
                                if (bean.getFriendId() == friend.getFriend_id())
                                {
                                    bean.setFriendInfo(friend);
                                }
                            }
                            PreferenceUtil.getInstance().setString(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "emlst", JsonUtils.objectToJson(emergentList));
                            if ((friend.getFriend_flag() & 0x3f) == 30)
                            {
                                hasNewRequest = true;
                            }
                        }
                    }
                    try
                    {
                        HostInterfaceManager.getHostApplicationItf().set_friendList(friendInfoList);
                        // After the host list is replaced, setOfflineTimer is given 5000.
                        HostInterfaceManager.getHostApplicationItf().setOfflineTimer(5000);
                        Log.e("sub", "retlst:" + retList.size() + ":newlst:" + friendList.size() + ":friendInfoList:" + friendInfoList.size());
                    }
                    catch (Exception e)
                    {
                        ThrowableExtension.printStackTrace(e);
                    }
                    if (hasNewRequest)
                        refreshFriendRequests();
                    else
                        addFriendCountText.setVisibility(View.GONE);
                    if (emergentList.size() >= 0)
                    {
                        for (FriendInfo friend : friendInfoList)
                        {
                            // Friends whose low flag bits are 50 are dropped from the emergency
                            // list; deleteCallback sets that value after a removal.
                            if ((friend.getFriend_flag() & 0x3f) == 50)
                            {
                                EmergentFriendBean removed = null;
                                for (EmergentFriendBean bean : emergentList)
                                {
                                    if (bean.getFriendId() == friend.getFriend_id())
                                    {
                                        removed = bean;
                                        break;
                                    }
                                }
                                if (removed != null)
                                {
                                    emergentList.remove(removed);
                                }
                            }
                        }
                        // The default emergency contact must have a type other than 2. When the
                        // chosen entry is the -2 agency entry, the bean is marked as a service.
                        if (emergentList.size() == 0)
                        {
                            // 默认把本机用户设为紧急联系人
                            for (FriendInfo friend : friendList)
                            {
                                if (friend.getUser_type() != 2 && friend.getUser_tel().equals(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel()))
                                {
                                    EmergentFriendBean bean = new EmergentFriendBean();
                                    bean.setFriendId(friend.getFriend_id());
                                    bean.setFriendInfo(friend);
                                    if (friend.getFriend_id() == -2L)
                                    {
                                        bean.setService(true);
                                    }
                                    else
                                    {
                                        bean.setService(false);
                                    }
                                    emergentList.add(bean);
                                    break;
                                }
                            }
                        }
                        PreferenceUtil.getInstance().setString(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "emlst", JsonUtils.objectToJson(emergentList));
                    }
                    Log.e("sub", "notifyDataChanged1");
                    notifyFriendListChanged();
                }
                finally
                {
                    friendListLock.unlock();
                }
            }
            Log.w("sub", "更新联系人成功");
        }

        @Override
        public void onError(int err) {
            Log.e("sub", "GET_FRIEND_URL:" + err);
            // Errors 9, 4 and 12 end the load. Any other error re-runs onShow after 200 ms, which
            // restarts the whole refresh chain.
            if (err != 9 && err != 4 && err != 12)
            {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onShow();
                    }
                }, 200L);
            }
        }
    };

    /**
     * On success it requests the experience list, which leads on to the friend list; errors follow
     * the same 200 ms onShow retry rule as friendListCallback.
     */
    ResultCallback reloadExperienceCallback = new ResultCallback() {
        @Override
        public void processMessage(String result) {
            if (isFinished())
                return;
            HostInterfaceManager.getHostNetItf().c2s_cmd("/app/getexperiencexjb", null, null, experienceListCallback);
        }

        @Override
        public void onError(int err) {
            if (err != 9 && err != 4 && err != 12)
            {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onShow();
                    }
                }, 200L);
            }
        }
    };

    /**
     * Handles the experience (trial service) contacts. If the user appears in the list, the entry
     * is cleared and the friend list is loaded. Otherwise each entry gets an alias, flag 10 and an
     * empty number, a status check is sent, and the list is stored as "experienceList". The friend
     * list is requested on every success path.
     */
    ResultCallback experienceListCallback = new ResultCallback() {
        @Override
        public void processMessage(String result) {
            if (isFinished())
                return;
            if (result != null)
            {
                List<FriendInfo> experienceList = (JsonUtils.jsonToBean(result, FriendListResult.class)).getFriendlst();
                if (experienceList != null && experienceList.size() > 0)
                {
                    for (int i = 0; i < experienceList.size(); i++)
                    {
                        // A match on the user's own id removes any stored experience list, so the
                        // service avatar falls back to selectedServiceFriend.
                        if (experienceList.get(i).getFriend_id() == HostInterfaceManager.getHostApplicationItf().get_me().getId())
                        {
                            HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("experienceList");
                            HostInterfaceManager.getHostNetItf().c2s_cmd("/app/relation/getfriend", null, null, friendListCallback);
                            return;
                        }
                        // Aliases are the video-service string for the first entry and that string
                        // plus the 1-based index for the rest, so the second entry ends in "2".
                        if (i == 0)
                        {
                            experienceList.get(i).setFriend_alias_name(StringResolver.getString(R.string.video_service_));
                        }
                        else
                        {
                            experienceList.get(i).setFriend_alias_name(StringResolver.getString(R.string.video_service_) + (i + 1));
                        }
                        // Flag 10 places these entries in the set that the grid shows, and the
                        // empty number keeps them from matching the user's own number.
                        experienceList.get(i).setFriend_flag(10);
                        experienceList.get(i).setUser_tel("");
                    }
                    if (serviceAvatar != null)
                    {
                        if (CommonUtils.judgeFunction("amhg"))
                        {
                            serviceAvatar.setImageResource(R.drawable.head_pic_amhg);
                        }
                        else
                        {
                            // A null first entry returns before the list is stored and before the
                            // friend list is requested.
                            if (experienceList.get(0) == null)
                                return;
                            if (experienceList.get(0).getUser_photo() != null)
                            {
                                String path = "http://" + HostInterfaceManager.getHostApplicationItf().get_me().getImage_server_ip() + experienceList.get(0).getUser_photo();
                                ImageMethod.loadKFResize256(FragmentSwitcher.getInstance().getOwner(), path, serviceAvatar);
                            }
                        }
                    }
                    // Same status check as in friendListCallback: entries with a topic are sent
                    // notification type 1012 and put on the offline list, and the others are set
                    // to online value 1.
                    for (int i = 0; i < experienceList.size(); i++)
                    {
                        FriendInfo info = experienceList.get(i);
                        if (info.getTopic_tome() != null && !info.getTopic_tome().isEmpty())
                        {
                            CheckOLNotification notification = new CheckOLNotification();
                            notification.setClient_version(HostInterfaceManager.getHostApplicationItf().get_me().getClient_version());
                            notification.setNotify_type(1012);
                            notification.setUid(HostInterfaceManager.getHostApplicationItf().get_me().getId());
                            notification.setTopic_tome(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_tome());
                            notification.setTopic_aboutme(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_aboutme());
                            if (DeviceStateManager.getInstance().getState() == 3)
                            {
                                notification.setDev_status("xjb");
                            }
                            HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(info.getTopic_tome(), notification);
                            HostInterfaceManager.getHostApplicationItf().addOfflineList("" + info.getFriend_id());
                        }
                        else
                        {
                            info.setUser_online(1);
                        }
                    }
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("experienceList", experienceList);
                }
            }
            HostInterfaceManager.getHostNetItf().c2s_cmd("/app/relation/getfriend", null, null, friendListCallback);
        }

        @Override
        public void onError(int err) {
            // Errors 9, 4 and 12 skip the experience list and go straight to the friend list. Any
            // other error re-runs onShow after 200 ms.
            if (err != 9 && err != 4 && err != 12)
            {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onShow();
                    }
                }, 200L);
            }
            else
            {
                HostInterfaceManager.getHostNetItf().c2s_cmd("/app/relation/getfriend", null, null, friendListCallback);
            }
        }
    };

    /**
     * Stores the operator list as "agencyService" for friendListCallback. If the grid's first
     * entry has the service-provider number, it is renamed after the first operator, given its
     * photo and the id -2, and the cells are redrawn.
     */
    private ResultCallback operatorListCallback = new ResultCallback() {
        @Override
        public void processMessage(String result) {
            if (!isFinished() && result != null)
            {
                List<FriendInfo> operatorList = (JsonUtils.jsonToBean(result, FriendListResult.class)).getFriendlst();
                // The list is stored even when it is null or empty, replacing an earlier value.
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("agencyService", operatorList);
                if (operatorList != null && operatorList.size() > 0 && friendList != null && friendList.size() > 0)
                {
                    if (friendList.get(0).getUser_tel().equals("" + HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag()))
                    {
                        if (CommonUtils.isEnLanguage())
                        {
                            friendList.get(0).setUser_name(operatorList.get(0).getUser_name());
                        }
                        else
                        {
                            friendList.get(0).setUser_name(operatorList.get(0).getUser_name() + StringResolver.getString(R.string.customer_service));
                        }
                        friendList.get(0).setUser_photo(operatorList.get(0).getUser_photo());
                        friendList.get(0).setFriend_id(-2L);
                    }
                    friendAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onError(int err) {
            HostInterfaceManager.getHostApplicationItf().addlog("Get Organization failed!");
        }
    };

    /**
     * Starts the searching animation on xjbIcon and shows the tips text. With "noble" set to "1",
     * the icon is hidden instead; that early branch does not go through runOnUiThread.
     */
    @Override
    public void onDeviceSearching()
    {
        if (PreferenceUtil.getInstance().getString("noble", "").equals("1"))
        {
            xjbIcon.setVisibility(View.INVISIBLE);
            return;
        }
        getOwner().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The device state is read again when the runnable runs; state 7, the USB case,
                // skips the animation.
                if (DeviceStateManager.getInstance().getState() == 7)
                {
                    return;
                }
                // One full turn about the icon's centre per second, repeated 3000 times, which
                // comes to about 50 minutes unless onSearchStopped clears it first.
                rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(1000);
                rotateAnimation.setFillAfter(true);
                rotateAnimation.setRepeatCount(3000);
                xjbIcon.setImageResource(R.drawable.pic_xjb_searching);
                xjbIcon.clearAnimation();
                xjbIcon.startAnimation(rotateAnimation);
                // Resetting to INIT lets the next connect or disconnect event redraw the icon even
                // if the state was the same before the search.
                xjbState = XJB_STATUS_INIT;

                tipsText.setVisibility(View.VISIBLE);
                updateXjbVisibility();
            }
        });
    }

    /**
     * Masks the flag to its low six bits and tests for 11 or 21. Example: flag 139 (128 + 11)
     * gives 11 and returns true.
     */
    private boolean isManualAnswerFriend(FriendInfo friendInfo)
    {
        return (friendInfo.getFriend_flag() & 0x3f) == 11 || (friendInfo.getFriend_flag() & 0x3f) == 21;
    }

    public void showBottomLayout()
    {
        bottomLayout.setVisibility(View.VISIBLE);
    }

    public void hideBottomLayout()
    {
        bottomLayout.setVisibility(View.GONE);
    }

    /**
     * An empty device serial clears the "noble" setting, so the icon is shown. Only "noble" equal
     * to "1" hides it, and as INVISIBLE so the layout keeps its space.
     */
    public void updateXjbVisibility()
    {
        if (PreferenceUtil.getInstance().getDevSN().equals(""))
        {
            PreferenceUtil.getInstance().setString("noble", "");
        }

        if (PreferenceUtil.getInstance().getString("noble", "").equals("1"))
        {
            xjbIcon.setVisibility(View.INVISIBLE);
        }
        else
        {
            xjbIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the "usbDeviceTypeFlag" global entry on the UI thread. Any value stops the xjb
     * animation and hides the icon. 49 shows usb_icon and 48 shows pic_xjb_ok on usbIcon, while
     * other values leave usbIcon unchanged.
     */
    public void checkUsbDeviceFlag()
    {
        getOwner().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Object o = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("usbDeviceTypeFlag");
                if (o != null)
                {
                    xjbIcon.clearAnimation();
                    if (xjbIcon.getVisibility() == View.VISIBLE)
                    {
                        xjbIcon.setVisibility(View.INVISIBLE);
                    }
                    Integer flag = (Integer) o;
                    if (flag.intValue() == 49)
                    {
                        usbIcon.setVisibility(View.VISIBLE);
                        usbIcon.setImageResource(R.drawable.usb_icon);
                        xjbIcon.setVisibility(View.INVISIBLE);
                    }
                    else if (flag.intValue() == 48)
                    {
                        usbIcon.setVisibility(View.VISIBLE);
                        usbIcon.setImageResource(R.drawable.pic_xjb_ok);
                        xjbIcon.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Maps remote-control keys. Back is consumed. Enter submits the open bind dialog. Key 0
     * pressed twice sends the app to the background. Keys 1 to 6 call friendList entries 0 to 5
     * when they exist. All other keys, and every key except Back after handling, fall through to
     * the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // Returning true consumes Back, so this screen cannot be left with it.
            case KeyEvent.KEYCODE_BACK:
                logKeyEvent("back--->");
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_PAGE_UP:
                logKeyEvent("page up--->");
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                logKeyEvent("page down--->");
                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                logKeyEvent("enter--->");
                // firstUseDialog takes priority; tvDevDialog is submitted only when the first-use
                // dialog is not showing.
                if (firstUseDialog != null && firstUseDialog.isShowing())
                {
                    firstUseDialog.submit(0);
                }
                else if (tvDevDialog != null && tvDevDialog.isShowing())
                {
                    tvDevDialog.submit(1);
                }
                break;
            case KeyEvent.KEYCODE_0:
                logKeyEvent("0--->");
                logCounter = logCounter + 1;
                if (logCounter == 1)
                {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.again_pressing_to_exit));
                    HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.again_pressing_to_exit));
                    break;
                }
                if (logCounter == 2)
                {
                    logCounter = 0;
                    getOwner().moveTaskToBack(true);
                }
                break;
            // Keys 1 to 6 call by list position, which matches the 1-based number label drawn with
            // "tvdev". An index past the list end is ignored.
            case KeyEvent.KEYCODE_1:
                logKeyEvent("1--->");
                if (friendList.size() > 0)
                {
                    FriendInfo info = friendList.get(0);
                    try
                    {
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("serivcecall");
                    }
                    catch (Exception e)
                    {

                    }

                    CommonUtils.startCallFragment(info);
                }
                break;
            case KeyEvent.KEYCODE_2:
                logKeyEvent("2--->");
                if (friendList.size() > 1)
                {
                    FriendInfo info = friendList.get(1);
                    try
                    {
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("serivcecall");
                    }
                    catch (Exception e)
                    {

                    }

                    CommonUtils.startCallFragment(info);
                }
                break;
            case KeyEvent.KEYCODE_3:
                logKeyEvent("3--->");
                if (friendList.size() > 2)
                {
                    FriendInfo info = friendList.get(2);
                    try
                    {
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("serivcecall");
                    }
                    catch (Exception e)
                    {

                    }

                    CommonUtils.startCallFragment(info);
                }
                break;
            case KeyEvent.KEYCODE_4:
                logKeyEvent("4--->");
                if (friendList.size() > 3)
                {
                    FriendInfo info = friendList.get(3);
                    try
                    {
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("serivcecall");
                    }
                    catch (Exception e)
                    {

                    }

                    CommonUtils.startCallFragment(info);
                }
                break;
            case KeyEvent.KEYCODE_5:
                logKeyEvent("5--->");
                if (friendList.size() > 4)
                {
                    FriendInfo info = friendList.get(4);
                    try
                    {
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("serivcecall");
                    }
                    catch (Exception e)
                    {

                    }

                    CommonUtils.startCallFragment(info);
                }
                break;
            case KeyEvent.KEYCODE_6:
                logKeyEvent("6--->");
                if (friendList.size() > 5)
                {
                    FriendInfo info = friendList.get(5);
                    try
                    {
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("serivcecall");
                    }
                    catch (Exception e)
                    {

                    }

                    CommonUtils.startCallFragment(info);
                }
                break;
            case KeyEvent.KEYCODE_7:
                logKeyEvent("7--->");
                break;
            case KeyEvent.KEYCODE_8:
                logKeyEvent("8--->");
                break;
            case KeyEvent.KEYCODE_9:
                logKeyEvent("9--->");
                break;
            case KeyEvent.KEYCODE_INFO:
                logKeyEvent("info--->");
                break;
            case KeyEvent.KEYCODE_SETTINGS:
                logKeyEvent("setting--->");
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                logKeyEvent("left--->");
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                logKeyEvent("up--->");
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                logKeyEvent("right--->");
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    logKeyEvent("down--->");
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                logKeyEvent("voice up--->");
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                logKeyEvent("voice down--->");
                break;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    // Key logging is switched off.
    private void logKeyEvent(String key)
    {
    }

    /**
     * Fixed name returned for this fragment.
     */
    @Override
    public String getRealName()
    {
        return "SubContact";
    }

    /**
     * Handles the action-menu item chosen on the friend stored in "curfriend". Positions follow
     * the icon order built in setupGridListeners: 0 history, 1 video call, 2 auto-answer toggle, 3
     * one-button call or delete, 4 delete. The final dismiss closes the menu after any case that
     * breaks normally.
     */
    AdapterView.OnItemClickListener actionMenuItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

            switch (position)
            {
                case 0:
                    FragmentSwitcher.getInstance().chgFragment(MasterHistoryFragment.class.getName());
                    actionMenuDialog.dismiss();
                    break;
                case 1:
                    try
                    {
                        // The cast assumes "curfriend" holds a long; a missing entry throws, and
                        // the empty catch then skips the call.
                        long friendId = (long) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("curfriend");
                        FriendInfo info = HostInterfaceManager.getHostApplicationItf().get_friendById(friendId);
                        try
                        {
                            HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("serivcecall");
                        }
                        catch (Exception e)
                        {

                        }
                        CommonUtils.startCallFragment(info);
                    }
                    catch (Exception e)
                    {

                    }
                    actionMenuDialog.dismiss();
                    break;
                case 2:
                {
                    actionMenuDialog.dismiss();
                    FriendInfo friendInfo = null;
                    try
                    {
                        long friendId = (long) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("curfriend");
                        friendInfo = HostInterfaceManager.getHostApplicationItf().get_friendById(friendId);

                        // For service-provider entries the toggle flips the "isASAutoAnswer"
                        // preference between "0" and "1" and redraws with changeListOnly; no
                        // server call is made.
                        if (friendInfo.getUser_type() == 1 && friendInfo.getUser_tel().equals("" + HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag()))
                        {
                            if (PreferenceUtil.getInstance().getString("isASAutoAnswer", "0").equals("0"))
                            {
                                PreferenceUtil.getInstance().setString("isASAutoAnswer", "1");
                                changeListOnly();
                            }
                            else
                            {
                                PreferenceUtil.getInstance().setString("isASAutoAnswer", "0");
                                changeListOnly();
                            }
                            break;
                        }

                        // The user's own entry keeps auto answer; a toast explains why nothing
                        // changed.
                        if (TextUtils.equals(friendInfo.getUser_tel(), HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel()))
                        {
                            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.cannot_cancel_auto_answer));
                            break;
                        }
                        if (TextUtils.equals(friendInfo.getUser_tel(), HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel()))
                        {
                            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.cannot_cancel_auto_answer));
                            break;
                        }
                        // The low six bits switch between 10 and 11 while the upper bits are kept:
                        // 138 (128 + 10) becomes 128 | 11 = 139. Any other low value leaves flag
                        // at 0 before it is sent.
                        int flag = 0;
                        if ((friendInfo.getFriend_flag() & 0x3f) == 10)
                            flag = (friendInfo.getFriend_flag() & ~0x3f) | 11;
                        else if ((friendInfo.getFriend_flag() & 0x3f) == 11)
                            flag = (friendInfo.getFriend_flag() & ~0x3f) | 10;
                        C2SMethod.setAutoAswer(friendInfo, flag);
                    }
                    catch (Exception e)
                    {
                        ThrowableExtension.printStackTrace(e);
                        L.e("家庭端设置是否自动接通异常,Exception :" + e.toString());
                    }
                    break;
                }
                case 3:
                {
                    // With "onebutton", position 3 marks the friend for one-button calling by
                    // sending flag type 0x80. Without it, position 3 is the delete item, matching
                    // the shorter menu.
                    if (CommonUtils.judgeFunction("onebutton"))
                    {
                        long friendId = (long) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("curfriend");
                        FriendInfo friendinfo = HostInterfaceManager.getHostApplicationItf().get_friendById(friendId);
                        FriendFlagBean bean = new FriendFlagBean();
                        bean.setFriend_id(friendinfo.getFriend_id());
                        bean.setFlag_type(0x80);//一键呼叫
                        // For the agency entry (id -2), the request names the first friend in the
                        // list whose id is not -2 and sends result 0. Any other friend is sent
                        // with result 1.
                        if (friendinfo.getFriend_id() == Long.parseLong("-2"))
                        {
                            FriendInfo onceFriendInfo = null;
                            if (null != friendList && friendList.size() > 0) {
                                Iterator<FriendInfo> friendIterator = friendList.iterator();
                                while (friendIterator.hasNext()) {
                                    onceFriendInfo = friendIterator.next();
                                    if (onceFriendInfo.getFriend_id() != -2) {
                                        bean.setFriend_id(onceFriendInfo.getFriend_id());
                                        break;
                                    }
                                }
                            }
                            bean.setFlag_result(0);
                        }
                        else
                        {
                            bean.setFlag_result(1);
                        }
                        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/updateFlag", "friendInfo", bean, new ResultCallback() {
                            @Override
                            public void processMessage(String xmlResult)
                            {
                                Log.e("sub", "UPDATE_USER_FRIEND_FLAG_URL=" + xmlResult);
                                HostInterfaceManager.getHostApplicationItf().toast("设置一键呼叫成功！");
                                // After success the status refresh redraws the grid, so the orange
                                // name for bit 0x80 appears.
                                refreshMystatus();
                            }

                            @Override
                            public void onError(int err) {
                                Log.e("sub", "UPDATE_USER_FRIEND_FLAG_URL onError=" + err);
                                HostInterfaceManager.getHostApplicationItf().toast("设置一键呼叫失败~");
                            }
                        });
                        break;
                    }
                    else
                    {
                        actionMenuDialog.dismiss();

                        final ConfirmDialog2 confirmDialog = CommonUtils.showDialog(StringResolver.getString(R.string.delete_ecp) + "?");
                        confirmDialog.setOnConfirmClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                confirmDialog.dismiss();

                                final long friendId = (long) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("curfriend");
                                // Deleting the agency entry only sets "noneedKF" to "1" and
                                // reloads, so later friend lists leave out the synthetic entry.
                                if (friendId == Long.valueOf("-2"))
                                {
                                    PreferenceUtil.getInstance().setString("noneedKF", "1");
                                    refreshRelationList();
                                }
                                else
                                {
                                    // For a real friend the server delete is sent. On success the
                                    // friend's flag is set to 50, the host copy is updated, a
                                    // type-1028 notice with the friend list is sent to that
                                    // friend, and the grid is redrawn through "contactview".
                                    final FriendInfo friendInfoToDelete = HostInterfaceManager.getHostApplicationItf().get_friendById(friendId);
                                    ResultCallback deleteCallback = new ResultCallback() {

                                        @Override
                                        public void processMessage(String result) {
                                            if (friendInfoToDelete == null)
                                            {
                                                return;
                                            }
                                            friendInfoToDelete.setFriend_flag(50);
                                            HostInterfaceManager.getHostApplicationItf().modifyFriendInfoByid(friendInfoToDelete);

                                            GetFriendNotification notification = new GetFriendNotification();
                                            notification.setFriendInfoList(HostInterfaceManager.getHostApplicationItf().get_friendList());
                                            notification.setNotify_type(1028);
                                            C2CMethod.send(friendInfoToDelete.getFriend_id() + "", notification);
                                            if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview") != null
                                                    && HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview") instanceof ContactListUIItf)
                                            {
                                                ((ContactListUIItf) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview")).changeListOnly();
                                            }
                                            LoadingHelper.dismiss();
                                            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.remove_success));
                                        }

                                        @Override
                                        public void onError(int err) {
                                            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.remove_fail));
                                            LoadingHelper.dismiss();
                                        }
                                    };
                                    LoadingHelper.show(StringResolver.getString(R.string.removing_linkman));
                                    RelationInfo relation = new RelationInfo();
                                    relation.setFriend_id(friendInfoToDelete.getFriend_id());
                                    HostInterfaceManager.getHostNetItf().c2s_cmd("/app/relation/delfriend", "relationinfo", relation, deleteCallback);
                                }
                            }
                        });
                        break;
                    }
                }
                // Delete when the menu has the one-button item. It behaves the same as the delete
                // in case 3.
                case 4:
                {
                    actionMenuDialog.dismiss();

                    final ConfirmDialog2 confirmDialog = CommonUtils.showDialog(StringResolver.getString(R.string.delete_ecp) + "?");
                    confirmDialog.setOnConfirmClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            confirmDialog.dismiss();

                            final long friendId = (long) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("curfriend");
                            if (friendId == Long.valueOf("-2"))
                            {
                                PreferenceUtil.getInstance().setString("noneedKF", "1");
                                refreshRelationList();
                            }
                            else
                            {
                                final FriendInfo friendInfoToDelete = HostInterfaceManager.getHostApplicationItf().get_friendById(friendId);
                                ResultCallback deleteCallback = new ResultCallback() {

                                    @Override
                                    public void processMessage(String result) {
                                        if (friendInfoToDelete == null)
                                        {
                                            return;
                                        }
                                        friendInfoToDelete.setFriend_flag(50);
                                        HostInterfaceManager.getHostApplicationItf().modifyFriendInfoByid(friendInfoToDelete);

                                        GetFriendNotification notification = new GetFriendNotification();
                                        notification.setFriendInfoList(HostInterfaceManager.getHostApplicationItf().get_friendList());
                                        notification.setNotify_type(1028);
                                        C2CMethod.send(friendInfoToDelete.getFriend_id() + "", notification);
                                        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview") != null
                                                && HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview") instanceof ContactListUIItf)
                                        {
                                            ((ContactListUIItf) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview")).changeListOnly();
                                        }
                                        LoadingHelper.dismiss();
                                        HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.remove_success));
                                    }

                                    @Override
                                    public void onError(int err) {
                                        HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.remove_fail));
                                        LoadingHelper.dismiss();
                                    }
                                };
                                LoadingHelper.show(StringResolver.getString(R.string.removing_linkman));
                                RelationInfo relation = new RelationInfo();
                                relation.setFriend_id(friendInfoToDelete.getFriend_id());
                                HostInterfaceManager.getHostNetItf().c2s_cmd("/app/relation/delfriend", "relationinfo", relation, deleteCallback);
                            }
                        }
                    });
                    break;
                }
                default:
                    break;
            }
            // Runs after every case that ends with break, so the menu always closes, including the
            // one-button path that does not dismiss it itself.
            actionMenuDialog.dismiss();
        }
    };

    /**
     * Shared by initView and refreshUserName; opens the do-not-disturb screen.
     */
    View.OnClickListener ringClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            FragmentSwitcher.getInstance().chgFragment(NoDisturbFragment.class.getName());
        }
    };

    /**
     * Acts only while xjbIcon has an animation; it then clears it and hides the tips on the UI
     * thread.
     */
    @Override
    public void onSearchStopped()
    {
        if (xjbIcon.getAnimation() != null)
        {
            getOwner().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    xjbIcon.clearAnimation();
                    tipsText.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onDeviceConnected()
    {
        // Skips the update when the state is already CONNECTED. The state is set inside the
        // runnable, so two calls made before it runs both post an update. On connect the search
        // dialog, if one exists, shows the bound device.
        if (xjbState != XJB_STATUS_CONNECTED)
        {
            getOwner().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    xjbIcon.setImageResource(R.drawable.icon2x);
                    xjbState = XJB_STATUS_CONNECTED;
                    tipsText.setText("");
                    tipsText.setVisibility(View.GONE);
                    if (bleSearchDialog != null)
                    {
                        bleSearchDialog.showBoundDevice();
                    }

                }
            });
        }
    }


    /**
     * Mirrors onDeviceConnected, but with the disconnected picture and no dialog update.
     */
    @Override
    public void onDeviceDisconnected()
    {
        if (xjbState != XJB_STATUS_DISCONNECTED)
        {
            getOwner().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    xjbIcon.setImageResource(R.drawable.pic_xjbao);
                    xjbState = XJB_STATUS_DISCONNECTED;
                }
            });
        }
    }

    /**
     * A null message hides the tips; otherwise the message is shown with surrounding whitespace
     * trimmed. It changes views directly, so callers must be on the UI thread.
     */
    @Override
    public void onDeviceTips(String errorMessage)
    {
        if (errorMessage == null)
        {
            tipsText.setVisibility(View.GONE);
        }
        else
        {
            tipsText.setVisibility(View.VISIBLE);
            tipsText.setText(errorMessage.trim());
        }
    }

    /**
     * Serves the fixed page views built in initViewPager, by position. pageViews remembers which
     * view was added at each position so destroyItem can remove that same view.
     */
    public class HomePagerAdapter extends PagerAdapter {

        private List<View> pageViews = new ArrayList<>();

        /**
         * Besides returning the count, each call shows or hides the dots, the more icon and the
         * online entry. With "homeviewpager" there are 4 pages, otherwise only the contact grid.
         */
        @Override
        public int getCount() {
            if (CommonUtils.judgeFunction("homeviewpager")) {
                pointLayout.setVisibility(View.VISIBLE);
                moreIcon.setVisibility(View.VISIBLE);
                onlineLayout.setVisibility(View.VISIBLE);
                return 4;
            } else {
                moreIcon.setVisibility(View.GONE);
                pointLayout.setVisibility(View.GONE);
                onlineLayout.setVisibility(View.GONE);
                return 1;
            }
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Pages are returned as their own key objects by instantiateItem, so identity
            // comparison is enough.
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        /**
         * Removes the view recorded for the position. A position not yet recorded is ignored, and
         * any error is printed rather than thrown.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try
            {
                if (pageViews.size() > position)
                {
                    container.removeView(pageViews.get(position));
                }
            }
            catch (Exception ex)
            {
                ThrowableExtension.printStackTrace(ex);
            }
        }

        /**
         * Positions 0 to 2 always return the grid, sign and monitoring pages. Position 3 returns
         * the record page when WDSTATUS is 1 and the real-name page otherwise; checkWdCertificate
         * rebuilds the adapter to switch between them.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            switch (position) {
                case 0:
                    view = contactListView;
                    // The stored view for the position is replaced, so a re-created page does not
                    // leave a stale entry at its index.
                    if (pageViews.size() > 0) {
                        pageViews.remove(0);
                    }
                    pageViews.add(0, view);
                    try
                    {
                        container.addView(view);
                    }
                    catch (Exception ex)
                    {
                        ThrowableExtension.printStackTrace(ex);
                    }
                    break;
                case 1:
                    view = signView;
                    if (pageViews.size() > 1) {
                        pageViews.remove(1);
                    }
                    pageViews.add(1, view);
                    try
                    {
                        container.addView(view);
                    }
                    catch (Exception ex)
                    {
                        ThrowableExtension.printStackTrace(ex);
                    }
                    break;
                case 2:
                    view = monitoringView;
                    if (pageViews.size() > 2) {
                        pageViews.remove(2);
                    }
                    pageViews.add(2, view);
                    try {
                        container.addView(view);
                    } catch (Exception ex) {
                        ThrowableExtension.printStackTrace(ex);
                    }
                    break;
                case 3:
                    int wdCertificateStatis = Integer.parseInt(PreferenceUtil.getInstance().getString("WDSTATUS", "0"));
                    if (wdCertificateStatis == 1) {
                        view = recordView;
                    } else {
                        view = realNameView;
                    }
                    if (pageViews.size() > 3) {
                        pageViews.remove(3);
                    }

                    pageViews.add(3, view);
                    try {
                        container.addView(view);
                    } catch (Exception ex) {
                        ThrowableExtension.printStackTrace(ex);
                    }
                    break;
            }
            return view;
        }

        /**
         * Pages have no titles; an empty string is returned for every position.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }
}

/*
 * Shows the signed-in user's contacts either as swipeable cards in a ViewPager or as a ListView,
 * and keeps that display in step with the host application's cached friend list and with server
 * replies. Loading runs as a chain of callbacks: refreshMystatus decides whether to refresh,
 * refreshFriendList may first fetch experience users, and friendListCallback filters and orders
 * the reply and hands it to the shared ContactPagerAdapter. State is shared with other screens
 * through the host's global map under keys such as "contactview", "needShowTip", "experienceList",
 * "bindTopic" and "showNewBindFriend". A "more" popup toggles the display mode, which is saved in
 * preferences and decides both the layout and the popup's icons and colours.
 */
package com.renbenix.plugin.substitute.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.UserInfo;
import com.renbenix.common.c2c.CheckNotification;
import com.renbenix.common.c2s.FriendListResult;
import com.renbenix.plugin.substitute.adapter.CommonAdapter;
import com.renbenix.plugin.substitute.adapter.ContactPagerAdapter;
import com.renbenix.plugin.substitute.adapter.ViewHolder;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.agreement.MasterNotifyFragment;
import com.renbenix.plugin.substitute.common.C2SMethod;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.L;
import com.renbenix.plugin.substitute.common.PeopleInfoApp;
import com.renbenix.plugin.substitute.entity.CheckOLNotification;
import com.renbenix.plugin.substitute.entity.MsgNotify;
import com.renbenix.plugin.substitute.helper.AvatarLoader;
import com.renbenix.plugin.substitute.helper.AvatarPicker;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.settings.SubShopFragment;
import com.renbenix.plugin.substitute.view.CircleImageView;
import com.renbenix.plugin.substitute.view.PagerContainer;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.ContactListUIItf;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.QMCoreApi;
import com.compat.throwable.trace.internal.helper.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * While its view exists, this instance is stored in the host global map as "contactview", so other
 * code can reach it.
 */
public class ContactFragment extends BaseFragment implements View.OnClickListener, ContactListUIItf {

    CircleImageView myPhoto;
    ImageView messageIcon;
    TextView newMessageView;

    PagerContainer pagerContainer;
    ViewPager viewPager;
    ContactPagerAdapter friendAdapter;
    /**
     * Time of the last friend-list request in milliseconds. A value of 0 means no request yet or a
     * forced refresh, and both refreshMystatus and the 200 ms throttle in refreshFriendList let it
     * through.
     */
    long lastUpdateTime = 0;
    /**
     * Counts logo taps toward the hidden log upload; the logo click listener resets it.
     */
    int logoClickCount = 0;
    long lastLogoClickTime = 0;
    /**
     * Contacts actually displayed, filtered and ordered from the host's full list. It is cleared
     * and refilled in place, and the same list object is passed to the adapter every time.
     */
    List<FriendInfo> friendList = new ArrayList<>();
    /**
     * Kept as a field so onActivityResult can pass the gallery result to the picker made by the
     * latest sendImageMessage call.
     */
    AvatarPicker imageSender;
    private RelativeLayout pagerLayout;

    private RelativeLayout listBgLayout;
    private ListView contactListView;

    private TextView serviceAppView;

    /**
     * Inflates the layout, wires the clicks, sets up the pager and restores the saved display
     * mode. The order at the end matters. showMode must be read before initMorePopup, which picks
     * icons from it. initMorePopup must run before showCardMode or showListMode, because both set
     * the background of moreListView, which initMorePopup creates.
     */
    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_master_contact, container, false);
        pagerContainer = (PagerContainer) view.findViewById(R.id.pager_container);
        vpBg = view.findViewById(R.id.view_vp_bg);
        contactListView = (ListView) view.findViewById(R.id.lv_contact);
        pagerLayout = (RelativeLayout) view.findViewById(R.id.viewPagerContainer);
        listBgLayout = (RelativeLayout) view.findViewById(R.id.rl_lv_bg);
        moreButton = (TextView) view.findViewById(R.id.tv_more);
        serviceAppView = (TextView) view.findViewById(R.id.tv_master_service_app);
        // Only the English locale gets the asset font on the more button; other languages keep the
        // layout's font.
        if (CommonUtils.isEnLanguage()) {
            Typeface dinTypeface = Typeface.createFromAsset(getOwner().getAssets(), "fonts/SegoeUI-Regular.ttf");
            moreButton.setTypeface(dinTypeface);
        }

        moreButton.setOnClickListener(this);
        // Publishes this instance for other code, and onDestroy removes it. Removing
        // "experienceList" makes the next refreshFriendList fetch experience users again instead
        // of reusing a list cached by an earlier view.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("contactview", this);
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("experienceList");

        myPhoto = (CircleImageView) view.findViewById(R.id.civ_master_contact_myphoto);
        myPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(MasterSettingFragment.class.getName());

            }
        });
        ImageView logoImg = (ImageView) view.findViewById(R.id.iv_master_contact_logo);
        logoImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps one to three only count, and the fourth tap uploads the log and resets both
                // fields. A gap over ten seconds restarts the count at 1: taps at 0 s, 4 s and 20
                // s leave the count at 1 after the third tap. The fourth tap itself is not timed,
                // since that branch checks only the count.
                if (logoClickCount < 3) {
                    long now = System.currentTimeMillis();
                    // 两次点击间隔超过十秒则重新计数
                    if (now - lastLogoClickTime > 10000)
                    {
                        logoClickCount = 1;
                    } else {
                        logoClickCount++;
                    }

                    lastLogoClickTime = now;

                } else {
                    logoClickCount = 0;
                    lastLogoClickTime = 0;
                    HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.upload_logcat));
                    HostInterfaceManager.getHostApplicationItf().uploadLog();
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.upload_logcat_started));
                }
            }
        });
        messageIcon = (ImageView) view.findViewById(R.id.iv_master_contact_message);
        messageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(MasterNotifyFragment.class.getName());
            }
        });
        newMessageView = (TextView) view.findViewById(R.id.tv_master_contact_newmessage);
        // friendList is still empty at this point, so only the stored new-bind entry can make the
        // tip visible here.
        updateNewMsgTip(0);

        viewPager = pagerContainer.getViewPager();
        //adapter
        friendAdapter = new ContactPagerAdapter(null, this);
        viewPager.setAdapter(friendAdapter);
        // The limit is reset to the page count after each friend update, so every card stays built
        // while swiping.
        viewPager.setOffscreenPageLimit(friendAdapter.getCount());
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.page_margin));
        // Cards drawn outside the pager's bounds stay visible next to the current one instead of
        // being clipped.
        viewPager.setClipChildren(false);


        // The display mode is kept in a private "ContactShowMode" preference file and falls back
        // to card mode when nothing was saved.
        prefs = HostInterfaceManager.getHostApplicationItf().getApplication()
                .getSharedPreferences("ContactShowMode", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        showMode = prefs.getString("showMode", cardMode);
        initMorePopup();
        if (showMode.equals(cardMode)) {
            showCardMode();
        } else {
            showListMode();
        }

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * 功能说明: 更新消息提示
     */
    public void updateNewMsgTip(int tipLimit) {
        String msgNotifyJson = PreferenceUtil.getInstance().getString("msgNotify", "");
        String currentUserID = "" + HostInterfaceManager.getHostApplicationItf().get_me().getId();
        boolean isUnKreadMsgExist = false;
        // Nothing is searched when no friends are shown yet or nothing was stored; then only the
        // new-bind check below can turn the tip on.
        if (friendList != null && friendList.size() > 0 && !TextUtils.isEmpty(msgNotifyJson)) {
            MsgNotify msgNotifyTemp;
            for (FriendInfo bean : friendList) {
                msgNotifyTemp = new MsgNotify();
                msgNotifyTemp.setSenderUID(String.valueOf(bean.getFriend_id()));
                msgNotifyTemp.setRevUID(String.valueOf(HostInterfaceManager.getHostApplicationItf().get_me().getId()));
                String msgTemp = JsonUtils.objectToJson(msgNotifyTemp);
                if (msgNotifyJson.contains(msgTemp)) {
                    isUnKreadMsgExist = true;
                    break;
                }
            }
        }

        // The key is the user's own ID, so an entry stored for one account does not light the tip
        // for another.
        String newBindFriend = PreferenceUtil.getInstance().getString(currentUserID, "");
        if (!TextUtils.isEmpty(newBindFriend)) {
            hasNewMsgTip = true;
        } else {
            hasNewMsgTip = false;
        }
        setNewMsgTipVisible(isUnKreadMsgExist || hasNewMsgTip);
    }

    /**
     * Set from the new-bind preference by updateNewMsgTip and combined there with the unread
     * check.
     */
    private boolean hasNewMsgTip;

    /**
     * The wanted state always goes into the global map, even when the views already match, so
     * onShow can restore it later. The views change only when the icon's visibility differs. The
     * icon, its badge text and its clickability are switched together in both branches.
     */
    private void setNewMsgTipVisible(boolean visible) {
        // needShowTip 记录消息提示图标的可视性
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("needShowTip", visible);

        if (visible) {
            if (messageIcon.getVisibility() != View.VISIBLE) {
                newMessageView.setVisibility(View.VISIBLE);
                messageIcon.setVisibility(View.VISIBLE);
                messageIcon.setClickable(true);
            }
        } else {
            if (messageIcon.getVisibility() != View.GONE) {
                newMessageView.setVisibility(View.GONE);
                messageIcon.setVisibility(View.GONE);
                messageIcon.setClickable(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initView, so the global map no longer holds this fragment
        // once it is destroyed.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("contactview");

    }

    /**
     * Limits the avatar load in the online branch of refreshMystatus to the first online refresh
     * of this instance.
     */
    private boolean firstRefresh = true;
    /**
     * Runs each time the page is shown. It reloads the avatar, restores a hidden tip and refreshes
     * status and friends. Unless an update was cancelled, it asks the host for a plugin version
     * check. It reports the plugin version to the server when the cached user record holds a
     * different one.
     */
    @Override
    public void onShow() {
        super.onShow();
        AvatarLoader.loadAvatar(myPhoto, HostInterfaceManager.getHostApplicationItf().get_me());
        Object needShowTip = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("needShowTip");
        // Only a stored false is applied here, so a tip hidden elsewhere stays hidden; a stored
        // true is not re-applied by this step.
        if (needShowTip != null && !((Boolean) needShowTip))
        {
            Boolean b = (Boolean) needShowTip;
            setNewMsgTipVisible(b);
        }
        refreshMystatus();
        // Skipped once "update_canceled" is in the global map. Otherwise every show asks again,
        // and updateHandler still shows the dialog at most once per fragment instance.
        if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("update_canceled") == null)
        {
            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.phone_version_detection));
            HostInterfaceManager.getHostApplicationItf().hostMethod("check_plugin_version", null, updateHandler);
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iCheckPlugin",false);
        }

        // Used only by the version report below; success and error both dismiss the loading
        // indicator.
        ResultCallback updatePluginVersion = new ResultCallback() {

            @Override
            public void processMessage(String data) {
                HostInterfaceManager.getHostApplicationItf().addlog("Update Plugin_version Suc");
                LoadingHelper.dismiss();

            }

            @Override
            public void onError(int errorCode) {
                LoadingHelper.dismiss();
            }
        };
        UserInfo ui = HostInterfaceManager.getHostApplicationItf().get_me();
        if (ui != null)
        {
            Log.e("sub", "maintopic=" + ui.getTopic_tome());
            Log.i("sub", "userInfo.getPlugin_version()=" + ui.getPlugin_version());
            // The version is written into the cached user record before the request, so the next
            // onShow finds it equal and does not send again, even if this request fails.
            if (ui.getPlugin_version() == null || !ui.getPlugin_version().equals("1.2.80829b"))
            {
                ui.setPlugin_version("1.2.80829b");
                HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/update", "userinfo", ui, updatePluginVersion);
            }

        }
        // Set at the end of every onShow as a marker for other code that this start-up pass has
        // run.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("app_start_complete", "1");
    }

    /**
     * Requests the device location and uploads it. Then it branches on the user record. When
     * user_online is 1, it rebuilds the list from the host cache. Otherwise it fetches the friend
     * list and, for user categories 3 and 4, the user's own people info for the title view.
     */
    @Override
    public void refreshMystatus() {
        // Runs when lastUpdateTime is 0, meaning nothing has been fetched yet or
        // refreshMystatusforce reset it, or when this fragment (or the main page holding it) is
        // the current one.
        if (lastUpdateTime == 0
                || (FragmentSwitcher.getInstance().currentTag != null
                && (FragmentSwitcher.getInstance().currentTag.equals(
                ContactFragment.class.getName()) || FragmentSwitcher.getInstance().currentTag.equals(
                ContactMainFragment.class.getName()))))

        {
            try {
                HostInterfaceManager.getHostApplicationItf().hostMethod("doMyLoc",
                        "", new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // obj 格式: 纬度;经度
                                if (msg.what == 11111) {
                                    try {
                                        // For example "31.2;121.4" gives 31.2 and 121.4. Text
                                        // without a semicolon, or with non-numeric parts, throws
                                        // and is reported by the catch below, so the handler keeps
                                        // working.
                                        String latitude = ((String) msg.obj).split(";")[0];
                                        String longitude = ((String) msg.obj).split(";")[1];
                                        Log.e("sub", "Latitude=" + latitude + ",Longitude=" + longitude);
                                        C2SMethod.uploadLocation(Double.valueOf(latitude), Double.valueOf(longitude));
                                    } catch (Exception e) {
                                        ErrorLogger.report(e);
                                    }
                                }
                                // Returning false leaves the message to the Handler's own
                                // handleMessage as well, as Handler.Callback defines.
                                return false;
                            }
                        }));
            } catch (Exception e) {
                ErrorLogger.report(e);
            }

            // The log labels this branch offline. Friends are marked offline in the host, and the
            // list is rebuilt from the host cache without any request. The rebuild runs on the UI
            // thread because it changes the adapter and the pager.
            if (null != HostInterfaceManager.getHostApplicationItf().get_me()
                    && HostInterfaceManager.getHostApplicationItf().get_me().getUser_online() == 1)
            {
                Log.e("sub","（离线）");
                HostInterfaceManager.getHostApplicationItf().setAllFriendOffline();

                getOwner().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<FriendInfo> friends = HostInterfaceManager.getHostApplicationItf().get_friendList();
                        friendList.clear();

                        for (FriendInfo bean : friends) {
                            // The flag's low six bits must equal 10 and user_type must not be 1.
                            // For example, flag 74 gives 74 & 0x3f = 10 and passes, while flag 30
                            // fails. Unlike the other list builders, everything here is appended
                            // in order and no entry is moved to the front.
                            if ((bean.getFriend_flag() & 0x3f) == 10
                                    && bean.getUser_type() != 1)
                            {
                                friendList.add(bean);
                            }
                        }

                        friendAdapter.setFriends(friendList);
                        friendAdapter.notifyDataSetChanged();
                        friendAdapter.bindListView(contactListView);
                        viewPager.setOffscreenPageLimit(friendAdapter.getCount());
                    }
                });


            } else {
                Log.e("sub","（在线）");
                if(firstRefresh)
                {
                    firstRefresh = false;
                    AvatarLoader.loadAvatar(myPhoto, HostInterfaceManager.getHostApplicationItf().get_me());
                }

                refreshFriendList();
                // Hides the network tip, since this branch runs when the user is not reported as
                // user_online 1.
                CommonUtils.showOrHideNetTips(false);

                if(HostInterfaceManager.getHostApplicationItf().get_me().getUser_category() == 3
                        || HostInterfaceManager.getHostApplicationItf().get_me().getUser_category() == 4)
                {
                    // The reply sets the title view to the people name if present, else the
                    // service_app string. The merchant's people name is appended after "-" when it
                    // is non-empty: "A" and "B" give "A-B". On error the view is still made
                    // visible with whatever text it already had.
                    HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getselfpeopleinfo",
                            null,null, new ResultCallback() {
                        @Override
                        public void processMessage(String data) {
                            PeopleInfoApp peopleInfoApp = JsonUtils.jsonToBean(data,PeopleInfoApp.class);
                            String masterName = StringResolver.getString(R.string.service_app);
                            if(peopleInfoApp.getPpl_name() != null)
                            {
                                masterName = peopleInfoApp.getPpl_name();
                            }

                            if(peopleInfoApp.getPpl_merchant_info() != null && !peopleInfoApp.getPpl_merchant_info().equals("")
                                    && peopleInfoApp.getPpl_merchant_info().getPpl_name() != null && !peopleInfoApp.getPpl_merchant_info().getPpl_name().equals("") )
                            {
                                masterName = masterName+"-"+peopleInfoApp.getPpl_merchant_info().getPpl_name();
                            }

                            serviceAppView.setText(masterName);
                            serviceAppView.setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void onError(int errorId) {
                            serviceAppView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    }

    /**
     * 标记需要显示新绑定的好友并刷新联系人
     */
    public void showNewBindFriend() {
        // friendListCallback reads and removes this flag, then moves the pager to the friend whose
        // topic matches "bindTopic", but only when "bindTopic" is set too. If refreshFriendList
        // returns early because of its 200 ms throttle, the flag stays set until a later reply.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("showNewBindFriend", "1");
        refreshFriendList();
    }

    /**
     * Handles the friend-list reply. Each fetched friend takes its online and device status from
     * the cached entry with the same ID. Friends with a topic are sent a notification over that
     * topic and added to the host's offline list; friends without one are set to online state 1.
     * The filtered friends go into friendList, and the host cache is replaced by the full fetched
     * list. The tip, the adapter and the pager are then updated.
     */
    ResultCallback friendListCallback = new ResultCallback() {

        @Override
        public void onError(int errorCode) {
            Log.e("sub", "GET_FRIEND_URL:" + errorCode);

            // Any error code other than 9, 4 and 12 reruns onShow after 200 ms, which can send the
            // request again; for those three codes nothing is retried.
            if (errorCode != 9
                    && errorCode != 4
                    && errorCode != 12)
            {
                //意外错误重试显示
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onShow();
                    }
                }, 200);
            }
        }

        @Override
        public void processMessage(String data) {
            // Stops once the fragment is finished, so a late reply does not touch views that are
            // gone.
            if (isFinished()) {
                return;
            }
            // Read before set_friendList replaces the cache below, so the old online states can
            // still be copied onto the new entries.
            List<FriendInfo> friends0 = HostInterfaceManager.getHostApplicationItf().get_friendList();
            boolean haspending = false;

            if (data != null) {
                FriendListResult result = JsonUtils.jsonToBean(data, FriendListResult.class);
                List<FriendInfo> friends = result.getFriendlst();
                if(friends != null && friends.size() == 0)
                {
                    List<FriendInfo> experienceList = (List<FriendInfo>)HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("experienceList");
                }
                friendList.clear();
                if (friends != null && friends.size() > 0) {
                    for (FriendInfo fri : friends) {
                        // A linear search for each fetched friend, so the merge costs fetched ×
                        // cached comparisons; the first match with the same ID wins.
                        for (FriendInfo old : friends0) {
                            if (old.getFriend_id() == fri.getFriend_id()) {
                                // 沿用本地记录的在线状态
                                fri.setUser_online(old.getUser_online());
                                fri.setDev_status(old.getDev_status());
                                break;
                            }
                        }
                        // Friends with a non-empty topic get notification 1012 over their topic.
                        // It carries the user's ID, client version and both of the user's topics.
                        // These friends are also put on the host's offline list, which
                        // setOfflineTimer below works with.
                        if (fri.getTopic_tome() != null
                                && !fri.getTopic_tome().isEmpty()) {
                            CheckOLNotification bean = new CheckOLNotification();
                            bean.setClient_version(HostInterfaceManager.getHostApplicationItf().get_me().getClient_version());
                            bean.setNotify_type(1012);
                            bean.setUid(HostInterfaceManager.getHostApplicationItf().get_me().getId());
                            bean.setTopic_tome(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_tome());
                            bean.setTopic_aboutme(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_aboutme());
                            HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(fri.getTopic_tome(), bean);
                            HostInterfaceManager.getHostApplicationItf().addOfflineList(fri.getFriend_id() + "");
                        } else {
                            fri.setUser_online(1);
                        }
                        // A passing friend goes to the front when it has the user's own phone
                        // number or bit 0x40 of its flag is set; otherwise it goes to the end.
                        // Front entries end up in reverse order: fetched X (own number), Y (flag
                        // 74) and Z (flag 10) give [Y, X, Z]. getUser_tel must return non-null for
                        // any friend that passes the first test.
                        if ((fri.getFriend_flag() & 0x3f) == 10
                                && fri.getUser_type() != 1)
                        {
                            if ((!fri.getUser_tel().equals(HostInterfaceManager
                                    .getHostApplicationItf().get_me().getUser_tel()))
                                    && (fri.getFriend_flag() & 0x40) <= 0) {
                                friendList.add(fri);
                            } else {
                                friendList.add(0, fri);
                            }

                        }
                        // Compares the whole flag with 30, whereas changeListOnly masks with 0x3f
                        // first. A flag of 94 (64 + 30) therefore counts as pending there but not
                        // here.
                        if (fri.getFriend_flag() == 30) {
                            haspending = true;
                        }
                    }
                }
                try {
                    // The host cache receives the full fetched list, not the filtered friendList,
                    // so changeListOnly and the offline branch of refreshMystatus filter it again.
                    // A failure here is reported and the UI update below still runs.
                    HostInterfaceManager.getHostApplicationItf().set_friendList(friends);
                    HostInterfaceManager.getHostApplicationItf().setOfflineTimer(5000);

                } catch (Exception e) {
                    ErrorLogger.report(e);
                }
                // With a pending friend, the tip is forced on. The sound plays only when
                // "revAddFriendMsg" is true, and the key is removed right away so it plays once.
                // Without a pending friend, updateNewMsgTip decides from the stored data.
                if (haspending) {
                    Object revAddFriendMsg = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("revAddFriendMsg");
                    if (revAddFriendMsg != null
                            && (Boolean) revAddFriendMsg) {
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("revAddFriendMsg");
                        HostInterfaceManager.getHostApplicationItf().playTipSound();
                    }
                    setNewMsgTipVisible(true);
                } else {
                    updateNewMsgTip(0);
                }

                friendAdapter.setFriends(friendList);
                friendAdapter.notifyDataSetChanged();
                // A reply that is exactly "[]" still updates the adapter but skips binding the
                // list view.
                if(!data.equals("[]"))
                {
                    friendAdapter.bindListView(contactListView);
                }
                viewPager.setOffscreenPageLimit(friendAdapter.getCount());
                // A one-shot jump to a newly bound friend. Only when both keys are set does the
                // pager move to the first displayed friend whose topic equals "bindTopic". Both
                // keys are removed afterwards, even when no friend matched.
                Object bindTopicValue = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("bindTopic");
                if(HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("showNewBindFriend")!=null&&bindTopicValue!=null){
                    for (FriendInfo friendInfo : friendList) {
                        if (friendInfo!=null&&!TextUtils.isEmpty(friendInfo.getTopic_tome())&&friendInfo.getTopic_tome().equals((String)bindTopicValue)) {
                            int position = friendList.indexOf(friendInfo);
                            viewPager.setCurrentItem(position);
                            break;
                        }
                    }
                    // 新绑定好友的 topic 已使用完毕，删除
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("bindTopic");
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("showNewBindFriend");
                }
            }

            // Reached on every reply not cut short by isFinished, including a null one, so the
            // reconnect call always follows.
            HostInterfaceManager.getHostNetItf().startReconnect(false);
            Log.w("sub", "更新联系人成功");
        }
    };
    /**
     * 体验用户check
     */
    ResultCallback experienceCheckCallback = new ResultCallback() {

        @Override
        public void onError(int errorCode) {
            if (errorCode != 9
                    && errorCode != 4
                    && errorCode != 12)
            {
                //意外错误重试显示
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onShow();
                    }
                }, 200);
            }
        }

        @Override
        public void processMessage(String data) {
            if (isFinished()) {
                return;
            }
            HostInterfaceManager.getHostNetItf().c2s_cmd("/app/getexperiencexjb", null, null, experienceCallback);
        }
    };
    /**
     * 体验用户
     */
    ResultCallback experienceCallback = new ResultCallback() {

        @Override
        public void onError(int errorCode) {
            Log.e("sub", "experienceHanderonError=" + errorCode);

            if (errorCode != 9
                    && errorCode != 4
                    && errorCode != 12)
            {
                //意外错误重试显示
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onShow();
                    }
                }, 200);
            }
        }

        @Override
        public void processMessage(String data) {
            Log.e("sub", "experienceHander=" + data);

            if (isFinished()) {
                return;
            }

            if (data != null) {
                FriendListResult result = JsonUtils.jsonToBean(data, FriendListResult.class);
                List<FriendInfo> experiencelist = result.getFriendlst();
                if (experiencelist != null && experiencelist.size() > 0) {
                    for (int i = 0; i < experiencelist.size(); i++) {
                        if (i == 0) {
                            experiencelist.get(i).setUser_name(StringResolver.getString(R.string.exp_user));
                        } else {
                            experiencelist.get(i).setUser_name(StringResolver.getString(R.string.exp_user) + (i + 1));
                        }

                        experiencelist.get(i).setFriend_flag(10);
                        experiencelist.get(i).setUser_tel("");
                    }
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("experienceList", experiencelist);
                }
                HostInterfaceManager.getHostNetItf().c2s_cmd("/app/relation/getfriend", null, null, friendListCallback);
            }
        }
    };

    /**
     * Never reset, so the update dialog appears at most once per fragment instance, however often
     * onShow asks the host.
     */
    private boolean updateDialogShown = false;
    /**
     * Receives the host's reply to "check_plugin_version"; only what 1 is handled. It opens a
     * dialog whose confirm button asks the host to run "check_plugin_update", while cancel only
     * logs.
     */
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    if (updateDialogShown) {
                        return;
                    }
                    updateDialogShown = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getOwner());
                    builder.setTitle(StringResolver.getString(R.string.obtenix_warning));
                    builder.setMessage(StringResolver.getString(R.string.find_new_version));
                    builder.setNegativeButton(StringResolver.getString(R.string.cancel_), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.cancel_update_plugin));
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(StringResolver.getString(R.string.ensure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            HostInterfaceManager.getHostApplicationItf().hostMethod("check_plugin_update", null, null);
                            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.download_plugin));
                            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.download_plugin));
                        }
                    });
                    builder.show();
                    break;
            }

        }
    };

    /**
     * Rebuilds the displayed list from the host cache without any request, using the same filter
     * and front ordering as friendListCallback, then refreshes the tip, the adapter and the pager.
     * The pending test here masks the flag with 0x3f before comparing with 30.
     */
    @Override
    public void changeListOnly() {
        List<FriendInfo> friends0 = HostInterfaceManager.getHostApplicationItf().get_friendList();
        friendList.clear();
        //是否有要等待确认的好友
        boolean haspending = false;
        for (FriendInfo fri : friends0) {
            if ((fri.getFriend_flag() & 0x3f) == 10
                    && fri.getUser_type() != 1)
            {
                if ((!fri.getUser_tel().equals(HostInterfaceManager
                        .getHostApplicationItf().get_me().getUser_tel()))
                        && (fri.getFriend_flag() & 0x40) <= 0) {
                    friendList.add(fri);
                } else {
                    friendList.add(0, fri);
                }

            }
            if ((fri.getFriend_flag() & 0x3f) == 30) {
                haspending = true;
            }
        }

        if (haspending) {
            setNewMsgTipVisible(true);
        } else {
            updateNewMsgTip(0);
        }

        friendAdapter.setFriends(friendList);
        friendAdapter.notifyDataSetChanged();
        friendAdapter.bindListView(contactListView);
        viewPager.setOffscreenPageLimit(friendAdapter.getCount());
    }

    /**
     * Resetting lastUpdateTime lets refreshMystatus pass its gate and refreshFriendList pass its
     * throttle, since the current time minus 0 is far above 200 ms.
     */
    @Override
    public void refreshMystatusforce() {
        lastUpdateTime = 0;
        refreshMystatus();
    }

    /**
     * A call within 200 ms of the last request does nothing: a request at 10000 ms followed by a
     * call at 10150 ms returns early. The time is stored before the request goes out, so a failed
     * request still blocks the next 200 ms.
     */
    private void refreshFriendList() {
        long now = System.currentTimeMillis();
        if ((now - lastUpdateTime) < 200) {
            return;
        }
        lastUpdateTime = now;
        Log.w("联系人列表界面", "更新联系人");
        HostInterfaceManager.getHostApplicationItf().addlog("updateListView");
        // The experience path runs when the "getexperiencexjb" preference is "true" (the default)
        // and no experience list is cached. It reaches the friend-list request through
        // experienceCallback but never sends the operator-list request.
        if (PreferenceUtil.getInstance().getString("getexperiencexjb","true").equals("true") && HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("experienceList") == null)//如果体验列表不为空 则不获取体验用户
        {
            HostInterfaceManager.getHostNetItf().c2s_cmd("/app/testconnect", null, null, experienceCheckCallback);

        } else {

            HostInterfaceManager.getHostNetItf().c2s_cmd("/app/relation/getfriend", null, null, friendListCallback);
            // Sent alongside the friend-list request. For each operator with a topic, notification
            // 1104 carrying the user's own topic is sent over that topic. Errors are ignored.
            HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getoperatorlist", null, null, new ResultCallback() {
                @Override
                public void onError(int errorCode) {

                }

                @Override
                public void processMessage(String data) {
                    if (data != null) {
                        FriendListResult result = JsonUtils.jsonToBean(data, FriendListResult.class);
                        List<FriendInfo> friends = result.getFriendlst();

                        for (FriendInfo bean : friends) {
                            if (bean.getTopic_tome() != null) {
                                CheckNotification checkBean = new CheckNotification();
                                checkBean.setNotify_type(1104);
                                checkBean.setTopic_tome(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_tome());
                                HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(bean.getTopic_tome(), checkBean);
                            }
                        }

                    }
                }
            });

        }
    }






    @Override
    public String getRealName() {
        return "Contact";
    }

    /**
     * 发送图片消息
     */
    public void sendImageMessage(String toTopic) {
        imageSender = new AvatarPicker(getOwner(), null);
        imageSender.setToken(toTopic);
        imageSender.openGallery(StringResolver.getString(R.string.send_image));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the most recent picker gets results; before any image send, results are dropped.
        if (imageSender != null)
            imageSender.handlePickResult(requestCode, resultCode, data);
    }

    /**
     * These are the values stored under "showMode"; initView shows any stored value other than
     * "card" in list mode.
     */
    private final String cardMode = "card";
    private final String listMode = "list";


    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private ListView moreListView;
    private View popupBg;
    /**
     * The list-mode default is replaced by the stored value in initView before anything reads it.
     */
    private String showMode = listMode;
    private PopupWindow morePopup;
    private TextView moreButton;
    private View vpBg;

    /**
     * 初始化更多操作的监听和数据
     */
    private void initMorePopup() {
        if (morePopup == null) {
            LayoutInflater inflater = LayoutInflater.from(FragmentSwitcher.getInstance().getOwner());
            View view = inflater.inflate(R.layout.pop_contact_more, null);
            moreListView = (ListView) view.findViewById(R.id.lv_master_more);
            if (showMode.equals(cardMode)) {
                moreIcons.add(R.drawable.change_show_way_black);
                moreIcons.add(R.drawable.add_more_black);
                moreIcons.add(R.drawable.call);
                // The call-service row needs the "nocallservice" function off,
                // service_provider_flag other than 1 and user_category other than 2. The same test
                // guards its text below, which keeps icons and texts aligned; the row reuses the
                // call icon.
                if (!QMCoreApi.judgeFunction("nocallservice")
                        && HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag() != 1
                        && HostInterfaceManager.getHostApplicationItf().get_me().getUser_category() != 2) {
                    moreIcons.add(R.drawable.call);
                }
            } else {
                moreIcons.add(R.drawable.change_show_way);
                moreIcons.add(R.drawable.add_more);
                moreIcons.add(R.drawable.call_2);
                if (!QMCoreApi.judgeFunction("nocallservice")
                        && HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag() != 1
                        && HostInterfaceManager.getHostApplicationItf().get_me().getUser_category() != 2) {
                    moreIcons.add(R.drawable.call_2);
                }
            }
            moreTexts.add(StringResolver.getString(R.string.toggle_display_mode));
            moreTexts.add(StringResolver.getString(R.string.add_contact));
            moreTexts.add(StringResolver.getString(R.string.call_tyj));
            if (!QMCoreApi.judgeFunction("nocallservice")
                        && HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag() != 1
                        && HostInterfaceManager.getHostApplicationItf().get_me().getUser_category() != 2) {
                moreTexts.add(StringResolver.getString(R.string.callservice));
            }
            popupBg = view.findViewById(R.id.view_bg);
            Log.e("sub", "getService_provider_flag=" + HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag()
                    + ";bindType=" + HostInterfaceManager.getHostApplicationItf().get_me().getBind_type() + ";category=" +
                    HostInterfaceManager.getHostApplicationItf().get_me().getUser_category());
            UserInfo userInfo = HostInterfaceManager.getHostApplicationItf().get_me();
            Log.e("sub", "userInfo.getUser_category()=" + userInfo.getUser_category());
            if (userInfo != null) {
                // Categories 0 and 1 with bind_type 1 get a store row, and categories 3 and 4 get
                // a work-order row. Either row is left out when the "noshop" function is on.
                // addMoreIcon picks the icon by the current showMode.
                if ((userInfo.getUser_category() == 1 || userInfo.getUser_category() == 0)
                        && userInfo.getBind_type() == 1) {
                    if (!CommonUtils.judgeFunction("noshop")) {
                        addMoreIcon(R.drawable.shop_black, R.drawable.sub_contact_shop);
                        moreTexts.add(StringResolver.getString(R.string.master_store));
                    }
                } else if ((userInfo.getUser_category() == 3 || userInfo.getUser_category() == 4)) {
                    if (!CommonUtils.judgeFunction("noshop")) {
                        addMoreIcon(R.drawable.work_order_balck, R.drawable.work_order_white);
                        moreTexts.add(StringResolver.getString(R.string.master_workorder_management));
                    }
                }

            }


            moreListView.setAdapter(moreAdapter);
            moreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    String content = moreTexts.get(position);

                    // Rows are handled by position, and positions shift with the optional rows.
                    // Position 3 is call service when that row exists and otherwise the store or
                    // work-order row, so cases 3 and 4 check the label text as well.
                    switch (position) {
                        case 0:
                            moreIcons.clear();
                            moreTexts.clear();
                            // The mode is flipped from what is on screen, not from showMode. Both
                            // lists are cleared and rebuilt so the icons match the new mode.
                            // showMode is set before addMoreIcon runs below, because that method
                            // picks its icon by it.
                            if (contactListView.getVisibility() == View.VISIBLE && pagerContainer.getVisibility() == View.GONE) {
                                showMode = cardMode;
                                moreIcons.add(R.drawable.change_show_way_black);
                                moreIcons.add(R.drawable.add_more_black);
                                moreIcons.add(R.drawable.call);
                                if (!QMCoreApi.judgeFunction("nocallservice")
                                        && HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag() != 1
                                        && HostInterfaceManager.getHostApplicationItf().get_me().getUser_category() != 2) {
                                    moreIcons.add(R.drawable.call);
                                }
                                showCardMode();
                            } else {
                                showMode = listMode;
                                moreIcons.add(R.drawable.change_show_way);
                                moreIcons.add(R.drawable.add_more);
                                moreIcons.add(R.drawable.call_2);
                                if (!QMCoreApi.judgeFunction("nocallservice")
                                        && HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag() != 1
                                        && HostInterfaceManager.getHostApplicationItf().get_me().getUser_category() != 2) {
                                    moreIcons.add(R.drawable.call_2);
                                }
                                showListMode();
                            }
                            moreTexts.add(StringResolver.getString(R.string.toggle_display_mode));
                            moreTexts.add(StringResolver.getString(R.string.add_contact));
                            moreTexts.add(StringResolver.getString(R.string.call_tyj));
                            if (!QMCoreApi.judgeFunction("nocallservice")
                                    && HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag() != 1
                                    && HostInterfaceManager.getHostApplicationItf().get_me().getUser_category() != 2){
                                moreTexts.add(StringResolver.getString(R.string.callservice));
                            }

                            UserInfo userInfo = HostInterfaceManager.getHostApplicationItf().get_me();
                            if (userInfo != null && userInfo != null) {

                                if ((userInfo.getUser_category() == 1 || userInfo.getUser_category() == 0)
                                        && userInfo.getBind_type() == 1) {
                                    if (!CommonUtils.judgeFunction("noshop")) {
                                        addMoreIcon(R.drawable.shop_black, R.drawable.sub_contact_shop);
                                        moreTexts.add(StringResolver.getString(R.string.master_store));
                                    }
                                } else if ((userInfo.getUser_category() == 3 || userInfo.getUser_category() == 4)) {
                                    if (!CommonUtils.judgeFunction("noshop")) {
                                        addMoreIcon(R.drawable.work_order_balck, R.drawable.work_order_white);
                                        moreTexts.add(StringResolver.getString(R.string.master_workorder_management));
                                    }
                                }
                            }

                            L.e("listMoreImageID.size=" + moreIcons.size());
                            // commit writes synchronously, so the new mode is saved before the
                            // popup closes; notifyDataSetChanged then redraws the rows in the new
                            // colours.
                            prefsEditor.putString("showMode", showMode);
                            prefsEditor.commit();
                            morePopup.dismiss();
                            moreAdapter.notifyDataSetChanged();


                            break;
                        case 1: {
                            // The add-contact row goes to the pager adapter's showDeviceMenu.
                            friendAdapter.showDeviceMenu();
                            morePopup.dismiss();

                            break;
                        }
                        case 2: {
                            morePopup.dismiss();

                            // Calls the first cached experience user; nothing happens when no
                            // experience list has been cached.
                            List<FriendInfo> experienceList = (List<FriendInfo>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("experienceList");
                            if (experienceList != null && experienceList.size() > 0) {
                                FriendInfo friendInfo = experienceList.get(0);
                                friendInfo.setUser_online(2);//设备在线
                                CommonUtils.startCallFragment(friendInfo);
                            }
                            break;
                        }
                        case 3:
                            morePopup.dismiss();
                            if (content.equals(StringResolver.getString(R.string.callservice))) {
                                CommonUtils.callKefu();
                            } else {
                                UserInfo userInfo1 = HostInterfaceManager.getHostApplicationItf().get_me();
                                if (userInfo1 != null) {

                                    if ((userInfo1.getUser_category() == 1 || userInfo1.getUser_category() == 0)
                                            && userInfo1.getBind_type() == 1) {
                                        FragmentSwitcher.getInstance().chgFragment(SubShopFragment.class.getName());
                                    } else if (userInfo1.getUser_category() == 3 || userInfo1.getUser_category() == 4) {
                                        FragmentSwitcher.getInstance().chgFragment(WorkOrderFragment.class.getName());
                                    }
                                }

                            }
                            break;

                        case 4:
                            morePopup.dismiss();
                            // Position 4 exists only when both the call-service row and a store or
                            // work-order row were added, so here it is the store or work-order
                            // row; the text check mirrors case 3.
                            if (content.equals(StringResolver.getString(R.string.callservice))) {
                                CommonUtils.callKefu();
                            } else {
                                UserInfo userInfo1 = HostInterfaceManager.getHostApplicationItf().get_me();
                                if (userInfo1 != null) {

                                    if ((userInfo1.getUser_category() == 1 || userInfo1.getUser_category() == 0)
                                            && userInfo1.getBind_type() == 1) {
                                        FragmentSwitcher.getInstance().chgFragment(SubShopFragment.class.getName());
                                    } else if ((userInfo1.getUser_category() == 3 || userInfo1.getUser_category() == 4)) {
                                        FragmentSwitcher.getInstance().chgFragment(WorkOrderFragment.class.getName());
                                    }
                                }

                            }


                            break;
                    }
                }
            });

            // Taps on the backdrop close the popup.
            popupBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != morePopup && morePopup.isShowing())
                        morePopup.dismiss();
                }
            });
            // A full-screen focusable popup with a transparent background drawable. Its touch
            // interceptor returns false, which leaves every touch to normal handling.
            morePopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            morePopup.setOutsideTouchable(true);
            morePopup.setTouchable(true);
            morePopup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            ColorDrawable dw = new ColorDrawable(0);
            morePopup.setBackgroundDrawable(dw);
        }

    }

    /**
     * Adds the icon for the current showMode, so callers must set showMode first.
     */
    private void addMoreIcon(int cardResourceId, int listResourceId) {
        if (showMode.equals(cardMode)) {
            moreIcons.add(cardResourceId);
        } else {
            moreIcons.add(listResourceId);
        }
    }

    /**
     * The more button opens or closes the popup. The backdrop alpha is set on each open: 0.1 in
     * card mode and 0.4 in list mode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_more:
                if (null != morePopup && morePopup.isShowing()) {
                    morePopup.dismiss();
                } else {
                    if (null != morePopup) {
                        morePopup.showAtLocation(pagerLayout, Gravity.CENTER, 0, 0);
                    }
                    if (showMode.equals(cardMode)) {
                        popupBg.setAlpha(0.1f);
                    } else {
                        popupBg.setAlpha(0.4f);
                    }

                }
                break;

        }

    }

    /**
     * Does nothing when the popup was never built or is already closed.
     */
    public void dismissMorePopup() {
        if (null != morePopup && morePopup.isShowing())
            morePopup.dismiss();
    }

    /**
     * 切换到列表模式
     */
    private void showListMode() {
        vpBg.setVisibility(View.GONE);
        listBgLayout.setVisibility(View.VISIBLE);
        pagerContainer.setVisibility(View.GONE);
        pagerLayout.setBackgroundColor(getOwner().getResources().getColor(R.color.title_bg_list));
        moreListView.setBackgroundResource(R.drawable.pop_bg_black2);
        moreListView.setCacheColorHint(0);
    }

    /**
     * 切换到卡片模式
     */
    private void showCardMode() {
        vpBg.setVisibility(View.VISIBLE);
        listBgLayout.setVisibility(View.GONE);
        pagerContainer.setVisibility(View.VISIBLE);
        pagerLayout.setBackgroundColor(getOwner().getResources().getColor(R.color.title_bg));
        moreListView.setBackgroundResource(R.drawable.pop_bg_white2);
        moreListView.setCacheColorHint(0);
    }

    /**
     * moreIcons is the popup adapter's data, and moreTexts is indexed by the same positions.
     */
    private List<Integer> moreIcons = new ArrayList<>();
    private List<String> moreTexts = new ArrayList<>();

    /**
     * 更多列表适配器
     */
    private CommonAdapter<Integer> moreAdapter = new CommonAdapter<Integer>(getOwner(), moreIcons, R.layout.item_master_more) {
        @Override
        public void convert(ViewHolder holder, final Integer content) {
            bindMoreItem(holder, content);
        }

        /**
         * 绑定更多选择的数据
         *
         * @param holder ViewHolder
         * @param resId  更多选择图标
         */
        public void bindMoreItem(ViewHolder holder, Integer resId) {
            ImageView imageView = (ImageView) holder.getConvertView().findViewById(R.id.iv_item_icon);
            TextView tv = (TextView) holder.getConvertView().findViewById(R.id.tv_item_describe);
            tv.setText(moreTexts.get(holder.getPosition()));
            imageView.setImageResource(resId);
            if (showMode.equals(cardMode)) {
                tv.setTextColor(getOwner().getResources().getColor(R.color.title_bg));
            } else {
                tv.setTextColor(getOwner().getResources().getColor(R.color.title_bg_list));
            }
            View convertView = holder.getConvertView();
            if (holder.getPosition() == 0) {
                convertView.setBackgroundResource(showMode.equals(cardMode) ? R.drawable.pop_white_top_style : R.drawable.pop_gray_top_style);
            } else if (holder.getPosition() == moreIcons.size() - 1) {
                convertView.setBackgroundResource(showMode.equals(cardMode) ? R.drawable.pop_white_bottom_style : R.drawable.pop_gray_bottom_style);
            } else {
                convertView.setBackgroundResource(showMode.equals(cardMode) ? R.drawable.pop_white_center_style : R.drawable.pop_gray_center_style);
            }

        }
    };


}

/*
 * Fills a LinearLayout supplied by the caller with a list of friends who can be invited into the
 * current call, and tracks which of them are ticked. getFriends loads candidates from the host's
 * local friend list, or fetches them asynchronously from QMCoreApi for another contact group. It
 * keeps only friends whose online value is 2 or who are on iOS, and who are neither the current
 * user nor already a call peer. Row clicks and checkboxes update selectedFriends, which
 * updateCallText shows on the call label, and the back label clears the selection. The call label
 * starts a background thread that sends one call notification per selected friend, in order,
 * through the CallFragment.
 */
package com.renbenix.plugin.substitute.bluetooth2;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.c2c.GetFriendNotification;
import com.renbenix.plugin.substitute.adapter.CommonAdapter;
import com.renbenix.plugin.substitute.adapter.ViewHolder;
import com.renbenix.plugin.substitute.agreement.CallFragment;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.helper.AvatarLoader;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.view.CircleImageView;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.QMCoreApi;
import com.obtenix.qmsdk.apprtc.CallUtils;

import java.util.ArrayList;
import java.util.List;

public class InviteFriendsView extends LinearLayout {

    private Context context;
    private CallFragment callFragment;
    private List<FriendInfo> friends = new ArrayList<>();
    /**
     * Checkboxes of the rows bound since the adapter last drew position 0; the back label unchecks
     * these.
     */
    private List<CheckBox> checkBoxes = new ArrayList<>();
    /**
     * Friends ticked by the user, in the order they were ticked; the call thread walks this list.
     */
    public List<FriendInfo> selectedFriends =
            new ArrayList<>();

    private ListView listView;
    private CommonAdapter<FriendInfo> adapter;
    private Button cancelButton;
    private Button connectButton;
    private TextView backText;
    private TextView callText;
    private LinearLayout selectLayout;

    /**
     * Static, so each new instance replaces the container that every instance's init, show and
     * hide methods use.
     */
    private static LinearLayout parentLayout;

    public InviteFriendsView(Context context, LinearLayout layout, CallFragment fragment) {
        super(context);
        this.context = context;
        parentLayout = layout;
        callFragment = fragment;
        initViews();
    }

    public void initViews() {
        // Clears the container first, so calling initViews again still leaves only one copy of the
        // list layout.
        parentLayout.removeAllViews();
        View convertView = LayoutInflater.from(context).inflate(R.layout.invitation_dialog, null);
        listView = V.f(convertView, R.id.my_list);
        backText = V.f(convertView, R.id.tv_back);
        callText = V.f(convertView, R.id.tv_hj);
        selectLayout = V.f(convertView, R.id.sel_layout);
        cancelButton = V.f(convertView, R.id.btn_cancel);
        connectButton = V.f(convertView, R.id.btn_connect);

        adapter = new CommonAdapter<FriendInfo>(context, friends, R.layout.friend_list_item) {

            @Override
            public void convert(
                    ViewHolder helper, FriendInfo friendInfo) {
                // Binding the first row restarts checkbox tracking and hides that row's divider.
                if (helper.getPosition() == 0) {
                    checkBoxes.clear();
                    helper.getView(R.id.line_fg).setVisibility(GONE);
                } else {
                    helper.getView(R.id.line_fg).setVisibility(VISIBLE);
                }

                CircleImageView imageView =
                        (CircleImageView) helper.getView(R.id.civ_newfriend_photo);
                TextView friendName = (TextView) helper.getView(R.id.tv_friend_name);
                TextView manualLabel = (TextView) helper.getView(R.id.tv_newfriend_manual);
                TextView userNumber = (TextView) helper.getView(R.id.tv_friend_phone);

                AvatarLoader.loadAvatar(imageView, friendInfo);

                // The name falls back from the alias, to the is_remark string when the user name
                // is null, to the user name.
                if (friendInfo.getFriend_alias_name() != null) {
                    friendName.setText(friendInfo.getFriend_alias_name());
                } else if (friendInfo.getUser_name() == null) {
                    friendName.setText(StringResolver.getString(R.string.is_remark));
                } else {
                    friendName.setText(friendInfo.getUser_name());
                }

                // Masks the flag down to its low six bits; for example, a flag of 85 gives 21, so
                // the label is shown.
                if ((friendInfo.getFriend_flag() & 63) == 21 || (friendInfo.getFriend_flag() & 63) == 11) {
                    manualLabel.setVisibility(VISIBLE);
                } else {
                    manualLabel.setVisibility(GONE);
                }

                ImageView typeImg = (ImageView) helper.getView(R.id.iv_newfriend_type);
                // User types 3 and 2 get the home image; every other type gets the phone image.
                if (friendInfo.getUser_type() == 3) {
                    typeImg.setImageDrawable(FragmentSwitcher.getInstance().getOwner().getResources().getDrawable(R.drawable.pic_home));
                } else if (friendInfo.getUser_type() == 2) {
                    typeImg.setImageDrawable(FragmentSwitcher.getInstance().getOwner().getResources().getDrawable(R.drawable.pic_home));
                } else {
                    typeImg.setImageDrawable(FragmentSwitcher.getInstance().getOwner().getResources().getDrawable(R.drawable.pic_phone));
                }
                userNumber.setText(friendInfo.getUser_tel());

                CheckBox cb = (CheckBox) helper.getView(R.id.btn_ck);
                checkBoxes.add(cb);
                // Clicking anywhere on the row toggles its checkbox, which then updates the
                // selection through InviteCheckListener.
                helper.getConvertView().setOnClickListener(new InviteClickListener(cb, friendInfo));
                // Removing the listener before setChecked stops a recycled checkbox from adding or
                // removing the previous row's friend. The new listener is attached only after the
                // checked state is restored from selectedFriends.
                cb.setOnCheckedChangeListener(null);
                cb.setChecked(selectedFriends.contains(friendInfo));
                cb.setOnCheckedChangeListener(new InviteCheckListener(friendInfo));
            }
        };
        listView.setAdapter(adapter);

        backText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each uncheck removes its friend through the listener, and the clear
                    // afterwards also drops friends whose rows are not currently tracked.
                    for (CheckBox checkBox : checkBoxes) {
                        checkBox.setChecked(false);
                    }
                    selectedFriends.clear();
                    updateCallText();
                    hideLayout();
                }
        });

        callText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts the current user plus each call peer; one existing peer gives 2, which
                // marks this as the first invite below.
                int member_count = 1;
                if (CallUtils.getInst().getPeer_info_list() != null) {
                    member_count = CallUtils.getInst().getPeer_info_list().size() + 1;
                }
                if (CallUtils.getInst().getPeer_info_list() != null && !CallUtils.getInst().getPeer_info_list().isEmpty()
                        && CallUtils.getInst().getPeer_info_list().get(0) != null) {
                    if (CallUtils.getInst().getPeer_info_list() != null) {
                        boolean isnotsend = true;
                        for (int i = 0; i < CallUtils.getInst().getPeer_info_list().size(); i++) {
                            if (CallUtils.getInst().getPeer_info_list().get(i).getFriend_id() == CallUtils.getInst().getPeer_info_list().get(0).getFriend_id()) {
                                isnotsend = false;
                            }
                        }
                        if (isnotsend) member_count += 1;
                    } else {
                        member_count += 1;
                    }
                }

                // With nothing selected, a toast is shown and no call starts.
                if (selectedFriends == null || selectedFriends.size() == 0) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.invite_judge));
                    return;
                }

                if (member_count == 2) callFragment.firstInvite = true;
                Log.e("sub", "count=" + member_count + ",callFragment.isFirstInvite=" + callFragment.firstInvite);
                selectLayout.setVisibility(GONE);
                hideLayout();
                // Notifications are sent off the UI thread, one friend at a time in selection
                // order.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < selectedFriends.size(); i++) {
                            // 等待上一个呼叫请求发送完毕
                            while (CallUtils.getInst().isSending()) {
                            }
                            // The friend's index is stored under callpostion while its
                            // notification is pushed. When pushCallNotification returns false, a
                            // third-party call starts and the key is removed.
                            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("callpostion", i);
                            Log.e("sub", "flist i:" + i + " uid:" + selectedFriends.get(i).getFriend_id() + " version:" + selectedFriends.get(i).getClient_version());
                            if (!callFragment.pushCallNotification(selectedFriends.get(i))) {
                                callFragment.startThirdCall();
                                HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("callpostion");
                            }
                        }
                    }
                }).start();
            }
        });

        parentLayout.addView(convertView);
    }

    private void updateCallText() {
        // With 3 selected, the label shows the call text followed by (3) at full opacity; with
        // none selected it drops the count and is dimmed to 0.4.
        if (selectedFriends.size() > 0) {
            callText.setText(StringResolver.getString(R.string.invite_text_call) + "(" + selectedFriends.size() + ")");
            callText.setAlpha(1);
        } else {
            callText.setText(StringResolver.getString(R.string.invite_text_call));
            callText.setAlpha((float) 0.4);
        }
    }

    public void showLayout() {
        parentLayout.setVisibility(VISIBLE);
    }

    public void hideLayout() {
        parentLayout.setVisibility(GONE);
    }

    public void getFriends() {
        // The local friend list is used only when the current contact group equals the user's own
        // id; otherwise the list is requested by group.
        if (QMCoreApi.getCurContacts() == HostInterfaceManager.getHostApplicationItf().get_me().getId()) {
            friends.clear();
            List<FriendInfo> users = HostInterfaceManager.getHostApplicationItf().get_friendList();
            FriendInfo friendServer= null;
            // The first friend whose phone number equals the user's service-provider flag, as
            // text, is removed before filtering.
            for(int i=0;i<users.size();i++){
                if(users.get(i).getUser_tel().equals(String.valueOf(HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag()))){
                    friendServer= users.get(i);
                    break;
                }
            }
            if(friendServer!=null){
                users.remove(friendServer);
            }
            for (int i = 0; i < users.size(); i++) {
                // Keeps a friend whose online value is 2 or who is on iOS, and skips the user's
                // own entry.
                if (users.get(i).getUser_online() == 2 || CommonUtils.isIOS(users.get(i))) {
                    if (users.get(i).getFriend_id() != HostInterfaceManager.getHostApplicationItf().get_me().getId()) {
                        long exist = 0;
                        if (CallUtils.getInst().getPeerInfoById(users.get(i).getFriend_id()) != null) {
                            exist = users.get(i).getFriend_id();
                        }

                        // When the call has peers, a friend is added only if getPeerInfoById does
                        // not find it and it is not the first peer. When there are no peers, only
                        // the lookup decides.
                        if (CallUtils.getInst().getPeer_info_list().size() > 0) {
                            if (exist == 0 && CallUtils.getInst().getPeer_info_list().get(0).getFriend_id() != users.get(i).getFriend_id()) {
                                friends.add(users.get(i));
                            }
                        } else if (exist == 0) {
                            friends.add(users.get(i));
                        }
                    }
                }
            }
            // friends is cleared and refilled in place, then handed to the adapter and redrawn.
            adapter.setData(friends);
            adapter.notifyDataSetChanged();
        } else {
            // The result comes back in this callback, which applies the same filter as the local
            // branch. The loading view is shown after the request is sent and is hidden on both
            // success and error.
            QMCoreApi.getFriendsByGid(new ResultCallback() {
                @Override
                public void processMessage(String data) {
                    Log.e("sub", "getFriends==" + data);
                    LoadingHelper.hideLoading();
                    friends.clear();
                    GetFriendNotification friendNotification = JsonUtils.jsonToBean(data, GetFriendNotification.class);
                    for (int i = 0; i < friendNotification.getFriendInfoList().size(); i++) {
                        if (friendNotification.getFriendInfoList().get(i).getUser_online() == 2 || CommonUtils.isIOS(friendNotification.getFriendInfoList().get(i))) {
                            if (friendNotification.getFriendInfoList().get(i).getFriend_id() != HostInterfaceManager.getHostApplicationItf().get_me().getId()) {
                                long exist = 0;
                                if (CallUtils.getInst().getPeerInfoById(friendNotification.getFriendInfoList().get(i).getFriend_id()) != null) {
                                    exist = friendNotification.getFriendInfoList().get(i).getFriend_id();
                                }
                                if (CallUtils.getInst().getPeer_info_list().size() > 0) {
                                    if (exist == 0 && CallUtils.getInst().getPeer_info_list().get(0).getFriend_id() != friendNotification.getFriendInfoList().get(i).getFriend_id()) {
                                        friends.add(friendNotification.getFriendInfoList().get(i));
                                    }
                                } else if (exist == 0) {
                                    friends.add(friendNotification.getFriendInfoList().get(i));
                                }
                            }
                        }
                    }
                    adapter.setData(friends);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onError(int err) {
                    LoadingHelper.hideLoading();
                }
            });
            LoadingHelper.showLoading("");
        }
    }

    /**
     * Keeps selectedFriends in step with one row's checkbox and refreshes the call label on every
     * change.
     */
    private class InviteCheckListener implements CompoundButton.OnCheckedChangeListener {

        private FriendInfo mainfo;

        public InviteCheckListener(FriendInfo governs) {
            mainfo = governs;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (b) {
                selectedFriends.add(mainfo);
            } else {
                selectedFriends.remove(mainfo);
            }
            updateCallText();
        }
    }

    private class InviteClickListener implements OnClickListener {
        private FriendInfo mainfo;
        private CheckBox checkBox;

        public InviteClickListener(CheckBox cb, FriendInfo governs) {
            mainfo = governs;
            checkBox = cb;
        }

        @Override
        public void onClick(View view) {
            // Refuses any toggle once the selected friends plus call peers exceed 4; with 3
            // selected and 2 peers, a click only shows the limit toast.
            if(selectedFriends.size() + CallUtils.getInst().getPeer_info_list().size() > 4) {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.invite_max_num));
                return;
            }

            if (!checkBox.isChecked()) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        }
    }
}

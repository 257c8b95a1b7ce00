/*
 * Shows a list of people the current user can invite as friends. initView builds the friends list
 * from the host's "resultLst" global entry, skipping the user and the "curfriend" entry. Each
 * person is matched against an existing friend record through findFriend. An anonymous BaseAdapter
 * then draws each entry. Tapping invite goes back, shows a loading indicator and sends a
 * MngFriendNotification. The request goes to the server when "curfriend" is the user, or to the
 * "curfriend" id otherwise.
 */
package com.renbenix.plugin.substitute.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.UserInfo;
import com.renbenix.common.c2c.MngFriendNotification;
import com.renbenix.plugin.substitute.common.C2CMethod;
import com.renbenix.plugin.substitute.common.C2SMethod;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.helper.AvatarLoader;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.view.CircleImageView;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.obtenix.R;

import java.util.ArrayList;
import java.util.List;

public class MasterInviteListFragment extends BaseFragment {

    /**
     * Rebuilt on every initView call and read by position from the adapter, so it must not change
     * between getCount and getView.
     */
    List<FriendInfo> friends = new ArrayList<>();

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_master_invite_3, container, false);

        ImageView iv_close = (ImageView)root.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //关闭
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        // The entry must hold a List of UserInfo. If it is missing, the loop below throws a
        // NullPointerException.
        final List<UserInfo> resultLst = (List<UserInfo>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("resultLst");
        // Clearing first stops a re-created view from listing everyone twice.
        friends.clear();
        for (UserInfo u : resultLst) {
            if (u.getId() == HostInterfaceManager.getHostApplicationItf().get_me().getId())
                continue;
            // The "curfriend" entry must be present, because the cast unboxes it.
            if (u.getId() == (Long) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("curfriend"))
                continue;

            FriendInfo friendInfo_old = findFriend(u.getId());
            // A person with no friend record becomes a new entry with flag 0, so they are shown as
            // invitable.
            if (friendInfo_old == null) {
                FriendInfo newFriend = new FriendInfo();
                newFriend.setUser_photo(u.getUser_photo());
                newFriend.setFriend_id(u.getId());
                newFriend.setDevice_serial_num(u.getDevice_serial_num());
                newFriend.setUser_name(u.getUser_name());
                newFriend.setUser_online(u.getUser_online());
                newFriend.setUser_tel(u.getUser_tel());
                newFriend.setUser_type(u.getUser_type());
                newFriend.setFriend_flag(0);
                // Front insertion reverses the input order. Take resultLst A, B, C, where A and B
                // are new and C is already invited: the list becomes B, A, C.
                friends.add(0, newFriend);

            }else{
                // flags 10 and 20 are shown as already invited and go to the end of the list
                if ((friendInfo_old.getFriend_flag() & 0x3f) == 10 || (friendInfo_old.getFriend_flag() & 0x3f) == 20) {
                    // The mask keeps the low six bits, so a flag of 74 (64 + 10) also counts as
                    // 10.
                    friends.add(friendInfo_old);
                } else {
                    friends.add(0, friendInfo_old);
                }
            }
        }

        ListView lvList = (ListView)root.findViewById(R.id.lv_master_inv3_list);

        BaseAdapter itemAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return friends.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // Recycled rows keep their old state. For that reason every label's visibility and
                // text is set again in both branches below.
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) getOwner().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.item_newfriend, null);
                }
                final FriendInfo ff = friends.get(i);
                ImageView item_new_friend_type = (ImageView) view.findViewById(R.id.iv_newfriend_type);
                // User types 4 and 1 get the phone icon; every other type gets the home icon.
                if (ff.getUser_type() == 4 || ff.getUser_type() == 1) {
                    item_new_friend_type.setImageDrawable(getOwner().getResources().getDrawable(R.drawable.pic_master_phone));
                } else {
                    item_new_friend_type.setImageDrawable(getOwner().getResources().getDrawable(R.drawable.pic_master_home));
                }
                AvatarLoader.loadAvatar((CircleImageView) view.findViewById(R.id.civ_newfriend_photo),ff);

                TextView tv_friend_name = (TextView) view.findViewById(R.id.tv_friend_name);
                // Only a null name falls back to the not_named text. An empty name is shown as an
                // empty label.
                if (ff.getUser_name() == null) {
                    tv_friend_name.setText(StringResolver.getString(R.string.not_named));
                } else {
                    tv_friend_name.setText(ff.getUser_name());
                }
                TextView tv_friend_phone = (TextView) view.findViewById(R.id.tv_friend_phone);
                tv_friend_phone.setText(ff.getUser_tel());


                TextView tv_newfriend_manual = (TextView) view.findViewById(R.id.tv_newfriend_manual);
                // The manual label and the option icon are always hidden on this screen.
                tv_newfriend_manual.setVisibility(View.GONE);

                TextView tv_newfriend_pass = (TextView) view.findViewById(R.id.tv_newfriend_pass);
                TextView tv_newfriend_nopass = (TextView) view.findViewById(R.id.tv_newfriend_nopass);
                ImageView iv_newfriend_opt = (ImageView) view.findViewById(R.id.iv_newfriend_opt);
                iv_newfriend_opt.setVisibility(View.GONE);

                // Rows flagged 10 or 20 after masking show the invited label instead of the invite
                // button.
                if ((ff.getFriend_flag() & 0x3f) == 10 || (ff.getFriend_flag() & 0x3f) == 20) {
                    tv_newfriend_nopass.setText(StringResolver.getString(R.string.invited));

                    tv_newfriend_pass.setVisibility(View.GONE);
                    tv_newfriend_nopass.setVisibility(View.VISIBLE);
                }else{
                    tv_newfriend_pass.setText(StringResolver.getString(R.string.invite));
                    tv_newfriend_pass.setVisibility(View.VISIBLE);
                    // A new listener is attached on each bind, so it captures this row's friend
                    // and not one from a recycled row.
                    tv_newfriend_pass.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // This primitive cast unboxes the stored value, so a missing
                            // "curfriend" entry throws here.
                            long curfriendid = (long)HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("curfriend");

                            final String comment = ff.getUser_tel();
                            final String user_name = ff.getUser_name();

                            // For example, phone 555 and name Ann give "555(Ann)". An empty or
                            // null name leaves just the phone number.
                            String comment_name = comment;
                            if (!TextUtils.isEmpty(user_name)) {
                                comment_name += "(" + user_name + ")";
                            }

                            // The screen pops back before the loading indicator is shown and the
                            // request is sent.
                            FragmentSwitcher.getInstance().chgFragment("back");

                            LoadingHelper.show("");

                            MngFriendNotification mng_friend=new MngFriendNotification();
                            mng_friend.setFriendInfo(ff);
                            mng_friend.setNotify_type(1025);
                            // When "curfriend" is the user, the add-friend request goes to the
                            // server. Otherwise the notification is sent to that friend, using
                            // their id as a string.
                            if(curfriendid==HostInterfaceManager.getHostApplicationItf().get_me().getId())
                                C2SMethod.requestAddFriend(mng_friend);
                            else  C2CMethod.send(curfriendid+"",mng_friend);


                        }
                    });
                    // The invited label is hidden explicitly, because a recycled row may have
                    // shown it.
                    tv_newfriend_nopass.setVisibility(View.GONE);
                }

                return view;
            }
        };

        lvList.setAdapter(itemAdapter);

        return root;
    }

    /**
     * Returns the first record whose friend id matches, or null if the source list is missing or
     * has no match. The source depends on start_mode: the "getfriendlst" global entry in phone
     * mode, or the host's friend list otherwise.
     */
    private FriendInfo findFriend(long friend_id) {
        List<FriendInfo> friendInfos = null;
        // start_mode must be non-null, because equals is called on it.
        if(PluginCommon.start_mode.equals("obtenix.phone"))
            friendInfos=(List<FriendInfo>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("getfriendlst");
        else friendInfos=HostInterfaceManager.getHostApplicationItf().get_friendList();
        if (friendInfos == null) {
            return null;
        }
        for (FriendInfo ff : friendInfos) {
            if (ff.getFriend_id() == friend_id) {
                return ff;
            }
        }
        return null;
    }

    @Override
    public String getRealName() {
        // The fixed name is returned for this screen in the same way as the invite-code screen's
        // "InviteCode".
        return "Invite3";
    }
}

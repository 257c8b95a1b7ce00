/*
 * Lists pending friend entries reported by the host and lets the user approve each one. On every
 * onShow, the host's friend list is filtered into friendList and the ListView is attached to the
 * inline adapter. Each row shows a type icon, avatar, name, the sharing phone number and a pass
 * button. Pressing pass sends an add-friend command through the host network interface; on success
 * the entry is removed from friendList and the list redraws, and the empty layout takes over once
 * nothing remains. Both back controls return to the previous fragment.
 */
package com.renbenix.plugin.substitute.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.RelationInfo;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.helper.AvatarLoader;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.obtenix.R;

import java.util.ArrayList;
import java.util.List;

//新的朋友
public class AddNewFriendFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;

    private ListView newFriendListView;

    /**
     * Rebuilt on each onShow and shared by the adapter and the pass callbacks; it stays null until
     * the first onShow.
     */
    List<FriendInfo> friendList;

    private LinearLayout emptyLayout;

    @Override
    public String getRealName() {
        return "AddNewFriend";
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_newfriend, container,
                false);
        ((ImageView) rootView.findViewById(R.id.iv_back))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentSwitcher.getInstance().chgFragment(
                                "back");
                    }
                });
        // Used as the ListView's empty view, so it shows whenever friendList has no entries.
        emptyLayout = (LinearLayout) V.f(rootView, R.id.ll_empty);
        TextView tvBack = (TextView) V.f(rootView, R.id.tv_back);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(
                        "back");
            }
        });
        return rootView;
    }

    @Override
    public void onShow() {
        super.onShow();
        List<FriendInfo> list = HostInterfaceManager.getHostApplicationItf()
                .get_friendList();
        // A fresh list is built each time. The host list is only read, though its FriendInfo
        // objects are shared with the rows.
        friendList = new ArrayList<FriendInfo>();
        for (FriendInfo f : list) {
            // Keeps entries whose low six flag bits equal 30. For example, a flag of 0x5E gives
            // 0x5E & 0x3F = 30 and is kept, while 0x1F gives 31 and is dropped.
            if ( (f.getFriend_flag() & 0x003f) == 30) {
                friendList.add(f);
            }
        }
        newFriendListView = (ListView) rootView
                .findViewById(R.id.lv_master_notify_newfriend);
        // The adapter is attached only after friendList is built, because getCount reads
        // friendList.
        newFriendListView.setAdapter(friendAdapter);
        newFriendListView.setEmptyView(emptyLayout);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    BaseAdapter friendAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return friendList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getOwner()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_newfriend_2, null);
            }
            final FriendInfo friend = friendList.get(position);
            ImageView typeIcon = (ImageView) view
                    .findViewById(R.id.iv_newfriend_type);
            // User type 4 gets the phone picture; every other type gets the home picture.
            if (friend.getUser_type() == 4) {
                typeIcon.setImageDrawable(getOwner().getResources()
                        .getDrawable(R.drawable.pic_master_phone));
            } else {
                typeIcon.setImageDrawable(getOwner().getResources()
                        .getDrawable(R.drawable.pic_master_home));
            }
            ImageView friendIcon = (ImageView) view
                    .findViewById(R.id.civ_newfriend_photo);
            // The online value is written onto the shared FriendInfo before loading, so the avatar
            // loader sees it.
            friend.setUser_online(2);
            AvatarLoader.loadAvatar(friendIcon, friend);
            TextView friendName = (TextView) view
                    .findViewById(R.id.tv_friend_name);
            // The name falls back in order: alias, then user name, then a placeholder when both
            // are null.
            if (friend.getFriend_alias_name() != null) {
                friendName.setText(friend.getFriend_alias_name());
            } else if (friend.getUser_name() == null) {
                friendName.setText(StringResolver.getString(R.string.not_remark));
            } else {
                friendName.setText(friend.getUser_name());
            }
            TextView friendNumber = (TextView) view
                    .findViewById(R.id.tv_friend_phone);
            friendNumber.setText("来自" + friend.getUser_tel() + "分享");
            TextView manual = (TextView) view.findViewById(R.id.tv_newfriend_manual);
            manual.setVisibility(View.GONE);
            TextView opt_pass = (TextView) view.findViewById(R.id.tv_newfriend_pass);
            TextView opt_nopass = (TextView) view.findViewById(R.id.tv_newfriend_nopass);
            ImageView opt_icon = (ImageView) view.findViewById(R.id.iv_newfriend_opt);
            opt_icon.setVisibility(View.GONE);
            opt_pass.setText(StringResolver.getString(R.string.pass));
            opt_pass.setVisibility(View.VISIBLE);
            // A new listener is set on every bind, so the captured friend is always the row's
            // current entry.
            opt_pass.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ResultCallback o = new ResultCallback() {
                        @Override
                        public void onError(int i) {
                            HostInterfaceManager
                                    .getHostApplicationItf()
                                    .toast(
                                            StringResolver.getString(R.string.ensure_error)
                                                    + "(" + i + ")");
                        }

                        @Override
                        public void processMessage(String s) {
                            // The reply may arrive after the screen has finished; in that case
                            // nothing is touched.
                            if (isFinished()) {
                                return;
                            }
                            HostInterfaceManager.getHostApplicationItf().toast(
                                    StringResolver.getString(R.string.has_passed));
                            // Removes the captured entry with List.remove(Object) and redraws;
                            // once the list is empty, the ListView switches to the empty layout.
                            friendList.remove(friend);
                            friendAdapter.notifyDataSetChanged();
                        }
                    };

                    HostInterfaceManager.getHostApplicationItf().addlog(
                            StringResolver.getString(R.string.ensure_connection_people));

                    // Only the alias and the friend id go into the relation payload.
                    RelationInfo relationInfo = new RelationInfo();
                    relationInfo.setFriend_alias_name(friend.getFriend_alias_name());
                    relationInfo.setFriend_id(friend.getFriend_id());
                    HostInterfaceManager.getHostNetItf().c2s_cmd(
                            "/app/relation/addfriend", "relationinfo",
                            relationInfo, o);
                }
            });
            // Only the pass action is offered; the reject button stays hidden.
            opt_nopass.setVisibility(View.GONE);

            return view;
        }
    };

    @Override
    public void onClick(View v) {
        int resId = v.getId();

    }
}

/*
 * Shows the current user's pending notices in three parts: an order banner, a list of incoming
 * friend requests, and a list of received-message notices. onShow rebuilds all three each time
 * from host state and preferences. The banner comes from a per-user preference holding order JSON.
 * The request list is the host friend list filtered on its flag bits. The message list comes from
 * a semicolon-joined preference of message JSON, matched against that same friend list. Taps open
 * an order screen or the sender's message history, or send a friend-accept command whose success
 * removes the row. onDestroyView records in the host global map whether anything was still
 * showing.
 */
package com.renbenix.plugin.substitute.agreement;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.RelationInfo;
import com.renbenix.plugin.substitute.adapter.CommonAdapter;
import com.renbenix.plugin.substitute.adapter.ViewHolder;
import com.renbenix.plugin.substitute.entity.MsgNotify;
import com.renbenix.plugin.substitute.entity.OrderStateNotify;
import com.renbenix.plugin.substitute.helper.AvatarLoader;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.fragment.MasterHistoryFragment;
import com.renbenix.plugin.substitute.fragment.WorkOrderFragment;
import com.renbenix.plugin.substitute.view.CircleImageView;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Desc:
 * 消息通知
 */

public class MasterNotifyFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    /**
     * Friend requests currently listed. The list is replaced on every onShow and shrinks when an
     * accept succeeds, and friendAdapter reads its count and rows straight from it.
     */
    List<FriendInfo> friends;
    private TextView hasOrderView;
    private ListView newFriendListView;
    private ListView msgListView;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_master_notify, container, false);
        hasOrderView = (TextView) rootView.findViewById(R.id.tv_has_order);
        hasOrderView.setOnClickListener(this);
        ImageView backIcon = (ImageView) rootView.findViewById(R.id.iv_back);

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        return rootView;
    }

    @Override
    public void onShow() {
        super.onShow();

        // The order notice is stored under the current user's id turned into a string, so each
        // account sees only its own notice; an empty or missing value hides the banner.
        String json = PreferenceUtil.getInstance().getString(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "", "");

        if (!TextUtils.isEmpty(json)) {
            OrderStateNotify notify = JsonUtils.jsonToBean(json, OrderStateNotify.class);
            hasOrderView.setVisibility(View.VISIBLE);
            hasOrderView.setText(notify.getOrderTxt());
        } else {
            hasOrderView.setVisibility(View.GONE);
        }

        List<FriendInfo> list = HostInterfaceManager.getHostApplicationItf().get_friendList();

        friends = new ArrayList<FriendInfo>();
        // keep friends whose low six flag bits equal 30
        for (FriendInfo f : list) {
            // Only the low six bits are compared. For example, a flag of 94 gives 94 & 63 = 30 and
            // is kept, while a flag of 31 gives 31 and is skipped.
            if ((0x3F & f.getFriend_flag()) == 30) {
                friends.add(f);
            }
        }

        newFriendListView = (ListView) rootView.findViewById(R.id.lv_master_notify_newfriend);
        // The adapter is attached again after friends is replaced, so the list draws the new
        // contents.
        newFriendListView.setAdapter(friendAdapter);

        String temp = PreferenceUtil.getInstance().getString("msgNotify", "");
        final String[] split;

        if (!TextUtils.isEmpty(temp)) {
            // The last character is dropped before splitting, so a stored "A;B;" becomes "A;B" and
            // splits into ["A", "B"].
            temp = temp.substring(0, temp.length() - 1);
            split = temp.split(";");
        } else {
            split = null;
        }

        msgListView = (ListView) rootView.findViewById(R.id.lv_new_msg);

        if (split != null) {
            String[] msg = new String[split.length];

            for (int i = 0; i < split.length; i++) {
                String item = split[i];

                if (TextUtils.isEmpty(item)) {
                    continue;
                }

                // buildReceiveText returns null for any entry it cannot turn into text, which
                // leaves that slot of msg null.
                String txt = buildReceiveText(list, item);
                msg[i] = txt;
            }

            // readyToShow and shownRaw are filled in step, so row n on screen and raw entry n
            // always describe the same message. For example, split ["A","B","C"] with B unreadable
            // gives rows for A and C and raw entries ["A","C"], so tapping row 1 opens C.
            List<String> readyToShow = new ArrayList<String>();
            final List<String> shownRaw = new ArrayList<String>();

            for (int i = 0; i < msg.length; i++) {
                String s = msg[i];

                if (TextUtils.isEmpty(s)) {
                    continue;
                }

                readyToShow.add(s);
                shownRaw.add(split[i]);
            }

            // Each row shows one prepared line of text in tv_new_msg; empty strings leave the
            // row's text unchanged.
            CommonAdapter<String> adapter = new CommonAdapter<String>(getOwner(), readyToShow, R.layout.item_new_msg) {
                @Override
                public void convert(ViewHolder holder, String o) {
                    convertText(holder, o);
                }

                public void convertText(ViewHolder viewHolder, String item) {
                    if (TextUtils.isEmpty(item)) {
                        return;
                    }

                    viewHolder.setText(R.id.tv_new_msg, item);
                }
            };
            msgListView.setAdapter(adapter);

            msgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position is used to index shownRaw, the raw stored entries of the shown rows.
                    // An empty entry at that index navigates back instead.
                    if (TextUtils.isEmpty(shownRaw.get(position))) {
                        FragmentSwitcher.getInstance().chgFragment("back");

                        return;
                    }

                    String s = shownRaw.get(position);

                    try {
                        MsgNotify notify = JsonUtils.jsonToBean(s, MsgNotify.class);
                        // The sender's UID is placed in the host global map under "curfriend" as a
                        // Long before switching, so MasterHistoryFragment can find whose history
                        // to open.
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curfriend", Long.valueOf(notify.getSenderUID()));

                        FragmentSwitcher.getInstance().chgFragment(MasterHistoryFragment.class.getName());
                    } catch (Exception e) {
                        // If the raw entry cannot be parsed, the error is logged and the screen
                        // stays as it is.
                        Log.e("sub", "e.=" + e.toString());
                    }
                }
            });
        } else {
            msgListView.setAdapter(null);
        }
    }

    /**
     * Builds the line shown for one stored message entry. It returns text only when the sender UID
     * matches a friend in the list and the receiver UID equals the current user's id. The name
     * comes from the friend's alias if it is non-empty, else the user name if it is non-null, else
     * the phone number. It returns null when parsing throws, when no friend matches, or when the
     * receiver is someone else.
     */
    private String buildReceiveText(List<FriendInfo> list, String item) {
        try {
            MsgNotify notify = JsonUtils.jsonToBean(item, MsgNotify.class);

            String uId = String.valueOf(HostInterfaceManager.getHostApplicationItf().get_me().getId());

            for (FriendInfo friendInfo : list) {
                // The sender UID string is turned into a Long and compared with each friend's id,
                // so entries from non-friends fall through to null.
                if (friendInfo.getFriend_id() != Long.valueOf(notify.getSenderUID())) {
                    continue;
                }

                if (uId.equals(notify.getRevUID())) {
                    String name;

                    if (!TextUtils.isEmpty(friendInfo.getFriend_alias_name())) {
                        name = friendInfo.getFriend_alias_name();
                    } else {
                        if (friendInfo.getUser_name() != null) {
                            name = friendInfo.getUser_name();
                        } else {
                            name = friendInfo.getUser_tel();
                        }
                    }

                    return StringResolver.getString(R.string.receiver) + name + StringResolver.getString(R.string.rev_msg);
                }
            }
        } catch (Exception e) {
            // entries that cannot be read are left out
        }

        return null;
    }

    /**
     * Draws one row per entry in friends. Rows are reached through friends directly, which is why
     * getItem and getItemId return placeholder values.
     */
    BaseAdapter friendAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return friends.size();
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
            // A recycled row view is reused as is. Every part of it is therefore set again below,
            // including visibility, so nothing from the row's earlier friend stays on screen.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getOwner().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_newfriend, null);
            }

            final FriendInfo friend = friends.get(position);
            ImageView typeView = (ImageView) convertView.findViewById(R.id.iv_newfriend_type);

            // The type icon is chosen on user type alone: type 4 gets the phone picture, and every
            // other type gets the home picture.
            if (friend.getUser_type() == 4) {
                typeView.setImageDrawable(getOwner().getResources().getDrawable(R.drawable
                        .pic_master_phone));
            } else {
                typeView.setImageDrawable(getOwner().getResources().getDrawable(R.drawable.pic_master_home));
            }

            AvatarLoader.loadAvatar((CircleImageView) convertView.findViewById(R.id.civ_newfriend_photo), friend);

            TextView nameView = (TextView) convertView.findViewById(R.id.tv_friend_name);

            // Unlike buildReceiveText, an empty alias is still shown here. The placeholder text
            // appears only when both the alias and the user name are null.
            if (friend.getFriend_alias_name() != null) {
                nameView.setText(friend.getFriend_alias_name());
            } else {
                if (friend.getUser_name() == null) {
                    nameView.setText(StringResolver.getString(R.string.not_remark));
                } else {
                    nameView.setText(friend.getUser_name());
                }
            }

            ((TextView) convertView.findViewById(R.id.tv_friend_phone)).setText(friend.getUser_tel());
            ((TextView) convertView.findViewById(R.id.tv_newfriend_manual)).setVisibility(View.GONE);
            TextView passView = (TextView) convertView.findViewById(R.id.tv_newfriend_pass);
            TextView nopassView = (TextView) convertView.findViewById(R.id.tv_newfriend_nopass);
            ((ImageView) convertView.findViewById(R.id.iv_newfriend_opt)).setVisibility(View.GONE);
            passView.setText(StringResolver.getString(R.string.pass));
            passView.setVisibility(View.VISIBLE);
            // A new listener is attached on each bind, holding the friend of this row, so a
            // recycled view never accepts the wrong person.
            passView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResultCallback cb = new ResultCallback() {
                        @Override
                        public void processMessage(String s) {
                            // The reply can arrive after the screen is gone; when isFinished()
                            // reports true, nothing is shown or changed.
                            if (isFinished()) {
                                return;
                            }

                            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.has_passed));

                            // The accepted friend is removed from friends and the list redrawn, so
                            // the row disappears without a full onShow.
                            friends.remove(friend);
                            friendAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onError(int i) {
                            // The error code is added in parentheses after the failure text, for
                            // example "(5)" for code 5.
                            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string
                                    .ensure_error) + "(" + i + ")");
                        }
                    };

                    HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string
                            .ensure_connection_people));
                    RelationInfo rl = new RelationInfo();
                    rl.setFriend_alias_name(friend.getFriend_alias_name());
                    rl.setFriend_id(friend.getFriend_id());
                    // The accept request carries only the friend's id and alias in a RelationInfo,
                    // sent under the "relationinfo" key to the addfriend path with cb handling the
                    // reply.
                    HostInterfaceManager.getHostNetItf().c2s_cmd("/app/relation/addfriend", "relationinfo", rl, cb);
                }
            });
            nopassView.setVisibility(View.GONE);

            return convertView;
        }
    };

    @Override
    public void onDestroyView() {
        // needShowTip becomes false only when both lists are empty and the banner is hidden; a
        // message list with no adapter counts as empty. Any one of the three still showing sets it
        // to true.
        if ((newFriendListView.getCount() <= 0 && msgListView.getCount() <= 0 && hasOrderView.getVisibility() !=
                View.VISIBLE)) {
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("needShowTip", false);
        } else {
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("needShowTip", true);
        }

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_has_order) {
            // User categories 3 and 4 open WorkOrderFragment; every other category opens
            // MyOrderFragment.
            if (HostInterfaceManager.getHostApplicationItf().get_me().getUser_category() == 3 || HostInterfaceManager
                    .getHostApplicationItf().get_me().getUser_category() == 4) {
                FragmentSwitcher.getInstance().chgFragment(WorkOrderFragment.class.getName());
            } else {
                FragmentSwitcher.getInstance().chgFragment(MyOrderFragment.class.getName());
            }
        }
    }

    @Override
    public String getRealName() {
        return "Notify";
    }
}

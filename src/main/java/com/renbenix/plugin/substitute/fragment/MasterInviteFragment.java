/*
 * Shows an invite screen with two lists built from one friend list: the current user's own entry,
 * and every friend whose relation state (the low six bits of the friend flag) is 10, 11, 20 or 21.
 * initView wires the views, picks a topic for the friend held under "curfriend" in the host's
 * global map, and asks QMCoreApi for that topic's friends. The fetch callback, and later onShow,
 * read the result back from the "getfriendlst" map entry and refill both lists. Tapping a row's
 * option icon stores that row in selectedFriend and opens an action sheet. Its listener either
 * opens ModSubFriendNameFragment to edit the remark, or sends a MngFriendNotification through
 * C2CMethod to the "curfriend" id: type 1027 carries a changed state, and type 1026 has no state
 * change.
 */
package com.renbenix.plugin.substitute.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.c2c.MngFriendNotification;
import com.renbenix.plugin.substitute.adapter.CommonAdapter;
import com.renbenix.plugin.substitute.adapter.ViewHolder;
import com.renbenix.plugin.substitute.alert.ActionSheetDialog;
import com.renbenix.plugin.substitute.alert.OnItemClickListener;
import com.renbenix.plugin.substitute.common.C2CMethod;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.helper.AvatarLoader;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.view.CircleImageView;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.QMCoreApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Both lists' row bindings and all three dialog listeners share the fields below, so every menu
 * acts on whatever selectedFriend was last set to.
 */
public class MasterInviteFragment extends BaseFragment {
    /**
     * Holder of the invite row that getView is binding right now. bindRow, and bindFriend called
     * with a null ViewHolder, write through it, so it is valid only just after getView has set it.
     */
    private ItemHolder holder;

    RelativeLayout noteLayout;
    ImageView noteCloseButton;
    TextView inviteCountView;
    /**
     * Backs inviteAdapter. It holds only friends in states 10, 11, 20 or 21, and the fetch
     * callback and onShow clear and refill it.
     */
    List<FriendInfo> invitedFriends = new ArrayList<>();
    private ListView listView;
    private CommonAdapter<FriendInfo> friendAdapter;
    /**
     * Backs friendAdapter in the second list. It holds at most the one entry whose friend id
     * matches the current user.
     */
    private List<FriendInfo> selfFriends = new ArrayList<>();
    /**
     * Adapter for the invite list. Its count follows invitedFriends, and getView binds each row by
     * position from that list.
     */
    BaseAdapter inviteAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return invitedFriends.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row inflates item_newfriend and caches its child views in an ItemHolder stored
            // as the view's tag. A recycled row takes its holder back from the tag, so the lookups
            // run once per view.
            if (convertView == null) {
                holder = new ItemHolder();
                convertView = ((LayoutInflater) getOwner().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_newfriend, null);
                holder.typeImage = (ImageView) convertView.findViewById(R.id.iv_newfriend_type);
                holder.photoView = (CircleImageView) convertView.findViewById(R.id.civ_newfriend_photo);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_friend_name);
                holder.manualText = (TextView) convertView.findViewById(R.id.tv_newfriend_manual);
                holder.phoneText = (TextView) convertView.findViewById(R.id.tv_friend_phone);
                holder.passText = (TextView) convertView.findViewById(R.id.tv_newfriend_pass);
                holder.noPassText = (TextView) convertView.findViewById(R.id.tv_newfriend_nopass);
                holder.optImage = (ImageView) convertView.findViewById(R.id.iv_newfriend_opt);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            // Must follow the holder assignment above, because bindRow reads the holder field
            // rather than taking the view as an argument.
            bindRow(position);
            return convertView;
        }
    };

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_master_invite, container, false);
        ImageView backImage = (ImageView) contentView.findViewById(R.id.iv_back);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        inviteCountView = (TextView) contentView.findViewById(R.id.tv_master_invite_num);
        noteLayout = (RelativeLayout) contentView.findViewById(R.id.rl_master_invite_note);
        noteCloseButton = (ImageView) contentView.findViewById(R.id.iv_master_invite_note_close);
        // Only the exact value "GONE" hides the note. It is stored when the close button is
        // tapped, so once closed the note stays hidden on later builds, and any other value,
        // including the default, shows it.
        String noteVisibility = PreferenceUtil.getInstance().getString("invite_note", "VISIBLE");
        if ("GONE".equals(noteVisibility)) {
            noteLayout.setVisibility(View.GONE);
        } else {
            noteLayout.setVisibility(View.VISIBLE);
        }
        // Shows the list's current size, which stays 0 until a fetch or onShow has filled
        // invitedFriends.
        inviteCountView.setText("" + invitedFriends.size());
        TextView inviteText = (TextView) contentView.findViewById(R.id.tv_master_invite_invite);
        inviteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(InviteMethodFragment.class.getName());
            }
        });
        noteCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceUtil.getInstance().setString("invite_note", "GONE");
                noteLayout.setVisibility(View.GONE);
            }
        });
        ListView friendListView = (ListView) contentView.findViewById(R.id.lv_master_invite_list);
        friendListView.setAdapter(inviteAdapter);

        // The "curfriend" entry must be a Long. A missing entry makes the unboxing cast throw
        // NullPointerException, and any other type throws ClassCastException.
        long friendId = (long) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("curfriend");
        List<FriendInfo> serviceList = (List<FriendInfo>)
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("agencyService");
        // The default topic comes from the host's record for that friend. An entry with the same
        // friend id in the "agencyService" list overrides it, and the first match wins.
        String topic = HostInterfaceManager.getHostApplicationItf().get_friendById(friendId).getTopic_tome();
        if (serviceList != null && serviceList.size() > 0) {
            for (FriendInfo friendInfo : serviceList) {
                if (friendInfo.getFriend_id() == friendId) {
                    topic = friendInfo.getTopic_tome();
                    break;
                }
            }
        }
        // A null or empty topic skips the fetch, so both lists keep whatever they already hold.
        if (topic != null && !topic.equals("")) {
            LoadingHelper.showLoading("");
            // The callback reads its result from this map entry, not from its data argument, so
            // the old entry is cleared first. If no new list is there when the callback runs, it
            // returns with the lists untouched.
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("getfriendlst");
            QMCoreApi.getFriends(topic, new ResultCallback() {
                @Override
                public void processMessage(String data) {
                    LoadingHelper.dismissLoading();
                    List<FriendInfo> list = (List<FriendInfo>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("getfriendlst");
                    if (list == null)
                        return;
                    // The list is rebuilt from scratch, so friends missing from the new result
                    // drop out.
                    invitedFriends.clear();
                    for (FriendInfo friendInfo : list) {
                        // The user's own entry is checked before any flag test, so it goes to the
                        // second list whatever its state. If no entry matches, selfFriends and its
                        // adapter keep their previous contents.
                        if (friendInfo.getFriend_id() == HostInterfaceManager.getHostApplicationItf().get_me().getId()) {
                            selfFriends.clear();
                            selfFriends.add(friendInfo);
                            friendAdapter.setData(selfFriends);
                            friendAdapter.notifyDataSetChanged();
                            continue;
                        }
                        // the low six bits of the friend flag hold the relation state
                        if ((friendInfo.getFriend_flag() & 0x3f) == 50) {
                            // State 50 is skipped here. Any state other than 10, 11, 20 or 21 is
                            // dropped as well, because the loop simply falls through.
                            continue;
                        }
                        else if ((friendInfo.getFriend_flag() & 0x3f) == 21 ||
                                    (friendInfo.getFriend_flag() & 0x3f) == 20 ||
                                    (friendInfo.getFriend_flag() & 0x3f) == 11 ||
                                    (friendInfo.getFriend_flag() & 0x3f) == 10) {
                            // For example, flag 149 (0x95) masks to 21, so it joins the list,
                            // while flag 50 or 3 would not.
                            invitedFriends.add(friendInfo);
                            continue;
                        }
                    }
                    // The count label and the list are refreshed together after the loop, so the
                    // count always equals the rows shown.
                    inviteCountView.setText("" + invitedFriends.size());
                    inviteAdapter.notifyDataSetChanged();
                }
                @Override
                public void onError(int errCode) {
                    LoadingHelper.dismissLoading();
                    // On error only the loading indicator is dismissed, and both lists stay as
                    // they were.
                    Log.e("sub", "getFridend Error=" + errCode);
                }
            });
        }

        listView = (ListView) V.f(contentView, R.id.myself_listview);
        // The self list reuses the invite row layout. bindItem passes the row's ViewHolder, so
        // bindFriend writes to that row and leaves the invite holder field alone.
        friendAdapter = new CommonAdapter(getOwner(), selfFriends,
                R.layout.item_newfriend) {
            @Override
            public void convert(ViewHolder holder, Object item) {
                bindItem(holder, (FriendInfo) item);
            }
            public void bindItem(ViewHolder holder, final FriendInfo friend) {
                bindFriend(friend, holder);
                View opt = holder.getView(R.id.iv_newfriend_opt);
                opt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stored so the dialog listener, which runs later, knows which friend the
                        // tap was for.
                        selectedFriend = friend;
                        if ((selectedFriend.getFriend_flag() & 0x3f) == 11
                                || (selectedFriend.getFriend_flag() & 0x3f) == 21) {
                            // The invite rows share these fields with three items, so each tap
                            // builds the dialog with this row's two.
                            allowDialog = new ActionSheetDialog(null, null,
                                    StringResolver.getString(R.string.cancel_),
                                    new String[]{StringResolver.getString(R.string.update_remark),
                                            StringResolver.getString(R.string.allow_automatic_switched_on)}, null,
                                    MasterInviteFragment.this.getOwner(), ActionSheetDialog.DialogStyle.ActionSheet,
                                    allowItemListener);
                            allowDialog.show();
                        } else {
                            // Any other state gets the two-item cancel sheet. Because the self row
                            // is not filtered, this includes states outside 10, 11, 20 and 21.
                            cancelDialog = new ActionSheetDialog(null, null,
                                    StringResolver.getString(R.string.cancel_),
                                    new String[]{StringResolver.getString(R.string.update_remark),
                                            StringResolver.getString(R.string.cancel_automatically_switched_on)}, null,
                                    MasterInviteFragment.this.getOwner(), ActionSheetDialog.DialogStyle.ActionSheet,
                                    cancelItemListener);
                            cancelDialog.show();
                        }
                    }
                });
            }

        };
        // The listener built above is attached to each self row's option icon every time the row
        // is converted, so it always captures the current friend.
        listView.setAdapter(friendAdapter);
        return contentView;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("sub", "stop");
        // Any dialog still showing is dismissed, so no dialog stays on screen after the fragment
        // stops.
        if (allowDialog != null && allowDialog.isShowing()) {
            allowDialog.dismiss();
        }
        if (cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }
        if (selfDialog != null && selfDialog.isShowing()) {
            selfDialog.dismiss();
        }
    }

    /**
     * Set on each option tap and read by all three listeners when an item is chosen. Choices
     * therefore apply to the last row tapped, not to the row the listener was built for.
     */
    private FriendInfo selectedFriend;
    /**
     * Binds invite row position through the holder field. It then re-attaches the tap listener, so
     * a recycled view carries its new position rather than the old one.
     */
    private void bindRow(final int position) {
        bindFriend(invitedFriends.get(position), null);
        setRowClickListener(holder.optImage, position);
    }
    protected ActionSheetDialog allowDialog;
    protected ActionSheetDialog cancelDialog;
    protected ActionSheetDialog selfDialog;
    /**
     * Fills one row from a friend. A null holder targets the invite list's current ItemHolder
     * field, and a non-null one targets a self-list row's ViewHolder, with the same rules applied
     * to both.
     */
    public void bindFriend(FriendInfo friend, ViewHolder holder) {
        // User types 4 and 1 get the phone picture, and every other type, including unknown ones,
        // gets the home picture.
        if (friend.getUser_type() == 4
                || friend.getUser_type() == 1) {
            if (holder == null) {
                this.holder.typeImage.setImageDrawable(
                    getOwner().getResources().getDrawable(R.drawable.pic_master_phone));
            } else {
                ((ImageView)holder.getView(R.id.iv_newfriend_type)).setImageDrawable(
                        getOwner().getResources().getDrawable(R.drawable.pic_master_phone));
            }
        } else {
            if (holder == null) {
                this.holder.typeImage.setImageDrawable(
                        getOwner().getResources().getDrawable(R.drawable.pic_master_home));
            } else {
                ((ImageView)holder.getView(R.id.iv_newfriend_type)).setImageDrawable(
                        getOwner().getResources().getDrawable(R.drawable.pic_master_home));
            }
        }

        // The photo is delegated to AvatarLoader with the friend record, so it decides what image
        // to load.
        if (holder == null) {
            AvatarLoader.loadAvatar(this.holder.photoView, friend);
        } else {
            AvatarLoader.loadAvatar(((ImageView)holder.getView(R.id.civ_newfriend_photo)), friend);
        }

        // States 20 and 21 append the waite_someone_pass text to the alias, or to the phone number
        // when there is no alias. For example, state 20 with a null alias and phone T shows T
        // followed by that text.
        if ((friend.getFriend_flag() & 0x3f) == 21
                || (friend.getFriend_flag() & 0x3f) == 20) {
            if (friend.getFriend_alias_name() == null) {
                if (holder == null) {
                    this.holder.nameText.setText(friend.getUser_tel()
                        + StringResolver.getString(R.string.waite_someone_pass));
                } else {
                    ((TextView)holder.getView(R.id.tv_friend_name)).setText(friend.getUser_tel()
                        + StringResolver.getString(R.string.waite_someone_pass));
                }
            } else {
                if (holder == null) {
                    this.holder.nameText.setText(friend.getFriend_alias_name()
                        + StringResolver.getString(R.string.waite_someone_pass));
                } else {
                    ((TextView)holder.getView(R.id.tv_friend_name)).setText(friend.getFriend_alias_name()
                        + StringResolver.getString(R.string.waite_someone_pass));
                }
            }
        } else if (friend.getFriend_alias_name() != null) {
            if (holder == null) {
                this.holder.nameText.setText(friend.getFriend_alias_name());
            } else {
                ((TextView)holder.getView(R.id.tv_friend_name)).setText(friend.getFriend_alias_name());
            }
        } else if (friend.getUser_name() == null) {
            // With no alias and no user name, the is_remark string is shown in place of a name.
            if (holder == null) {
                this.holder.nameText.setText(StringResolver.getString(R.string.is_remark));
            } else {
                ((TextView)holder.getView(R.id.tv_friend_name)).setText(StringResolver.getString(R.string.is_remark));
            }
        } else {
            if (holder == null) {
                this.holder.nameText.setText(friend.getUser_name());
            } else {
                ((TextView)holder.getView(R.id.tv_friend_name)).setText(friend.getUser_name());
            }
        }
        // The manual label shows only for states 11 and 21, which are the same states that get the
        // allow sheet.
        if ((friend.getFriend_flag() & 0x3f) == 21
                || (friend.getFriend_flag() & 0x3f) == 11) {
            if (holder == null) {
                this.holder.manualText.setVisibility(View.VISIBLE);
            } else {
                ((TextView)holder.getView(R.id.tv_newfriend_manual)).setVisibility(View.VISIBLE);
            }
        } else {
            if (holder == null) {
                this.holder.manualText.setVisibility(View.GONE);
            } else {
                ((TextView)holder.getView(R.id.tv_newfriend_manual)).setVisibility(View.GONE);
            }
        }

        // The phone line always shows the friend's user_tel, even when the name line already
        // contains it.
        if (holder == null) {
            this.holder.phoneText.setText(friend.getUser_tel());
        } else {
            ((TextView)holder.getView(R.id.tv_friend_phone)).setText(friend.getUser_tel());
        }

        // The pass and no-pass labels of the shared row layout are hidden in both lists.
        if (holder == null) {
            this.holder.passText.setVisibility(View.GONE);
        } else {
            ((TextView)holder.getView(R.id.tv_newfriend_pass)).setVisibility(View.GONE);
        }

        if (holder == null) {
            this.holder.noPassText.setVisibility(View.GONE);
        } else {
            ((TextView)holder.getView(R.id.tv_newfriend_nopass)).setVisibility(View.GONE);
        }

        // The option icon is always shown because it is the only tap target that opens a row's
        // menu.
        if (holder == null) {
            this.holder.optImage.setVisibility(View.VISIBLE);
        } else {
            ((ImageView)holder.getView(R.id.iv_newfriend_opt)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The caller passes the option icon, not the whole row, so only a tap on that icon opens the
     * menu. The position is captured at bind time.
     */
    private void setRowClickListener(View row, final int position) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRowMenu(position);
            }
        });
    }

    private void showRowMenu(int position) {
        // The friend is looked up by position when the tap happens. A refill of invitedFriends
        // between binding and tapping can therefore change which friend this picks.
        selectedFriend = invitedFriends.get(position);
        if (selectedFriend.getFriend_id() == HostInterfaceManager.getHostApplicationItf().get_me().getId()) {
            // The self dialog's single item never changes, so it is built once and reused.
            if (selfDialog == null) {
                selfDialog = new ActionSheetDialog(null, null,
                        StringResolver.getString(R.string.cancel_),
                        new String[]{StringResolver.getString(R.string.update_remark)}, null,
                        getOwner(), ActionSheetDialog.DialogStyle.ActionSheet,
                        selfItemListener);
            }
            selfDialog.show();
        }
        // States 11 and 21 get the allow dialog; every other state gets the cancel dialog. The
        // third item, stop_sharing, is at position 2 in both. Each tap builds the dialog, since
        // the self rows share these fields with two items.
        if ((selectedFriend.getFriend_flag() & 0x3f) == 11
                || (selectedFriend.getFriend_flag() & 0x3f) == 21) {
            allowDialog = new ActionSheetDialog(null, null,
                    StringResolver.getString(R.string.cancel_),
                    new String[]{StringResolver.getString(R.string.update_remark),
                            StringResolver.getString(R.string.allow_automatic_switched_on),
                            StringResolver.getString(R.string.stop_sharing)}, null,
                    getOwner(), ActionSheetDialog.DialogStyle.ActionSheet,
                    allowItemListener);
            allowDialog.show();
        } else {
            cancelDialog = new ActionSheetDialog(null, null,
                    StringResolver.getString(R.string.cancel_),
                    new String[]{StringResolver.getString(R.string.update_remark),
                            StringResolver.getString(R.string.cancel_automatically_switched_on),
                            StringResolver.getString(R.string.stop_sharing)}, null,
                    getOwner(), ActionSheetDialog.DialogStyle.ActionSheet,
                    cancelItemListener);
            cancelDialog.show();
        }
    }

    /**
     * Positions follow the item order given when the sheet was built: 0 edits the remark, 1
     * changes the state, and 2 exists only in the three-item sheet from showRowMenu.
     */
    OnItemClickListener allowItemListener = new OnItemClickListener() {
        @Override
        public void onItemClick(Object item, int position) {
            switch (position) {
                case 0:
                    // The full flag is passed unmasked, so the edit screen gets the high bits
                    // along with the state.
                    Bundle bundle = new Bundle();
                    bundle.putLong("friend_id", selectedFriend.getFriend_id());
                    bundle.putString("friend_alias_name", selectedFriend.getFriend_alias_name());
                    bundle.putInt("friend_flag", selectedFriend.getFriend_flag());
                    FragmentSwitcher.getInstance().chgFragment(ModSubFriendNameFragment.class.getName(),
                                bundle);
                    break;
                case 1:
                    // The high bits are kept and only the state is replaced. For example, flag 75
                    // (64 + 11) becomes 64 | 10 = 74, and state 21 becomes 20.
                    if ((selectedFriend.getFriend_flag() & 0x3f) == 11) {
                        updateFriendFlag(selectedFriend,
                                (selectedFriend.getFriend_flag() & (~0x3f)) | 10);
                    } else {
                        updateFriendFlag(selectedFriend,
                                (selectedFriend.getFriend_flag() & (~0x3f)) | 20);
                    }
                    break;
                // Sends a type 1026 notification that carries the selected friend as it is, with
                // no flag change.
                case 2:
                    long myId = (long) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("curfriend");
                    MngFriendNotification mn = new MngFriendNotification();
                    mn.setFriendInfo(selectedFriend);
                    mn.setNotify_type(1026);
                    C2CMethod.send(myId+"", mn);
                    LoadingHelper.showLoading("");
                    break;
                default:
                    break;
            }
            // The dialog is dismissed whatever position was chosen, including positions that do
            // nothing.
            if (allowDialog != null) {
                allowDialog.dismiss();
            }
        }
    };
    /**
     * Mirrors the allow listener, but position 1 moves the state the other way.
     */
    OnItemClickListener cancelItemListener = new OnItemClickListener() {
        @Override
        public void onItemClick(Object item, int position) {
            switch (position) {
                case 0:
                    Bundle bundle = new Bundle();
                    bundle.putLong("friend_id", selectedFriend.getFriend_id());
                    bundle.putString("friend_alias_name", selectedFriend.getFriend_alias_name());
                    bundle.putInt("friend_flag", selectedFriend.getFriend_flag());
                    FragmentSwitcher.getInstance().chgFragment(ModSubFriendNameFragment.class.getName(),
                            bundle);
                    break;
                case 1:
                    // State 10 becomes 11, and any other state becomes 21. For example, 20 becomes
                    // 21, and a self row in state 50 would also become 21.
                    if ((selectedFriend.getFriend_flag() & 0x3f) == 10) {
                        updateFriendFlag(selectedFriend,
                                (selectedFriend.getFriend_flag() & (~0x3f)) | 11);
                    } else {
                        updateFriendFlag(selectedFriend,
                                (selectedFriend.getFriend_flag() & (~0x3f)) | 21);
                    }
                    break;
                case 2:
                    long myId = (long) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("curfriend");
                    MngFriendNotification mn = new MngFriendNotification();
                    mn.setFriendInfo(selectedFriend);
                    mn.setNotify_type(1026);
                    C2CMethod.send(myId+"", mn);
                    LoadingHelper.showLoading("");
                    break;
                default:
                    break;
            }
            if (cancelDialog != null) {
                cancelDialog.dismiss();
            }
        }
    };
    /**
     * The self sheet has only the remark item, so position 0 is its only action.
     */
    OnItemClickListener selfItemListener = new OnItemClickListener() {
        @Override
        public void onItemClick(Object item, int position) {
            switch (position) {
                case 0:
                    Bundle bundle = new Bundle();
                    bundle.putLong("friend_id", selectedFriend.getFriend_id());
                    bundle.putString("friend_alias_name", selectedFriend.getFriend_alias_name());
                    bundle.putInt("friend_flag", selectedFriend.getFriend_flag());
                    FragmentSwitcher.getInstance().chgFragment(ModSubFriendNameFragment.class.getName(),
                            bundle);
                    break;
                default:
                    break;
            }
            if (selfDialog != null) {
                selfDialog.dismiss();
            }
        }
    };

    /**
     * Sends the new flag as a type 1027 notification to the "curfriend" id and shows the loading
     * indicator. Both callers pass selectedFriend, and the change is made to that object.
     */
    private void updateFriendFlag(FriendInfo friend, int friendFlag) {
        Log.e("sub", "type=" + friendFlag);
        long myId = (long) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("curfriend");
        MngFriendNotification mn = new MngFriendNotification();
        // The flag is changed on the shared object before sending, so the notification carries the
        // new value. The lists are not refreshed here, so a row shows the new state only when it
        // is bound again.
        selectedFriend.setFriend_flag(friendFlag);
        mn.setFriendInfo(selectedFriend);
        mn.setNotify_type(1027);
        C2CMethod.send(myId+"", mn);
        LoadingHelper.showLoading("");
    }

    @Override
    public String getRealName() {
        return "Invite";
    }

    @Override
    public void onShow() {
        super.onShow();
        // Posts the refill to the UI thread because it changes views and adapter data. It re-reads
        // the cached "getfriendlst" list rather than fetching again.
        getOwner().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<FriendInfo> list = (List<FriendInfo>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("getfriendlst");
                // Without a cached list both lists are left as they are.
                if (list == null) {
                    return;
                } else {
                    invitedFriends.clear();
                    for (FriendInfo friendInfo : list) {
                        if (friendInfo.getFriend_id() == HostInterfaceManager.getHostApplicationItf().get_me().getId()) {
                            selfFriends.clear();
                            selfFriends.add(friendInfo);
                            friendAdapter.setData(selfFriends);
                            friendAdapter.notifyDataSetChanged();
                            continue;
                        }
                        // Applies the same filter as the fetch callback: the own entry goes to the
                        // self list first, state 50 is skipped, states 10, 11, 20 and 21 are kept,
                        // and the rest fall through.
                        if ((friendInfo.getFriend_flag() & 0X3f) == 50) {
                            continue;
                        } else if ((friendInfo.getFriend_flag() & 0X3f) == 20
                                || (friendInfo.getFriend_flag() & 0X3f) == 11
                                || (friendInfo.getFriend_flag() & 0X3f) == 10
                                || (friendInfo.getFriend_flag() & 0X3f) == 21) {
                            invitedFriends.add(friendInfo);
                            continue;
                        }
                    }
                    inviteCountView.setText("" + invitedFriends.size());
                    inviteAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Caches the child views of one invite row. It is stored as the row view's tag and copied into
     * the holder field on each getView.
     */
    private class ItemHolder {
        ImageView typeImage;
        CircleImageView photoView;
        TextView nameText;
        TextView manualText;
        TextView phoneText;
        TextView passText;
        TextView noPassText;
        ImageView optImage;
    }
}

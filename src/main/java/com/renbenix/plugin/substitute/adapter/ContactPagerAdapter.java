/*
 * Feeds a ViewPager with one contact page per friend plus a trailing "add device" page, and can
 * also drive a ListView of the same friends through a lazily built row adapter. Page views carry a
 * tag ("item" or "last") and an id of position + 1, and getItemPosition uses both to decide
 * whether an existing page is kept and rebound or dropped and rebuilt. Nearly every click first
 * stores the friend's id in the host global map under "curfriend" and then switches fragments, so
 * the next screen and removeFriend read the chosen contact from that map. Three action sheets are
 * built at construction: the owner menu, the stranger menu and the add-device menu. Which one
 * opens, and which icons show, depends on the same ownership test used throughout: the phone
 * number matches the signed-in user's, bit 0x40 of the friend flag is set, or
 * CommonUtils.isAgencyService says so.
 */
package com.renbenix.plugin.substitute.adapter;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.compat.throwable.trace.internal.helper.util.ErrorLogger;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.RelationInfo;
import com.renbenix.common.bean.UserInfo;
import com.renbenix.plugin.substitute.agreement.CallFragment;
import com.renbenix.plugin.substitute.alert.ActionSheetDialog;
import com.renbenix.plugin.substitute.alert.OnItemClickListener;
import com.renbenix.plugin.substitute.bluetooth2.ConfirmDialog2;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.OnlyClickListener;
import com.renbenix.plugin.substitute.fragment.BindByIdFragment;
import com.renbenix.plugin.substitute.fragment.ContactFragment;
import com.renbenix.plugin.substitute.fragment.ContactPageListener;
import com.renbenix.plugin.substitute.fragment.GetQrFragment;
import com.renbenix.plugin.substitute.fragment.MasterHistoryFragment;
import com.renbenix.plugin.substitute.fragment.MasterInviteFragment;
import com.renbenix.plugin.substitute.fragment.RemoteSettingFragment;
import com.renbenix.plugin.substitute.fragment.RemoteTimerFragment;
import com.renbenix.plugin.substitute.fragment.SendTextFragment;
import com.renbenix.plugin.substitute.fragment.SendVoiceFragment;
import com.renbenix.plugin.substitute.helper.AvatarLoader;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.view.CircleImageView;
import com.renbenix.plugincommon.ContactListUIItf;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.obtenix.qmsdk.common.BitmapTool;

import java.util.ArrayList;
import java.util.List;

/**
 * Each constructor fills only one of the two listener fields, so notifyListener and
 * removeFriendCallback check both fields for null.
 */
public class ContactPagerAdapter extends PagerAdapter {

    private FriendInfo currentFriend;
    /**
     * Backing list for the pages: page i shows friends.get(i), and the page at index
     * friends.size() is the add page. The list passed in is stored as given, not copied.
     */
    protected List<FriendInfo> friends;
    /**
     * The friend whose option, alarm or share icon was tapped last; the owner menu's
     * remote-setting entry reads its online state.
     */
    private FriendInfo selectedFriend;
    /**
     * A single view that every instantiation of the last page reuses; its "last" tag is what
     * getItemPosition looks for.
     */
    protected View addFriendView;
    protected ActionSheetDialog friendMenu;
    protected ActionSheetDialog deviceMenu;
    protected ActionSheetDialog strangerMenu;
    protected ContactFragment itemListener;
    private ContactPageListener pageListener;
    /**
     * Created on the first bindListView call and kept for later calls.
     */
    private CommonAdapter<FriendInfo> friendListAdapter;
    /**
     * Loaded from the global map key "experienceList" only in setFriends, so it can be null.
     * indexOfFriend treats null as "no match", which makes every friend count as a normal one.
     */
    private List<FriendInfo> experienceFriends;

    /**
     * This path inflates no add page and leaves friends null, so getCount returns 0 until
     * setFriends supplies a list.
     */
    public ContactPagerAdapter(ContactPageListener listener) {
        this.pageListener = listener;
        initMenus();
    }

    /**
     * Inflates the add page once, up front. Its add text opens the device menu, the same one
     * showDeviceMenu opens.
     */
    public ContactPagerAdapter(List<FriendInfo> friends, ContactFragment listener) {
        this.friends = friends;
        this.addFriendView = LayoutInflater.from(FragmentSwitcher.getInstance().getOwner()).inflate(
                R.layout.viewpage_item_add, null);
        TextView tv = (TextView) addFriendView.findViewById(R.id.tv_master_itemadd_add);
        itemListener = listener;
        initMenus();
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deviceMenu != null) {
                    deviceMenu.show();
                }
            }
        });
        // getItemPosition matches this tag case-insensitively to recognise the trailing page.
        addFriendView.setTag("last");
    }

    public void showDeviceMenu() {
        if (deviceMenu != null) {
            deviceMenu.show();
        }
    }

    /**
     * The order of labels in each array must match the case numbers in its listener. For example,
     * index 2 of the owner menu is remote setting, which friendMenuListener handles as case 2. The
     * device menu label is built from the input prefix, the device name resource and " ID".
     */
    private void initMenus() {
        friendMenu = new ActionSheetDialog(null, null, StringResolver.getString(R.string.cancel_),
                new String[] { StringResolver.getString(R.string.detailed_information),
                        StringResolver.getString(R.string.share_to_family_friends), StringResolver.getString(R.string.remote_setting), StringResolver.getString(R.string.remove) },
                null, FragmentSwitcher.getInstance().getOwner(), ActionSheetDialog.DialogStyle.ActionSheet, friendMenuListener);
        deviceMenu = new ActionSheetDialog(null, null, StringResolver.getString(R.string.cancel_),
                new String[] {  StringResolver.getString(R.string.scan_qr_code), StringResolver.getString(R.string.input_)
                        + FragmentSwitcher.getInstance().getOwner().getString(R.string.DEVICE_NAME) + " ID" }, null, FragmentSwitcher.getInstance()
                        .getOwner(), ActionSheetDialog.DialogStyle.ActionSheet, deviceMenuListener);
        strangerMenu = new ActionSheetDialog(null, null, StringResolver.getString(R.string.cancel_),
                new String[] {StringResolver.getString(R.string.detailed_information), StringResolver.getString(R.string.remove) }, null, FragmentSwitcher
                        .getInstance().getOwner(), ActionSheetDialog.DialogStyle.ActionSheet, strangerMenuListener);
    }

    /**
     * Relies on selectedFriend and "curfriend" having been set by the option-icon click that
     * opened this menu. Case 2 opens remote settings only when the friend's online value is 2, and
     * toasts otherwise. Case 3 shows a confirm dialog, and removeFriend runs only once that dialog
     * is confirmed.
     */
    OnItemClickListener friendMenuListener = new OnItemClickListener() {
        @Override
        public void onItemClick(Object item, int position) {
            switch (position) {
                case 0:
                    FragmentSwitcher.getInstance().chgFragment(MasterHistoryFragment.class.getName());
                    break;
                case 1:
                    FragmentSwitcher.getInstance().chgFragment(MasterInviteFragment.class.getName());
                    break;
                case 2:
                    if (selectedFriend.getUser_online() != 2) {
                        HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.offline_can_not_remote_setting));
                    } else {
                        FragmentSwitcher.getInstance().chgFragment(RemoteSettingFragment.class.getName());
                    }
                    break;
                case 3:
                    final ConfirmDialog2 dialog = CommonUtils.showDialog(StringResolver.getString(R.string.delete_ecp) + "?");
                    dialog.setOnConfirmClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            removeFriend();
                        }
                    });
                    break;
                default:
                    break;
            }
            // Runs for every position, including unmatched ones, so the sheet always closes. The
            // confirm dialog opened by case 3 stays up on its own.
            friendMenu.dismiss();
        }
    };

    /**
     * Stranger entries get only details and remove. Position 1 here is the same confirmed removal
     * as position 3 of the owner menu.
     */
    OnItemClickListener strangerMenuListener = new OnItemClickListener() {
        @Override
        public void onItemClick(Object item, int position) {
            switch (position) {
                case 0:
                    FragmentSwitcher.getInstance().chgFragment(MasterHistoryFragment.class.getName());
                    break;
                case 1:
                    final ConfirmDialog2 dialog = CommonUtils.showDialog(StringResolver.getString(R.string.delete_ecp) + "?");
                    dialog.setOnConfirmClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            removeFriend();
                        }
                    });
                    break;
                default:
                    break;
            }
            strangerMenu.dismiss();
        }
    };

    /**
     * Position 0 opens the QR scanner screen and position 1 opens bind-by-ID, matching the two
     * labels built in initMenus.
     */
    OnItemClickListener deviceMenuListener = new OnItemClickListener() {
        @Override
        public void onItemClick(Object item, int position) {
            switch (position) {
                case 0:
                    FragmentSwitcher.getInstance().chgFragment(GetQrFragment.class.getName());
                    break;
                case 1:
                    FragmentSwitcher.getInstance()
                            .chgFragment(BindByIdFragment.class.getName());
                    break;
                default:
                    break;
            }
            deviceMenu.dismiss();
        }
    };

    /**
     * Builds the row adapter and attaches it to lv only on the first call. Later calls ignore lv
     * and just refresh the existing adapter, so the first ListView passed stays the one that is
     * bound.
     */
    public void bindListView(ListView lv) {
        if (friendListAdapter == null) {
            friendListAdapter = new CommonAdapter<FriendInfo>(FragmentSwitcher.getInstance().getOwner(), friends,
                    R.layout.item_list_contact) {
                @Override
                public void convert(ViewHolder holder, FriendInfo item) {
                    bindContactItem(holder, item);
                }

                // Fills one contact row: the type label, the name, the online styling, and click
                // handling for the video icon and for the row itself.
                public void bindContactItem(final ViewHolder holder, final FriendInfo friend) {
                    TextView tvName = (TextView) holder.getView(R.id.tv_contact_name);
                    TextView tvOnline = (TextView) holder.getView(R.id.tv_contact_online);
                    TextView tvType = (TextView) holder.getView(R.id.tv_contact_type);
                    CircleImageView avatar = (CircleImageView) holder.getView(R.id.circle_image);

                    ImageView ivOnline = (ImageView) holder.getView(R.id.item_contact_online);
                    final ImageView ivVideo = (ImageView) holder.getView(R.id.iv_item_video);

                    // Blocks the call when the signed-in user's online value is not 2. A null user
                    // passes this check. It then blocks the call when the friend is not online,
                    // unless CommonUtils.isIOS(friend) holds, so an offline iOS friend can still
                    // be called. The friend becomes the host's selected friend before the call
                    // screen is created.
                    ivVideo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserInfo meInfo = HostInterfaceManager.getHostApplicationItf().get_me();
                            if (meInfo != null && meInfo.getUser_online() != 2) {
                                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.network_disconnected));
                                return;
                            }
                            if (friend.getUser_online() != 2 && !CommonUtils.isIOS(friend)) {
                                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.offline_wait_a_litter));
                                return;
                            }
                            HostInterfaceManager.getHostApplicationItf().set_selFriend(friend);
                            CallFragment f = CallFragment.createInstance(friend);
                            // A null CallFragment is logged through the host and the switch to
                            // "call_out" is skipped.
                            if (f == null) {
                                HostInterfaceManager.getHostApplicationItf().addlog("createInstance return null!!");
                                return;
                            }
                            f.setCallOut(true);
                            FragmentSwitcher.getInstance().chgFragment("call_out");
                        }
                    });

                    AvatarLoader.loadAvatar(avatar, friend);

                    // Owner-type rows read "mine" plus the device name. Other rows read "share
                    // from" followed by a source. For friends not in experienceFriends, the source
                    // is the display name when "face2face" is enabled and otherwise the phone
                    // number plus "of" plus the device name. For experience entries, the company
                    // name is used instead.
                    if ((friend.getUser_tel() != null && friend.getUser_tel().equals(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel()))
                            || (friend.getFriend_flag() & 0x40) > 0 || CommonUtils.isAgencyService(friend)) {
                        tvType.setText(FragmentSwitcher.getInstance().getOwner().getString(R.string.mine)
                                + FragmentSwitcher.getInstance().getOwner().getString(R.string.DEVICE_NAME));
                    } else {
                        if (indexOfFriend(experienceFriends, friend.getFriend_id()) < 0) {
                            if (CommonUtils.judgeFunction("face2face")) {
                                tvType.setText(FragmentSwitcher.getInstance().getOwner().getString(R.string.share_from) + getDisplayName(friend));
                            } else {
                                tvType.setText(FragmentSwitcher.getInstance().getOwner().getString(R.string.share_from) + friend.getUser_tel()
                                        + FragmentSwitcher.getInstance().getOwner().getString(R.string.of_)
                                        + FragmentSwitcher.getInstance().getOwner().getString(R.string.DEVICE_NAME));
                            }
                        } else {
                            if (CommonUtils.judgeFunction("face2face")) {
                                tvType.setText(FragmentSwitcher.getInstance().getOwner().getString(R.string.share_from)
                                        + FragmentSwitcher.getInstance().getOwner().getString(R.string.COMPANY_NAME));
                            } else {
                                tvType.setText(FragmentSwitcher.getInstance().getOwner().getString(R.string.share_from)
                                        + FragmentSwitcher.getInstance().getOwner().getString(R.string.COMPANY_NAME) + FragmentSwitcher
                                        .getInstance().getOwner().getString(R.string.of_)
                                        + FragmentSwitcher.getInstance().getOwner().getString(R.string.DEVICE_NAME));
                            }
                        }
                    }

                    // Uses the alias when it is non-empty. Otherwise it shows "not remark" when
                    // the user name is null, else the user name. Unlike getDisplayName, it never
                    // falls back to the phone number.
                    if (!TextUtils.isEmpty(friend.getFriend_alias_name())) {
                        tvName.setText(friend.getFriend_alias_name());
                    } else if (friend.getUser_name() == null) {
                        tvName.setText(StringResolver.getString(R.string.not_remark));
                    } else {
                        tvName.setText(friend.getUser_name());
                    }

                    // An online value of 2 shows the video icon, the online text and the normal
                    // name colour. Any other value hides the icon and uses the offline colour.
                    if (friend.getUser_online() == 2) {
                        ivVideo.setVisibility(View.VISIBLE);
                        tvName.setTextColor(FragmentSwitcher.getInstance().getOwner().getResources().getColor(R.color.txt_username));
                        tvOnline.setText(StringResolver.getString(R.string.online));
                    } else {
                        tvOnline.setText(StringResolver.getString(R.string.offline));
                        ivVideo.setVisibility(View.GONE);
                        tvName.setTextColor(FragmentSwitcher.getInstance().getOwner().getResources().getColor(R.color.txt_unline));
                    }

                    // Opens the history screen with a bundle whose "contact" entry is a JSON array
                    // holding just this friend, and records the friend id as "curfriend" first.
                    holder.getConvertView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Message msg = new Message();
                            msg.what = 281;
                            msg.arg1 = holder.getPosition();
                            Bundle bundle = new Bundle();
                            List<FriendInfo> contactList = new ArrayList<>();
                            contactList.add(friend);
                            bundle.putString("contact", JsonUtils.objectToJson(contactList));
                            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curfriend", friend.getFriend_id());
                            FragmentSwitcher.getInstance().chgFragment(MasterHistoryFragment.class.getName(), bundle);
                        }
                    });
                }
            };
            // Runs inside the null check, so the ListView receives the adapter once.
            lv.setAdapter(friendListAdapter);

        }

        // Refreshes rows whenever a friend list exists, on the first call as well as later ones.
        if (friends != null && friends.size() >= 0) {
            friendListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the list reference and reloads experienceFriends from the global map. It does not
     * notify the pager, so the caller must call notifyDataSetChanged for pages to update.
     */
    public void setFriends(List<FriendInfo> friends) {
        this.friends = friends;
        experienceFriends = (List<FriendInfo>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("experienceList");
    }

    /**
     * Example with 3 friends: getCount is 4, positions 0–2 inflate fresh "item" pages with ids
     * 1–3, and position 3 adds the shared add view with id 4.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position == getCount() - 1) {
            // The add view's id becomes position + 1, which equals getCount(); getItemPosition
            // compares against exactly that.
            addFriendView.setId(position + 1);
            container.addView(addFriendView);
            return addFriendView;
        }
        View convertView = LayoutInflater.from(FragmentSwitcher.getInstance().getOwner()).inflate(
                R.layout.viewpage_item_contact, null);
        convertView.setTag("item");
        convertView.setId(position + 1);
        // Binding happens before the view joins the container. getItemPosition repeats it later,
        // using id - 1 as the position.
        bindItemView(convertView, position);
        container.addView(convertView);
        return convertView;
    }

    /**
     * Binds one page for the friend at position. The click listeners capture position and call
     * friends.get(position) when tapped, so they act on whatever friend is at that index then. The
     * text and images use i, the friend read at bind time.
     */
    public void bindItemView(View convertView, final int position) {
        if (friends == null) {
            return;
        }
        TextView tvHType = (TextView) convertView.findViewById(R.id.tv_master_itemcontact_type);
        // The "amhg" function switch hides the type label here. Further down it also hides the
        // alarm and share icons, whatever the ownership result.
        if (CommonUtils.judgeFunction("amhg")) {
            tvHType.setVisibility(View.GONE);
        } else {
            tvHType.setVisibility(View.VISIBLE);
        }
        ImageView povOption = (ImageView) convertView.findViewById(R.id.pov_master_itemcontact_option);
        ImageView civ_Xijiabao = (ImageView) convertView.findViewById(R.id.civ_master_itemcontact_xjb);
        // Stores the tapped friend in selectedFriend and "curfriend" before opening a menu,
        // because the menu handlers and removeFriend read those values instead of a position.
        povOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendInfo f = friends.get(position);
                currentFriend = f;
                selectedFriend = f;
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curfriend", f.getFriend_id());
                if ((f.getUser_tel() != null && f.getUser_tel().equals(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel()))
                        || (f.getFriend_flag() & 0x40) > 0 || CommonUtils.isAgencyService(f)) {
                    if (friendMenu != null) {
                        friendMenu.show();
                    }
                } else {
                    if (strangerMenu != null) {
                        strangerMenu.show();
                    }
                }
            }
        });
        // The alarm icon is refused with a toast for non-owner entries. For owner entries it opens
        // the timer screen only when the online value is 2.
        civ_Xijiabao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendInfo f = friends.get(position);
                selectedFriend = f;

                // This is the ownership test negated: all three owner conditions must be false for
                // the toast to show.
                if ((f.getUser_tel() == null || !f.getUser_tel().equals(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel()))
                        && (f.getFriend_flag() & 0x40) == 0 && !CommonUtils.isAgencyService(f)) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.not_admin_can_not_setting_alarm_clock));
                    return;
                }
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curfriend", f.getFriend_id());
                if (f.getUser_online() == 2) {
                    FragmentSwitcher.getInstance().chgFragment(RemoteTimerFragment.class.getName());
                } else {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.offline_can_not_setting_alarm_clock));
                }
            }
        });
        ImageView btn_invite = (ImageView) convertView.findViewById(R.id.btn_share_pic);
        // The friend captured for this binding. The later label, avatar, name and online-check
        // code all read from it.
        final FriendInfo i = friends.get(position);
        // Binding stops here when the phone number is null. The share listener, type label, action
        // icons, avatar and name below are not set for such a friend. The equals calls further
        // down rely on this check.
        if(i.getUser_tel() == null){
            return;
        }
        // Exceptions thrown while registering the share listener are logged and binding continues.
        try{
            btn_invite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FriendInfo f = friends.get(position);
                    selectedFriend = f;
                    // Sharing is allowed only for owner-type entries; others get a no-permission
                    // toast and "curfriend" is left unchanged.
                    if (!f.getUser_tel().equals(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel())
                            && (f.getFriend_flag() & 0x40) == 0 && !CommonUtils.isAgencyService(f)) {
                        HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.do_not_have_share_permission));
                        return;
                    }
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curfriend", f.getFriend_id());
                    FragmentSwitcher.getInstance().chgFragment(MasterInviteFragment.class.getName());
                }
            });
        }catch(Exception e){
            ErrorLogger.log(e);
        }



        // Owner-type entries show both the alarm and share icons. Experience entries also show
        // them. Other shared entries hide both icons.
        if (i.getUser_tel().equals(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel())
                || (i.getFriend_flag() & 0x40) > 0 || CommonUtils.isAgencyService(i)) {
            tvHType.setText(FragmentSwitcher.getInstance().getOwner().getString(R.string.mine)
                    + FragmentSwitcher.getInstance().getOwner().getString(R.string.DEVICE_NAME));
            civ_Xijiabao.setVisibility(View.VISIBLE);
            btn_invite.setVisibility(View.VISIBLE);
        } else {
            if (indexOfFriend(experienceFriends, i.getFriend_id()) < 0) {
                if (CommonUtils.judgeFunction("face2face")) {
                    tvHType.setText(FragmentSwitcher.getInstance().getOwner().getString(R.string.share_from) + getDisplayName(i));
                } else {
                    tvHType.setText(FragmentSwitcher.getInstance().getOwner().getString(R.string.share_from) + i.getUser_tel()
                            + FragmentSwitcher.getInstance().getOwner().getString(R.string.of_)
                            + FragmentSwitcher.getInstance().getOwner().getString(R.string.DEVICE_NAME));
                }
                civ_Xijiabao.setVisibility(View.GONE);
                btn_invite.setVisibility(View.GONE);
            } else {
                if (CommonUtils.judgeFunction("face2face")) {
                    tvHType.setText(FragmentSwitcher.getInstance().getOwner().getString(R.string.share_from)
                            + FragmentSwitcher.getInstance().getOwner().getString(R.string.COMPANY_NAME));
                } else {
                    tvHType.setText(FragmentSwitcher.getInstance().getOwner().getString(R.string.share_from)
                            + FragmentSwitcher.getInstance().getOwner().getString(R.string.COMPANY_NAME)
                            + FragmentSwitcher.getInstance().getOwner().getString(R.string.of_)
                            + FragmentSwitcher.getInstance().getOwner().getString(R.string.DEVICE_NAME));
                }
                civ_Xijiabao.setVisibility(View.VISIBLE);
                btn_invite.setVisibility(View.VISIBLE);
            }
        }
        // Applied after the visibility decisions above, so "amhg" always wins.
        if (CommonUtils.judgeFunction("amhg")) {
            civ_Xijiabao.setVisibility(View.GONE);
            btn_invite.setVisibility(View.GONE);
        }

        ImageView civ_SharePicture = (ImageView) convertView.findViewById(R.id.civ_master_itemcontact_sharepicture);
        BitmapTool.loadbitmap(civ_SharePicture, R.drawable.pic_sharepic, FragmentSwitcher.getInstance().getOwner());
        // Uses OnlyClickListener rather than a plain listener. For normal friends it passes the
        // friend's topic_tome to notifyListener; experience entries get a "can't use this
        // function" toast instead.
        civ_SharePicture.setOnClickListener(new OnlyClickListener() {
            @Override
            protected void onlyClick(View v) {
                FriendInfo f = friends.get(position);
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curfriend", f.getFriend_id());
                if (indexOfFriend(experienceFriends, f.getFriend_id()) < 0) {
                    notifyListener(f.getTopic_tome());
                } else {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.exp_can_not_use_function));
                }
            }
        });
        ImageView civ_OpenVideo = (ImageView) convertView.findViewById(R.id.civ_master_itemcontact_openvideo);
        BitmapTool.loadbitmap(civ_OpenVideo, R.drawable.pic_openvideo, FragmentSwitcher.getInstance().getOwner());
        // The online checks use i from bind time, but the call-mode choice passes
        // friends.get(position) at click time. The own-network check runs first, and an iOS friend
        // skips the offline check.
        civ_OpenVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 判断是否有网络，若无网络这不允许打开视频
                UserInfo meInfo = HostInterfaceManager.getHostApplicationItf().get_me();
                if (meInfo != null && meInfo.getUser_online() != 2) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.network_disconnected));
                    return;
                }
                if (i.getUser_online() != 2 && !CommonUtils.isIOS(i)) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.offline_wait_a_litter));
                    return;
                }
                CommonUtils.selCallMod(friends.get(position));
            }
        });
        ImageView civ_SendTxt = (ImageView) convertView.findViewById(R.id.civ_master_itemcontact_sendtxt);
        BitmapTool.loadbitmap(civ_SendTxt, R.drawable.pic_sendtxt, FragmentSwitcher.getInstance().getOwner());
        // Experience entries are refused with a toast. Normal friends also get their topic_tome
        // stored as "curToken", which the text screen can then read.
        civ_SendTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendInfo f = friends.get(position);
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curfriend", f.getFriend_id());
                if (indexOfFriend(experienceFriends, f.getFriend_id()) < 0) {
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curToken", f.getTopic_tome());
                    FragmentSwitcher.getInstance().chgFragment(SendTextFragment.class.getName());
                } else {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.exp_can_not_use_function));
                }
            }
        });
        ImageView civ_SendVoice = (ImageView) convertView.findViewById(R.id.civ_master_itemcontact_sendvoice);
        BitmapTool.loadbitmap(civ_SendVoice, R.drawable.pic_sendvoice, FragmentSwitcher.getInstance().getOwner());
        // Same gating as send-text, but it opens the voice screen after storing "curfriend" and
        // "curToken".
        civ_SendVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendInfo f = friends.get(position);
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curfriend", f.getFriend_id());
                if (indexOfFriend(experienceFriends, f.getFriend_id()) < 0) {
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curToken", f.getTopic_tome());
                    FragmentSwitcher.getInstance().chgFragment(SendVoiceFragment.class.getName());
                } else {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.exp_can_not_use_function));
                }
            }
        });
        CircleImageView civ_Photo = (CircleImageView) convertView.findViewById(R.id.civ_master_itemcontact_photo);
        AvatarLoader.loadAvatar(civ_Photo, i);
        // The avatar opens the history screen for the friend at this position, with no bundle.
        civ_Photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendInfo f = friends.get(position);
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curfriend", f.getFriend_id());
                FragmentSwitcher.getInstance().chgFragment(MasterHistoryFragment.class.getName());
            }
        });
        TextView tv_Name = (TextView) convertView.findViewById(R.id.tv_master_itemcontact_name);
        // Same name fallback order as the list rows: alias, then "not remark" when the user name
        // is null, then the user name.
        if (!TextUtils.isEmpty(i.getFriend_alias_name())) {
            tv_Name.setText(i.getFriend_alias_name());
        } else if (i.getUser_name() == null) {
            tv_Name.setText(StringResolver.getString(R.string.not_remark));
        } else {
            tv_Name.setText(i.getUser_name());
        }
        ImageView iv_Online = (ImageView) convertView.findViewById(R.id.iv_master_contact_online);
        // The online indicator shows only when the online value is 2, and the name colour switches
        // with it.
        if (i.getUser_online() == 2) {
            iv_Online.setVisibility(View.VISIBLE);
            tv_Name.setTextColor(FragmentSwitcher.getInstance().getOwner().getResources().getColor(R.color.txt_username));
        } else {
            iv_Online.setVisibility(View.GONE);
            tv_Name.setTextColor(FragmentSwitcher.getInstance().getOwner().getResources().getColor(R.color.txt_unline));
        }

    }

    /**
     * Forwards the topic string to whichever listener this adapter was built with; a null string
     * is passed through unchanged.
     */
    private void notifyListener(String string) {
        if (itemListener != null) {
            itemListener.sendImageMessage(string);
        }
        if (pageListener != null) {
            pageListener.sendImageMessage(string);
        }
    }



    /**
     * Example: going from 3 friends to 2 changes the count from 4 to 3. The item with id 3 (≥ 3)
     * is dropped. The add view with id 4 (≠ 3) is also dropped, so the pager re-instantiates it at
     * position 2 with id 3. Items with ids 1 and 2 are kept and rebound at id - 1, so their
     * content follows the new list.
     */
    @Override
    public int getItemPosition(Object object) {
        View valiue = (View) object;
        // Reads getTag().toString() without a null check. Both paths in instantiateItem set a tag,
        // and the constructor tags the add view.
        if (valiue.getTag().toString().equalsIgnoreCase("item") && valiue.getId() >= getCount()) {
            return PagerAdapter.POSITION_NONE;
        } else if (valiue.getTag().toString().equalsIgnoreCase("last") && valiue.getId() != getCount()) {
            return PagerAdapter.POSITION_NONE;
        } else if (valiue.getTag().toString().equalsIgnoreCase("item")) {
            bindItemView(valiue, valiue.getId() - 1);
        }
        return PagerAdapter.POSITION_UNCHANGED;
    }

    /**
     * Views are removed, not recycled; instantiateItem inflates a new one except for the shared
     * add view.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * The +1 is the trailing add page. With no list there are no pages at all, not even the add
     * page.
     */
    @Override
    public int getCount() {
        if (friends != null) {
            return friends.size() + 1;
        }
        return 0;
    }

    /**
     * instantiateItem returns the page view itself as the key object, so an identity comparison is
     * enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Acts on the id stored as "curfriend" by the option-icon click, unboxed from Long. Experience
     * entries are removed locally with no network call. The entry leaves experienceFriends, the
     * list is written back to the global map, the "getexperiencexjb" preference becomes "false",
     * the contact view refreshes its own status, and pageListener is told to refresh. Any other
     * friend is deleted on the server through "/app/relation/delfriend", and the loading indicator
     * stays up until the callback runs.
     */
    private void removeFriend() {

        long friendId = (Long) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("curfriend");
        int index = ContactPagerAdapter.this.indexOfFriend(experienceFriends, friendId);

        if (index > -1) {// 删除体验设备
            experienceFriends.remove(index);
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("experienceList", experienceFriends);
            // 删除标记位
            PreferenceUtil.getInstance().setString("getexperiencexjb", "false");
            ((ContactListUIItf) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview")).refreshMystatus();
            notifyFriendsChanged();

        } else {
            LoadingHelper.showLoading(StringResolver.getString(R.string.removing_linkman));
            RelationInfo relation = new RelationInfo();
            relation.setFriend_id(friendId);
            HostInterfaceManager.getHostNetItf().c2s_cmd("/app/relation/delfriend", "relationinfo", relation, removeFriendCallback); // 删除联系人
        }

    }

    /**
     * If either listener reports it has finished, the callback returns at once without touching
     * the host, the views or the loading indicator. On success it deletes the friend in the host
     * using "curfriend" read at reply time, not the id that was sent. It refreshes the contact
     * view only when one is registered with the right type, then hides loading and shows a success
     * toast.
     */
    ResultCallback removeFriendCallback = new ResultCallback() {

        @Override
        public void processMessage(String json) {

            if (itemListener != null && itemListener.isFinished()) {
                return;
            }

            if (pageListener != null && pageListener.isFinished()) {
                return;
            }

            HostInterfaceManager.getHostApplicationItf().del_friend((Long) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("curfriend"));
            if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview") != null
                    && HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview") instanceof ContactListUIItf) {
                ((ContactListUIItf) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview")).changeListOnly();
                notifyFriendsChanged();
            }
            LoadingHelper.hideLoading();
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.remove_success));
        }

        // The error code is ignored. Only a failure toast is shown and the loading indicator is
        // hidden, while the local friend list is left as it was.
        @Override
        public void onError(int code) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.remove_fail));
            LoadingHelper.hideLoading();
        }

    };

    /**
     * Only pageListener receives a refresh; an adapter built with a ContactFragment gets none
     * through this path.
     */
    private void notifyFriendsChanged() {
        if (pageListener != null) {
            pageListener.refreshContacts();
        }
    }

    /**
     * Linear scan that returns the index of the first friend whose id matches. A null list, an
     * empty list or no match gives -1. Example: for ids [5, 9, 9] and friendid 9, the result is 1.
     */
    public int indexOfFriend(List<FriendInfo> friends, long friendid) {
        if (friends != null && friends.size() > 0) {
            int i = -1;
            for (FriendInfo f : friends) {
                i++;
                if (f.getFriend_id() == friendid) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Closes whichever of the three menus is currently showing and leaves the others alone.
     */
    public void dismissMenus() {
        if (friendMenu != null && friendMenu.isShowing()) {
            friendMenu.dismiss();
        }
        if (deviceMenu != null && deviceMenu.isShowing()) {
            deviceMenu.dismiss();
        }
        if (strangerMenu != null && strangerMenu.isShowing()) {
            strangerMenu.dismiss();
        }
    }


    /**
     * Used for the "share from" label when "face2face" is enabled. It returns the alias when that
     * is non-empty. Otherwise it returns the phone number when the user name is null, or the user
     * name otherwise. An empty user name is returned as it is.
     */
    private String getDisplayName(FriendInfo friendInfo) {
        if (!TextUtils.isEmpty(friendInfo.getFriend_alias_name())) {
            return friendInfo.getFriend_alias_name();
        }
        if (friendInfo.getUser_name() == null) {
            return friendInfo.getUser_tel();
        }
        return friendInfo.getUser_name();
    }


}

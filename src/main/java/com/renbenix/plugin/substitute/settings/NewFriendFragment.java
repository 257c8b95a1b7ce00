/*
 * Lists pending friend entries, passed in the arguments under "newlist", and lets the user accept
 * or refuse each one. The anonymous CommonAdapter binds one row per FriendInfo. Accept sends
 * "/app/relation/addfriend" and refuse sends "/app/relation/delfriend" through the host network
 * interface. On success the entry is removed from friendList and the list is redrawn. A refusal
 * also flags the host's stored record. It then sends that friend a notification carrying the
 * host's friend list, and refreshes the contact view registered in the global map under
 * "contactview". Header buttons either go back or open InvitePhoneFragment with the user's own id
 * stored under "curfriend".
 */
package com.renbenix.plugin.substitute.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.RelationInfo;
import com.renbenix.common.c2c.GetFriendNotification;
import com.renbenix.plugin.substitute.adapter.CommonAdapter;
import com.renbenix.plugin.substitute.adapter.ViewHolder;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.C2CMethod;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.L;
import com.renbenix.plugin.substitute.common.OnlyClickListener;
import com.renbenix.plugin.substitute.fragment.InvitePhoneFragment;
import com.renbenix.plugin.substitute.helper.AvatarLoader;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugin.substitute.view.CircleImageView;
import com.renbenix.plugincommon.ContactListUIItf;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;

import java.util.ArrayList;

/**
 * 新的朋友
 */

public class NewFriendFragment extends BaseFragment implements View.OnClickListener {
    private ImageView ivBack;
    private ImageView ivAddFriend;
    private TextView tvBack;
    private ListView listView;
    private View rootView;
    private RelativeLayout rlNewFriend;

    /**
     * Shared by the adapter and every row callback. initView may replace this reference with the
     * argument list, so the adapter is re-pointed with setData right after.
     */
    private ArrayList<FriendInfo> friendList = new ArrayList<>();
    private CommonAdapter<FriendInfo> adapter = new CommonAdapter<FriendInfo>(getOwner(),friendList,R.layout.item_newfriend_sub) {
        @Override
        public void convert(ViewHolder holder, FriendInfo item) {
            bindItem(holder,item);
        }
        public void bindItem(ViewHolder holder, final FriendInfo friend) {
            AvatarLoader.loadAvatar((CircleImageView) holder.getView(R.id.civ_sub_newfriend_photo), friend);
            TextView name = (TextView) holder.getView(R.id.tv_sub_friend_name);
            // Only null falls back to the not_named string; an empty name is shown as it is.
            if (friend.getUser_name() == null) {
                name.setText(StringResolver.getString(R.string.not_named));
            } else {
                name.setText(friend.getUser_name());
            }
            TextView five_number = (TextView) holder.getView(R.id.tv_sub_friend_five_number);
            TextView linkman = (TextView) holder.getView(R.id.tv_sub_friend_linkman);
            L.e(JsonUtils.objectToJson(friend));
            linkman.setText(friend.getUser_tel());
            ImageView iv_sub_newfriend_type = (ImageView) holder.getView(R.id.iv_sub_newfriend_type);
            // User types 2 and 3 get the home picture, and every other type gets the phone
            // picture. Both branches set the image, so a recycled row never keeps the previous
            // row's icon.
            if (friend.getUser_type() == 3 || friend.getUser_type() == 2) {
                iv_sub_newfriend_type.setImageDrawable(FragmentSwitcher.getInstance().getOwner().getResources().getDrawable(R.drawable.pic_master_home));
            }else {
                iv_sub_newfriend_type.setImageDrawable(FragmentSwitcher.getInstance().getOwner().getResources().getDrawable(R.drawable.pic_master_phone));
            }
            TextView pass = (TextView) holder.getView(R.id.tv_sub_newfriend_pass);
            TextView nopass = (TextView) holder.getView(R.id.tv_sub_newfriend_nopass);
            nopass.setOnClickListener(new OnlyClickListener() {
                @Override
                protected void onlyClick(View view) {
                    // The host's stored record is looked up by the row's friend id. The row's own
                    // FriendInfo is not the one that gets modified.
                    long friendId = friend.getFriend_id();
                    final FriendInfo friendById = HostInterfaceManager.getHostApplicationItf().get_friendById(friendId);
                    ResultCallback callback = new ResultCallback() {
                        @Override
                        public void processMessage(String message) {
                            // If the host has no record for this id, the success path stops here.
                            // Nothing is flagged, sent or removed, and the row stays in the list.
                            if(friendById==null)return;
                            // The flag is written back through modifyFriendInfoByid before
                            // get_friendList is read for the notification.
                            friendById.setFriend_flag(50);
                            HostInterfaceManager.getHostApplicationItf().modifyFriendInfoByid(friendById);
                            GetFriendNotification fn = new GetFriendNotification();
                            fn.setFriendInfoList(HostInterfaceManager.getHostApplicationItf().get_friendList());
                            fn.setNotify_type(1028);
                            C2CMethod.send("" + friendById.getFriend_id(), fn);
                            // The global map entry is used only if it implements ContactListUIItf;
                            // any other value, or none, is skipped.
                            if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview") != null) {
                                if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview") instanceof ContactListUIItf) {
                                    ((ContactListUIItf) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview")).changeListOnly();//改fragment里面数据源！
                                }
                            }
                            LoadingHelper.hide();
                            // The refuse path and the pass path below both remove by object.
                            friendList.remove(friend);
                            // Passing the same list again and invalidating makes the ListView
                            // redraw without the removed row.
                            adapter.setData(friendList);
                            adapter.notifyDataSetInvalidated();

                        }

                        @Override
                        public void onError(int e) {
                            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.remove_fail));
                            LoadingHelper.hide();
                        }
                    };
                    RelationInfo relationInfo = new RelationInfo();
                    relationInfo.setFriend_id(friendId);
                    // Only the friend id is sent; the callbacks above run when the server answers.
                    HostInterfaceManager.getHostNetItf().c2s_cmd("/app/relation/delfriend", "relationinfo", relationInfo, callback);
                }
            });
            // The mask keeps the low six bits of the flag. For example, 74 & 0x3f is 10, so the
            // row gets no accept action, while 50 & 0x3f is 50, so accept stays enabled. Setting
            // null in the else branch clears a listener left over from a recycled row.
            if ((friend.getFriend_flag() & 0x3f) != 10 && (friend.getFriend_flag() & 0x3f) != 20) {
                pass.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ResultCallback callback = new ResultCallback() {
                            @Override
                            public void processMessage(String message) {
                                // Once the fragment is finished, a late success reply changes
                                // neither the list nor the toast.
                                if(isFinished())return;
                                try {
                                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.has_passed));
                                    friendList.remove(friend);
                                    adapter.setData(friendList);
                                    adapter.notifyDataSetInvalidated();

                                }catch (Exception e){
                                    ThrowableExtension.printStackTrace(e);
                                }

                            }

                            @Override
                            public void onError(int e) {
                                // The error code is appended to the message, so code 5 shows as
                                // the text followed by "(5)".
                                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.ensure_error) +"("+e+")");

                            }
                        };
                        HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.ensure_connection_people));
                        RelationInfo info = new RelationInfo();
                        // The request carries only the alias and the friend id taken from the row.
                        info.setFriend_alias_name(friend.getFriend_alias_name());
                        info.setFriend_id(friend.getFriend_id());
                        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/relation/addfriend", "relationinfo", info, callback);
                    }
                });
            } else {
                pass.setOnClickListener(null);
            }
        }
    };

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike a cached view, the layout is inflated again on every call, and the list and
        // arguments are read again too.
        rootView = inflater.inflate(R.layout.fragment_sub_new_friend, container, false);
        rlNewFriend = (RelativeLayout) rootView.findViewById(R.id.rl_new_friend);
        // Only the "obtenix.device" start mode resizes the panel to scaled width and height
        // and centres it. Other modes keep the sizes from the layout.
        if(PluginCommon.start_mode.equals("obtenix.device")) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(CommonUtils.getScaleWOrH(0), CommonUtils.getScaleWOrH(1));
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            rlNewFriend.setLayoutParams(layoutParams);
        }
        ivBack = (ImageView) rootView.findViewById(R.id.iv_back);
        ivAddFriend = (ImageView) rootView.findViewById(R.id.iv_add_friend);
        tvBack = (TextView) rootView.findViewById(R.id.tv_back);
        listView = (ListView) rootView.findViewById(R.id.lv_new_friend);
        ivBack.setOnClickListener(this);
        tvBack.setOnClickListener(this);
        ivAddFriend.setOnClickListener(this);
        listView.setAdapter(adapter);
        // When arguments are present, the field is replaced by the list stored under "newlist".
        // The adapter is then told to use it and redraw.
        Bundle bun=getArguments();
        if(bun!=null){
            friendList =(ArrayList<FriendInfo>)bun.getSerializable("newlist");
            adapter.setData(friendList);
            adapter.notifyDataSetInvalidated();
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.tv_back:
                FragmentSwitcher.getInstance().chgFragment("back");
                break;
            case R.id.iv_add_friend:
                //添加朋友
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curfriend",HostInterfaceManager.getHostApplicationItf().get_me().getId());
                FragmentSwitcher.getInstance().chgFragment(InvitePhoneFragment.class.getName());
                break;
        }
    }
    @Override
    public String getRealName() {
        return "SubInvite3";
    }
}

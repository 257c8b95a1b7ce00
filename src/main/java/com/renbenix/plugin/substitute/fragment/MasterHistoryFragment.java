/*
 * Shows one friend's history screen. It has a header with the friend's avatar and display name, a
 * list of history entries grouped under date separator rows, and action rows for calling and for
 * sending a picture, text or voice. initView builds the views and wires the handlers from the
 * inherited friend field. onShow refreshes the name, removes this conversation's entry from the
 * stored "msgNotify" string and calls reloadHistory, which refills the list the adapter renders.
 * Friends listed in the host's "experienceList" are blocked from the messaging actions. The host's
 * global map passes "curfriend" and "curToken" to the screens opened from here, and onStop clears
 * this friend's unread record.
 */
package com.renbenix.plugin.substitute.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.plugin.substitute.adapter.HistoryAdapter;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.MsgNotify;
import com.renbenix.plugin.substitute.entity.UnReadMsgBean;
import com.renbenix.plugin.substitute.agreement.FriendBaseFragment;
import com.renbenix.plugin.substitute.helper.AvatarLoader;
import com.renbenix.plugin.substitute.helper.AvatarPicker;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.view.CircleImageView;
import com.renbenix.plugin.substitute.view.ParallaxListView;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.plugincommon.VideoHistory;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MasterHistoryFragment extends FriendBaseFragment {
    private ParallaxListView historyList;
    /**
     * Handed to HistoryAdapter once in initView; reloadHistory clears and refills this same list
     * in place, then notifies the adapter, so it must never be reassigned.
     */
    private List<VideoHistory> historyItems = new ArrayList<VideoHistory>();
    HistoryAdapter historyAdapter;

    ImageView moreImage;
    TextView nameText;
    CircleImageView headPhoto;
    ImageView headItemPhoto;
    /**
     * True when the friend's id appears in the host's "experienceList". Set in initView and
     * checked by the picture, text and voice handlers, which show a toast instead of continuing.
     */
    private boolean isExperience=false;

    /**
     * Created anew by each sendMessage call, so onActivityResult always forwards to the picker
     * from the most recent picture request.
     */
    AvatarPicker messageSender;

    /**
     * Inflates the layout, builds the list header and wires every action row. Without a friend it
     * requests a back navigation and returns the bare root view, leaving the widgets and adapter
     * unset.
     */
    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_master_history,
                container, false);
        if(friend==null){
            FragmentSwitcher.getInstance().chgFragment("back");
            return rootView;
        }else{
            // Unchecked cast of a host-owned list; a null or empty list makes indexOfFriend return
            // -1, so the friend counts as not an experience friend.
            List<FriendInfo> mList=(List<FriendInfo>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("experienceList");
            int index=indexOfFriend(mList,friend.getFriend_id());
            if(index<0){
                isExperience=false;
            }else{
                isExperience=true;
            }
        }

        historyList = (ParallaxListView) rootView
                .findViewById(R.id.lv_master_history);
        View headView = View.inflate(getActivity(),
                R.layout.master_listview_item_headview, null);

        ((ImageView) rootView.findViewById(R.id.iv_back))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentSwitcher.getInstance().chgFragment("back");
                    }
                });
        TextView backText = (TextView) V.f(rootView, R.id.tv_back);
        backText.setVisibility(View.VISIBLE);
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        headPhoto = (CircleImageView) headView
                .findViewById(R.id.civ_master_item_photo);
        headItemPhoto=(ImageView)headView
                .findViewById(R.id.iv_master_item_head);
        // Avatars are loaded first; for friend id -2 both images are then replaced by a fixed
        // drawable.
        AvatarLoader.loadAvatar(headItemPhoto, friend);
        AvatarLoader.loadAvatar(headPhoto, friend);

        if(friend.getFriend_id()==-2) {
            headPhoto.setImageResource(R.drawable.jgkf);
            headItemPhoto.setImageResource(R.drawable.jgkf);
        }

        historyList.addHeaderView(headView);
        // The adapter is built over historyItems while it is still empty; rows appear once onShow
        // calls reloadHistory.
        historyAdapter = new HistoryAdapter(getOwner(), historyItems);
        historyList.setAdapter(historyAdapter);

        historyList.setParallaxImageView(headItemPhoto);

        TextView headBg=(TextView)rootView.findViewById(R.id.tv_master_history_head_bg);

        historyList.setmHeadBg(headBg);

        moreImage = (ImageView) rootView.findViewById(R.id.iv_history_more);
        // The "more" entry is hidden in "obtenix.device" start mode and for friend -2. The
        // click handler also ignores -2.
        if (PluginCommon.start_mode.equals("obtenix.device")) {
            moreImage.setVisibility(View.GONE);
        }
        if(friend.getFriend_id()==Long.valueOf("-2")){
            moreImage.setVisibility(View.GONE);
        }
        moreImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (friend != null) {
                    if(friend.getFriend_id()==-2){
                        return;
                    }
                    FragmentSwitcher.getInstance().chgFragment(HistoryMoreFragment.class.getName());
                }

            }
        });

        // The display name falls back from alias to user name to phone number. onShow repeats the
        // same chain so that a changed alias shows when the screen returns.
        nameText = (TextView) rootView.findViewById(R.id.tv_history_name);
        if (friend.getFriend_alias_name() != null) {
            nameText.setText(friend.getFriend_alias_name());
        } else {
            if (friend.getUser_name() != null) {
                nameText.setText(friend.getUser_name());
            } else {
                nameText.setText(friend.getUser_tel());
            }
        }
        ((RelativeLayout) rootView.findViewById(R.id.rl_master_history_video))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Friend -2 takes the customer-service call path. Other friends first have
                        // "serivcecall" removed from the global map, with any failure swallowed so
                        // the call still proceeds, and then go through call-mode selection.
                        if(friend.getFriend_id()==Long.valueOf("-2")){
                            CommonUtils.callKefu();
                        }else {
                            try {
                                HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("serivcecall");
                            }catch (Exception e){

                            }
                            CommonUtils.selCallMod(friend);
                        }
                    }
                });
        ((RelativeLayout) rootView.findViewById(R.id.rl_master_history_sharepic))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Each messaging row requires getTopic_aboutme to be non-null, but
                            // passes on getTopic_tome. "curfriend" is stored before the experience
                            // check, so it is set even when the action is then refused.
                            if (friend.getTopic_aboutme() == null) {
                                HostInterfaceManager.getHostApplicationItf().toast(
                                                StringResolver.getString(R.string.canotsendmsg));
                                return;
                            }
                            HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                                    .put("curfriend", friend.getFriend_id());
                            if(!isExperience) {
                                // The picture path opens the gallery directly through sendMessage
                                // instead of switching fragments.
                                sendMessage(friend.getTopic_tome());
                            }else{
                                HostInterfaceManager.getHostApplicationItf().toast(
                                                StringResolver.getString(R.string.exp_can_not_use_function));
                            }
                        }catch (Exception e){
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                });
        ((RelativeLayout) rootView.findViewById(R.id.rl_master_history_sendtxt))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (friend.getTopic_aboutme() == null) {
                                HostInterfaceManager.getHostApplicationItf().toast(
                                                StringResolver.getString(R.string.canotsendmsg));
                                return;
                            }
                            HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                                    .put("curfriend", friend.getFriend_id());
                            if(!isExperience) {
                                // The token is published under "curToken" before switching, so
                                // SendTextFragment opens with it already in the global map.
                                HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                                        .put("curToken", friend.getTopic_tome());
                                FragmentSwitcher.getInstance().chgFragment(SendTextFragment.class.getName());
                            }else{
                                HostInterfaceManager.getHostApplicationItf().toast(
                                                StringResolver.getString(R.string.exp_can_not_use_function));
                            }
                        }catch (Exception e){
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                });
        ((RelativeLayout) rootView.findViewById(R.id.rl_master_history_sendvoice))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (friend.getTopic_aboutme() == null) {
                                HostInterfaceManager.getHostApplicationItf()
                                        .toast(StringResolver.getString(R.string.canotsendmsg));
                                return;
                            }
                            HostInterfaceManager.getHostApplicationItf()
                                    .getGlobalMap()
                                    .put("curfriend", friend.getFriend_id());
                            if(!isExperience) {
                                // Same hand-off as the text row, but the destination is
                                // SendVoiceFragment.
                                HostInterfaceManager.getHostApplicationItf()
                                        .getGlobalMap()
                                        .put("curToken", friend.getTopic_tome());
                                FragmentSwitcher.getInstance().chgFragment(
                                        SendVoiceFragment.class.getName());
                            }else{
                                HostInterfaceManager.getHostApplicationItf().toast(
                                                StringResolver.getString(R.string.exp_can_not_use_function));
                            }
                        }catch (Exception e){
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                });
        return rootView;
    }

    /**
     * Loads the unread map stored for the current user, removes this friend's entry and writes the
     * map back, so leaving the screen marks the conversation as read.
     */
    @Override
    public void onStop() {

        super.onStop();
        Map<Long, UnReadMsgBean> unReadMsgBeanMap = new HashMap<>();
        Gson gson = new Gson();
        Type type = new TypeToken<Map<Long, UnReadMsgBean>>() {
        }.getType();
        // The preference key is the user's id followed by "UnReadMsgBean"; for user id 42 it is
        // "42UnReadMsgBean". The value is the JSON of a map keyed by friend id.
        String unMsg = PreferenceUtil.getInstance().getString(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "UnReadMsgBean", "");
        // An empty string means nothing is stored yet. Gson returns null for a stored JSON null,
        // which the next check replaces with an empty map.
        if (!unMsg.equals("")) {
            unReadMsgBeanMap = gson.fromJson(unMsg, type);
        }
        if (unReadMsgBeanMap == null) {
            unReadMsgBeanMap = new HashMap<>();
        }
        try {
            // When friend is unset, the id comes from "curfriend". The Long cast and any other
            // failure are caught, so the map is still saved afterwards.
            if (friend != null) {
                unReadMsgBeanMap.remove(friend.getFriend_id());
            } else {

                Object obj = HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                        .get("curfriend");
                if (obj != null) {
                    unReadMsgBeanMap.remove(((Long) obj));

                }
            }
        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
        Log.e("sub","remove="+gson.toJson(unReadMsgBeanMap));
        PreferenceUtil.getInstance().setString(HostInterfaceManager.getHostApplicationItf().get_me().getId() + "UnReadMsgBean", gson.toJson(unReadMsgBeanMap));
    }

    /**
     * Starts a gallery pick whose chosen image is sent with the given token; any previous picker
     * is replaced.
     */
    public void sendMessage(String token){
        messageSender = new AvatarPicker(getOwner(), null);
        messageSender.setToken(token);
        messageSender.openGallery(StringResolver.getString(R.string.send_image));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded regardless of request code, and handlePickResult receives the
        // code to decide what applies to it.
        if (messageSender != null) {
            messageSender.handlePickResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        if (friend != null) {
            if (friend.getFriend_alias_name() != null) {
                nameText.setText(friend.getFriend_alias_name());
            } else {
                if (friend.getUser_name() != null) {
                    nameText.setText(friend.getUser_name());
                } else {
                    nameText.setText(friend.getUser_tel());
                }
            }
        }
        // "msgNotify" holds serialized MsgNotify entries, each followed by ";". An entry with
        // receiver set to my id and sender set to the friend id is removed; for stored "A;B;" and
        // a match on B, the result is "A;".
        String msgNotify = PreferenceUtil.getInstance().getString("msgNotify", "");
        if (!TextUtils.isEmpty(msgNotify)) {
            MsgNotify msgNotify1 = new MsgNotify();
            msgNotify1.setRevUID(String.valueOf(HostInterfaceManager.getHostApplicationItf().get_me().getId()));
            try {
                // If friend is null, this throws and the sender id falls back to "curfriend"; a
                // missing value there becomes the text "null".
                msgNotify1.setSenderUID(String.valueOf(friend.getFriend_id()));
            }catch (Exception e){
                Long senderid=(Long)HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("curfriend");
                Log.e("sub","error uid="+senderid);
                msgNotify1.setSenderUID(""+senderid);
            }
            String tempStr = JsonUtils.objectToJson(msgNotify1);
            if (msgNotify.contains("" + tempStr)) {
                String temp = msgNotify.replace(tempStr + ";", "");
                PreferenceUtil.getInstance().setString("msgNotify", temp);
            }
        }
        reloadHistory();
    }

    /**
     * Resolves the friend from "curfriend" when none is set, navigating back if neither gives a
     * friend. It then rebuilds historyItems from the host's history store and refreshes the
     * adapter.
     */
    public void reloadHistory(){
        historyItems.clear();
        if (friend == null) {
            if (HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                    .get("curfriend") == null) {
                FragmentSwitcher.getInstance().chgFragment("back");
                return;
            }
            long friend_id = (Long) HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                    .get("curfriend");
            friend = HostInterfaceManager.getHostApplicationItf().get_friendById(friend_id);
        }
        if (friend == null) {
            FragmentSwitcher.getInstance().chgFragment("back");
            return;
        }

        // Entries are read from the database named after the stored identity plus ".db", filtered
        // by the friend id as a string.
        List<VideoHistory> videoHistories = HostInterfaceManager.getHostApplicationItf().
                getHistoryById(getOwner(), PreferenceUtil.getInstance().getIdentity() + ".db",
                        friend.getFriend_id() + "");
        // lastDate starts at now, so entries dated today get no separator. Each time the calendar
        // day changes, a msg_type 2 row holding the localized date is inserted before the entry.
        // For entries dated today, today, yesterday, yesterday, a single separator precedes the
        // first yesterday entry.
        Date lastDate=new Date();
        for (int i = 0; i < videoHistories.size(); i++) {
            VideoHistory history = videoHistories.get(i);
            SimpleDateFormat format = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            Date dateTime = null;
            // If a time fails to parse, the exception is logged and the entry is still added, with
            // no separator and lastDate unchanged.
            try {
                dateTime = format.parse(history.getTime());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                if (sdf.format(dateTime).equalsIgnoreCase(sdf.format(lastDate))) {
                } else {
                    VideoHistory timeItem = new VideoHistory();
                    timeItem.setMsg_type(2);
                    timeItem
                            .setTime(new SimpleDateFormat(StringResolver.getString(R.string.date_format)).format(dateTime));
                    historyItems.add(timeItem);
                    lastDate=dateTime;
                }
            }catch (Exception e){
                ThrowableExtension.printStackTrace(e);
            }
            historyItems.add(history);

        }
        // The adapter is null when initView returned early because no friend was set.
        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Linear scan that returns the position of the first entry whose id matches. It returns -1 for
     * a null or empty list or no match; the caller only tests the sign.
     */
    private int indexOfFriend(List<FriendInfo> mDataList,long friendId){
        int index=-1;
        if(mDataList==null||mDataList.size()<=0){
            return -1;
        }
        for(FriendInfo friendInfo:mDataList){
            index++;
            if(friendInfo.getFriend_id()==friendId){
                return index;
            }
        }
        return -1;
    }

    @Override
    public String getRealName() {
        return "History";
    }
}

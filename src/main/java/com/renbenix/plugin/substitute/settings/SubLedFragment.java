/*
 * Shows an LED display page and, over it, a scrolling list of message cards built from the list
 * stored in the host's global map under "new_msg_list". initView picks a portrait or landscape
 * layout from the "screenOrientation" preference and wires the SOS buttons. onShow starts the LED
 * views and calls refreshMessages, which rebuilds every card on the UI thread and chooses the
 * layout and behaviour by message type: text, order notice, voice, alert, voice alert, web page or
 * medication. Voice cards share one AudioPlayer and the lastMsgTime field, so a lone new voice
 * message autoplays once and not on every refresh. Each close button removes its message from the
 * shared list, and when the list becomes empty the message area hides and ledView returns.
 * Remote-control keys can drop the last message or replay the last voice path seen.
 */
package com.renbenix.plugin.substitute.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.MsgInfo;
import com.renbenix.common.bean.VoiceInfo;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.L;
import com.renbenix.plugin.substitute.common.OrderStatusChangeMessageUtil;
import com.renbenix.plugin.substitute.common.SendSmsUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.remote.FileDownloader;
import com.renbenix.plugin.substitute.entity.OrderInfo;
import com.renbenix.plugin.substitute.helper.AudioPathUtil;
import com.renbenix.plugin.substitute.helper.AudioPlayer;
import com.renbenix.plugin.substitute.helper.AvatarLoader;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.fragment.SendVoiceFragment;
import com.renbenix.plugin.substitute.battery.charging.BluetoothMsgHandler;
import com.renbenix.plugin.substitute.view.CircleImageView;
import com.renbenix.plugin.substitute.view.LEDView;
import com.renbenix.plugin.substitute.view.LEDViewLand;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.util.UnitConversionUtil;
import com.renbenix.util.WakeLockMgr;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.QMCoreApi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 代理服务LED显示页面
 */
public class SubLedFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Root of the inflated layout. refreshMessages uses its context to get a LayoutInflater for
     * each card.
     */
    View rootView;
    LinearLayout bgLayout;
    /**
     * Holds one child view per message card. Each refresh empties it and rebuilds it.
     */
    LinearLayout msgContainer;
    /**
     * Wraps msgContainer. refreshMessages shows it only while the message list is non-empty.
     */
    ScrollView msgScroll;

    /**
     * One player shared by every voice card, voiceHandler and the replay key, so any of them can
     * reset or stop what another started.
     */
    AudioPlayer voicePlayer = new AudioPlayer();

    /**
     * Time string of the last voice message that passed the autoplay test. It starts as "", so a
     * lone timed voice message plays on its first refresh. Once lastMsgTime holds that time, later
     * refreshes showing the same message do not play it again.
     */
    private String lastMsgTime = "";
    /**
     * Pixel height from getScreenHeight, read once in initView. It is the base for computeHeight
     * and for the portrait LED strip height.
     */
    private int screenHeight = 0;
    /**
     * Comes from the stored preference, not from the device's current rotation. It selects the
     * layout, the LED view shown with messages, and the factors in computeHeight.
     */
    private boolean isLandscape = false;
    /**
     * Every WebView that setupWebView configured. onResume, onPause and onDestroyView walk this
     * list, and each refresh clears it before rebuilding cards.
     */
    private List<WebView> webViews = new ArrayList<WebView>();

    /**
     * LED view shown alone when there are no messages, and also shown next to the messages in
     * landscape.
     */
    LEDView ledView;
    /**
     * In portrait, when messages exist, this view replaces ledView and gets a minimum height of
     * one sixth of the screen. In landscape it stays GONE.
     */
    LEDViewLand ledViewLand;

    /**
     * Row holding the three SOS-related icons. initView makes it visible only when the "sosbtn"
     * function is on; otherwise it keeps the layout's own visibility.
     */
    private LinearLayout sosLayout;

    /**
     * Routed to this fragment's onClick, which sends the SOS SMS and message.
     */
    private ImageView sosEcpIcon;
    /**
     * Has its own listener that sends an "OK" message without an SMS.
     */
    private ImageView sosOkIcon;

    /**
     * Its listener only posts what = 5 to the BluetoothMsgHandler singleton.
     */
    private ImageView sosIcon;

    /**
     * Inflates the layout that matches the preference, then looks up views and wires listeners.
     * Views are looked up here and not in onShow, so every field below is set before
     * refreshMessages runs.
     */
    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The default is "portrait", so any stored value other than exactly "landscape" gives the
        // portrait layout.
        String oritation = PreferenceUtil.getInstance().getString("screenOrientation", "portrait");
        if ("landscape".equals(oritation)) {
            rootView = inflater.inflate(R.layout.fragment_sub_led_land, container, false);
            isLandscape = true;
        } else {
            rootView = inflater.inflate(R.layout.fragment_sub_led, container, false);
            isLandscape = false;
        }
        // Needs getOwner() to return an attached Activity, because getScreenHeight reads its
        // WindowManager.
        screenHeight = getScreenHeight(getOwner());

        // Both LED views are looked up in either layout, and later code calls methods on both
        // without null checks. Each layout therefore has to contain both ids.
        ledView = (LEDView) rootView.findViewById(R.id.ledview);
        ledViewLand = (LEDViewLand) rootView.findViewById(R.id.ledview_land);


        bgLayout = (LinearLayout) rootView.findViewById(R.id.rl_subled_bg);
        // A tap on the background goes to the else branch of onClick, which stops voice playback
        // and leaves the page.
        bgLayout.setOnClickListener(this);
        msgScroll = (ScrollView) rootView.findViewById(R.id.sl_subled_msg);
        // Starts hidden so the LED shows until refreshMessages finds at least one message.
        msgScroll.setVisibility(View.GONE);
        msgContainer = (LinearLayout) rootView.findViewById(R.id.ll_subled_msgcontainter);
        sosEcpIcon = (ImageView) rootView.findViewById(R.id.iv_send_sms_to_ecp);
        sosOkIcon = (ImageView) rootView.findViewById(R.id.iv_send_sms_to_ok);
        sosIcon = (ImageView) rootView.findViewById(R.id.iv_obk);
        sosLayout = (LinearLayout) rootView.findViewById(R.id.sos_layout);
        // The four SOS views are only ever made visible here. Their listeners are attached below
        // either way.
        if (CommonUtils.judgeFunction("sosbtn")) {
            sosLayout.setVisibility(View.VISIBLE);
            sosEcpIcon.setVisibility(View.VISIBLE);
            sosOkIcon.setVisibility(View.VISIBLE);
            sosIcon.setVisibility(View.VISIBLE);
        }
        // The SOS icon uses this fragment as its listener. onClick tells it apart by comparing the
        // view with sosEcpIcon.
        sosEcpIcon.setOnClickListener(this);
        sosOkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Message text is the pre_ok_sms prefix, then the current user's name from the
                // host, then the suffix_ok string.
                String prefix = StringResolver.getString(R.string.pre_ok_sms);
                String contentOk = prefix + HostInterfaceManager.getHostApplicationItf().get_me().getUser_name() + StringResolver.getString(R.string.suffix_ok);
                // Unlike the SOS path in onClick, this sends no SMS. It calls only
                // CommonUtils.sendMsgToAnim.
                CommonUtils.sendMsgToAnim(contentOk);
            }
        });
        sosIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posts an empty message with what = 5 to the BluetoothMsgHandler singleton.
                BluetoothMsgHandler.getInstance().sendEmptyMessage(5);
            }
        });

        return rootView;
    }


    /**
     * Runs each time the page is shown. It starts the LED animation, asks WakeLockMgr to show the
     * screen with the value 300000, rebuilds the cards, and may notify the desk app.
     */
    @Override
    public void onShow() {
        super.onShow();
        ledView.startShow();
        WakeLockMgr.getInst(getOwner()).showScreen(300000);
        // ledViewLand is only ever made visible in portrait, as the strip shown beside messages,
        // so it is started only then.
        if (!isLandscape) {
            ledViewLand.startShow();
        }
        // Called after the LED views are started, because refreshMessages may swap which LED view
        // is visible.
        refreshMessages();
        // Passes 6, the action string and "msgType" to CommonUtils.sendBdcastToDesk. The call is
        // skipped whenever CommonUtils.xjbIsBg() returns true.
        if (!CommonUtils.xjbIsBg()) {
            CommonUtils.sendBdcastToDesk(6, "com.obtenix.home.receive.msg", "msgType");
        }

    }


    /**
     * Rebuilds the message area from the list under "new_msg_list". The list is read on the
     * calling thread and the views are changed only inside the Runnable, on the UI thread. A null
     * list returns at once and leaves the current cards untouched. An empty list hides the scroll
     * view and shows ledView. Close buttons later remove messages from this same list object, so
     * removals are visible to anyone holding that list.
     */
    public void refreshMessages() {

        // Unchecked cast. Every entry stored under this key is assumed to be a List of MsgInfo.
        final List<MsgInfo> msgs = (List<MsgInfo>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("new_msg_list");
        if (msgs == null) return;

        // Every view change happens inside this Runnable, so callers on other threads can call
        // refreshMessages.
        getOwner().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A message can arrive while the switch to this page is still pending; onShow
                // refreshes once the views exist.
                if (msgScroll == null) return;
                // No messages: only ledView stays visible. Returning here skips the rebuild, so
                // old cards are not cleared, but they sit inside the hidden scroll view.
                if (msgs.size() <= 0) {
                    msgScroll.setVisibility(View.GONE);
                    ledView.setVisibility(View.VISIBLE);
                    ledViewLand.setVisibility(View.GONE);
                    return;
                } else {
                    msgScroll.setVisibility(View.VISIBLE);
                    if (!isLandscape) {
                        // One sixth of the screen height. For example, screenHeight 1920 gives
                        // 320.0, cast to 320 px as the strip's minimum height.
                        float height = (float) (screenHeight) / (float) 6;
                        ledViewLand.setMinimumHeight((int) height);
                        ledView.setVisibility(View.GONE);
                        ledViewLand.setVisibility(View.VISIBLE);
                    } else {
                        ledView.setVisibility(View.VISIBLE);
                        ledViewLand.setVisibility(View.GONE);
                    }
                }

                // Every refresh starts from an empty container, so every card below is built again
                // from the list, in list order.
                webViews.clear();
                msgContainer.removeAllViews();
                // msg is final because the close, reply and download callbacks created below
                // capture it.
                for (final MsgInfo msg : msgs) {

                    // Input times must look like "yyyy-MM-dd HH:mm:ss". Cards show month, day,
                    // hour and minute, with Chinese month and day markers unless the "face2face"
                    // function asks for the dash form.
                    final SimpleDateFormat dfin = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat dfout = new SimpleDateFormat("MM月dd日 HH:mm");
                    if (QMCoreApi.judgeFunction("face2face")) {
                        dfout = new SimpleDateFormat("MM-dd HH:mm");
                    }
                    // Type 9 uses the medication card layout, whose only action is the tv_close
                    // button wired just below. It never reaches the switch further down.
                    if (msg.getMsg_type() == 9) {
                        LayoutInflater layoutInflater = (LayoutInflater) rootView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View itemView = layoutInflater.inflate(R.layout.msg_medication_item, null);

                        TextView msgtxt = (TextView) itemView.findViewById(R.id.tv_msgitem_txt);
                        CircleImageView headphoto = (CircleImageView) itemView.findViewById(R.id.civ_msgitem_headphoto);
                        TextView title = (TextView) itemView.findViewById(R.id.tv_msgitem_title);
                        TextView time = (TextView) itemView.findViewById(R.id.tv_msgitem_time);
                        TextView tvclose = (TextView) itemView.findViewById(R.id.tv_close);
                        // Removes both the card and its message. When that empties the list, the
                        // message area hides and ledView returns. Other cards are not rebuilt.
                        tvclose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                msgContainer.removeView(itemView);
                                msgs.remove(msg);
                                if (msgs.size() <= 0) {
                                    msgScroll.setVisibility(View.GONE);
                                    itemView.setMinimumHeight((int) computeHeight(msgs.size()));
                                    ledView.setVisibility(View.VISIBLE);
                                    ledViewLand.setVisibility(View.GONE);
                                }
                            }
                        });
                        // In tvdev mode the close button label starts with "1", the same digit key
                        // that onKeyDown uses to drop the last message.
                        if (CommonUtils.judgeFunction("tvdev")) {
                            if (msg.getMsg_type() == 2) {
                                tvclose.setText("1--->我知道了");
                            }
                        }
                        msgtxt.setText(msg.getMsg_content());
                        // For this type the sender is looked up only among agency services, not in
                        // the host's friend list.
                        FriendInfo serviceFriend = CommonUtils.getAgencyService(msg.getSender_uid());
                        if (serviceFriend != null) {
                            //用户头像
                            if (serviceFriend.getUser_photo() != null && !serviceFriend.getUser_photo().equals("")) {
                                String url = "http://" + HostInterfaceManager.getHostApplicationItf().get_me().getImage_server_ip() + serviceFriend.getUser_photo();
                                com.squareup.picasso.Picasso.with(getOwner()).load(url).transform(new CircleTransform()).placeholder(R.drawable.pic_default_photo).into(headphoto);
                            }
                            //用户名称
                            if (serviceFriend.getFriend_alias_name() != null) {
                                title.setText(serviceFriend.getFriend_alias_name());
                            } else if (serviceFriend.getUser_name() != null) {
                                title.setText(serviceFriend.getUser_name());
                            } else {
                                title.setText(serviceFriend.getUser_tel());
                            }
                        }

                        // If the time cannot be parsed, the raw string is shown as it came.
                        try {
                            time.setText(dfout.format(dfin.parse(msg.getTime())));
                        } catch (ParseException e) {
                            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                            time.setText(msg.getTime());
                        }


                        // Each card gets a 10 dp bottom margin. Its minimum height comes from
                        // computeHeight, which gives a single card more of the screen than each of
                        // several cards.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(0, 0, 0, UnitConversionUtil.Dp2Px(getOwner(), 10));
                        itemView.setMinimumHeight((int) computeHeight(msgs.size()));
                        msgContainer.addView(itemView, lp);

                    } else {
                        // All other types share the pager item layout. The voice tip, "view" link
                        // and tv_close_3 button start hidden, and each case below turns on what it
                        // needs.
                        LayoutInflater layoutInflater = (LayoutInflater) rootView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View itemView = layoutInflater.inflate(R.layout.msg_viewpager_item, null);
                        LinearLayout ll_yuyin_tip = (LinearLayout) itemView.findViewById(R.id.ll_tv_yuyin_tip);
                        ll_yuyin_tip.setVisibility(View.GONE);
                        TextView msgtxt = (TextView) itemView.findViewById(R.id.tv_msgitem_txt);
                        CircleImageView headphoto = (CircleImageView) itemView.findViewById(R.id.civ_msgitem_headphoto);
                        TextView title = (TextView) itemView.findViewById(R.id.tv_msgitem_title);
                        TextView len = (TextView) itemView.findViewById(R.id.tv_msgitem_duration);
                        ImageView playVoice = (ImageView) itemView.findViewById(R.id.iv_msgitem_voice);
                        TextView time = (TextView) itemView.findViewById(R.id.tv_msgitem_time);
                        WebView webView = (WebView) itemView.findViewById(R.id.webview_msg);
                        TextView tvchakan = (TextView) itemView.findViewById(R.id.tv_chakan);
                        tvchakan.setVisibility(View.GONE);
                        TextView tvclose = (TextView) itemView.findViewById(R.id.tv_close_3);
                        tvclose.setVisibility(View.GONE);
                        // tvclose2 is the layout's R.id.tv_close button, separate from tvclose,
                        // which is R.id.tv_close_3. All three close buttons get the same removal
                        // logic after the switch.
                        TextView tvclose2 = (TextView) V.f(itemView, R.id.tv_close);
                        LinearLayout btm_btn = (LinearLayout) V.f(itemView, R.id.btm_btn);

                        // With a null time the time view keeps its layout text. Any parse failure
                        // falls back to the raw string.
                        if (msg.getTime() != null) {
                            try {
                                time.setText(dfout.format(dfin.parse(msg.getTime())));
                            } catch (Exception e) {
                                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                                time.setText(msg.getTime());
                            }
                        }


                        if (msg != null) {
                            // Only the listed types build a card. Any other type reaches default,
                            // continues the loop, and is never added to the container.
                            switch (msg.getMsg_type()) {
                                case 1:
                                // Types 1 and 10 are both text cards without voice controls. Type
                                // 10 turns its content into a message text, and type 1 shows the
                                // content as it is.
                                case 10: {
                                    len.setVisibility(View.GONE);
                                    playVoice.setVisibility(View.GONE);
                                    if (msg.getMsg_type() == 10) {
                                        try {
                                            // Type 10 content is an OrderInfo JSON. Its status,
                                            // product name and receiver type are passed with 1 to
                                            // OrderStatusChangeMessageUtil, and the result becomes
                                            // the card text.
                                            OrderInfo order_info = JsonUtils.jsonToBean(msg.getMsg_content(), OrderInfo.class);
                                            int itemType;
                                            if (order_info.getOrder_noti_receiver_type() != 0) {
                                                itemType = order_info.getOrder_noti_receiver_type();
                                            } else {
                                                itemType = 0;
                                            }
                                            // Any exception from parsing or building the text is
                                            // caught and ignored, so msgtxt then keeps its layout
                                            // text.
                                            String alarm_content = OrderStatusChangeMessageUtil.getNotificationMesage(1,
                                                    order_info.getOrder_status(),
                                                    order_info.getProduct_name(),
                                                    itemType);
                                            msgtxt.setText(alarm_content);

                                        } catch (Exception e) {

                                        }
                                    } else {
                                        msgtxt.setText(msg.getMsg_content());
                                    }
                                    // The sender is looked up among the host's friends first, then
                                    // among agency services. This is the same lookup as in
                                    // bindHeadAndName.
                                    FriendInfo globalFileShareKey = HostInterfaceManager.getHostApplicationItf().get_friendById(msg.getSender_uid());
                                    if (globalFileShareKey == null) {
                                        globalFileShareKey = CommonUtils.getAgencyService(msg.getSender_uid());
                                    }
                                    if (globalFileShareKey != null) {
                                        AvatarLoader.loadAvatar(headphoto, globalFileShareKey);
                                        if (globalFileShareKey.getFriend_alias_name() != null) {
                                            title.setText(globalFileShareKey.getFriend_alias_name());
                                        } else if (globalFileShareKey.getUser_name() != null) {
                                            title.setText(globalFileShareKey.getUser_name());
                                        } else {
                                            title.setText(globalFileShareKey.getUser_tel());
                                        }
                                    }
                                    //服务机构、未知发送者才显示关闭按钮
                                    if (globalFileShareKey == null || CommonUtils.isAgencyService(globalFileShareKey) || msg.getSender_uid() == 0) {
                                        // For a sender that is unknown, an agency service or uid
                                        // 0, the reply row is hidden and the plain close button is
                                        // shown. Otherwise both keep their layout visibility.
                                        btm_btn.setVisibility(View.GONE);
                                        //显示关闭按钮
                                        tvclose2.setVisibility(View.VISIBLE);
                                    }
                                }
                                break;

                                // Voice message. The text view is hidden, and the content is a
                                // VoiceInfo JSON with a duration and a remote path.
                                case 2: {
                                    msgtxt.setVisibility(View.GONE);
                                    FriendInfo globalFileShareKey = HostInterfaceManager.getHostApplicationItf().get_friendById(msg.getSender_uid());
                                    if (globalFileShareKey == null) {
                                        globalFileShareKey = CommonUtils.getAgencyService(msg.getSender_uid());
                                    }
                                    if (globalFileShareKey != null) {
                                        AvatarLoader.loadAvatar(headphoto, globalFileShareKey);
                                        if (globalFileShareKey.getFriend_alias_name() != null) {
                                            title.setText(globalFileShareKey.getFriend_alias_name());
                                        } else if (globalFileShareKey.getUser_name() != null) {
                                            title.setText(globalFileShareKey.getUser_name());
                                        } else {
                                            title.setText(globalFileShareKey.getUser_tel());
                                        }
                                    }
                                    // voiceHandler plays a file only when what is 2 or 6, reading
                                    // the path from message.obj. This downloader is built with
                                    // voiceHandler and 2.
                                    FileDownloader chatVoiceDl = new FileDownloader(voiceHandler, 2);
                                    // A voice message with null content is skipped by continue, so
                                    // it gets no card at all even though it stays in the list.
                                    if (msg.getMsg_content() == null)
                                        continue;
                                    final VoiceInfo voiceInfo = JsonUtils.jsonToBean(msg.getMsg_content(), VoiceInfo.class);
                                    try {

                                        // Shows the duration followed by a double quote, for
                                        // example 5 becomes 5".
                                        len.setText(voiceInfo.getTime() + "\"");
                                        final FileDownloader finalChatVoiceDl = chatVoiceDl;
                                        playVoice.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // A tap plays the cached file at once after reset().
                                                // Otherwise it downloads the file and plays it when
                                                // the callback receives what 11011. A null path
                                                // ignores the tap.
                                                if (voiceInfo.getPath() == null)
                                                    return;
                                                boolean isCached = finalChatVoiceDl.isCached(voiceInfo.getPath());
                                                if (isCached) {
                                                    voicePlayer.reset();
                                                    voicePlayer.play(AudioPathUtil.getLocalPath(voiceInfo.getPath()));
                                                } else {
                                                    finalChatVoiceDl.download(voiceInfo.getPath(), new Handler(new Handler.Callback() {
                                                        @Override
                                                        public boolean handleMessage(Message message) {
                                                            if (message.what == 11011) {
                                                                voicePlayer.play(AudioPathUtil.getLocalPath(voiceInfo.getPath()));
                                                            }
                                                            return false;
                                                        }
                                                    }));
                                                }
                                            }
                                        });

                                        if (voiceInfo.getPath() != null) {
                                            // Records the path for the replay key in onKeyDown.
                                            // With several voice messages, the last one in list
                                            // order wins.
                                            playingPath = voiceInfo.getPath();
                                            if (finalChatVoiceDl.isCached(voiceInfo.getPath())) {
                                                // Autoplay needs exactly one message, with a
                                                // non-empty time different from lastMsgTime.
                                                // Example: lastMsgTime is "" and the message has
                                                // time T, so it plays and lastMsgTime becomes T. The
                                                // next refresh sees T equal to T and stays silent.
                                                if (msgs.size() == 1 && //如果有且只有一条消息
                                                        (lastMsgTime != null && //上一条消息时间不为空
                                                                !TextUtils.isEmpty(msg.getTime()) && //这条消息时间不为空
                                                                !lastMsgTime.equals(msg.getTime())))//上一条消息和这条消息不是相同的 则播放
                                                {
                                                    if (msg == null) {
                                                        return;
                                                    }
                                                    lastMsgTime = msg.getTime();
                                                    // Playback needs the call-ringing preference. If the
                                                    // desk app is installed, it also needs
                                                    // CommonUtils.xjbIsBg() to return false.
                                                    if (PreferenceUtil.getInstance().getCallringring()) {
                                                        if (CommonUtils.deskIsInstalled(getOwner())) {
                                                            if (!CommonUtils.xjbIsBg()) {
                                                                voicePlayer.play(AudioPathUtil.getLocalPath(voiceInfo.getPath()));
                                                            }
                                                        } else {
                                                            voicePlayer.play(AudioPathUtil.getLocalPath(voiceInfo.getPath()));
                                                        }
                                                    }
                                                }
                                            } else {
                                                // When the file is not cached, the same test runs
                                                // only when the download finishes, reading
                                                // msgs.size() at that moment. If another message
                                                // arrived or this one was closed in the meantime,
                                                // the file does not autoplay.
                                                finalChatVoiceDl.download(voiceInfo.getPath(), new Handler(new Handler.Callback() {
                                                    @Override
                                                    public boolean handleMessage(Message message) {
                                                        if (message.what == 11011) {
                                                            if (msgs.size() == 1 && //如果有且只有一条消息
                                                                    (lastMsgTime != null && //上一条消息时间不为空
                                                                            !TextUtils.isEmpty(msg.getTime()) && //这条消息时间不为空
                                                                            !lastMsgTime.equals(msg.getTime()))) {//上一条消息和这条消息不是相同的 则播放
                                                                if (msg == null) {
                                                                    return false;
                                                                }
                                                                lastMsgTime = msg.getTime();
                                                                if (PreferenceUtil.getInstance().getCallringring()) {

                                                                    if (CommonUtils.deskIsInstalled(getOwner())) {
                                                                        if (!CommonUtils.xjbIsBg()) {
                                                                            voicePlayer.play(AudioPathUtil.getLocalPath(voiceInfo.getPath()));
                                                                        }
                                                                    } else {
                                                                        voicePlayer.play(AudioPathUtil.getLocalPath(voiceInfo.getPath()));
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        return false;
                                                    }
                                                }));
                                            }
                                        }
                                    } catch (Exception e) {
                                        // A failure in the voice setup is printed and logged, and
                                        // the card is still added without working voice controls.
                                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                                        Log.e("sub", "e=" + e.toString());
                                    }
                                    // Same rule as for text cards, except that a sender uid of 0
                                    // is not tested here.
                                    if (globalFileShareKey == null || CommonUtils.isAgencyService(globalFileShareKey)) {
                                        btm_btn.setVisibility(View.GONE);
                                        //显示关闭按钮
                                        tvclose2.setVisibility(View.VISIBLE);
                                    }
                                }

                                break;

                                // Text alert. It has no avatar or voice controls. The title is the
                                // message tag, a line break, then the word_alerts string, and only
                                // the close button is offered.
                                case 7: {
                                    headphoto.setVisibility(View.GONE);
                                    len.setVisibility(View.GONE);
                                    playVoice.setVisibility(View.GONE);
                                    msgtxt.setText(msg.getMsg_content());
                                    title.setText(msg.getMsg_tag() + "\n" + StringResolver.getString(R.string.word_alerts));
                                    btm_btn.setVisibility(View.GONE);
                                    //显示关闭按钮
                                    tvclose2.setVisibility(View.VISIBLE);
                                }

                                break;

                                // Voice alert. It has no avatar or text. The title is the tag plus
                                // the voice_alerts string, and the content is parsed as VoiceInfo
                                // with no null check.
                                case 6: {
                                    headphoto.setVisibility(View.GONE);
                                    msgtxt.setVisibility(View.GONE);
                                    title.setText(msg.getMsg_tag() + "\n" + StringResolver.getString(R.string.voice_alerts));
                                    // Built with voiceHandler and 6, the other value voiceHandler
                                    // plays on.
                                    final FileDownloader finalChatVoiceDl = new FileDownloader(voiceHandler, 6);
                                    final VoiceInfo voiceInfo = JsonUtils.jsonToBean(msg.getMsg_content(), VoiceInfo.class);
                                    len.setText(voiceInfo.getTime() + "\"");

                                    // A tap plays only a file that is already cached. Unlike type
                                    // 2, it never starts a download.
                                    playVoice.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            boolean isCached = finalChatVoiceDl.isCached(voiceInfo.getPath());
                                            if (isCached) {
                                                voicePlayer.play(AudioPathUtil.getLocalPath(voiceInfo.getPath()));
                                            }
                                        }
                                    });

                                    if (finalChatVoiceDl.isCached(voiceInfo.getPath())) {
                                        // Type 6 also plays when both this message's time and
                                        // lastMsgTime are empty. A message with no time and an
                                        // empty last time therefore passes this test again on
                                        // every refresh. Otherwise the rule matches type 2:
                                        // exactly one message, and its time differs from the last
                                        // played one. A missing time is stored as "", so later
                                        // timed messages still play.
                                        if (msgs.size() == 1 && //如果有且只有一条消息
                                                ((TextUtils.isEmpty(msg.getTime()) && //没有时间
                                                        TextUtils.isEmpty(lastMsgTime)) ||//并且上一条消息时间也为空
                                                        (lastMsgTime != null && //上一条消息时间不为空
                                                                !TextUtils.isEmpty(msg.getTime()) && //这条消息时间不为空
                                                                !lastMsgTime.equals(msg.getTime())))) {//上一条消息和这条消息不是相同的 则播放
                                            lastMsgTime = msg.getTime() == null ? "" : msg.getTime();
                                            if (PreferenceUtil.getInstance().getCallringring()) {

                                                if (CommonUtils.deskIsInstalled(getOwner())) {
                                                    if (!CommonUtils.xjbIsBg()) {
                                                        voicePlayer.play(AudioPathUtil.getLocalPath(voiceInfo.getPath()));
                                                    }
                                                } else {
                                                    voicePlayer.play(AudioPathUtil.getLocalPath(voiceInfo.getPath()));
                                                }
                                            }

                                        }
                                    } else {
                                        // Downloads the file and runs the same autoplay test when
                                        // it finishes, reading msgs.size() and lastMsgTime as they
                                        // are at that moment.
                                        finalChatVoiceDl.download(voiceInfo.getPath(), new Handler(new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message message) {
                                                if (message.what == 11011) {
                                                    if (msgs.size() == 1 && //如果有且只有一条消息
                                                            ((TextUtils.isEmpty(msg.getTime()) && //没有时间
                                                                    TextUtils.isEmpty(lastMsgTime)) ||//并且上一条消息时间也为空
                                                                    (lastMsgTime != null && //上一条消息时间不为空
                                                                            !TextUtils.isEmpty(msg.getTime()) && //这条消息时间不为空
                                                                            !lastMsgTime.equals(msg.getTime())))) {//上一条消息和这条消息不是相同的 则播放
                                                        lastMsgTime = msg.getTime() == null ? "" : msg.getTime();
                                                        if (PreferenceUtil.getInstance().getCallringring()) {
                                                            if (CommonUtils.deskIsInstalled(getOwner())) {
                                                                if (!CommonUtils.xjbIsBg()) {
                                                                    voicePlayer.play(AudioPathUtil.getLocalPath(voiceInfo.getPath()));
                                                                }
                                                            } else {
                                                                voicePlayer.play(AudioPathUtil.getLocalPath(voiceInfo.getPath()));
                                                            }
                                                        }
                                                    }
                                                }
                                                return false;
                                            }
                                        }));
                                    }
                                    // Voice alerts never offer a reply. The close button is always
                                    // the only action.
                                    btm_btn.setVisibility(View.GONE);
                                    //显示关闭按钮
                                    tvclose2.setVisibility(View.VISIBLE);
                                }

                                break;

                                case 8: {

                                    if (msg.getMsg_content() != null && (msg.getMsg_content().contains("http://") || msg.getMsg_content().contains("https://"))) {

                                        // The WebView replaces the text and voice views. The
                                        // "view" link and tv_close_3 are shown with it.
                                        webView.setVisibility(View.VISIBLE);

                                        len.setVisibility(View.GONE);
                                        playVoice.setVisibility(View.GONE);
                                        msgtxt.setVisibility(View.GONE);
                                        tvchakan.setVisibility(View.VISIBLE);
                                        tvclose.setVisibility(View.VISIBLE);
                                        webView.loadUrl(msg.getMsg_content());
                                        setupWebView(webView);
                                        // bindHeadAndName fills the title and avatar. The same
                                        // sender lookup is repeated below to decide whether the
                                        // reply row is hidden.
                                        bindHeadAndName(title, headphoto, msg);

                                        FriendInfo globalFileShareKey3 = HostInterfaceManager.getHostApplicationItf().get_friendById(msg.getSender_uid());
                                        if (globalFileShareKey3 == null) {
                                            globalFileShareKey3 = CommonUtils.getAgencyService(msg.getSender_uid());
                                        }

                                        // Hides the reply row for unknown, agency or uid 0
                                        // senders, but unlike the text case it does not show
                                        // tvclose2. tvclose is already visible for this card.
                                        if (globalFileShareKey3 == null || CommonUtils.isAgencyService(globalFileShareKey3) || msg.getSender_uid() == 0) {
                                            btm_btn.setVisibility(View.GONE);
                                        }

                                        tvchakan.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Title and URL must be in the global map before
                                                // switching, because ShopFragment2 is opened by
                                                // class name with no arguments.
                                                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("h5urltitle", msg.getMsg_title());
                                                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("h5url", msg.getMsg_content());
                                                // The target page is opened by class name alone, so
                                                // it reads the title and URL from the map entries
                                                // set just above.
                                                FragmentSwitcher.getInstance().chgFragment(ShopFragment2.class.getName());

                                            }
                                        });
                                    }

                                }
                                break;

                                // Types other than 1, 2, 6, 7, 8 and 10 get no card in this
                                // layout.
                                default:
                                    continue;
                            }
                            // The card has up to three close controls: msgclose, tvclose2 and
                            // tvclose. All three run the same removal steps.
                            TextView msgclose = (TextView) itemView.findViewById(R.id.tv_msgitem_close);

                            msgclose.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // For voice types, the content is parsed again to get the
                                    // path, and playback of that path is stopped before the card
                                    // goes.
                                    if (msg != null && (msg.getMsg_type() == 2 || msg.getMsg_type() == 6)) {
                                        VoiceInfo voiceInfo = JsonUtils.jsonToBean(msg.getMsg_content(), VoiceInfo.class);
                                        voicePlayer.stopPlaying(voiceInfo.getPath());
                                    }
                                    msgContainer.removeView(itemView);
                                    // Every card of this layout holds a WebView, so it is
                                    // destroyed on close even when no page was loaded. Removing it
                                    // from webViews changes nothing if setupWebView never added
                                    // it.
                                    if (webView != null) {
                                        webView.getSettings().setBuiltInZoomControls(true);
                                        webView.removeAllViews();
                                        webView.destroy();
                                        webViews.remove(webView);
                                    }

                                    // Removes the message from the shared list itself. When the
                                    // list becomes empty, the LED view returns. The remaining
                                    // cards are not rebuilt, so they keep the heights computed for
                                    // the earlier count.
                                    msgs.remove(msg);
                                    if (msgs.size() <= 0) {
                                        msgScroll.setVisibility(View.GONE);
                                        itemView.setMinimumHeight((int) computeHeight(msgs.size()));
                                        ledView.setVisibility(View.VISIBLE);
                                        ledViewLand.setVisibility(View.GONE);
                                    }
                                }
                            });
                            // Same steps as msgclose, for the R.id.tv_close button.
                            tvclose2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (msg != null && (msg.getMsg_type() == 2 || msg.getMsg_type() == 6)) {
                                        VoiceInfo voiceInfo = JsonUtils.jsonToBean(msg.getMsg_content(), VoiceInfo.class);
                                        voicePlayer.stopPlaying(voiceInfo.getPath());
                                    }
                                    msgContainer.removeView(itemView);
                                    if (webView != null) {
                                        webView.getSettings().setBuiltInZoomControls(true);
                                        webView.removeAllViews();
                                        webView.destroy();
                                        webViews.remove(webView);
                                    }

                                    msgs.remove(msg);
                                    if (msgs.size() <= 0) {
                                        msgScroll.setVisibility(View.GONE);
                                        itemView.setMinimumHeight((int) computeHeight(msgs.size()));
                                        ledView.setVisibility(View.VISIBLE);
                                        ledViewLand.setVisibility(View.GONE);
                                    }
                                }
                            });
                            // Same steps again, for the tv_close_3 button shown on web cards.
                            tvclose.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (msg != null && (msg.getMsg_type() == 2 || msg.getMsg_type() == 6)) {
                                        VoiceInfo voiceInfo = JsonUtils.jsonToBean(msg.getMsg_content(), VoiceInfo.class);
                                        voicePlayer.stopPlaying(voiceInfo.getPath());
                                    }
                                    msgContainer.removeView(itemView);
                                    if (webView != null) {
                                        webView.getSettings().setBuiltInZoomControls(true);
                                        webView.removeAllViews();
                                        webView.destroy();
                                        webViews.remove(webView);
                                    }

                                    msgs.remove(msg);
                                    if (msgs.size() <= 0) {
                                        msgScroll.setVisibility(View.GONE);
                                        itemView.setMinimumHeight((int) computeHeight(msgs.size()));
                                        ledView.setVisibility(View.VISIBLE);
                                        ledViewLand.setVisibility(View.GONE);
                                    }
                                }
                            });
                            // In tvdev mode the labels carry digit hints that match onKeyDown: key
                            // 1 drops the last message and key 2 replays playingPath.
                            TextView tv_reply = (TextView) itemView.findViewById(R.id.tv_reply);
                            if (CommonUtils.judgeFunction("tvdev")) {
                                msgclose.setText("1--->我知道了");
                                tvclose2.setText("1--->我知道了");
                                tvclose.setText("1--->我知道了");

                                // For voice messages in tvdev mode, the close buttons are hidden
                                // and the reply row shows a "2" replay hint instead. For other
                                // types the reply button is hidden.
                                if (msg.getMsg_type() == 2) {
                                    tvclose2.setVisibility(View.GONE);
                                    tvclose.setVisibility(View.GONE);
                                    btm_btn.setVisibility(View.VISIBLE);
                                    tv_reply.setVisibility(View.VISIBLE);
                                    tv_reply.setText("2--->重复收听");
                                } else {
                                    tv_reply.setVisibility(View.GONE);
                                }
                            }
                            // Opens SendVoiceFragment with the sender uid, turned into a String,
                            // under the key "replyId".
                            tv_reply.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Bundle args = new Bundle();
                                    args.putSerializable("replyId", msg.getSender_uid() + "");
                                    FragmentSwitcher.getInstance().chgFragment(SendVoiceFragment.class.getName(), args);
                                }
                            });

                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lp.setMargins(0, 0, 0, UnitConversionUtil.Dp2Px(getOwner(), 10));
                            // Uses the list size at build time. Example: with one message in
                            // portrait at 1920 px, the card is at least 1536 px tall.
                            itemView.setMinimumHeight((int) computeHeight(msgs.size()));
                            msgContainer.addView(itemView, lp);

                        }


                    }
                }


            }


        });

    }


    /**
     * Bound to the application's main looper, so its callbacks run on the UI thread. It is created
     * when the fragment is constructed, so the host application must already be available then.
     * For what 2 or 6 it plays message.obj as a path, gated like autoplay. Any other value only
     * logs an error to the host.
     */
    Handler voiceHandler = new Handler(HostInterfaceManager.getHostApplicationItf().getApplication().getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            int what = message.what;

            if (what == 2 || what == 6) {
                if (PreferenceUtil.getInstance().getCallringring()) {

                    if (CommonUtils.deskIsInstalled(getOwner())) {
                        if (!CommonUtils.xjbIsBg()) {
                            // message.obj is taken as the remote file path and mapped to its local
                            // copy with AudioPathUtil.getLocalPath.
                            voicePlayer.play(AudioPathUtil.getLocalPath(message.obj.toString()));
                        }
                    } else {
                        voicePlayer.play(AudioPathUtil.getLocalPath(message.obj.toString()));
                    }
                }

            } else {
                HostInterfaceManager.getHostApplicationItf().addlog("download voice file error！");
            }
            return false;
        }
    });


    /**
     * Lets other code stop the shared player without reaching into this fragment's fields.
     */
    public void stopVoice() {
        if (voicePlayer != null) {
            L.e("stop play voice");
            voicePlayer.stop();
        }
    }

    /**
     * Remote path of the last voice message rendered. "" means there is nothing to replay, and key
     * 2 checks for that.
     */
    String playingPath = "";

    /**
     * Registers the WebView for the lifecycle calls and sets its height to 60 percent of the
     * screen. For example, 1920 px gives 1152 px. It then enables JavaScript with wide viewport
     * and overview mode.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(WebView webView) {
        webViews.add(webView);
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (getScreenHeight(getOwner()) * 0.6)));
        webView.setFocusable(true);
        WebSettings webSetting = webView.getSettings();
        webSetting.setUseWideViewPort(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        // Turns off file access. JavaScript is turned on a few lines below.
        webSetting.setAllowFileAccess(false);
        webSetting.setDefaultTextEncodingName("UTF-8");
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setLoadWithOverviewMode(true);
        // Only http and https links are loaded, in this same WebView. The method returns true for
        // every URL, so links with any other scheme, or a null URL, go nowhere.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String scheme = url == null ? null : Uri.parse(url).getScheme();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    view.loadUrl(url);
                }
                return true;
            }

        });

        // Stops the enclosing ScrollView from taking the gesture, so the page scrolls itself.
        // Returning false lets the WebView still handle the event.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ((WebView) view)
                        .requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }


    /**
     * Minimum card height: portrait gives 4.8/6 of the screen for one card and 3.5/6 otherwise,
     * and landscape gives 5.8/6 and 4.5/6. Example: portrait 1920 px gives 1536 or 1120, and
     * landscape 1080 px gives 1044 or 810. A count of 0 takes the several-cards value.
     */
    private float computeHeight(int count) {
        if (!isLandscape) {
            if (count == 1) {
                return (float) (screenHeight) * 4.8f / (float) 6;
            } else {
                return (float) (screenHeight) * 3.5f / (float) 6;
            }
        } else {
            if (count == 1) {
                return (float) (screenHeight) * 5.8f / (float) 6;
            } else {
                return (float) (screenHeight) * 4.5f / (float) 6;
            }
        }
    }


    /**
     * Only sosEcpIcon and bgLayout use this listener. Any view other than the SOS icon is treated
     * as the background tap.
     */
    @Override
    public void onClick(View view) {
        if (view == sosEcpIcon) {
            // Sends the SMS to the ECP first, then sends the built SOS text through
            // CommonUtils.sendSmsAndMsgToAnim.
            SendSmsUtils.sendSmsToECP();
            String prefix = StringResolver.getString(R.string.pre_sos_sms);
            String content = prefix + HostInterfaceManager.getHostApplicationItf().get_me().getUser_name() + StringResolver.getString(R.string.suffix_sos_sms);
            CommonUtils.sendSmsAndMsgToAnim(content);
        } else {
            // Stops voice before leaving. If the desk app is installed the user goes to its home,
            // otherwise FragmentSwitcher goes back.
            voicePlayer.stopPlaying("");
            if(CommonUtils.deskIsInstalled(getOwner())) {
                CommonUtils.xjbBackToHome();
            } else {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        }
    }

    /**
     * 获取屏幕高度
     */
    public static final int getScreenHeight(Activity context) {
        // Returns the display height in pixels that the default display's metrics report for this
        // Activity's window manager.
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Resumes each registered WebView before the fragment's own onResume.
     */
    @Override
    public void onResume() {
        if (webViews != null && webViews.size() > 0) {
            for (WebView wv : webViews) {
                wv.onResume();
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // The HONEYCOMB check guards WebView.onPause, which that API level added.
        if (webViews != null && webViews.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            for (WebView wv : webViews) {
                if (wv != null) {
                    wv.onPause();
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Destroys every registered WebView when the view is torn down. The same objects stay in
        // the list until the next refresh clears it.
        if (webViews != null && webViews.size() > 0) {
            for (WebView wv : webViews) {
                if (wv != null && wv.getSettings() != null) {
                    wv.getSettings().setBuiltInZoomControls(true);
                    wv.removeAllViews();
                    wv.destroy();
                }
            }
        }
        super.onDestroyView();
    }


    /**
     * Picasso transformation that crops the centre square of an image and draws it as a circle,
     * for sender avatars.
     */
    public class CircleTransform implements com.squareup.picasso.Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            // The square side is the shorter edge, centred on the longer one. Example: 200x300
            // gives size 200, x 0 and y 50.
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            // Picasso expects the source to be recycled when a transformation returns a new
            // bitmap. createBitmap can return the source itself when the crop covers it whole, so
            // it is recycled only if a new bitmap was made.
            if (squaredBitmap != source) {
                source.recycle();
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);
            // The circle has already been drawn into bitmap, so the cropped square is no longer
            // needed.
            squaredBitmap.recycle();
            return bitmap;
        }

        @Override
        public String key() {
            // Picasso adds this key to its cache key, so circle-cropped results are cached apart
            // from plain images.
            return "circle";
        }
    }

    /**
     * 将标题和头像绑定到发送者
     *
     * @param mTitle
     * @param headphoto
     * @param msg
     */
    private void bindHeadAndName(TextView mTitle, CircleImageView headphoto, MsgInfo msg) {
        // Looks up the sender among the host's friends, then among agency services. If neither has
        // it, the title and photo stay as they were. Otherwise the title uses alias, then user
        // name, then phone number.
        FriendInfo globalFileShareKey = HostInterfaceManager.getHostApplicationItf().get_friendById(msg.getSender_uid());
        if (globalFileShareKey == null) {
            globalFileShareKey = CommonUtils.getAgencyService(msg.getSender_uid());
        }
        if (globalFileShareKey != null) {
            AvatarLoader.loadAvatar(headphoto, globalFileShareKey);
            if (globalFileShareKey.getFriend_alias_name() != null) {
                mTitle.setText(globalFileShareKey.getFriend_alias_name());
            } else if (globalFileShareKey.getUser_name() != null) {
                mTitle.setText(globalFileShareKey.getUser_name());
            } else {
                mTitle.setText(globalFileShareKey.getUser_tel());
            }
        }
    }


    @Override
    public String getRealName() {
        // Fixed name for this page, returned to the base class.
        return "SubLed";
    }


    /**
     * The body is empty, so each logKeyEvent call in onKeyDown has no effect.
     */
    private void logKeyEvent(String str) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, Enter and D-pad centre return true, so they are consumed and never reach the base
        // class. Every other key, handled or not, falls through to super.onKeyDown.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:    //返回键
                logKeyEvent("back--->");
                return true;
            case KeyEvent.KEYCODE_ENTER:    //回车键
                logKeyEvent("enter--->");
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:    //向上键
                logKeyEvent("up--->");
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:    //向下键
                // Only this case checks the action. The others act on any event delivered here.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    logKeyEvent("down--->");
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:    //向左键
                logKeyEvent("left--->");
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:    //向右键
                logKeyEvent("right--->");
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:    //确认键
                logKeyEvent("enter--->");
                return true;
            case KeyEvent.KEYCODE_PAGE_UP:    //上翻页
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                logKeyEvent("page up--->");
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:    //下翻页
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                logKeyEvent("page down--->");
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:    //声音加
                logKeyEvent("voice up--->");
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:    //声音减
                logKeyEvent("voice down--->");
                break;
            case KeyEvent.KEYCODE_SETTINGS:    //设置键
                logKeyEvent("setting--->");
                break;
            case KeyEvent.KEYCODE_INFO:    //信息键
                logKeyEvent("info--->");
                break;
            case KeyEvent.KEYCODE_0:    //数字键
                logKeyEvent("0--->");
                // Key 0 leaves the page through FragmentSwitcher's "back" target.
                FragmentSwitcher.getInstance().chgFragment("back");
                break;
            case KeyEvent.KEYCODE_1:    //数字键
                logKeyEvent("1--->");
                // Key 1 removes the last entry of the shared list, stores the list back and
                // rebuilds. Example: three messages leave two cards. A null list is stored back as
                // null, and refreshMessages then returns without changes.
                List<MsgInfo> msgs = (List<MsgInfo>) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("new_msg_list");
                if (msgs != null && msgs.size() > 0) {
                    msgs.remove(msgs.size() - 1);
                }
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("new_msg_list", msgs);
                refreshMessages();
                break;
            case KeyEvent.KEYCODE_2:    //数字键
                logKeyEvent("2--->");
                // Sends the path about to be replayed to the host log.
                HostInterfaceManager.getHostApplicationItf().addlog("tvplaypath="+playingPath);
                FileDownloader chatVoiceDl = new FileDownloader(voiceHandler, 2);
                // Nothing is replayed until a voice card has set playingPath.
                if(!playingPath.equals("")){
                    if (chatVoiceDl.isCached(playingPath)) {
                        voicePlayer.reset();
                        voicePlayer.play(AudioPathUtil.getLocalPath(playingPath));
                    } else {
                        // If the file is not cached, it is downloaded first and played after
                        // reset() when the callback receives what 11011.
                        chatVoiceDl.download(playingPath, new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                if (message.what == 11011) {
                                    voicePlayer.reset();
                                    voicePlayer.play(AudioPathUtil.getLocalPath(playingPath));
                                }
                                return false;
                            }
                        }));
                    }
                }
                break;
            case KeyEvent.KEYCODE_3:    //数字键
                logKeyEvent("3--->");
                break;
            case KeyEvent.KEYCODE_4:    //数字键
                logKeyEvent("4--->");
                break;
            case KeyEvent.KEYCODE_5:    //数字键
                logKeyEvent("5--->");
                break;
            case KeyEvent.KEYCODE_6:    //数字键
                logKeyEvent("6--->");
                break;
            case KeyEvent.KEYCODE_7:    //数字键
                logKeyEvent("7--->");
                break;
            case KeyEvent.KEYCODE_8:    //数字键
                logKeyEvent("8--->");
                break;
            case KeyEvent.KEYCODE_9:    //数字键
                logKeyEvent("9--->");
                break;
        }
        // Keys handled with break, and keys no case matches, still go to the base class.
        return super.onKeyDown(keyCode, event);
    }
}

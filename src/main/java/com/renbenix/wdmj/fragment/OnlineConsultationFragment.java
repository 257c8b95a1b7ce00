/*
 * Shows a video consultation screen: creating the view registers this fragment in the host's
 * global map as the lens switcher, calls WakeLockMgr.showScreen with 0, inflates the layout and
 * binds the video, chat and call views. The img_open and img_close buttons toggle the chat panel
 * and swap with each other. switchlens passes a camera switch request on to CallUtils.
 */
package com.renbenix.wdmj.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.notify.TorchControlProc;
import com.obtenix.qmsdk.apprtc.CallUtils;
import com.renbenix.plugin.substitute.webrtc.PercentFrameLayout;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.WakeLockMgr;
import com.renbenix.obtenix.R;

import org.webrtc.SurfaceViewRenderer;

/**
 * Handles its own button clicks and implements TorchControlProc.LensSwitcher, so other code can
 * ask it to switch the camera.
 */
public class OnlineConsultationFragment extends BaseFragment implements View.OnClickListener, TorchControlProc.LensSwitcher {

    private ListView chatList;

    /**
     * The two chat panel toggles: after any click exactly one of them is visible.
     */
    private ImageView img_close,img_open;

    private RelativeLayout ll_chat;

    LinearLayout ll_call_in,ll_call_in2;

    private SurfaceViewRenderer localRender;

    private SurfaceViewRenderer remoteRender;

    private RelativeLayout remoteRenderLayout;

    private PercentFrameLayout localRenderLayout;

    /**
     * Reset to 40 every time the view is created; nothing shown in this class reads it.
     */
    private int TimeNum=40;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Puts this fragment under the key "iSwitchLensProcessItf", replacing any earlier entry,
        // so code that reads the global map can call switchlens on it.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iSwitchLensProcessItf",this);
        WakeLockMgr.getInst(getOwner()).showScreen(0);
        TimeNum=40;
        View view=inflater.inflate(R.layout.fragment_online_consultation, container, false);
        // When isFinished is true, the inflated view is returned without binding, so the fields
        // keep their old values (null on first creation) and the buttons get no listeners.
        if (isFinished())
            return view;
        initView(view);
        return view;
    }

    /**
     * Binds the fields to views inside the inflated layout through V.f; the call-in views are
     * bound here but get no listeners.
     */
    public void initView(View view){
        chatList= (ListView) V.f(view,R.id.chatList);
        img_close= (ImageView) V.f(view,R.id.img_close);
        img_open= (ImageView) V.f(view,R.id.img_open);
        ll_chat= (RelativeLayout) V.f(view,R.id.ll_chat);
        localRender= (SurfaceViewRenderer) V.f(view,R.id.local_video_view);
        remoteRender= (SurfaceViewRenderer) V.f(view,R.id.remote_video_view);
        localRenderLayout= (PercentFrameLayout) V.f(view,R.id.local_video_layout);
        remoteRenderLayout= (RelativeLayout) V.f(view,R.id.remote_video_layout);
        ll_call_in= (LinearLayout) V.f(view, R.id.ll_call_in);
        iv_call_out_hangup= (ImageView) V.f(view, R.id.iv_call_out_hungup);
        iv_call_in_accept= (ImageView) V.f(view, R.id.iv_call_in_accept);
        ll_call_in2= (LinearLayout) V.f(view,R.id.ll_call_in2);
        tv_call_out_hungup = (TextView) V.f(view,R.id.tv_call_out_hungup);


        // Only the chat toggles are wired; both route to onClick below, which tells them apart by
        // view id.
        img_close.setOnClickListener(this);
        img_open.setOnClickListener(this);



    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // Opening shows the chat panel and swaps the open button for the close button; the close
        // branch does the reverse.
        if (id == R.id.img_open) {
            ll_chat.setVisibility(View.VISIBLE);
            img_open.setVisibility(View.GONE);
            img_close.setVisibility(View.VISIBLE);
        } else if (id == R.id.img_close) {
            ll_chat.setVisibility(View.GONE);
            img_open.setVisibility(View.VISIBLE);
            img_close.setVisibility(View.GONE);
        }
    }



    ImageView iv_call_in_accept;

    ImageView iv_call_out_hangup;
    TextView tv_call_out_hungup ;


    @Override
    public void switchlens() {
        CallUtils.getInst().cameraSwitch();
    }

    @Override
    public String getRealName() {
        return "OnlineConsultation";
    }
}

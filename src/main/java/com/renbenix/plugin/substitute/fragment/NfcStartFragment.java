/*
 * Starts a service order with a card swipe. initView restores the order and its care project from
 * the arguments, then registers a Handler under "NFCHandler" in the host's global map so that NFC
 * reads reach this screen. A read first queries the card. When that succeeds and both the order
 * and the project are present, an order update is sent with the card id and item list, and its
 * reply is handed to ExecuteOrderFragment. The handler, the stored card id and the raw order JSON
 * link these steps, so the arguments must be parsed before any read arrives.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.NFCCardInfo;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.OldMenProject;
import com.renbenix.plugin.substitute.entity.OrderBasicInfoWeb;
import com.renbenix.plugin.substitute.entity.OrderStartBean;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;

public class NfcStartFragment extends BaseFragment {

    private View rootView;
    private ImageView backIcon;
    private LinearLayout step1Layout;
    /**
     * Card id from the latest accepted read. The update request uses this field rather than the
     * message, so a newer read replaces it.
     */
    private String nfcId = "";
    /**
     * The raw JSON is kept alongside the parsed order so it can be forwarded unchanged to
     * ExecuteOrderFragment.
     */
    String orderJson;
    /**
     * orderInfo and projectInfo stay null when their argument is missing. The card query callback
     * refuses to start the order in that case.
     */
    OrderBasicInfoWeb  orderInfo=null;

    OldMenProject projectInfo=null;
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_refresh:

                    break;
                case R.id.iv_back:
                    FragmentSwitcher.getInstance().chgFragment("back");
                    break;
            }
        }
    };

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_nfc, container, false);
        bindViews();

        Bundle bundle = getArguments();
        if(bundle!=null){
            // "1" is the default for a missing key and is treated as no value; for example,
            // arguments without "OrderLongCareItem" leave projectInfo null.
            orderJson = bundle.getString("OrderBasicInfoWeb", "1");
            if(!orderJson.equals("1")){
                 orderInfo=JsonUtils.jsonToBean(orderJson,OrderBasicInfoWeb.class);
            }
            String longCareJson = bundle.getString("OrderLongCareItem", "1");
            if(!longCareJson.equals("1")){
                projectInfo=JsonUtils.jsonToBean(longCareJson,OldMenProject.class);
            }


        }

        // The Handler binds to the looper of the thread running initView and handles a read only
        // while step1Layout is visible. Returning false lets the Handler's own handleMessage run
        // after this callback.
        Handler mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // 11014: an NFC card was read, msg.obj carries its id
                if (msg.what == 11014 && (step1Layout.getVisibility() == View.VISIBLE)) {
                    Log.e("sub", "nfcId=" + (String) msg.obj);
                    // A message with a null obj is dropped without a query.
                    if(msg.obj!=null){
                        nfcId = (String) msg.obj;
                        NFCCardInfo info = new NFCCardInfo();
                        info.setNfc_internal_id((String)msg.obj);
                        HostInterfaceManager.getHostNetItf()
                                .c2s_cmd("/app/user/nfcpeoplecardquery", "nfccardInfo", info,
                                        new ResultCallback() {
                                            @Override
                                            public void processMessage(String data) {
                                                // The card query reply body is not read. Its success
                                                // only gates the update, which also needs both the
                                                // order and the project; otherwise a failure toast
                                                // ends the flow.
                                                if (orderInfo == null || projectInfo == null) {
                                                    HostInterfaceManager.getHostApplicationItf().toast("开始工单失败~");
                                                    return;
                                                }
                                                OrderStartBean orderStartBean = new OrderStartBean();
                                                orderStartBean.setNfcInternalID(nfcId);
                                                // The order id is sent as a string, so id 42 becomes
                                                // "42"; the item list comes from the care project.
                                                orderStartBean.setOrder_id(""+orderInfo.getId());
                                                orderStartBean.setUpdateType(1);
                                                orderStartBean.setItemList(projectInfo.getItemList());
                                                HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/updateorder", "encodeInfo", orderStartBean, new ResultCallback() {
                                                    @Override
                                                    public void processMessage(String data) {
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("OrderBasicInfoWeb",orderJson);
                                                        bundle.putString("StaffUpdateOrderResult",data);
                                                        // This screen is left with "back" before
                                                        // ExecuteOrderFragment opens, carrying the original
                                                        // order JSON and the raw update reply.
                                                        FragmentSwitcher.getInstance().chgFragment("back");
                                                        FragmentSwitcher.getInstance().chgFragment(ExecuteOrderFragment.class.getName(), bundle);
                                                    }

                                                    @Override
                                                    public void onError(int errorCode) {
                                                        // Code 132 gets its own message. Every other update
                                                        // error asks the user to swipe again, and since
                                                        // step1 stays visible on this screen, another read
                                                        // is accepted.
                                                        if(errorCode==132){
                                                            HostInterfaceManager.getHostApplicationItf().toast("开始工单失败,服务卡与老人不匹配~");
                                                        }else {
                                                        HostInterfaceManager.getHostApplicationItf().toast("开始工单失败,请刷卡重试~");}
                                                    }
                                                });

                                            }

                                            @Override
                                            public void onError(int errorCode) {
                                                // Only code 111 is reported for the card query;
                                                // other errors end silently with no toast.
                                                if (errorCode == 111) {
                                                    HostInterfaceManager.getHostApplicationItf()
                                                            .toast(StringResolver.getString(R.string.no_found_nfc));
                                                }
                                            }
                                        });
                    }

                }
                return false;
            }
        });
        // ReadNfcFragment registers under the same "NFCHandler" key, so the host delivers reads
        // through whichever handler this key currently holds.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("NFCHandler", mHandler);

        return rootView;
    }


    private void bindViews() {
        backIcon = (ImageView) rootView.findViewById(R.id.iv_back);
        step1Layout = V.f(rootView, R.id.step1);

        backIcon.setOnClickListener(backClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onShow() {
        super.onShow();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public String getRealName() {
        return "NFCStart";
    }


}

/*
 * Takes payment for an order with an NFC card in two steps. initView loads the order from the
 * "OrdertoPay" global entry, fills the amount, the optional changed price and the optional time
 * rows, and registers a Handler under "NFCHandler". A card read while step1 is visible queries the
 * card and switches to step2, which shows the holder and balance. The confirm button then calls
 * payOrder, which sends the payment with the stored nfcId and routes the user by the reply.
 * orderInfo and nfcId are the state shared between these stages, and refresh clears nfcId and
 * returns to step1.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.bluetooth2.ConfirmDialog;
import com.renbenix.plugin.substitute.common.NFCCardInfo;
import com.renbenix.plugin.substitute.common.NFCDetailBean;
import com.renbenix.plugin.substitute.common.PayOrderInfo;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.OrderBasicInfoWeb;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;

import java.text.DecimalFormat;

public class ReadNfcFragment extends BaseFragment {
    private View              rootView;
    private ImageView         backIcon;
    private LinearLayout      step1Layout, step2Layout, reasonPriceLayout,startTimeLayout,durationTimeLayout;
    private TextView          nfcIdText, nameText, cardIdText, moneyText, payMoneyText, readyMoneyText, payReasonText,startTimeText,durationTimeText;
    private Button            refreshButton, confirmButton;
    /**
     * Read from the global map at view creation. It is cast to String and parsed, so it must hold
     * order JSON.
     */
    private Object            orderToPay;
    private OrderBasicInfoWeb orderInfo;
    private boolean  enabled = true;
    private Gson gson = new Gson();
    /**
     * Set by an accepted card read and cleared by refresh; payOrder sends whatever value it holds
     * at that moment.
     */
    private String            nfcId          = "";
    /**
     * Two fixed decimals with at least one integer digit: 12.5 prints "12.50" and 0.3 prints
     * "0.30".
     */
    DecimalFormat moneyFormat = new DecimalFormat("#0.00");
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.btn_refresh:
                    // Refresh returns to step1 and clears nfcId, which reopens the Handler's gate
                    // so the next card read is processed.
                    step1Layout.setVisibility(View.VISIBLE);
                    step2Layout.setVisibility(View.GONE);
                    nfcId = "";
                    break;
                case R.id.btn_confrim:
                  // Passing no dialog means the dismiss step at the end of payOrder is skipped.
                  payOrder(null,"123456");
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
        // This layout is looked up before bindViews because the order fields filled below toggle
        // it.
        reasonPriceLayout = rootView.findViewById(R.id.ll_reason_price);
        bindViews();

        Bundle bundle=getArguments();
        if(bundle!=null){
            // "1" is the default for a missing key. Both values must be present for the time rows
            // to be shown; if either is missing, the rows keep whatever visibility the layout
            // gives them. Only null arguments hide them explicitly.
            String startTime=bundle.getString("startTime","1");
            String durationTime=bundle.getString("durationTime","1");
            if(startTime.equals("1")||durationTime.equals("1")){
            }else{
                startTimeLayout.setVisibility(View.VISIBLE);
                durationTimeLayout.setVisibility(View.VISIBLE);
                startTimeText.setText(startTime+"");
                durationTimeText.setText(durationTime.trim()+"");
            }
        }else{
            startTimeLayout.setVisibility(View.GONE);
            durationTimeLayout.setVisibility(View.GONE);
        }

        orderToPay = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("OrdertoPay");
        if(orderToPay!=null){
            // Precondition for payOrder: orderInfo is set only here, when the entry existed at
            // view creation.
            orderInfo=JsonUtils.jsonToBean((String)orderToPay, OrderBasicInfoWeb.class);
            String moneyStr="";
            // A null amount shows just "¥". Otherwise the amount goes through moneyFormat, so 8
            // becomes "¥8.00".
            if(orderInfo.getAmount()==null){
                moneyStr="";
            }else{
                moneyStr=""+moneyFormat.format(orderInfo.getAmount());
            }
            payMoneyText.setText("¥"+moneyStr);
            // A non-empty change reason shows the changed amount, printed as is without
            // moneyFormat, together with the reason; otherwise that row is hidden.
            if(!TextUtils.isEmpty(orderInfo.getChange_amount_reason())){
                readyMoneyText.setText("¥"+orderInfo.getChanged_amount());
                payReasonText.setText(orderInfo.getChange_amount_reason());
                reasonPriceLayout.setVisibility(View.VISIBLE);
            }else{
                reasonPriceLayout.setVisibility(View.GONE);
            }
        }



        // Same gate as the start screen: a read is handled only while step1 is visible. After a
        // successful query step1 is hidden, so further reads are ignored until refresh.
        Handler mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // 11014: an NFC card was read, msg.obj carries its id
                if(msg.what==11014 && (step1Layout.getVisibility()==View.VISIBLE)){
                    Log.e("sub","nfcId="+(String)msg.obj);
                    if(msg.obj!=null){
                        nfcId = (String)msg.obj;
                        NFCCardInfo info=new NFCCardInfo();
                        info.setNfc_internal_id(nfcId);
                        HostInterfaceManager.getHostNetItf()
                                .c2s_cmd("/app/user/nfcpeoplecardquery", "nfccardInfo", info,
                                        new ResultCallback() {
                                            @Override
                                            public void processMessage(String data) {
                                                // The switch to step2 happens before parsing, so it
                                                // takes place even when a later field cannot be
                                                // filled.
                                                step1Layout.setVisibility(View.GONE);
                                                step2Layout.setVisibility(View.VISIBLE);
                                                Log.e("sub", "data=" + data);
                                                NFCDetailBean    bean = gson.fromJson(data, NFCDetailBean.class);
                                                // The card number sits in a nested object. If it is
                                                // missing, the exception is printed and the
                                                // remaining fields are still filled.
                                                try {
                                                    nfcIdText.setText(bean.getPpl_nfccard().getNfc_card_number());
                                                }catch (Exception e){
                                                    ThrowableExtension.printStackTrace(e);
                                                }

                                                nameText.setText(bean.getPpl_name());
                                                cardIdText.setText(bean.getPpl_IDnumber());

                                                try {
                                                    // The balance is converted with Double.valueOf and
                                                    // formatted, so "8" becomes "8.00"; any failure
                                                    // leaves the previous text unchanged.
                                                    moneyText.setText(moneyFormat.format(Double.valueOf(bean.getPpl_trans_summary().getBalance())));
                                                }catch (Exception e){

                                                }
                                            }

                                            @Override
                                            public void onError(int errorCode) {
                                                // Only code 111 gets a toast. On any other error the
                                                // screen stays on step1 and accepts another read.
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
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("NFCHandler", mHandler);

        return rootView;
    }

    private void bindViews() {
        backIcon = (ImageView) rootView.findViewById(R.id.iv_back);
        step1Layout = V.f(rootView,R.id.step1);
        step2Layout = V.f(rootView,R.id.step2);
        nfcIdText = V.f(rootView,R.id.nfc_id);
        nameText = V.f(rootView,R.id.name);
        cardIdText = V.f(rootView,R.id.card_id);
        moneyText = V.f(rootView, R.id.money);
        payMoneyText = V.f(rootView, R.id.pay_money);
        refreshButton = V.f(rootView, R.id.btn_refresh);
        confirmButton = V.f(rootView, R.id.btn_confrim);
        readyMoneyText = V.f(rootView, R.id.ready_money);
        payReasonText = V.f(rootView, R.id.pay_reason);

       startTimeLayout= V.f(rootView, R.id.ll_start_time);
        durationTimeLayout= V.f(rootView, R.id.ll_duration_time);
        startTimeText=V.f(rootView, R.id.tv_start_time);
        durationTimeText=V.f(rootView, R.id.tv_duration_time);
        refreshButton.setOnClickListener(clickListener);
        backIcon.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
    }

    private void payOrder(final ConfirmDialog dialog,String password) {
        // The loading indicator shown here is dismissed in both callbacks, so every reply path
        // must keep its dismiss call.
        LoadingHelper.show("");
        PayOrderInfo payParam=new PayOrderInfo();
        payParam.setOrderID(orderInfo.getId());
        // isChanged starts at 0 and the pay way is fixed at 3. The recorded audio, images and text
        // of the order travel with the payment.
        payParam.setPayWay(3);
        payParam.setNfcInternalID(nfcId);
        payParam.setIsChanged(0);
        payParam.setPassword(password);
        payParam.setOrder_audio_file(orderInfo.getOrder_audio_file());
        payParam.setOrder_images_file(orderInfo.getOrder_images_file());
        payParam.setOrder_text(orderInfo.getOrder_text());
        // When the order carries a non-empty change reason, the changed amount and reason are sent
        // and isChanged becomes 1, matching the row shown in initView.
        if (orderInfo.getChange_amount_reason() != null && !orderInfo.getChange_amount_reason().equals("")) {
            payParam.setChangedAmount(orderInfo.getChanged_amount());
            payParam.setChangedNote(orderInfo.getChange_amount_reason());
            payParam.setIsChanged(1);
        }

        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/payorder", "payInfo", payParam, new ResultCallback() {
            @Override
            public void processMessage(String data) {
                LoadingHelper.dismiss();
                // Sets a host-wide flag in the global map; nothing in this fragment reads it back.
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("finishPay","1");
                // The ISOLDAPP preference, defaulting to "0", picks which screen the back stack is
                // popped to: "1" pops to ServiceStaffFragment, anything else to
                // ContactMainFragment.
                if(PreferenceUtil.getInstance().getString("ISOLDAPP","0").equals("1")){
                    ((FragmentSwitcher) FragmentSwitcher.getInstance()).popUntilTag(ServiceStaffFragment.class.getName());
                }else{
                    ((FragmentSwitcher) FragmentSwitcher.getInstance()).popUntilTag(ContactMainFragment.class.getName());
                }
                // showMessageFragment is called only when ContactMainFragment is the current tag
                // after popping; the null check on the tag comes first.
                if(FragmentSwitcher.getInstance().currentTag!=null&&FragmentSwitcher.getInstance().currentTag.equals(ContactMainFragment.class.getName())){
                    ContactMainFragment mainFragment=((ContactMainFragment)FragmentSwitcher.getInstance().getFragmentByTag(ContactMainFragment.class.getName()));
                    mainFragment.showMessageFragment();
                }
                Toast.makeText(getOwner(), StringResolver.getString(R.string.nfc_tip4), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int errorCode) {
                LoadingHelper.dismiss();
                // Each listed code maps to its own toast; any other code falls through to
                // pay_fail_2.
                if (errorCode == 16) {
                    HostInterfaceManager.getHostApplicationItf()
                            .toast(StringResolver.getString(R.string.pay_fail_1));
                } else if (errorCode == 24) {
                    HostInterfaceManager.getHostApplicationItf()
                            .toast(StringResolver.getString(R.string.pay_fail_3));
                }else if(errorCode==151){
                    // For code 151, the order JSON and the card id are written back to the global
                    // map before PayPasswordFragment opens, which leaves the order under the same
                    // "OrdertoPay" key this screen reads in initView.
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("OrdertoPay", JsonUtils.objectToJson(orderInfo));
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("NFCID",nfcId);
                    FragmentSwitcher.getInstance().chgFragment(PayPasswordFragment.class.getName());
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.rsp_invalid_pwd));
                }else if(errorCode==141){
                    HostInterfaceManager.getHostApplicationItf().toast("nfc卡密码未设置");
                } else {
                    HostInterfaceManager.getHostApplicationItf()
                            .toast(StringResolver.getString(R.string.pay_fail_2));
                }
            }
        });
        // The dialog is dismissed as soon as the request is sent, not when the reply arrives.
        if(dialog!=null){
            dialog.dismiss();
        }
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
        return "ReadNFC";
    }


}

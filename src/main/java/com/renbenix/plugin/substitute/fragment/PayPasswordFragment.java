/*
 * Collects a payment password and submits payment for an order handed over through the host's
 * global map. initView reads "OrdertoPay" (order JSON) and "NFCID", removing each one so it is
 * used once. It then sets up the password box, whose finish listener calls submitPayment, and
 * opens the keyboard. submitPayment builds a PayOrderInfo and sends it to "/app/user/payorder". On
 * success it sets "finishPay" to "1" in the map and pops back to a screen chosen by the ISOLDAPP
 * preference. On error it either stays for another try or goes back.
 */
package com.renbenix.plugin.substitute.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.PayOrderInfo;
import com.renbenix.plugin.substitute.entity.OrderBasicInfoWeb;
import com.renbenix.util.JsonUtils;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.view.PayPwdEditText;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

public class PayPasswordFragment extends BaseFragment implements View.OnClickListener {

    private PayPwdEditText pwdEditText;
    private TextView titleView;
    private ImageView backIcon;

    /**
     * Stays "" when the map has no "NFCID", and is sent as-is as the NFC internal id.
     */
    private String nfcId = "";
    /**
     * Stays null when the map has no "OrdertoPay". submitPayment reads its fields, so that entry
     * must be present when this screen opens.
     */
    private OrderBasicInfoWeb order;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pay_for, container, false);

        titleView = (TextView) view.findViewById(R.id.tv_title);
        titleView.setText("支付");

        backIcon = (ImageView) view.findViewById(R.id.iv_back);
        backIcon.setOnClickListener(this);

        Object oj = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("OrdertoPay");
        Object oid = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("NFCID");

        // Each entry is removed right after it is read, so a later visit without new entries keeps
        // the defaults.
        if (oid != null) {
            nfcId = (String) oid;
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("NFCID");
        }

        if (oj != null) {
            order = JsonUtils.jsonToBean((String) oj, OrderBasicInfoWeb.class);
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("OrdertoPay");
        }

        pwdEditText = (PayPwdEditText) view.findViewById(R.id.ppe_pwd);
        pwdEditText.initStyle(-1, 6, 15, R.color.title_bg_list, R.color.black87, 30, R.drawable.edit_tv_bg);
        // The entered password is passed straight to submitPayment.
        pwdEditText.setOnTextFinishListener(new PayPwdEditText.TextFinishListener() {
            @Override
            public void onFinish(String str) {
                submitPayment(str);
            }
        });

        // Requests focus and shows the soft keyboard so the user can type at once.
        focusPwdInput();

        return view;
    }

    /**
     * 获取焦点，唤出键盘
     */
    private void focusPwdInput() {
        pwdEditText.setFocusable(true);
        pwdEditText.setFocusableInTouchMode(true);
        pwdEditText.requestFocus();

        // The owning context supplies the input method service.
        InputMethodManager inputManager = (InputMethodManager) getOwner()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(pwdEditText, 0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                FragmentSwitcher.getInstance().chgFragment("back");
                break;
        }
    }

    private void submitPayment(String pwd) {
        LoadingHelper.show("");
        PayOrderInfo orderInfo = new PayOrderInfo();
        orderInfo.setOrderID(order.getId());
        // The pay way is fixed at 3, and the NFC id and password go with it.
        orderInfo.setPayWay(3);
        orderInfo.setNfcInternalID(nfcId);
        orderInfo.setIsChanged(0);// 0表示未修改，1表示已修改
        orderInfo.setPassword(pwd);
        orderInfo.setOrder_audio_file(order.getOrder_audio_file());
        orderInfo.setOrder_images_file(order.getOrder_images_file());
        orderInfo.setOrder_text(order.getOrder_text());
        // A non-null, non-empty reason marks the amount as changed. For example, a reason of
        // "extra hour" sends the changed amount, the note and isChanged 1. A null or empty reason
        // keeps isChanged 0 and sends neither amount field.
        if (null != order.getChange_amount_reason()
                && !order.getChange_amount_reason().equals("")) {
            orderInfo.setChangedAmount(order.getChanged_amount());
            orderInfo.setChangedNote(order.getChange_amount_reason());
            orderInfo.setIsChanged(1);
        }

        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/payorder",
                "payInfo", orderInfo, new ResultCallback() {
                    @Override
                    public void processMessage(String s) {
                        LoadingHelper.dismiss();
                        // Leaves a "finishPay" flag in the global map for other screens to read.
                        HostInterfaceManager
                                .getHostApplicationItf().getGlobalMap().put(
                                "finishPay", "1");
                        // ISOLDAPP "1" pops back to ServiceStaffFragment. A missing value or any
                        // other value pops back to ContactMainFragment.
                        if (PreferenceUtil.getInstance().getString("ISOLDAPP", "0").equals("1")) {
                            ((FragmentSwitcher) FragmentSwitcher
                                    .getInstance())
                                    .popUntilTag(ServiceStaffFragment.class.getName());
                        } else {
                            ((FragmentSwitcher) FragmentSwitcher
                                    .getInstance())
                                    .popUntilTag(ContactMainFragment.class
                                            .getName());
                        }

                        // 显示消息列表
                        if (FragmentSwitcher.getInstance().currentTag != null &&
                                FragmentSwitcher.getInstance().currentTag.equals(ContactMainFragment.class.getName())) {
                            ContactMainFragment fg = (ContactMainFragment) FragmentSwitcher.getInstance()
                                    .getFragmentByTag(ContactMainFragment.class.getName());
                            fg.showMessageFragment();
                        }

                        Toast.makeText(getOwner(), StringResolver.getString(R.string.nfc_tip4), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(int errCode) {
                        // Code 151 clears the digits and stays for another try, and 141 shows a
                        // toast and stays. Codes 16, 24 and every other code leave the screen.
                        if (errCode == 16) {
                            HostInterfaceManager
                                    .getHostApplicationItf()
                                    .toast(StringResolver.getString(R.string.pay_fail_1));
                            FragmentSwitcher.getInstance().chgFragment("back");
                        } else if (errCode == 24) {
                            HostInterfaceManager
                                    .getHostApplicationItf()
                                    .toast(StringResolver.getString(R.string.pay_fail_3));
                            FragmentSwitcher.getInstance().chgFragment("back");
                        } else if (errCode == 151) {
                            HostInterfaceManager
                                    .getHostApplicationItf()
                                    .toast(StringResolver.getString(R.string.rsp_invalid_pwd));
                            pwdEditText.clearPassword();//清空密码，重新输入
                        } else if (errCode == 141) {
                            HostInterfaceManager
                                    .getHostApplicationItf()
                                    .toast("nfc卡密码未设置");
                        } else {
                            HostInterfaceManager
                                    .getHostApplicationItf()
                                    .toast(StringResolver.getString(R.string.pay_fail_2));
                            FragmentSwitcher.getInstance().chgFragment("back");
                        }
                        // Runs after every branch, including the ones that stay on this screen.
                        LoadingHelper.dismiss();
                    }
                });
    }

    @Override
    public String getRealName() {
        return "PayFor";
    }
}

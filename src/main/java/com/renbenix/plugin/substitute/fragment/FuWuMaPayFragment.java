/*
 * Lets the user pay an order after confirming an SMS verification code. initView fills the phone
 * field from the "userTel" argument and keeps the "orderID" argument. It also parses the host
 * global map entry "OrdertoPay" into orderInfo when that entry exists. Tapping the send button
 * runs requestVerifyCode, whose reply reaches VerifyCodeCallback; a successful reply stores
 * verifyCodeResult and starts a one-second countdown that keeps the send button locked. Tapping
 * submit validates the fields and calls payOrder, which posts the payment with the entered code.
 * On success it marks "finishPay" in the global map and unwinds the fragment stack.
 */
package com.renbenix.plugin.substitute.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.common.c2s.VerifyCodeResult;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.PayOrderInfo;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.FWMVerifyCode;
import com.renbenix.plugin.substitute.entity.OrderBasicInfoWeb;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Only the code field is registered with this TextWatcher, so the submit button state is
 * recomputed on code edits and not when the phone text is set.
 */
public class FuWuMaPayFragment  extends BaseFragment implements TextWatcher {
    TextView phoneInput;//手机号输入框
    EditText codeInput;//短信验证码输入框
    TextView sendCodeButton;//发送短信验证码按钮
    TextView submitButton;//完成按钮
    private Timer countdownTimer;
    /**
     * Null until a code request succeeds; submit refuses to pay while it is null, so a code must
     * be requested in this fragment instance before paying.
     */
    private VerifyCodeResult verifyCodeResult = null;

    /**
     * Seconds left before the send button unlocks; decremented once per tick in the countdown
     * handler and reset to 120 when it hits 0, so every countdown starts from 120.
     */
    private int countdownSeconds = 120;
    /**
     * Order id text from the "orderID" argument; it is parsed with Long.valueOf for both the code
     * request and the payment request.
     */
    private  String orderId;

    /**
     * Stays null when the host global map has no "OrdertoPay" entry.
     */
    private OrderBasicInfoWeb orderInfo;

    @Override
    public String getRealName() {
        return "FuWuMaPay";
    }




    /**
     * 请求下发短信验证码实时回调
     */
    ResultCallback VerifyCodeCallback = new ResultCallback() {
        @Override
        public void processMessage(String resDescribe) {
            // A reply that arrives after the fragment has finished is dropped, so the views of a
            // closed screen are not updated.
            if (FuWuMaPayFragment.this.isFinished()) {
                return;
            }
            VerifyCodeResult verifyCodeResult = (VerifyCodeResult) JsonUtils
                    .jsonToBean(resDescribe, VerifyCodeResult.class);

            // The qualified assignment is needed because the local variable shadows the field;
            // storing it is what later lets submit go on to payOrder.
            FuWuMaPayFragment.this.verifyCodeResult = verifyCodeResult;
            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.get_auth_code_success));
            sendCodeButton.setClickable(false);//防止多次点击
            sendCodeButton.setText(countdownSeconds + StringResolver.getString(R.string.seconds_end_get));//120秒倒计时
            sendCodeButton.setTextColor(Color.parseColor("#6631b153"));
            sendCodeButton.setBackgroundResource(R.drawable.btn_verify_bg_disable);
            // Handler() binds to the looper of the thread running this callback; the timer thread
            // only posts what=1 messages, so the decrement and the button text changes run on that
            // looper thread.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 1) {
                        countdownSeconds--;
                        sendCodeButton.setText(countdownSeconds + StringResolver.getString(R.string.seconds_end_get));//倒计时
                        // Example: starting at 120 with one tick per second, the first tick at 1 s
                        // shows 119 and the 120th tick at 120 s reaches 0. At 0 the timer is
                        // cancelled and the button is restored for a new request.
                        if (countdownSeconds == 0) {
                            countdownSeconds = 120;
                            countdownTimer.cancel();
                            countdownTimer = null;
                            sendCodeButton.setClickable(true);
                            sendCodeButton.setBackgroundResource(R.drawable.btn_verify_bg);
                            sendCodeButton.setText(StringResolver.getString(R.string.get_again));//重新获取验证码
                            sendCodeButton.setTextColor(Color.parseColor("#31b153"));
                        }
                    }
                }
            };
            // The first tick fires after 1000 ms and then every 1000 ms; each tick sends exactly
            // one message.
            countdownTimer = new Timer();
            countdownTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }, 1000, 1000);
        }

        // Codes 2, 14 and 4 get their own toasts and every other code gets the generic failure
        // toast. The send button, disabled by its click handler, is then unlocked so the user can
        // retry.
        @Override
        public void onError(int errorCode) {
            Log.d("sub","code:"+errorCode);
            if (errorCode == 2) {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.number_has_register));//已被注册
            } else if (errorCode == 14) {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.message_use_max_today));//请求超过当天使用上限
            } else if (errorCode == 4) {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.user_not_exist));//用户不存在
            } else {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.get_auth_fail_again));//获取验证码失败
            }
            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.get_auth_code_fail));
            sendCodeButton.setClickable(true);
            sendCodeButton.setBackgroundResource(R.drawable.btn_verify_bg);
            sendCodeButton.setText(StringResolver.getString(R.string.get_again));//重新获取验证码
            sendCodeButton.setTextColor(Color.parseColor("#31b153"));

        }
    };

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle arguments) {
        // Inflates the layout, wires the fields and buttons, reads the arguments and the pending
        // order, and returns the root view.
        View mView = inflater.inflate(R.layout.fragment_fwmpay, container, false);

        phoneInput = (TextView) CommonUtils.findViewById(mView, R.id.et_resetpwd_tel);
        codeInput = (EditText) CommonUtils.findViewById(mView, R.id.et_resetpwd_verifycode);
        codeInput.addTextChangedListener(this);

        submitButton = (TextView) mView.findViewById(R.id.tv_resetpwd_finish);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        sendCodeButton = (TextView) CommonUtils.findViewById(mView, R.id.tv_resetpwd_getverifycode);
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is locked before the request so repeated taps cannot send several
                // requests; onError or the end of the countdown unlocks it again.
                sendCodeButton.setClickable(false);//防止多次点击
                requestVerifyCode();
            }
        });
        // Reads the phone number and order id supplied by whoever opened this fragment.
        Bundle bundle = this.getArguments();
        String phoneNumber = bundle.getString("userTel");
        orderId =  bundle.getString("orderID");
        phoneInput.setText(phoneNumber);

        ((ImageView)mView.findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard before navigating back so it does not stay over the
                // previous screen.
                InputMethodManager inputMethodManager = (InputMethodManager) getOwner().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });


        TextView tv = (TextView) V.f(mView, R.id.tv_back);
        tv.setVisibility(View.VISIBLE);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        isInputFilled();
        // The entry is cast to String and parsed as JSON into orderInfo; without it, orderInfo
        // stays null.
        Object orderObj = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("OrdertoPay");


        if(orderObj != null)
        {
            orderInfo = JsonUtils.jsonToBean((String) orderObj,OrderBasicInfoWeb.class);

        }


        return mView;
    }


    /**
     * 提交数据
     */
    private void submit() {
        // validate
        String phone = phoneInput.getText().toString();
        // Checks run in the order phone, requested code, entered code. Each failure shows one
        // toast and returns, so only the first missing item is reported.
        if (TextUtils.isEmpty(phone)) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.telephone_number_cannot_null));
            return;
        }

        String verifycode = codeInput.getText().toString();
        // Only the presence of a successful code request is checked here; the stored result itself
        // is not sent.
        if (verifyCodeResult == null) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.get_auth_code_));//请获取验证码
            return;
        }
        if (TextUtils.isEmpty(verifycode)) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.auth_code_cannot_null));
            return;
        }


        payOrder();
    }
    /**
     * 请求下发短信验证码
     */
    private void requestVerifyCode() {
        String phone = phoneInput.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.telephone_number_cannot_null));
            return;
        }


        // The phone must pass CommonUtils.isCellPhone unless the "novalidphone" function is
        // enabled, in which case any non-empty text is accepted.
        if (!CommonUtils.isCellPhone(phoneInput.getText().toString()) && !CommonUtils.judgeFunction("novalidphone")) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.input_useful_telephone_number));
            return;
        }

         // 构造请求体
        FWMVerifyCode fwmVerifyCode = new FWMVerifyCode();
        // The request body carries the order id and phone and is sent under the key "encodeInfo";
        // the reply goes to VerifyCodeCallback.
        fwmVerifyCode.setOrderId(Long.valueOf(orderId));
        fwmVerifyCode.setPhoneNum(phone);
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/paymentvericoderequest","encodeInfo", fwmVerifyCode, VerifyCodeCallback);
    }

    /**
     * Builds a PayOrderInfo from the order id, the pending order's content, any amount change and
     * the typed code, then posts it to the pay endpoint under the key "payInfo".
     */
    private void payOrder() {
        //构造支付请求
        PayOrderInfo payOrderInfo = new PayOrderInfo();
        payOrderInfo.setOrderID(Long.valueOf(orderId));
        // The pay-way value 5 is fixed for every payment sent from this screen.
        payOrderInfo.setPayWay(5);
        // If orderInfo is null, the first getter throws; the catch prints it and the request
        // continues without the audio, image and text fields.
        try {
            payOrderInfo.setOrder_audio_file(orderInfo.getOrder_audio_file());
            payOrderInfo.setOrder_images_file(orderInfo.getOrder_images_file());
            payOrderInfo.setOrder_text(orderInfo.getOrder_text());
        } catch(Exception e){
            ThrowableExtension.printStackTrace(e);
        }

        // The change fields are sent only when a non-empty change reason exists. For example, a
        // reason of "" leaves IsChanged unset and the changed amount unsent.
        if (orderInfo != null && orderInfo.getChange_amount_reason()!= null && !orderInfo.getChange_amount_reason().equals("")) {
            payOrderInfo.setChangedAmount(orderInfo.getChanged_amount());
            payOrderInfo.setChangedNote(orderInfo.getChange_amount_reason());
            payOrderInfo.setIsChanged(1);
        }

        // The code is sent exactly as typed, with no trimming.
        payOrderInfo.setPaymentVeriCode(codeInput.getText().toString());
        Log.e("sub","orderID="+orderId);
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/payorder","payInfo", payOrderInfo, new ResultCallback() {


            @Override
            public void processMessage(String resDescribe) {
                LoadingHelper.hide();
                // Publishes "finishPay" = "1" in the host global map, then pops back to
                // ContactMainFragment, or to ServiceStaffFragment when the ISOLDAPP preference is
                // "1" (it defaults to "0").
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("finishPay","1");
                boolean isOldApp = PreferenceUtil.getInstance().getString("ISOLDAPP", "0").equals("1");
                if(isOldApp == false) {
                    ((FragmentSwitcher) FragmentSwitcher.getInstance()).popUntilTag(ContactMainFragment.class.getName());
                }
                else
                    ((FragmentSwitcher) FragmentSwitcher.getInstance()).popUntilTag(ServiceStaffFragment.class.getName());

                // The message view is opened only when the unwind actually landed on
                // ContactMainFragment.
                if (FragmentSwitcher.getInstance().currentTag != null

                        && FragmentSwitcher.getInstance().currentTag.equals(ContactMainFragment.class.getName())) {
                    ContactMainFragment contactMainFragment = (ContactMainFragment) FragmentSwitcher.getInstance().getFragmentByTag(ContactMainFragment.class.getName());

                    contactMainFragment.showMessageFragment();
                }




                Toast.makeText(getOwner(),StringResolver.getString(R.string.nfc_tip4),Toast.LENGTH_SHORT).show();

            }

            // Codes 16 and 24 have their own toasts and any other code gets the generic payment
            // failure toast; the loading indicator is hidden in every case.
            @Override
            public void onError(int errorCode) {
                //┗（▔皿▔）┓失败了
                LoadingHelper.hide();
                if (errorCode == 16) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.pay_fail_1));
                } else if (errorCode == 24) {

                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.pay_fail_3));
                }else {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.pay_fail_2));
                }

            }
        });



    }


   /**
    * Returns true only when both the phone and the code are non-empty; whitespace counts as
    * content.
    */
   private boolean isInputFilled() {
       if(phoneInput.getText().length() > 0 && codeInput.getText().length() > 0 )
            return true;
        else
            return false;
    }

    /**
     * Greys out and disables submit whenever either field is empty, and re-enables it in green
     * once both have text.
     */
    @Override
    public void afterTextChanged(Editable s) {
        //判断输入框是否全部输入
        if (isInputFilled()) {
            submitButton.setBackgroundColor(Color.parseColor("#31b153"));
            submitButton.setClickable(true);
        } else {
            submitButton.setBackgroundColor(Color.parseColor("#cccccc"));
            submitButton.setClickable(false);
        }
    }
    /**
     * Required by TextWatcher; all handling happens in afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {


    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}

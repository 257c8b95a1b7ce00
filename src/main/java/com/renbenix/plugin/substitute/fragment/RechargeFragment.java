/*
 * Runs a recharge screen in three steps. Tapping the name row fetches a list of people into a
 * bottom sheet, and tapping one stores it as selectedPeople. After that, a positive amount in
 * edMoney opens the payment sheet, midLayout. Confirming there sends the person's id and the
 * amount to "/app/user/alipaySign". The returned order string goes to the host method "payByZFB",
 * whose Handler reply either toasts success and navigates back or toasts failure. selectedPeople,
 * payType and peopleList are the state shared between these listeners, so a person must be picked
 * before the amount is checked.
 */
package com.renbenix.plugin.substitute.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renbenix.plugin.substitute.adapter.CommonAdapter;
import com.renbenix.plugin.substitute.adapter.ViewHolder;
import com.renbenix.plugin.substitute.common.L;
import com.renbenix.plugin.substitute.common.PeopleInfoApp;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.OnlinePaymentAppInfo;
import com.renbenix.plugin.substitute.entity.OnlinePaymentRecordInfo;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;

import java.util.ArrayList;
import java.util.List;

public class RechargeFragment extends BaseFragment {
    private LinearLayout llName;
    private TextView tvName;
    private EditText edMoney;
    private Button btnNext, btnOk, btnCancel;
    private FrameLayout midLayout, bottomLayout;
    private ImageView closeIcon;
    private RelativeLayout zfbLayout, wxLayout;
    private CheckBox zfbCheckBox, wxCheckBox;
    private ListView listView;

    private CommonAdapter<PeopleInfoApp> peopleAdapter;
    private List<PeopleInfoApp> peopleList = new ArrayList<>();

    /**
     * Only 0 leads to a payment call in the order reply handler. The wx row never changes this
     * value; only the zfb row writes it.
     */
    private int payType = 0;//支付方式 0支付宝
    /**
     * Stays null until a list item is tapped. btnNext refuses to continue while it is null, and
     * btnOk reads getId() from it to build the request.
     */
    private PeopleInfoApp selectedPeople = null;

    @Override
    public String getRealName() {
        return "Recharge";
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recharge, container, false);

        llName = (LinearLayout) view.findViewById(R.id.ll_name);
        tvName = (TextView) view.findViewById(R.id.tv_name);
        edMoney = (EditText) view.findViewById(R.id.ed_money);
        btnNext = (Button) view.findViewById(R.id.btn_next);
        btnOk = (Button) V.f(view, R.id.btn_ok);
        btnCancel = (Button) V.f(view, R.id.btn_cancel);
        midLayout = (FrameLayout) V.f(view, R.id.fl_mid_layout);
        bottomLayout = (FrameLayout) V.f(view, R.id.fl_btm_layout);
        closeIcon = (ImageView) V.f(view, R.id.iv_close);
        zfbLayout = (RelativeLayout) V.f(view, R.id.zfb_rl);
        wxLayout = (RelativeLayout) V.f(view, R.id.wx_rl);
        zfbCheckBox = (CheckBox) V.f(view, R.id.zfb_cb);
        wxCheckBox = (CheckBox) V.f(view, R.id.wx_cb);
        listView = (ListView) V.f(view, R.id.my_listview);

        // The filter replaces any other filters on the field and limits input to a non-negative
        // decimal with at most maxDecimals fraction digits.
        edMoney.setFilters(new InputFilter[]{new AmountInputFilter()});

        view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) getOwner().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(edMoney.getWindowToken(), 0);
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        view.findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) getOwner().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(edMoney.getWindowToken(), 0);
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        llName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap rebuilds the adapter, fetches the list again and re-registers the list
                // and cancel listeners.
                loadPeople();

                // The sheet is shown at once, before the reply arrives, so it may briefly show the
                // old or an empty list. An item tap or btnCancel hides it again.
                bottomLayout.setVisibility(View.VISIBLE);

            }
        });

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the payment sheet. Nothing is sent and the entered amount is kept.
                midLayout.setVisibility(View.GONE);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedPeople == null) {
                    HostInterfaceManager.getHostApplicationItf().toast("请您先选择要充值的老人~");
                } else {
                    // Empty text or a lone "." counts as "0", so Double.valueOf always gets a number here. The
                    // payment sheet (midLayout) opens only for amounts above zero, e.g. "0." or
                    // "0.00" is refused.
                    if (Double.valueOf((edMoney.getText().toString() != null && !edMoney.getText().toString().equals("") && !edMoney.getText().toString().equals(".") ) ? edMoney.getText().toString() : "0") > 0) {
                        ((InputMethodManager) getOwner().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(edMoney.getWindowToken(), 0);
                        midLayout.setVisibility(View.VISIBLE);

                    } else {
                        HostInterfaceManager.getHostApplicationItf().toast("请您输入您要充值的金额~");
                    }
                }
            }
        });

        zfbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard makes taps on the already chosen method do nothing. Otherwise it
                // selects zfb and unchecks wx.
                if (payType != 0) {
                    payType = 0;
                    zfbCheckBox.setChecked(true);
                    wxCheckBox.setChecked(false);
                }
            }
        });

        wxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a toast; payType and the checkboxes are left unchanged.
                HostInterfaceManager.getHostApplicationItf().toast("暂不支持微信支付！");
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading indicator is dismissed once the order reply or an error arrives,
                // or when the amount is refused.
                LoadingHelper.show("");
                midLayout.setVisibility(View.GONE);

                ResultCallback msgCallback = new ResultCallback() {
                    @Override
                    public void processMessage(String s) {
                        // The reply JSON is mapped to OnlinePaymentAppInfo, and its order string
                        // is what the host payment method receives.
                        OnlinePaymentAppInfo payInfo = JsonUtils.jsonToBean(s, OnlinePaymentAppInfo.class);

                        Log.e("sub", payInfo.getOrderString());
                        LoadingHelper.dismiss();

                        if (payType == 0){
                            //支付宝支付
                            HostInterfaceManager.getHostApplicationItf().hostMethod("payByZFB", payInfo.getOrderString(),
                                    new Handler(new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(Message msg) {
                                            // 11111 is handled as success (toast, then back to the
                                            // previous screen) and 22222 as failure; other codes
                                            // are ignored. Returning false leaves the message
                                            // unhandled for the Handler.
                                            if (msg.what == 11111) {
                                                HostInterfaceManager.getHostApplicationItf().toast("支付成功");
                                                FragmentSwitcher.getInstance().chgFragment("back");
                                            }else if (msg.what == 22222)
                                                HostInterfaceManager.getHostApplicationItf().toast("支付失败,请稍候重试~");

                                            return false;
                                        }
                                    }));
                        }

                    }

                    @Override
                    public void onError(int i) {
                        // A request error only logs the code, dismisses the loader and toasts; the
                        // payment sheet stays hidden.
                        L.e("error i=" + i);
                        LoadingHelper.dismiss();
                        HostInterfaceManager.getHostApplicationItf().toast("支付失败,请稍候重试~");
                    }
                };

                // The request body holds the chosen person's id and the amount. selectedPeople is
                // non-null here only because btnNext checked it before opening the sheet.
                OnlinePaymentRecordInfo parm = new OnlinePaymentRecordInfo();
                parm.setUser_id(selectedPeople.getId());

                // The amount is read again from the field at confirm time, with the same fallback
                // as btnNext. For example, "12.5" sends 12.5, while "" or "." becomes "0" and is
                // refused below.
                String per_money = "0";
                if (edMoney.getText().toString() != null && !edMoney.getText().toString().equals("") && !edMoney.getText().toString().equals(".") )
                    per_money = edMoney.getText().toString();
                if (Double.valueOf(per_money) > 0){
                    parm.setTrans_amount(Double.valueOf(per_money));
                    // The request is sent with the key "record"; the result comes back through
                    // msgCallback.
                    HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/alipaySign", "record", parm, msgCallback);
                }else{
                    // On the refused path the loader shown at the start of the click must be
                    // dismissed here, since no request is made.
                    LoadingHelper.dismiss();
                    HostInterfaceManager.getHostApplicationItf().toast("请您输入您要充值的金额~");
                }
            }
        });

        return view;
    }

    // 金额输入: 非负小数, 最多两位小数
    public class AmountInputFilter extends DigitsKeyListener {
        /**
         * The fraction-digit limit used by both decimal checks in filter.
         */
        private int maxDecimals = 2;

        public AmountInputFilter() {
            // DigitsKeyListener(sign=false, decimal=true) accepts only digits and a decimal point,
            // with no minus sign.
            super(false, true);
        }


        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The parent filter returns null when it accepts the input unchanged. Otherwise it
            // returns the cleaned text, which then replaces source and its range, so the checks
            // below see only allowed characters.
            CharSequence out = super.filter(source, start, end, dest, dstart, dend);
            if (out != null) {
                source = out;
                start = 0;
                end = out.length();
            }

            int len = end - start;
            // Nothing left to insert (a deletion, or everything stripped), so the result is passed
            // through untouched.
            if (len == 0) {
                return source;
            }

            //首字符
            if (source.toString().equals(".") && dstart == 0) {
                // A "." typed at the very start becomes "0.", so the field never begins with a
                // bare point.
                return "0.";
            }

            // When the field holds exactly "0", anything but "." is refused. For example, typing
            // "5" after "0" returns "" and the field cannot become "05".
            if (!source.toString().equals(".") && dest.toString().equals("0")) {
                return "";
            }

            int dlen = dest.length();
            // If a point already sits before the cursor, the insertion lands in the fraction. dlen
            // - (i + 1) counts the digits already after that point, and len adds the new ones. For
            // example, "3.4" plus "5" gives 2 - 1 + 1 = 2 and is kept, while "3.45" plus "6" gives
            // 3 and is refused.
            for (int i = 0; i < dstart; i++) {
                if (dest.charAt(i) == '.') {
                    return (dlen - (i + 1) + len > maxDecimals) ?
                            "" :
                            new SpannableStringBuilder(source, start, end);
                }
            }

            // If the inserted text brings a point, the characters that would follow it are those
            // after the replaced range (dlen - dend) plus those after the point in source. For
            // example, inserting "." into "1234" after the "1" gives 4 - 1 + 0 = 3 and is refused,
            // while "123" gives 2 and becomes "1.23". Only the first point is checked.
            for (int i = start; i < end; ++i) {
                if (source.charAt(i) == '.') {
                    if ((dlen - dend + (end - (i + 1))) > maxDecimals) {
                        return "";
                    } else {
                        break;
                    }
                }
            }

            // The accepted range is returned as a new builder over start to end, which may be a
            // subrange of the original source.
            return new SpannableStringBuilder(source, start, end);
        }
    }

    /**
     * Binds peopleList to the list view, requests the list from the server and wires the item tap
     * and cancel button for the selection sheet.
     */
    private void loadPeople(){
        peopleAdapter = new CommonAdapter<PeopleInfoApp>(getOwner(), peopleList, R.layout.item_old_men) {
            @Override
            public void convert(ViewHolder viewHolder, PeopleInfoApp item) {
                bindPeople(viewHolder, item);
            }

            // Each row shows only the person's name, in tv_oldname.
            public void bindPeople(ViewHolder holder, PeopleInfoApp item) {
                ((TextView)holder.getView(R.id.tv_oldname)).setText(item.getPpl_name());
            }
        };
        listView.setAdapter(peopleAdapter);

        ResultCallback callback = new ResultCallback() {
            @Override
            public void processMessage(String s) {
                Log.e("sub", "GET_PEOPLE_INFO_BY_QR_URL=" + s);

                // The list is cleared before adding, so repeated loads replace the entries instead
                // of appending. A null or empty reply leaves it empty.
                peopleList.clear();
                List<PeopleInfoApp> lst = new Gson().fromJson(s, new TypeToken<List<PeopleInfoApp>>() {
                }.getType());
                if (lst != null && lst.size() > 0) {
                    peopleList.addAll(lst);
                }

                peopleAdapter.setData(peopleList);
                peopleAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int i) {
                // Errors are only logged. processMessage is not reached, so the list keeps
                // whatever it held before.
                Log.e("sub", "GET_PEOPLE_INFO_BY_QR_URL onError=" + i);
            }
        };
        // The request uses an empty key and a null body; the reply is expected to be a JSON array
        // of PeopleInfoApp.
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getFriendPeopleList", "", null, callback);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter by position. It becomes selectedPeople, the
                // sheet closes and its name fills tvName.
                PeopleInfoApp peopleInfoApp = (PeopleInfoApp) parent.getItemAtPosition(position);
                selectedPeople = peopleInfoApp;
                bottomLayout.setVisibility(View.GONE);
                tvName.setText(selectedPeople.getPpl_name());
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomLayout.setVisibility(View.GONE);
            }
        });


    }
}

/*
 * Shows the details of one work order and lets staff act on it: call people linked to the order,
 * change the planned service time, start payment or service, edit the order, or mark it complete.
 * The order arrives as JSON in the fragment arguments; initView binds the views and then
 * loadOrderDetail parses that JSON and fills every field. The stored JSON string is read again by
 * the button handlers to rebuild the order. The order id and person id are passed on to later
 * screens through the host's global map. A list of callable users is fetched over the network and
 * shared with the call icon's click handler.
 */
package com.renbenix.plugin.substitute.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.UserInfo;
import com.renbenix.plugin.substitute.bluetooth2.ConfirmDialog;
import com.renbenix.plugin.substitute.bluetooth2.OrderCallDialog;
import com.renbenix.plugin.substitute.common.C2SMethod;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.OrderIdBean;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.LongCareItem;
import com.renbenix.plugin.substitute.entity.OrderBasicInfoWeb;
import com.renbenix.plugin.substitute.entity.OrderInfo;
import com.renbenix.plugin.substitute.entity.QueryOrderCurrentStatusParam;
import com.renbenix.plugin.substitute.entity.StaffUpdateOrderResult;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.view.widget.TimePickerDialog;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Status codes 1 to 4 and order types 3 and 4 control which views are shown and which screen the
 * pay buttons open. All view fields are assigned in initView before loadOrderDetail writes to
 * them.
 */
public class WorkOrderInfoFragment extends BaseFragment implements View.OnClickListener{
    private TextView serviceDateText;
    private TextView customerText;
    private TextView telText;
    private TextView addressText;
    private TextView levelText;
    private TextView createManText;
    private TextView orderDateText;
    private TextView orderPriceText;
    private TextView completeDateText;
    private TextView evaluateText;
    private TextView undoText;
    private TextView statusText;
    private TextView productCountText;
    private TextView productPriceText;
    private Button payButton;
    private Button btnPayOne;
    private RelativeLayout priceReasonLayout;
    private LinearLayout completeTimeLayout;
    private LinearLayout evaluateLayout;
    private LinearLayout undoLayout;
    private TextView priceText;
    private TextView changePriceReasonText;

    private EditText priceEdit,reasonEdit;
    private TextView orderPText;
    private RelativeLayout reasonLayout,reasonPriceLayout;

    /**
     * fullDateFormat reads server time strings with seconds, displayDateFormat turns them into the
     * month/day display form, and planDateFormat is the minute-precision form the time picker
     * uses. A plan time ending in "14:30:00" is shown with "14:30", and "14:30" is what the picker
     * receives.
     */
    SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("MM月dd日 HH:mm");
    SimpleDateFormat planDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    /**
     * Always prints two decimals: 5 becomes "5.00" and 0.5 becomes "0.50".
     */
    DecimalFormat priceFormat = new DecimalFormat("#0.00");

    private Button orderButton;
    private LinearLayout serviceLayout,modifyTimeLayout,startTimeLayout,durationTimeLayout;
    private TextView startDateText,durationDateText,serviceText,noteText;
    /**
     * Built once in initView. Its selection callback reads orderJson when the user picks a time,
     * so it always uses the order that was loaded.
     */
    TimePickerDialog timePicker;
    private OrderBasicInfoWeb orderInfo;
    /**
     * Holds the plan time in full-seconds form. It stays empty until loadOrderDetail sets it, and
     * while it is empty the modify-time click does nothing.
     */
    String planTime = "";
    private ImageView callIcon;
    private TextView titleText;
    /**
     * Set by hidePayButtons and checked in onDestroyView to decide whether the order list is
     * switched to its second tab.
     */
    private boolean priceChanged;
    private TextView goodsNameText;
    /**
     * Filled by the user-list request in loadOrderDetail and read by the call icon handler. It
     * starts empty, so tapping the icon before the response arrives does nothing.
     */
    private List<FriendInfo> friends = new ArrayList<>();
    /**
     * "1" means no order was passed. loadOrderDetail and the pay-button handler both skip their
     * work while it still holds this value.
     */
    String orderJson = "1";
    /**
     * Binds the views and wires the click handlers, then builds the time picker and fills the
     * views from the arguments. initTimePicker and loadOrderDetail run after every findViewById
     * call because both use the bound views.
     */
    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_work_order_info, container, false);

        serviceDateText = (TextView) view.findViewById(R.id.tv_info_service_date);
        customerText = (TextView) view.findViewById(R.id.tv_info_service_customer);
        telText = (TextView) view.findViewById(R.id.tv_info_tel);
        addressText = (TextView) view.findViewById(R.id.tv_info_service_adress);
        levelText = (TextView) view.findViewById(R.id.tv_info_order_level);
        createManText = (TextView) view.findViewById(R.id.tv_info_create_man);
        orderDateText = (TextView) view.findViewById(R.id.tv_info_order_date);
        orderPriceText = (TextView) view.findViewById(R.id.tv_info_order_price);
        completeDateText = (TextView) view.findViewById(R.id.tv_info_order_complete_date);
        evaluateText = (TextView) view.findViewById(R.id.tv_info_order_evaluate);
        undoText = (TextView) view.findViewById(R.id.tv_info_order_undo);
        orderNoText = (TextView) view.findViewById(R.id.tv_info_order_no);
        statusText = (TextView) view.findViewById(R.id.tv_info_status);
        payButton = (Button) view.findViewById(R.id.btn_info_order_pay_for);
        btnPayOne = (Button)view. findViewById(R.id.btn_info_order_pay_1);
        completeTimeLayout = (LinearLayout) view.findViewById(R.id.ll_info_order_complete_time);
        evaluateLayout = (LinearLayout) view.findViewById(R.id.ll_info_order_evaluate);
        undoLayout = (LinearLayout) view.findViewById(R.id.ll_info_order_undo);


        priceText = (TextView) view.findViewById(R.id.tv_price);
        productPriceText = (TextView) view.findViewById(R.id.tv_info_order_product_price);
        productCountText = (TextView) view.findViewById(R.id.tv_info_order_product_count);
        noteText = (TextView) view.findViewById(R.id.tv_info_order_note);
        changePriceReasonText =  (TextView) view.findViewById(R.id.tv_change_price_reason);
        priceReasonLayout = (RelativeLayout) view.findViewById(R.id.rl_price_reason);
        reasonLayout = (RelativeLayout) view.findViewById(R.id.rl_order_reason);
        reasonPriceLayout = (RelativeLayout) view.findViewById(R.id.rl_order_reason_price);
        orderPText = (TextView) view.findViewById(R.id.tv_order_p);
        priceEdit = (EditText) view.findViewById(R.id.et_info_order_price);
        reasonEdit = (EditText) view.findViewById(R.id.et_reason);
        orderButton = V.f(view, R.id.btn_gp_order);
        modifyTimeLayout = V.f(view, R.id.btn_modify_time);
        startTimeLayout = V.f(view, R.id.ll_info_order_start_time);
        durationTimeLayout = V.f(view, R.id.ll_info_order_duration_time);
        startDateText = V.f(view, R.id.tv_info_order_start_date);
        durationDateText = V.f(view, R.id.tv_info_order_duration_date);
        serviceLayout = V.f(view, R.id.ll_info_order_service);
        serviceText = V.f(view, R.id.tv_info_order_service);
        callIcon = V.f(view, R.id.iv_sphj);
        // Both pay buttons and the complete button go to onClick, which switches on the view id.
        payButton.setOnClickListener(this);
        btnPayOne.setOnClickListener(this);
        view.findViewById(R.id.btn_order_complete).setOnClickListener(this);
        // With more than one callable user a chooser dialog opens. With exactly one, the host
        // global map gets the "serivcecall" flag and the call starts for that user directly. With
        // none, nothing happens.
        callIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    Log.e("sub","callfriends="+friends.size());
                }catch(Exception e){
                    ThrowableExtension.printStackTrace(e);
                }
                if(friends != null && friends.size()>0){
                        if(friends.size()>1){
                            new OrderCallDialog(getOwner(),friends).show();
                        } else {
                            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("serivcecall", "true");
                            CommonUtils.startCallFragment(friends.get(0));
                        }
                }
            }
        });
        view.findViewById(R.id.iv_back).setOnClickListener(this);
        titleText = (TextView) view.findViewById(R.id.tv_title);
        goodsNameText = V.f(view, R.id.tv_goods_name);
        titleText.setText(StringResolver.getString(R.string.workorder_info));

        // Reset each time the view is built, so an earlier hidePayButtons call does not carry over
        // to a new view.
        priceChanged = false;
        initTimePicker();
        // Opens the picker at the current plan time, converted from the full-seconds form to the
        // picker's minute form. A parse failure is caught and the picker does not open.
        modifyTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if(!planTime.equals(""))
                        timePicker.show(planDateFormat.format(fullDateFormat.parse(planTime)));
                }catch(Exception e){
                    ThrowableExtension.printStackTrace(e);
                }
            }
        });
        // Parses orderJson again to get the id and person id. If no order was passed, orderJson is
        // still "1" and parsing it as an order object may throw inside this click.
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // RevisedWorkOrderFragment is switched to without a bundle. The order id and person id
                // reach it through the host's global map.
                bundle.putString("OrderBasicInfoWeb",orderJson);
                OrderBasicInfoWeb queryOrder=JsonUtils.jsonToBean(orderJson,OrderBasicInfoWeb.class);
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("nurseOrderId",queryOrder.getId());
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("peopId",queryOrder.getPpl_id());
                FragmentSwitcher.getInstance().chgFragment(RevisedWorkOrderFragment.class.getName());

            }
        });
        // Must run after initTimePicker and after the views are bound, because it sets planTime
        // and orderJson, which those handlers read.
        loadOrderDetail();
        // ACTION_CALL dials the number shown in telText directly instead of opening the dialer,
        // which on Android needs the CALL_PHONE permission to succeed.
        telText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telText.getText().toString().trim()));
                startActivity(mIntent);

            }
        });
        return view;
    }
    /**
     * Sets up the date-and-time picker. Its lower bound is now and its upper bound is the same
     * moment one year later. A chosen time is sent to the server as the order's new plan time.
     */
    private void initTimePicker() {
        Date date = new Date();

        // The year is the text before the first dash of the "yyyy-MM-dd HH:mm" string.
        String dateStr = planDateFormat.format(date);
        int year= Integer.valueOf(dateStr.split("-")[0]);

        // The end bound is built by replacing the year digits in dateStr with year + 1, so year N
        // becomes N+1 and the rest of the string stays the same.
        timePicker = new TimePickerDialog(getOwner(), new TimePickerDialog.OnTimeSelectedListener()
        {
            @Override
            public void onTimeSelected(final String time)
            {
                OrderInfo orderInfo = new OrderInfo();
                Bundle bundle = new Bundle();
                bundle.putString("OrderBasicInfoWeb",orderJson);
                OrderBasicInfoWeb orderBasicInfoWeb=JsonUtils.jsonToBean(orderJson,OrderBasicInfoWeb.class);
                orderInfo.setOrder_id(String.valueOf(orderBasicInfoWeb.getId()));
                // The picker returns minute precision, so ":00" is appended to match the
                // full-seconds format the server uses.
                orderInfo.setService_plan_time(time + ":00");
                HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/updateorder", "encodeInfo", orderInfo, new ResultCallback() {

                    @Override
                    public void processMessage(String s) {
                        HostInterfaceManager.getHostApplicationItf().toast("修改服务时间成功");
                        try{
                            // The display and planTime change only after the server confirms. On
                            // failure, onError shows a toast and the old time stays, so reopening
                            // the picker presets the time actually saved.
                            serviceDateText.setText(displayDateFormat.format(planDateFormat.parse(time)));
                            planTime = time + ":00";
                        }catch(ParseException e){}

                    }

                    @Override
                    public void onError(int i) {
                        HostInterfaceManager.getHostApplicationItf().toast("修改服务时间失败~");
                    }
                });


            }
        },dateStr, dateStr.replace(""+year,""+(year+1)));
        // Both the date part and the time part of the picker are enabled, so one selection sets
        // date and time together.
        timePicker.setShowDate(true);
        timePicker.setShowTime(true);
    }

    //加载详情
    private void loadOrderDetail() {
        // Does nothing when there are no arguments or the "OrderBasicInfoWeb" argument is missing,
        // which leaves orderJson as "1". Otherwise it parses the order, starts the user-list
        // request, and fills every view. Everything runs inside one try block, so an exception
        // partway leaves the later views unfilled.
        Bundle bundle = getArguments();
        if(bundle != null) {
            try{
                // The "1" default matches the field's initial value, so a missing argument is
                // treated the same as no order.
                orderJson=bundle.getString("OrderBasicInfoWeb", "1");
            }catch(Exception e){
                ThrowableExtension.printStackTrace(e);
            }
            if(!orderJson.equals("1")){
                try {
                    // Kept in the orderInfo field because the complete button's confirm handler
                    // reads its id later.
                    orderInfo=JsonUtils.jsonToBean(orderJson,OrderBasicInfoWeb.class);
                    OrderIdBean param = new OrderIdBean();
                    param.setOrder_id("" + orderInfo.getId());
                    // Runs asynchronously. The views below are filled without waiting, and the
                    // call icon's visibility is set only when the response arrives.
                    HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getuserlistbyorderno","order",param, new ResultCallback() {
                        @Override
                        public void processMessage(String s) {
                            Log.e("sub","s="+s);
                            Type orderlistType = new TypeToken<List<UserInfo>>(){}.getType();
                            // The response is parsed as a JSON array of users. A null or empty
                            // list hides the call icon.
                            List<UserInfo> userinfos = new Gson().fromJson(s,orderlistType);
                            if(friends == null) {
                                friends = new ArrayList<FriendInfo>();
                            }
                            // Cleared before refilling so a repeated load does not duplicate
                            // entries.
                            friends.clear();
                            if(userinfos == null || userinfos.size() == 0){
                                callIcon.setVisibility(View.GONE);
                            }else {
                                for(UserInfo uinfo:userinfos){
                                    // Users with no topic_tome are skipped, so the icon is shown
                                    // only if at least one user has a non-empty topic.
                                    if(uinfo.getTopic_tome() == null || uinfo.getTopic_tome().equals("")){
                                        continue;
                                    } else {
                                        FriendInfo finfo = new FriendInfo();
                                        finfo.setFriend_id(uinfo.getId());
                                        finfo.setUser_name(uinfo.getUser_name());
                                        finfo.setDevice_serial_num(uinfo.getDevice_serial_num());
                                        finfo.setTopic_tome(uinfo.getTopic_tome());
                                        finfo.setUser_online(uinfo.getUser_online());
                                        friends.add(finfo);
                                    }
                                }
                                // The icon is shown only when at least one user survived the topic
                                // filter. For example, three users with only one topic set give
                                // one friend, and tapping the icon then calls that friend
                                // directly.
                                if(friends.size() == 0) {
                                    callIcon.setVisibility(View.GONE);
                                } else {
                                    callIcon.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        @Override
                        public void onError(int i) {
                            Log.e("sub","GET_USER_INFO_LIST_BY_ORDER_NO_URL ERROR="+i);
                        }
                    });
                    // The order number is set before the status-specific block, so it appears even
                    // if that block throws.
                    orderNoText.setText(nullToEmpty(orderInfo.getOrder_no()));

                    // Only dispatched orders (status 2) make the price label clickable. Its click
                    // toggles the price-change reason fields in onClick.
                    if (orderInfo.getOrder_status() == 2){
                        orderPText.setOnClickListener(this);
                    }

                    // Defaults for an open order: the edit button and modify-time row are shown
                    // and the long-care-only rows are hidden. Statuses 3 and 4 override these
                    // below.
                    orderButton.setVisibility(View.VISIBLE);
                    modifyTimeLayout.setVisibility(View.VISIBLE);
                    startTimeLayout.setVisibility(View.GONE);
                    durationTimeLayout.setVisibility(View.GONE);
                    serviceLayout.setVisibility(View.GONE);
                    try {
                        // 1 is not dispatched, 2 dispatched (shown in red), 3 completed, and 4
                        // revoked. Any other code keeps the defaults and the existing status text.
                        switch (orderInfo.getOrder_status()) {
                            case 1:
                                statusText.setText("未派单");
                                break;
                            case 2:
                                statusText.setText("已派单");
                                statusText.setTextColor(getResources().getColor(R.color.red));
                                serviceDateText.setTextColor(getResources().getColor(R.color.red));

                                break;
                            case 3:
                                statusText.setText("已完成");

                                statusText.setTextColor(getResources().getColor(R.color.black54));
                                payButton.setVisibility(View.GONE);
                                btnPayOne.setVisibility(View.GONE);

                                serviceDateText.setTextColor(getResources().getColor(R.color.black54));
                                // The price-change row appears only on completed orders that have
                                // a change reason. A null changed amount is shown as "0".
                                if (!TextUtils.isEmpty(orderInfo.getChange_amount_reason())) {
                                    priceReasonLayout.setVisibility(View.VISIBLE);
                                    priceText.setText(orderInfo.getChanged_amount() == null ? "0" : "" + orderInfo.getChanged_amount());
                                    changePriceReasonText.setText(orderInfo.getChange_amount_reason());
                                }
                                orderButton.setVisibility(View.GONE);

                                modifyTimeLayout.setVisibility(View.GONE);
                                // Type 4 orders also show the service start time, the effective
                                // duration in hours, and the service item names joined by commas.
                                // For items A, B and C the text is "A,B,C".
                                if (orderInfo.getOrder_type() == 4) {
                                    startTimeLayout.setVisibility(View.VISIBLE);
                                    durationTimeLayout.setVisibility(View.VISIBLE);
                                    serviceLayout.setVisibility(View.VISIBLE);
                                    try {
                                        startDateText.setText(displayDateFormat.format(fullDateFormat.parse(nullToEmpty(nullToEmpty(orderInfo.getService_start_time_str())))));
                                    } catch (ParseException e) {}
                                    durationDateText.setText(orderInfo.getEffective_service_duration() + "小时");
                                    String serStr = "";
                                    // Each item is cast to LongCareItem. A null item list or an
                                    // item of another type throws here, and the outer catch then
                                    // skips the remaining steps of this case.
                                    for (int i = 0; i < orderInfo.getItemList().size(); i++) {
                                        if (i == 0) {
                                            serStr += ((LongCareItem) orderInfo.getItemList().get(i)).getItem_name();
                                        } else {
                                            serStr = serStr + "," + ((LongCareItem) orderInfo.getItemList().get(i)).getItem_name();
                                        }
                                    }
                                    serviceText.setText(serStr);
                                }
                                break;
                            case 4:
                                statusText.setText("已撤销");

                                statusText.setTextColor(getResources().getColor(R.color.black54));
                                payButton.setVisibility(View.GONE);
                                btnPayOne.setVisibility(View.GONE);

                                serviceDateText.setTextColor(getResources().getColor(R.color.black54));
                                orderButton.setVisibility(View.GONE);

                                modifyTimeLayout.setVisibility(View.GONE);
                                break;
                        }
                    }catch(Exception e){
                        ThrowableExtension.printStackTrace(e);
                    }

                    // Repeats the status branching for the completion, evaluation and revoke rows.
                    // For statuses 1 and other codes these rows keep their layout defaults.
                    if (orderInfo.getOrder_status() == 2) {
                        completeTimeLayout.setVisibility(View.GONE);
                        evaluateLayout.setVisibility(View.GONE);
                        undoLayout.setVisibility(View.GONE);
                        //如果是已完成
                    } else if (orderInfo.getOrder_status() == 3) {
                        completeTimeLayout.setVisibility(View.VISIBLE);
                        evaluateLayout.setVisibility(View.VISIBLE);
                        undoLayout.setVisibility(View.GONE);
                    } else if (orderInfo.getOrder_status() == 4) {
                        completeTimeLayout.setVisibility(View.GONE);
                        evaluateLayout.setVisibility(View.GONE);
                        undoLayout.setVisibility(View.VISIBLE);
                    }
                    goodsNameText.setText(nullToEmpty(orderInfo.getProduct_name()));
                    try{
                        // planTime is stored even when parsing fails, so the modify-time picker
                        // sees the same value the display used.
                        planTime = nullToEmpty(orderInfo.getService_plan_time_str());
                        serviceDateText.setText(displayDateFormat.format(fullDateFormat.parse(nullToEmpty(orderInfo.getService_plan_time_str()))));
                    }catch(ParseException e){}
                    customerText.setText(nullToEmpty(orderInfo.getPpl_name()));
                    telText.setText(nullToEmpty(orderInfo.getContact_phone()));
                    // The address parts are joined with no separator, and null parts are skipped.
                    // l1 "X", a null l2 and l3 "Y" give "XY".
                    String add1 = orderInfo.getPpl_address_l1() == null ? "" : orderInfo.getPpl_address_l1();
                    add1 = add1 + (orderInfo.getPpl_address_l2() == null ? "" : orderInfo.getPpl_address_l2());
                    add1 = add1 + (orderInfo.getPpl_address_l3() == null ? "" : orderInfo.getPpl_address_l3());
                    add1 = add1 + (orderInfo.getDistribution_street() == null ? "" : orderInfo.getDistribution_street());
                    add1 = add1 + (orderInfo.getDistribution_community() == null ? "" : orderInfo.getDistribution_community());
                    add1 = add1 + (orderInfo.getDistribution_address() == null ? "" : orderInfo.getDistribution_address());
                    addressText.setText(add1);

                    try{
                        // A parse failure here is swallowed, so the level view keeps its layout
                        // text.
                        showOrderLevel(orderInfo.getOrder_level());
                    }catch(Exception e){}

                    try{
                        createManText.setText(nullToEmpty(orderInfo.getCreate_operator_name()));
                    }catch(Exception e){}

                    try{
                        productCountText.setText(nullToEmpty(String.valueOf(orderInfo.getProduct_num())));
                    }catch(Exception e){}

                    // A null product price leaves the field blank, while 5 shows as "¥5.00".
                    Double price = orderInfo.getProduct_price();
                    productPriceText.setText(price != null ? "¥" + priceFormat.format(price):"");
                    try{
                        orderDateText.setText(displayDateFormat.format(fullDateFormat.parse(nullToEmpty(orderInfo.getCreate_time_str()))));
                    }catch(ParseException e){
                        ThrowableExtension.printStackTrace(e);
                    }
                    // Unlike the product price, the "¥" sign is always shown, so a null amount
                    // displays only the sign.
                    orderPriceText.setText("¥" + (orderInfo.getAmount() == null ? "" : "" + (priceFormat.format(orderInfo.getAmount()))));
                    try{
                        completeDateText.setText(displayDateFormat.format(fullDateFormat.parse(nullToEmpty(nullToEmpty(orderInfo.getService_completion_time_str())))));
                    }catch(ParseException e){}
                    noteText.setText(nullToEmpty(orderInfo.getOrder_note()));
                    // 1, 2 and 3 map to good, neutral and poor ratings. Other values leave
                    // evaluateText unchanged.
                    if (orderInfo.getService_evaluation() != null) {
                        switch (orderInfo.getService_evaluation()) {
                            case 1:
                                evaluateText.setText("好评");
                                break;
                            case 2:
                                evaluateText.setText("中评");
                                break;
                            case 3:
                                evaluateText.setText("差评");
                                break;
                        }
                    }
                    undoText.setText(nullToEmpty(orderInfo.getUndo_reason()));
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }

    @Override
    public void onShow(){
        super.onShow();
    }

    /**
     * Marks the price as changed and hides both pay buttons. The flag is what onDestroyView acts
     * on, and the argument is not used here.
     */
    public void hidePayButtons(String info){
        priceChanged = true;
        payButton.setVisibility(View.GONE);
        btnPayOne.setVisibility(View.GONE);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // When this view closes and the order list is now the current screen, a changed price
        // switches that list to tab index 1. The cast assumes the fragment under that tag is a
        // WorkOrderFragment.
        if(priceChanged && (FragmentSwitcher.getInstance().currentTag.equals(WorkOrderFragment.class.getName()))){
            ((WorkOrderFragment)FragmentSwitcher.getInstance().getFragmentByTag(WorkOrderFragment.class.getName())).switchTab(1);
        }
    }

    /**
     * Level 1 shows the normal-level string in the muted color. Every other value shows the urgent
     * string in red. The span covers the whole text.
     */
    private void showOrderLevel(int levelNum) {
        StringBuilder levelText = new StringBuilder();
        ForegroundColorSpan colorSpan = null;
        if(levelNum == 1){
            colorSpan =
                    new ForegroundColorSpan(getOwner().getResources().getColor(R.color.black54));
            levelText.append(StringResolver.getString(R.string.comment));
        } else {
            colorSpan =
                    new ForegroundColorSpan(getOwner().getResources().getColor(R.color.level_red));
            levelText.append(StringResolver.getString(R.string.urgent));
        }


        String sticker = levelText.toString();
        SpannableStringBuilder spannBuilder = new SpannableStringBuilder(sticker);
        spannBuilder.setSpan(
                colorSpan,
                0,
                sticker.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // this.levelText is the TextView field. The plain name levelText here refers to the local
        // StringBuilder with the same name.
        this.levelText.setText(spannBuilder);
    }

    /**
     * Handles back, both pay buttons, the price-label toggle, and completion. After any click the
     * keyboard is hidden for the clicked view's window.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                FragmentSwitcher.getInstance().chgFragment("back");
                break;
            case R.id.btn_info_order_pay_1:
            case R.id.btn_info_order_pay_for:
                // Does nothing when no order was passed. Otherwise it routes by order type: type 3
                // opens payment, type 4 asks the server whether service has started, and any other
                // type opens service execution directly.
                if(!orderJson.equals("1")){
                    Bundle bundle = new Bundle();
                    bundle.putString("OrderBasicInfoWeb",orderJson);
                    OrderBasicInfoWeb queryOrder=JsonUtils.jsonToBean(orderJson,OrderBasicInfoWeb.class);
                    // The payment screen receives the order JSON in the bundle and the id, person
                    // id and name through the host global map.
                    if (queryOrder.getOrder_type() == 3) {
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("nurseOrderId", queryOrder.getId());
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("peopId", queryOrder.getPpl_id());
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("peopName", queryOrder.getPpl_name());
                        FragmentSwitcher.getInstance().chgFragment(PayFragment.class.getName(), bundle);
                    } else if (queryOrder.getOrder_type() == 4) {
                        QueryOrderCurrentStatusParam param = new QueryOrderCurrentStatusParam();
                        param.setId(queryOrder.getId());
                        // The reply is parsed and decides the route: a non-empty service start
                        // time means service is under way. A request error leaves the user on this
                        // screen.
                        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/queryeordercurrentstatus", "encodeInfo", param, new ResultCallback() {
                            @Override
                            public void processMessage(String s) {
                                Log.e("sub", "SERVICE_STAFF_QUERY_ORDER_CURRENT_STATUS_URL=" + s);
                                StaffUpdateOrderResult result = new Gson().fromJson(s, StaffUpdateOrderResult.class);
                                // A started service opens the execution screen with both the order
                                // JSON and the raw status reply. Otherwise the project selection
                                // screen opens with only the order JSON.
                                if (s != null && !TextUtils.isEmpty(result.getService_start_time()))
                                {
                                    bundle.putString("StaffUpdateOrderResult", s);
                                    FragmentSwitcher.getInstance().chgFragment(ExecuteOrderFragment.class.getName(), bundle);

                                } else {
                                    FragmentSwitcher.getInstance().chgFragment(OldMenProjectSelectFragment.class.getName(), bundle);
                                }
                            }

                            @Override
                            public void onError(int i) {

                            }
                        });
                    } else {
                        // Types other than 3 and 4 skip the status check and go straight to
                        // execution.
                        FragmentSwitcher.getInstance().chgFragment(ExecuteOrderFragment.class.getName(), bundle);
                    }
                }
                break;
            case R.id.tv_order_p:
                // Each tap shows or hides both reason rows, with btnPayOne set to the opposite
                // state, so a tap while they are hidden shows them and hides btnPayOne. A
                // visibility other than GONE or VISIBLE, such as INVISIBLE, matches neither
                // branch.
                if (reasonLayout.getVisibility() == View.GONE) {
                    reasonPriceLayout.setVisibility(View.VISIBLE);
                    reasonLayout.setVisibility(View.VISIBLE);
                    btnPayOne.setVisibility(View.GONE);
                } else if (reasonLayout.getVisibility() == View.VISIBLE) {
                    reasonPriceLayout.setVisibility(View.GONE);
                    reasonLayout.setVisibility(View.GONE);
                    btnPayOne.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_order_complete:
                // Completion only goes out after the user confirms. Cancel just closes the dialog.
                ConfirmDialog confirmDialog = new ConfirmDialog(getOwner());
                confirmDialog.setOnConfirmListener(new ConfirmDialog.OnConfirmListener() {
                    @Override
                    public void onCancel() {
                        confirmDialog.dismiss();
                    }

                    @Override
                    public void onConfirm() {
                        // Sends the order id as a string to the complete-order path with an empty
                        // third argument. The dialog is dismissed right away, without waiting for
                        // a result.
                        C2SMethod.operateOrder(orderInfo.getId()+"","/app/user/completeorder","");
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.show();
                break;
        }
        //关闭键盘
        hideKeyboard(v);
    }
    /**
     * TextUtils.isEmpty is true for both null and "", so the result is never null and any other
     * string is returned as is.
     */
    private String nullToEmpty(String input) {
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        return input;
    }
    //隐藏软键盘
    private void hideKeyboard(View v) {
        // Asks the system input method service to close the soft keyboard for the clicked view's
        // window. Flag 0 means no extra conditions.
        InputMethodManager imm = (InputMethodManager) getOwner()
                .getSystemService(getOwner().INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Assigned in initView along with the other views.
     */
    private TextView orderNoText;

    /**
     * Fixed name this fragment reports to BaseFragment.
     */
    @Override
    public String getRealName()
    {
        return "WorkOrderInfo";
    }

}

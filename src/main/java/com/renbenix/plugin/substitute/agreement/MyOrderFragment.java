/*
 * Lists the signed-in user's orders fetched through the host network interface and lets the user
 * act on each one. loadOrders runs on every onResume, parses the JSON reply with Gson into
 * OrderBasicInfoWeb objects and hands the new list to the adapter. For each row, the adapter's
 * convert step sets the state text, the colour and the after-sale items from the order's status,
 * refund and complaint fields. Tapping a row passes the order to the detail screen through the
 * host's global map, and row buttons open OrderH5Fragment or an evaluation dialog. In device start
 * mode with the tvdev function, the on-screen back controls are hidden and the 0 key in onKeyDown
 * goes back.
 */
package com.renbenix.plugin.substitute.agreement;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renbenix.plugin.substitute.adapter.CommonAdapter;
import com.renbenix.plugin.substitute.adapter.ViewHolder;
import com.renbenix.plugin.substitute.bluetooth2.OrderEvaluateDialog;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.OrderBasicInfoWeb;
import com.renbenix.plugin.substitute.fragment.OrderH5Fragment;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的订单
 */
public class MyOrderFragment extends BaseFragment {

    private ImageView backButton;
    private LinearLayout emptyView;
    private View rootView;
    private CommonAdapter<OrderBasicInfoWeb> adapter;
    /**
     * Starts empty so the adapter has a list before the first reply arrives; loadOrders later
     * replaces this field with a new list, which is why it also calls adapter.setData.
     */
    private List<OrderBasicInfoWeb> orders = new ArrayList<OrderBasicInfoWeb>();
    private ListView listView;
    /**
     * Always two decimals and at least one integer digit: 5 becomes "5.00" and 12.3 becomes
     * "12.30".
     */
    DecimalFormat priceFormat = new DecimalFormat("#0.00");

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_my_order, container, false);
        backButton = (ImageView) V.f(rootView, R.id.iv_back);
        emptyView = (LinearLayout) V.f(rootView, R.id.lv_noorder);
        listView =  (ListView) V.f(rootView, R.id.my_listview);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        TextView tv_back = (TextView) V.f(rootView, R.id.tv_back);
        tv_back.setVisibility(View.VISIBLE);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        // Both on-screen back controls vanish only when the start mode is "obtenix.device" and the
        // tvdev function is on; the 0 key in onKeyDown still navigates back.
        if(PluginCommon.start_mode.equals("obtenix.device")&&CommonUtils.judgeFunction("tvdev")){
            backButton.setVisibility(View.GONE);
            tv_back.setVisibility(View.GONE);
        }
        // Stores an empty string under the current user's id as the preference key each time the
        // view is built.
        PreferenceUtil.getInstance().setString(""+HostInterfaceManager.getHostApplicationItf().get_me().getId(),"");
        adapter = new CommonAdapter<OrderBasicInfoWeb>(getOwner(), orders, R.layout.item_list_myorder) {
            @Override
            public void convert(ViewHolder holder, OrderBasicInfoWeb order) {
               bindOrder(holder, order);
            }

            public void bindOrder(ViewHolder holder, final OrderBasicInfoWeb order) {
                holder.setText(R.id.tv_name, order.getOrder_no());
                // A null amount leaves just the currency sign; any other amount goes through
                // priceFormat, so 8.5 shows as "¥8.50".
                holder.setText(R.id.tv_price, "¥"+(order.getAmount() == null ? "" : priceFormat.format(order.getAmount())));

                final TextView stateTextView = (TextView) holder.getView(R.id.tv_state);
                LinearLayout tuikuan_layout = (LinearLayout) holder.getView(R.id.tuikuan_layout);
                LinearLayout tousu_layout = (LinearLayout) holder.getView(R.id.tousu_layout);
                LinearLayout pingjia_layout = (LinearLayout) holder.getView(R.id.pingjia_layout);
                TextView tv_tk = (TextView) holder.getView(R.id.tv_tk);
                TextView tv_tk_state = (TextView) holder.getView(R.id.tv_tk_state);
                TextView tv_ts = (TextView) holder.getView(R.id.tv_ts);
                TextView tv_yts = (TextView) holder.getView(R.id.tv_yts);

                // Statuses 1, 2 and 4 only set the state text and colour and hide the separator
                // and the bottom bar; only status 3 shows the bottom bar and works out which
                // after-sale items appear. Any other status value matches no case and changes none
                // of these views.
                switch (order.getOrder_status()) {
                    case 1:
                        stateTextView.setText(StringResolver.getString(R.string.receive_no_order));
                        stateTextView.setTextColor(getOwner().getResources().getColor(R.color.level_red));

                        holder.getView(R.id.line_layout).setVisibility(View.GONE);
                        holder.getView(R.id.btm_layout).setVisibility(View.GONE);

                        break;
                    case 2:
                        stateTextView.setText(StringResolver.getString(R.string.receive_order));
                        stateTextView.setTextColor(getOwner().getResources().getColor(R.color.green));

                        holder.getView(R.id.line_layout).setVisibility(View.GONE);
                        holder.getView(R.id.btm_layout).setVisibility(View.GONE);

                        break;
                    case 3:
                        stateTextView.setText(StringResolver.getString(R.string.complete));
                        stateTextView.setTextColor(Color.parseColor("#222222"));

                        holder.getView(R.id.line_layout).setVisibility(View.VISIBLE);
                        holder.getView(R.id.btm_layout).setVisibility(View.VISIBLE);
                        // A null or zero service_evaluation counts as not yet evaluated, so tv_pj
                        // is shown; any other value shows tv_ypj instead.
                        if(order.getService_evaluation()!=null && order.getService_evaluation()!=0){
                            holder.getView(R.id.tv_pj).setVisibility(View.GONE);
                            holder.getView(R.id.tv_ypj).setVisibility(View.VISIBLE);
                        }else{
                            holder.getView(R.id.tv_pj).setVisibility(View.VISIBLE);
                            holder.getView(R.id.tv_ypj).setVisibility(View.GONE);
                        }

                        tuikuan_layout.setVisibility(View.VISIBLE);
                        // There is no refund yet when refund_id is null or not positive, and then
                        // tv_tk is shown unless afterSaleServiceExpired is true. With a refund,
                        // for example refund_id 5 and refund_status 2, tv_tk is hidden and
                        // tv_tk_state shows the tuikuan_suc text.
                        if(order.getRefund_id()==null || order.getRefund_id()<=0){
                            tv_tk.setVisibility(View.VISIBLE);
                            if(order.getAfterSaleServiceExpired()!=null && order.getAfterSaleServiceExpired()){
                                tv_tk.setVisibility(View.GONE);
                            }
                            tv_tk_state.setVisibility(View.GONE);
                        }else{
                            tv_tk.setVisibility(View.GONE);
                            tv_tk_state.setVisibility(View.VISIBLE);

                            switch (order.getRefund_status()){
                                case 1:
                                    tv_tk_state.setText(StringResolver.getString(R.string.had_tuikuan));
                                    break;
                                case 2:
                                    tv_tk_state.setText(StringResolver.getString(R.string.tuikuan_suc));

                                    break;
                                case 3:
                                    tv_tk_state.setText(StringResolver.getString(R.string.tuikuan_fail));

                                    break;
                            }
                        }
                        // Same rule as the refund block, keyed on complain_id: without a
                        // complaint, tv_ts is shown unless afterSaleServiceExpired is true; with
                        // one, tv_yts is shown with fixed text.
                        if(order.getComplain_id()==null || order.getComplain_id()<=0){
                            tv_ts.setVisibility(View.VISIBLE);
                            if(order.getAfterSaleServiceExpired()!=null && order.getAfterSaleServiceExpired()){
                                tv_ts.setVisibility(View.GONE);
                            }
                            tv_yts.setVisibility(View.GONE);
                        }else{
                            tv_ts.setVisibility(View.GONE);
                            tv_yts.setVisibility(View.VISIBLE);
                            tv_yts.setText(StringResolver.getString(R.string.had_tousu));

                        }
                        break;
                    case 4:
                        stateTextView.setText(StringResolver.getString(R.string.had_revocation));
                        stateTextView.setTextColor(getOwner().getResources().getColor(R.color.level_red));

                        holder.getView(R.id.line_layout).setVisibility(View.GONE);
                        holder.getView(R.id.btm_layout).setVisibility(View.GONE);

                        break;
                }

                // Listeners are set on every bind whatever the status, and each captures this
                // row's order. tv_tk opens OrderH5Fragment with type "0" and the order id as a
                // string, and tv_ts below does the same with type "1".
                tv_tk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Bundle bundle = new Bundle();
                        bundle.putString("type","0");
                        bundle.putString("orderId",""+order.getId());
                        FragmentSwitcher.getInstance().chgFragment(OrderH5Fragment.class.getName(), bundle);
                    }
                });

                tv_ts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putString("type","1");
                        bundle.putString("orderId",""+order.getId());
                        FragmentSwitcher.getInstance().chgFragment(OrderH5Fragment.class.getName(), bundle);
                    }
                });

                // Opens the evaluation dialog for this row's order; nothing here reloads the list
                // afterwards.
                holder.getView(R.id.tv_pj).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new OrderEvaluateDialog(getOwner(), order).show();
                    }
                });

                // Runs after the status switch, so with the tvdev function on, the separator and
                // the bottom bar stay hidden even for status 3.
                if(CommonUtils.judgeFunction("tvdev")){
                    holder.getView(R.id.line_layout).setVisibility(View.GONE);
                    holder.getView(R.id.btm_layout).setVisibility(View.GONE);
                }

            }
        };
        listView.setAdapter(adapter);
        // The empty view is shown whenever the adapter holds no items, including before the first
        // reply and after an empty or null reply.
        listView.setEmptyView(emptyView);
        initItemClickListener();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is fetched again each time the fragment resumes, not only when its view is
        // first built.
        loadOrders();
    }

    private void initItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OrderBasicInfoWeb orderBasic = (OrderBasicInfoWeb) parent.getItemAtPosition(position);
                // The order is passed through the host's global map under "orderdetail" rather
                // than in a Bundle, and it is put there before the switch.
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("orderdetail", orderBasic);
                FragmentSwitcher.getInstance().chgFragment(OrderDetailFragment.class.getName());
            }
        });
    }

    public void loadOrders() {

        // Both paths dismiss the loading indicator first, so it closes even when parsing fails.
        ResultCallback resultCallback = new ResultCallback() {
            @Override
            public void processMessage(String s) {
                LoadingHelper.dismiss();
                Log.e("sub","s="+s);
                try {
                    Gson gson = new Gson();
                    // TypeToken keeps the generic List element type that a plain class literal
                    // would lose, so Gson builds OrderBasicInfoWeb objects instead of maps.
                    Type type = new TypeToken<List<OrderBasicInfoWeb>>(){}.getType();
                    orders = gson.fromJson(s, type);
                    // Gson returns null for an empty reply; replacing it with an empty list keeps
                    // null out of setData and lets the empty view appear.
                    if(orders==null){
                        orders = new ArrayList<OrderBasicInfoWeb>();
                    }
                    adapter.setData(orders);
                    adapter.notifyDataSetChanged();

                } catch (Exception e) {
                    // A malformed reply is only logged to the host, and the adapter keeps showing
                    // the previous orders.
                    HostInterfaceManager.getHostApplicationItf().addlog(e.toString());
                }
            }

            @Override
            public void onError(int i) {
                // On a network error code, the list is left as it was.
                Log.e("sub","error="+i);
                LoadingHelper.dismiss();
            }
        };
        LoadingHelper.show("");
        // The request passes null for both middle arguments, and the reply arrives later in
        // resultCallback.
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getselforderlist", null, null, resultCallback);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Nearly every key is only logged and then passed to the base class; only KEYCODE_0 and
        // KEYCODE_BACK act differently.
        switch(keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                logKey("enter--->");
                return super.onKeyDown(keyCode, event);

            case KeyEvent.KEYCODE_DPAD_CENTER:
                logKey("enter--->");
                return super.onKeyDown(keyCode, event);

            //音量-
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                logKey("voice down--->");
                return super.onKeyDown(keyCode, event);

            //音量+
            case KeyEvent.KEYCODE_VOLUME_UP:
                logKey("voice up--->");
                return super.onKeyDown(keyCode, event);

            //设置键
            case KeyEvent.KEYCODE_SETTINGS:
                logKey("setting--->");
                return super.onKeyDown(keyCode, event);

            //上
            case KeyEvent.KEYCODE_DPAD_UP:
                logKey("up--->");
                return super.onKeyDown(keyCode, event);

            //下
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Both branches defer to the base class; the ACTION_DOWN check only decides
                // whether the key is logged.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    logKey("down--->");
                    return super.onKeyDown(keyCode, event);
                }
                return super.onKeyDown(keyCode, event);

            //左
            case KeyEvent.KEYCODE_DPAD_LEFT:
                logKey("left--->");
                return super.onKeyDown(keyCode, event);

            //右
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                logKey("right--->");
                return super.onKeyDown(keyCode, event);

            //信息
            case 165: // KEYCODE_INFO
                logKey("info--->");
                return super.onKeyDown(keyCode, event);

            case KeyEvent.KEYCODE_0:
                logKey("0--->");
                // The 0 key navigates back first and then still hands the event to the base class;
                // it remains a way back when both on-screen back controls are hidden.
                FragmentSwitcher.getInstance().chgFragment("back");
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_1:
                logKey("1--->");
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_2:
                logKey("2--->");
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_3:
                logKey("3--->");
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_4:
                logKey("4--->");
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_5:
                logKey("5--->");
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_6:
                logKey("6--->");
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_7:
                logKey("7--->");
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_8:
                logKey("8--->");
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_9:
                logKey("9--->");
                return super.onKeyDown(keyCode, event);

            case KeyEvent.KEYCODE_BACK:
                logKey("back--->");
                // Returning true without calling the base class consumes the back key here, so
                // leaving this screen goes through the back controls or the 0 key instead.
                return true;


            case KeyEvent.KEYCODE_PAGE_DOWN:
                logKey("page down--->");
                return super.onKeyDown(keyCode, event);

            case KeyEvent.KEYCODE_PAGE_UP:
                logKey("page up--->");
                return super.onKeyDown(keyCode, event);

            // These two codes are logged with the page down and page up labels and are otherwise
            // handled like any other key.
            case 87:
                logKey("page down--->");
                return super.onKeyDown(keyCode, event);

            case 88:
                logKey("page up--->");
                return super.onKeyDown(keyCode, event);

            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    // Key logging is disabled.
    private void logKey(String s){
    }

    @Override
    public String getRealName() {
        return "MyOrder";
    }
}

/*
 * Shows a service staff member's work orders in a four-page pager with a sliding tab indicator,
 * and a form for placing new orders. Pages other than the fourth each load a paged order list for
 * one order status through the host's network interface. The fourth page builds the order form,
 * which reads an NFC card through a handler stored in the host's global map and submits the
 * selected goods and services. Tab clicks and page swipes both end in moveIndicator and
 * highlightTab, which share the currentTab and currentPage state. The ISOLDAPP preference decides
 * whether the pager is built once in initView or on every onShow, and whether the location is
 * uploaded.
 */
package com.renbenix.plugin.substitute.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renbenix.plugin.substitute.adapter.CommonAdapter;
import com.renbenix.plugin.substitute.adapter.ViewHolder;
import com.renbenix.plugin.substitute.common.C2SMethod;
import com.renbenix.plugin.substitute.common.L;
import com.renbenix.plugin.substitute.common.NFCCardInfo;
import com.renbenix.plugin.substitute.common.PeopleInfoApp;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.OrderAccpetOrderAddReqInfo;
import com.renbenix.plugin.substitute.entity.OrderBasicInfoWeb;
import com.renbenix.plugin.substitute.entity.OrderInfo;
import com.renbenix.plugin.substitute.entity.OrderServicePackageInfo;
import com.renbenix.plugin.substitute.entity.PeopleCard;
import com.renbenix.plugin.substitute.entity.Product;
import com.renbenix.plugin.substitute.entity.UpdateOrderStatus;
import com.renbenix.plugin.substitute.helper.AvatarLoader;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.view.CircleImageView;
import com.renbenix.plugin.substitute.view.MyListView;
import com.renbenix.plugin.substitute.view.NoPreloadViewPager;
import com.renbenix.plugin.substitute.view.XListView;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A fragment that owns the pager, its tab row and the header badge. It registers itself as click
 * listener for the avatar and the refresh tip, and uses separate listener objects for the tab
 * labels.
 */
public class ServiceStaffFragment extends BaseFragment implements View.OnClickListener {

    private NoPreloadViewPager viewPager;
    private ImageView indicatorLine;
    private TextView sendTab;
    private TextView completeTab;
    private TextView undoTab;
    /**
     * Index of the tab the indicator currently rests on. moveIndicator reads it as the animation
     * start and rewrites it; resetTabPosition forces it back to 0.
     */
    private int currentTab;
    /**
     * Pixel x-offsets of the indicator for tabs 1 to 4, all multiples of a quarter of the screen
     * width; filled by setupIndicatorWidth.
     */
    private int tabOffset1;
    private int tabOffset2;
    private int tabOffset3;
    private int tabOffset4;
    private LinearLayout titleLayout;
    private RelativeLayout titleBar;
    private TextView appNameText;
    private CircleImageView avatarView;
    private TextView orderCountText;
    private ImageView tipImage;
    private TextView addOrderText;
    /**
     * Last page reported by the page-change listener or set directly. refreshCurrentTab uses it to
     * restore the indicator after the pager is rebuilt.
     */
    private int currentPage = 0;
    private Animation indicatorAnimation = null;
    private int indicatorWidth;
    /**
     * Most recently inflated page view; instantiateItem overwrites it for every page it builds.
     */
    private View currentPageView;
    private OrderPagerAdapter pagerAdapter;
    /**
     * Goods and services chosen for a new order, copied from the host's global map by
     * loadSelectedItems. The submit button reads them to build the request.
     */
    List<Product> selectedGoods = new ArrayList<Product>();
    List<OrderServicePackageInfo> selectedServices = new ArrayList<OrderServicePackageInfo>();
    MyListView goodsListView;
    MyListView serviceListView;
    CommonAdapter<Product> goodsAdapter;
    CommonAdapter<OrderServicePackageInfo> serviceAdapter;
    /**
     * Created once in loadSelectedItems and reused; it refreshes the selection lists after a row
     * is deleted.
     */
    Handler handler;

    /**
     * Binds the header, tab and pager views, and wires tab indices 0 to 3 to the pager pages. The
     * add-order label is tab 3.
     */
    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_master_service_staff, container, false);
        viewPager = (NoPreloadViewPager) view.findViewById(R.id.my_view_pager);
        sendTab = (TextView) view.findViewById(R.id.tv_order_had_send);
        completeTab = (TextView) view.findViewById(R.id.tv_order_had_complete);
        undoTab = (TextView) view.findViewById(R.id.tv_order_had_undo);
        appNameText = (TextView) view.findViewById(R.id.tv_master_service_app);
        orderCountText = (TextView) view.findViewById(R.id.tv_master_order_count);
        indicatorLine = (ImageView) view.findViewById(R.id.iv_bottom_line);
        avatarView = (CircleImageView) view.findViewById(R.id.civ_master_contact_myphoto);
        tipImage = (ImageView) view.findViewById(R.id.iv_master_order_tip);
        addOrderText = (TextView) view.findViewById(R.id.tv_addOrder);
        avatarView.setOnClickListener(this);
        tipImage.setOnClickListener(this);
        sendTab.setOnClickListener(new TabClickListener(0));
        completeTab.setOnClickListener(new TabClickListener(1));
        undoTab.setOnClickListener(new TabClickListener(2));
        addOrderText.setOnClickListener(new TabClickListener(3));
        titleBar = (RelativeLayout)V.f(view, R.id.rl_title);
        titleLayout = (LinearLayout)V.f(view, R.id.ll_title);

        // With ISOLDAPP equal to "1", the compact title bar is shown and the pager is built here,
        // once. Otherwise the pager is built in every onShow.
        if(PreferenceUtil.getInstance().getString("ISOLDAPP","0").equals("1")){
            titleBar.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.GONE);
            setupPager();
        }
        else{
            titleBar.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Updates only the header badge. It requests the first page of status-2 orders and shows the
     * totalCount the server returns, hiding the badge when the count is zero or less.
     */
    public void refreshOrderCount(){
        OrderInfo orderInfo = new OrderInfo();
        orderInfo.setOrder_status(2);
        orderInfo.setPageNo(1);
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getorderlist", "orderInfo", orderInfo, new ResultCallback() {
            @Override
            public void processMessage(String data) {
                // Empty bodies and bare "[]" or "{}" replies are skipped, so the badge keeps its
                // previous state.
                if (!TextUtils.isEmpty(data)&&!data.equals("[]")&&!data.equals("{}")) {
                    try {
                        JSONObject object = new JSONObject(data);
                        try{
                            // JSONObject.get throws when the key is absent. That lands in the
                            // inner catch, so the badge is left untouched in that case as well.
                            if(object.get("totalCount")==null)
                                return;
                            int count = Integer.valueOf(object.get("totalCount").toString());
                            if(count>0){
                                orderCountText.setVisibility(View.VISIBLE);
                                orderCountText.setText(""+count);
                            }else{
                                orderCountText.setVisibility(View.GONE);
                                orderCountText.setText("");
                            }
                        }catch(NumberFormatException nfe){
                            ThrowableExtension.printStackTrace(nfe);
                        }catch (Exception e){
                            ThrowableExtension.printStackTrace(e);
                        }
                    }catch(Exception e){
                        L.e(e.toString());
                    }
                }

            }

            @Override
            public void onError(int i) {
            }
        });

    }

    /**
     * Attaches the adapter and page listener, then sizes the indicator. Any exception here is
     * swallowed, so the pager may be left without an adapter.
     */
    private void setupPager() {
        try {
            List<String> titles = new ArrayList<String>();
            titles.add("0");
            titles.add("1");
            titles.add("2");
            titles.add("3");
            pagerAdapter = new OrderPagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(new PageChangeListener());
            setupIndicatorWidth();
        } catch (Exception ex) {
        }
    }

    /**
     * Makes the indicator a quarter of the screen width, because there are four tabs. For example,
     * a 1080-pixel screen gives a 270-pixel line with 67 pixels of padding on each side, and
     * offsets of 270, 540, 810 and 1080.
     */
    private void setupIndicatorWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getOwner().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.width = (int) (screenWidth / 4.0); //设置宽度
        // A fixed height of 4 pixels; the value is raw pixels, not density-scaled.
        lp.height = 4;
        indicatorLine.setLayoutParams(lp);
        indicatorWidth = indicatorLine.getLayoutParams().width;
        int padding = indicatorWidth / 4;


        indicatorLine.setPadding(padding, 0, padding, 0);
        tabOffset1 = lp.width;
        tabOffset2 = tabOffset1 * 2;
        tabOffset3 = tabOffset1 * 3;
        tabOffset4 = tabOffset1*4;
    }

    /**
     * The avatar opens the settings fragment. The tip icon rebuilds the pager from scratch and
     * returns the indicator and highlight to the first tab.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.civ_master_contact_myphoto) {
            FragmentSwitcher.getInstance().chgFragment(MasterSettingFragment.class.getName());
        } else if (id == R.id.iv_master_order_tip) {
            // Removing the views and setting the same adapter again makes the pager instantiate
            // its pages anew, so the current list reloads from page 1.
            viewPager.removeAllViews();
            viewPager.setAdapter(pagerAdapter);
            moveIndicator(0);
            highlightTab(0,  sendTab, completeTab, undoTab,addOrderText);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads the pager only when the first tab is showing, so a refresh requested elsewhere does
     * not pull the user away from another tab.
     */
    public void refreshFirstPage() {

        if(viewPager.getCurrentItem() == 0){
            viewPager.removeAllViews();
            viewPager.setAdapter(pagerAdapter);
            currentPage = 0;
            moveIndicator(0);
            highlightTab(0, sendTab, completeTab, undoTab, addOrderText);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the pager, then moves to page 1. The indicator is first sent to tab 0, so moving to
     * page 1 starts from a known position.
     */
    public void showFinishPayPage(){
        viewPager.removeAllViews();
        viewPager.setAdapter(pagerAdapter);
        moveIndicator(0);
        highlightTab(0, sendTab, completeTab, undoTab, addOrderText);
        pagerAdapter.notifyDataSetChanged();
        currentPage=1;
        viewPager.setCurrentItem(1);
    }

    /**
     * Maps a tab label to a pager page. Only the page is changed here; indicator and highlight
     * follow through the page-change listener.
     */
    public class TabClickListener implements View.OnClickListener {
        private int tabIndex = 0;

        public TabClickListener(int index) {
            tabIndex = index;
        }

        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem(tabIndex);
        }
    }

    /**
     * Keeps the indicator, the tab colours and currentPage in step with the selected page. Scroll
     * progress is ignored, so the indicator jumps with a 300 ms animation instead of tracking the
     * finger.
     */
    public class PageChangeListener implements NoPreloadViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            moveIndicator(position);
            highlightTab(position, sendTab, completeTab, undoTab,addOrderText);
            currentPage = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Slides the indicator from the offset of currentTab to the offset of position. For example,
     * with a 1080-pixel screen, going from tab 1 to tab 3 translates from 270 to 810. When
     * position equals currentTab it returns before any animation is made.
     */
    private void moveIndicator(int position) {
        indicatorAnimation = null;
        if (position == currentTab)
            return;
        int from = 0;
        int to = 0;
        if (position == 0)
            to = 0;
        else if (position == 1)
            to = tabOffset1;
        else if (position == 2)
            to = tabOffset2;
        else if (position == 3)
            to = tabOffset3;
        else if (position == 4)
            to = tabOffset4;
        // The start offset comes from where the indicator last stopped, because fillAfter keeps
        // the view drawn at the end of the previous animation, not at its layout position.
        if (currentTab == 0)
            from = 0;
        else if (currentTab == 1)
            from = tabOffset1;
        else if (currentTab == 2)
            from = tabOffset2;
        else if (currentTab == 3)
            from = tabOffset3;
        else if (position == 4)
            from = tabOffset4;

        indicatorAnimation = new TranslateAnimation(from, to, 0, 0);
        // currentTab is updated before the animation runs, so a second call during the 300 ms
        // starts from the new target.
        currentTab = position;
        indicatorAnimation.setFillAfter(true);// True:图片停在动画结束位置
        indicatorAnimation.setDuration(300);
        indicatorLine.startAnimation(indicatorAnimation);
    }

    /**
     * Builds four pages. Every page except the fourth holds a pull-to-refresh order list; the
     * fourth is the add-order form. Its fields are shared by all the pages it creates.
     */
    public class OrderPagerAdapter extends PagerAdapter {

        /**
         * Views currently added to the pager; instantiateItem appends to it and destroyItem
         * removes from it.
         */
        private List<View> pageViews = new ArrayList<View>();
        /**
         * Server times arrive with seconds; rows show them in the shorter minute format.
         */
        SimpleDateFormat dateSecondFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateMinuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        /**
         * Two fixed decimals for prices, for example 12.5 becomes "12.50".
         */
        DecimalFormat priceFormat = new DecimalFormat("#0.00");
        /**
         * One page counter shared by all order lists. It is reset to 1 on page build and on
         * pull-to-refresh, and incremented by load-more.
         */
        private int pageNo = 1;
        /**
         * Total order count per order status (2, 3 or 4), taken from each list response and used
         * for the load-more limit and the header badge.
         */
        private Map<Integer, Integer> orderCounts = new HashMap<Integer, Integer>();

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        /**
         * Removes the page view from both the pager and pageViews; errors are only printed.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                ((NoPreloadViewPager) container).removeView((View) object);
                pageViews.remove(object);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        /**
         * Titles are mapped for positions 1 to 4 in the same order as statusName uses for statuses
         * 1 to 4; any other position gets an empty title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 1:
                    return StringResolver.getString(R.string.no_send_order);
                case 2:
                    return StringResolver.getString(R.string.had_send_order);
                case 3:
                    return StringResolver.getString(R.string.complete);
                case 4:
                    return StringResolver.getString(R.string.had_revocation);
            }
            return "";
        }

        /**
         * The layout choice and the status loaded are both taken from viewPager.getCurrentItem(),
         * not from position. The page built therefore matches the item currently selected in the
         * pager.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            if (viewPager.getCurrentItem() != 3) {
                currentPageView = LayoutInflater.from(getOwner()).inflate(R.layout.viewpage_item_multimedia, null);
                final XListView listView = (XListView) V.f(currentPageView, R.id.lv_multi);

                // Row data for this page only. It is captured by the adapter, the list listener
                // and every request for this page, so all three work on the same list.
                final List<OrderBasicInfoWeb> orders = new ArrayList<OrderBasicInfoWeb>();

                final CommonAdapter<OrderBasicInfoWeb> orderAdapter = new CommonAdapter(getOwner(), orders, R.layout.item_work_order_style_circle) {
                    @Override
                    public void convert(final ViewHolder holder, final Object object) {
                        final OrderBasicInfoWeb order = (OrderBasicInfoWeb) object;
                        bindOrder(holder, order);

                    }

                    // Fills one order row. Status 3 and 4 show the status text. Otherwise, if
                    // dispatch acceptance is enabled for the order, a confirm icon is shown
                    // instead of the status text; when it is not enabled, the status text is
                    // shown.
                    public void bindOrder(ViewHolder holder, final OrderBasicInfoWeb order) {
                        if (orders != null && orders.size() > 0) {
                            View view = holder.getConvertView();
                            TextView nameText = (TextView)view.findViewById(R.id.tv_item_order_name);
                            TextView priceText = (TextView)view.findViewById(R.id.tv_item_order_price);
                            TextView statusText = (TextView)view.findViewById(R.id.tv_item_order_state);
                            TextView orderTimeText = (TextView)view.findViewById(R.id.tv_item_order_create_time);
                            TextView serviceTimeText = (TextView)view.findViewById(R.id.tv_item_service_time);
                            TextView timeText = (TextView)view.findViewById(R.id.tv_item_time);
                            TextView priceTextTitle = (TextView)view.findViewById(R.id.tv_item_order_price_title);
                            TextView priceNumText = (TextView)view.findViewById(R.id.tv_item_order_price_num);
                            TextView oldman = (TextView)view.findViewById(R.id.tv_item_oldman);
                            oldman.setText("服务对象:"+order.getPpl_name());
                            CircleImageView iconView = (CircleImageView)view.findViewById(R.id.iv_item_order_icon);
                            RelativeLayout qrRelativeLayout = (RelativeLayout)view.findViewById(R.id.rl_qr);
                            ImageView qrImageView = (ImageView)view.findViewById(R.id.iv_qr);
                            ImageView yqrImageView = (ImageView)view.findViewById(R.id.iv_yqr);
                            ImageView pic_point = (ImageView) view.findViewById(R.id.pic_point);
                            // Status 3 (complete) and 4 (revoked) never show the acceptance area,
                            // whatever the dispatch settings are.
                            if(order.getOrder_status()==3||order.getOrder_status()==4){
                                qrRelativeLayout.setVisibility(View.GONE);
                                pic_point.setVisibility(View.GONE);
                                statusText.setVisibility(View.VISIBLE);
                            }
                            else {
                                if(order.getOrderDispatchAcceptEnableConfig() ==1)
                                {
                                    qrRelativeLayout.setVisibility(View.VISIBLE);
                                    statusText.setVisibility(View.GONE);
                                    // Status 0 means not yet accepted. Tapping the icon sends an
                                    // update with type 2, and on success the row is re-bound with
                                    // status 1, which shows the accepted icon.
                                    if(order.getDispatch_accept_status()==0)
                                    {
                                        qrImageView.setVisibility(View.VISIBLE);
                                        pic_point.setVisibility(View.VISIBLE);
                                        yqrImageView.setVisibility(View.GONE);
                                        qrImageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                UpdateOrderStatus u = new UpdateOrderStatus();
                                                u.setUpdateType(2);
                                                u.setOrder_id(order.getId());
                                                HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/updateorder", "encodeInfo", u, new ResultCallback() {
                                                    @Override
                                                    public void processMessage(String data) {
                                                        // Only the local copy is changed. The list is not
                                                        // reloaded, so the row flips to the accepted icon
                                                        // without another request.
                                                        order.setDispatch_accept_status(1);
                                                        notifyDataSetChanged();
                                                    }

                                                    @Override
                                                    public void onError(int i) {
                                                        Log.e("sub", "SERVICE_STAFF_UPDATE_ORDER_URL ERROR=" + i);
                                                    }

                                                });

                                            }
                                        });
                                    }
                                    else {
                                        qrImageView.setVisibility(View.GONE);
                                        pic_point.setVisibility(View.GONE);
                                        yqrImageView.setVisibility(View.VISIBLE);
                                    }
                                }
                                else
                                {
                                    qrRelativeLayout.setVisibility(View.GONE);
                                    pic_point.setVisibility(View.GONE);
                                    statusText.setVisibility(View.VISIBLE);
                                }
                            }
                            nameText.setText(nonNullOrEmpty(order.getProduct_name()));
                            Double rawPrice = order.getProduct_price();
                            // Shows quantity and unit price. A missing unit price leaves the price
                            // part empty instead of printing "¥null".
                            priceNumText.setText("数量:" + nonNullOrEmpty(String.valueOf(order.getProduct_num())) + "        "
                                    + "单价:" + (rawPrice == null ? "" : "¥" + priceFormat.format(rawPrice)));
                            priceText.setText("¥" + (order.getAmount() == null ? "" : priceFormat.format(order.getAmount())));
                            statusText.setText("" + statusName(order.getOrder_status()));
                            // Both times are parsed from the seconds format and re-printed without
                            // seconds. A missing or malformed value throws ParseException, which
                            // is ignored, so the view keeps whatever text it already had.
                            try {
                                orderTimeText.setText("下单时间:"+dateMinuteFormat.format(dateSecondFormat.parse(nonNullOrEmpty(order.getCreate_time_str()))));
                            } catch (ParseException e) {
                            }
                            try {
                                serviceTimeText.setText(dateMinuteFormat.format(dateSecondFormat.parse(nonNullOrEmpty(order.getService_plan_time_str()))));
                            } catch (ParseException e) {
                            }

                            // Status 2 rows draw the time and price labels in red; all others use
                            // black54.
                            if (order.getOrder_status() == 2) {
                                serviceTimeText.setTextColor(mContext.getResources().getColor(R.color.red));
                                timeText.setTextColor(mContext.getResources().getColor(R.color.red));
                                priceTextTitle.setTextColor(mContext.getResources().getColor(R.color.red));
                                priceText.setTextColor(mContext.getResources().getColor(R.color.red));
                            } else {
                                serviceTimeText.setTextColor(mContext.getResources().getColor(R.color.black54));
                                timeText.setTextColor(mContext.getResources().getColor(R.color.black54));
                                priceTextTitle.setTextColor(mContext.getResources().getColor(R.color.black54));
                                priceText.setTextColor(mContext.getResources().getColor(R.color.black54));
                            }
                            // Completed orders get a green status text. No other branch resets
                            // this colour.
                            if (order.getOrder_status() == 3) {
                                statusText.setTextColor(mContext.getResources().getColor(R.color.green_h));
                            }


                            // The image host comes from the store_img string resource and is
                            // joined with the order's picture path. The placeholder shows until
                            // Picasso finishes.
                            String imageUrl = "http://" + mContext.getResources().getString(R.string.store_img) + order.getProduct_picture();
                            Picasso.with(mContext).load(imageUrl).placeholder(R.drawable.work_order_balck).into(iconView);
                            // Tapping a row passes the whole order as JSON under the key
                            // "OrderBasicInfoWeb" to the detail fragment.
                            view.setOnClickListener(new View.OnClickListener() {


                                @Override
                                public void onClick(View arg0) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("OrderBasicInfoWeb", JsonUtils.objectToJson(order));
                                    FragmentSwitcher.getInstance().chgFragment(WorkOrderInfoFragment.class.getName(), bundle);
                                }
                            });


                        }
                    }


                };
                listView.setAdapter(orderAdapter);
                listView.setPullLoadEnable(true);
                listView.setPullRefreshEnable(true);
                // Pull-to-refresh reloads page 1 for the tab now selected. Load-more asks for the
                // next page only while earlier pages have not covered the server's total.
                listView.setXListViewListener(new XListView.IXListViewListener() {
                    @Override
                    public void onRefresh() {
                        pageNo = 1;
                        loadOrdersByTab(orders, listView, orderAdapter, viewPager.getCurrentItem(),pageNo);
                    }

                    @Override
                    public void onLoadMore() {


                            try {
                                int tabId = 0;
                                // Converts the page position into the order status used as the key
                                // in orderCounts: 0 gives 2, 1 gives 3, 2 gives 4.
                                switch (position) {
                                    case 0:
                                        tabId = 2;
                                        break;
                                    case 1:
                                        tabId = 3;
                                        break;
                                    case 2:
                                        tabId = 4;
                                        break;
                                }

                                // five orders per page
                                if (pageNo * 5 < orderCounts.get(tabId)) {
                                    // With pageNo 2 and a total of 12, 10 is less than 12, so page
                                    // 3 is requested. At page 3, 15 is not less than 12 and
                                    // load-more stops. If no count is stored for the status yet,
                                    // unboxing null throws and the catch only prints it.
                                    pageNo += 1;
                                    loadOrdersByTab(orders, listView, orderAdapter, viewPager.getCurrentItem(),pageNo);


                            }
                             else {
                                listView.stopLoadMore();
                            }
                            }catch(Exception e){
                                ThrowableExtension.printStackTrace(e);
                            }


                    }
                });

                // The shared page counter is reset so that the first load of a newly built page
                // replaces the rows rather than appending.
                pageNo = 1;
                Log.e("sub", "postion="+position+",my_view_pager.getCurrentItem()="+viewPager.getCurrentItem());
                loadOrdersByTab(orders, listView, orderAdapter, viewPager.getCurrentItem(), pageNo);
            } else {
                // The add-order form. Step 1 waits for a card read; once a card is found it is
                // hidden and the person's name, card number and balance are shown.
                currentPageView = LayoutInflater.from(getOwner()).inflate(R.layout.layout_place_an_order, null);
                final LinearLayout step1Layout = (LinearLayout) V.f(currentPageView, R.id.step1);
                step1Layout.setVisibility(View.VISIBLE);
                // Clears any person chosen by an earlier form, so goods submitted before a new
                // card read go out with no person id.
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("ppid", "");
                final TextView nameText = (TextView) V.f(currentPageView, R.id.tv_name);
                final TextView cardNumberText = (TextView) V.f(currentPageView, R.id.tv_card_number);
                final TextView balanceText = (TextView) V.f(currentPageView, R.id.tv_balance);
                TextView addServiceText = (TextView) V.f(currentPageView, R.id.add_service);
                TextView addGoodsText = (TextView) V.f(currentPageView, R.id.add_goods);
                // Both links open picker fragments. The picks come back through the SelService and
                // SelGoods entries of the global map, which loadSelectedItems reads.
                addServiceText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        FragmentSwitcher.getInstance().chgFragment(AddServiceFragment.class.getName());

                    }
                });
                addGoodsText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        FragmentSwitcher.getInstance().chgFragment(AddGoodsFragment.class.getName());

                    }
                });

                goodsListView = (MyListView) V.f(currentPageView, R.id.goods_listview);
                serviceListView = (MyListView) V.f(currentPageView, R.id.service_listview);
                // Reads the current selections into the two lists on this page. It does nothing
                // unless the pager's current item is 3.
                loadSelectedItems();
                // Receives card reads from the host. Message 11014 carries the card's internal id
                // as a String, and it is acted on only while step 1 is still visible, so a second
                // read after a match is ignored.
                final Handler nfcHandler = new Handler(new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message msg) {


                        if (msg.what == 11014) {

                            if (step1Layout.getVisibility() == View.VISIBLE) {
                                Log.e("sub", "nfcId=" + (String) msg.obj);
                                if (msg.obj != null) {
                                    String nfcpmniid = (String) msg.obj;
                                    NFCCardInfo nfcCardInfo = new NFCCardInfo();
                                    nfcCardInfo.setNfc_internal_id(nfcpmniid);
                                    HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getPeopleCard", "cardInfo", nfcCardInfo, new ResultCallback() {

                                        @Override
                                        public void processMessage(String data) {
                                            step1Layout.setVisibility(View.GONE);
                                            Gson gson = new Gson();
                                            Log.e("sub", "data=" + data);
                                            // The reply is parsed as a PeopleCard, and its id
                                            // becomes the ppid used when orders are submitted.
                                            PeopleCard card = gson.fromJson(data, PeopleCard.class);
                                            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("ppid", "" + card.getId());
                                            try {
                                                // Nested card and balance fields may be missing;
                                                // each is wrapped separately so that one gap does
                                                // not stop the others from filling.
                                                cardNumberText.setText(card.getPpl_nfccard().getNfc_card_number());
                                            } catch (Exception ex) {
                                                ThrowableExtension.printStackTrace(ex);
                                            }
                                            nameText.setText(card.getPpl_name());
                                            try {
                                                balanceText.setText(priceFormat.format(Double.valueOf(card.getPpl_trans_summary().getBalance())));
                                            } catch (Exception e) {
                                            }

                                        }

                                        @Override
                                        public void onError(int i) {
                                            // Error code 111 is the only one shown to the user, as
                                            // a card-not-found toast; other errors are silent.
                                            if (i == 111)
                                                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.no_found_nfc));

                                        }
                                    });
                                }

                            }
                        }
                        // Returning false leaves the message unconsumed by this callback.
                        return false;
                    }
                });
                // Publishes the handler under "NFCHandler", which is how card reads from the host
                // reach this form.
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("NFCHandler",nfcHandler);


                Button submitButton = (Button) V.f(currentPageView, R.id.btn_addOrder);
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // On success the selections in the global map are replaced with empty
                        // lists, and the pager is rebuilt on the first tab, whose list reloads
                        // from page 1.
                        final ResultCallback callback = new ResultCallback() {

                            @Override
                            public void processMessage(String data) {
                                HostInterfaceManager.getHostApplicationItf().toast("下单成功");
                                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("SelGoods", new ArrayList<Product>());
                                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("SelService", new ArrayList<OrderServicePackageInfo>());
                                viewPager.removeAllViews();
                                viewPager.setAdapter(pagerAdapter);
                                currentPage = 0;
                                moveIndicator(0);
                                highlightTab(0, sendTab, completeTab, undoTab, addOrderText);
                                pagerAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onError(int i) {
                                L.e("error i=" + i);
                                // Code 120 reports that some records failed. It clears the
                                // selections and rebuilds like success, except that currentPage is
                                // not reset to 0; other codes are only logged.
                                if (i == 120) {
                                    HostInterfaceManager.getHostApplicationItf().toast("部分记录操作失败");
                                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("SelGoods", new ArrayList<Product>());
                                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("SelService", new ArrayList<OrderServicePackageInfo>());
                                    viewPager.removeAllViews();
                                    viewPager.setAdapter(pagerAdapter);

                                    moveIndicator(0);
                                    highlightTab(0, sendTab, completeTab, undoTab, addOrderText);
                                    pagerAdapter.notifyDataSetChanged();

                                }

                            }
                        };
                        OrderAccpetOrderAddReqInfo orderAccpetOrderAddReqInfo = new OrderAccpetOrderAddReqInfo();
                        List<OrderBasicInfoWeb> orders = new ArrayList<OrderBasicInfoWeb>();
                        List<OrderBasicInfoWeb> accpets = new ArrayList<OrderBasicInfoWeb>();
                        // ppid holds the numeric id of the person whose card was read. It is reset to
                        // "" when the form is built, and goods sent before a read carry no person.
                        Object ppIdObj = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("ppid");

                        // Each selected product becomes one order with quantity 1 and pay_way 3.
                        // Its price is used both as amount and as unit price.
                        if (selectedGoods != null && selectedGoods.size() > 0) {
                            for (Product product : selectedGoods) {
                                OrderBasicInfoWeb orderBasicInfoWeb = new OrderBasicInfoWeb();
                                orderBasicInfoWeb.setProduct_id(Long.valueOf(product.getId()));
                                // The person id is set only once a card read has stored a
                                // non-empty ppid.
                                if (ppIdObj != null && !"".equals(ppIdObj))
                                    orderBasicInfoWeb.setPpl_id(Long.valueOf((String) ppIdObj));
                                orderBasicInfoWeb.setService_item_name(product.getParentCatalogName());
                                orderBasicInfoWeb.setService_type_name(product.getCatalogName());
                                String price = product.getNowPrice();
                                // A missing price counts as 0. A fullwidth yuan sign is stripped
                                // before parsing, so "￥25" becomes 25.0. Any other non-numeric
                                // text makes Double.valueOf throw.
                                if (price == null || price.equals(""))
                                    price = "0";
                                if (price.contains("￥")) {
                                    price = price.replace("￥", "");
                                }
                                orderBasicInfoWeb.setAmount(Double.valueOf(price));
                                orderBasicInfoWeb.setPay_way(3);
                                orderBasicInfoWeb.setProduct_num(1);
                                orderBasicInfoWeb.setProduct_name(product.getName());
                                orderBasicInfoWeb.setProduct_price(Double.valueOf(price));
                                orders.add(orderBasicInfoWeb);
                            }

                        }
                        // Services are sent only by id, in the accept list, not as new orders.
                        if (selectedServices != null && selectedServices.size() > 0) {
                            for (OrderServicePackageInfo service : selectedServices) {
                                OrderBasicInfoWeb orderBasicInfoWeb = new OrderBasicInfoWeb();
                                orderBasicInfoWeb.setId(service.getId());
                                accpets.add(orderBasicInfoWeb);
                            }

                        }
                        // At least one good or service is required; otherwise a toast is shown and
                        // nothing is sent.
                        if (accpets.size() == 0 && orders.size() == 0) {
                            HostInterfaceManager.getHostApplicationItf().toast("请您至少选择一种商品或服务!");
                            return;
                        }


                        orderAccpetOrderAddReqInfo.setAccpetList(accpets);
                        orderAccpetOrderAddReqInfo.setOrderList(orders);
                        // Goods and services go out together in one addOrder request, handled by
                        // the callback above.
                        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/addOrder", "orderInfo", orderAccpetOrderAddReqInfo, callback);

                    }
                });

            }
            // Every instantiated view is appended. destroyItem removes the view it is given from
            // this list.
            pageViews.add(currentPageView);
            ((NoPreloadViewPager) container).addView(currentPageView);

            return currentPageView;
        }

        /**
         * Maps both null and "" to "", so text fields never show "null".
         */
        private String nonNullOrEmpty(String text) {
            if (TextUtils.isEmpty(text))
                return "";
            return text;
        }

        /**
         * Order status codes: 1 not dispatched, 2 dispatched, 3 complete, 4 revoked. Any other
         * code gives an empty label.
         */
        private String statusName(int status) {
            switch (status) {
                case 4:
                    return StringResolver.getString(R.string.had_revocation);
                case 3:
                    return StringResolver.getString(R.string.complete);
                case 2:
                    return StringResolver.getString(R.string.had_send_order);
                case 1:
                    return StringResolver.getString(R.string.no_send_order);
            }
            return "";
        }


        /**
         * Maps a tab index to its status (0 to 2, 1 to 3, 2 to 4) and requests that page. The
         * loading dialog is shown only for page 1, because load-more has its own footer.
         */
        private void loadOrdersByTab(List<OrderBasicInfoWeb> orders, XListView view, CommonAdapter adapter, int tabId,int pageNo) {
            if (pageNo == 1)
                LoadingHelper.showLoading("");

            switch (tabId) {
                case 0:
                    requestOrders(orders, adapter, "/app/user/getorderlist", 2,pageNo,view);
                    break;
                case 1:
                    requestOrders(orders, adapter, "/app/user/getorderlist", 3,pageNo,view);
                    break;
                case 2:
                    requestOrders(orders, adapter, "/app/user/getorderlist", 4,pageNo,view);
                    break;
            }
        }


        /**
         * Asks for one page of orders with the given status. On page 1 the rows are replaced; on
         * later pages they are appended. In both the success and error paths the adapter is
         * refreshed and the matching pull indicator is stopped.
         */
        public void requestOrders(final List<OrderBasicInfoWeb> orders, final CommonAdapter adapter, final String url, final int status,final int pageNo,final  XListView listView) {
            L.e("发送获取工单列表请求");
            final ResultCallback callback = new ResultCallback() {

                @Override
                public void processMessage(String data) {
                    Log.e("sub", "工单列表="+data);
                    LoadingHelper.dismissLoading();
                    if (!TextUtils.isEmpty(data)&&!data.equals("[]")&&!data.equals("{}")) {
                        try {
                            JSONObject object = new JSONObject(data);
                            List<OrderBasicInfoWeb> array = JsonUtils.jsonToList(object.getString("result"), new TypeToken<List<OrderBasicInfoWeb>>() {
                            }.getType());
                            // Clearing only on page 1 is what keeps load-more pages appended below
                            // the earlier ones.
                            if(pageNo==1)
                                orders.clear();
                            orders.addAll( array);
                            try{
                                // Stores the total for this status. The badge always follows
                                // status 2, so loading another tab still leaves the pending count
                                // visible if one is known.
                                orderCounts.put(status, Integer.valueOf(object.get("totalCount").toString()));
                                if(orderCounts.get(2)!=null&&orderCounts.get(2)>0){
                                    orderCountText.setVisibility(View.VISIBLE);
                                    orderCountText.setText(""+orderCounts.get(2));
                                }else{
                                    orderCountText.setVisibility(View.GONE);
                                    orderCountText.setText("");
                                }
                            }catch(NumberFormatException nfe){
                                ThrowableExtension.printStackTrace(nfe);
                            }catch (Exception e){
                                ThrowableExtension.printStackTrace(e);
                            }
                        }catch(Exception e){
                            L.e(e.toString());
                        }

                    }

                    // Runs even for empty or unparsable replies, so the list view and its refresh
                    // or load-more state are always settled.
                    adapter.setData(orders);
                    adapter.notifyDataSetChanged();
                    if (pageNo==1)
                        listView.stopRefresh();
                    else
                        listView.stopLoadMore();
                }

                @Override
                public void onError(int i) {
                    L.e("error i=" + i);
                    LoadingHelper.dismissLoading();
                    // On failure the rows already loaded are kept, and only the pull indicators
                    // are stopped.
                    adapter.setData(orders);
                    adapter.notifyDataSetChanged();
                    if (pageNo==1)
                        listView.stopRefresh();
                    else
                        listView.stopLoadMore();

                }
            };
            // The request carries only the status and page number; the page size is decided by the
            // server.
            OrderInfo orderInfo = new OrderInfo();
            orderInfo.setOrder_status(status);
            orderInfo.setPageNo(pageNo);
            HostInterfaceManager.getHostNetItf().c2s_cmd(url, "orderInfo", orderInfo, callback);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs each time the fragment is shown. It rebuilds the pager in the new-app mode, reloads the
     * avatar and title, uploads the location in the old-app mode, and jumps to the payment page
     * after a finished payment.
     */
    @Override
    public void onShow() {
        super.onShow();
        if(!PreferenceUtil.getInstance().getString("ISOLDAPP","0").equals("1")) {
            setupPager();
            // The new pager starts on page 0, but currentTab keeps its old value.
            // refreshCurrentTab re-applies the indicator and colours for currentPage.
            refreshCurrentTab();
        }
        try {
            AvatarLoader.loadAvatar(avatarView, HostInterfaceManager.getHostApplicationItf().get_me());
        } catch (Exception e) {

        }

        // The title is the user's name, or the default service_app string, with "-" and the
        // merchant's name appended when one exists, for example "Name-Shop".
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getselfpeopleinfo", null, null, new ResultCallback() {

            @Override
            public void processMessage(String data) {
                try {
                    Log.e("sub", "GET_PEOPLE_INFO_URL=" + data);
                    PeopleInfoApp peopleInfoApp = JsonUtils.jsonToBean(data, PeopleInfoApp.class);
                    String nameString = StringResolver.getString(R.string.service_app);
                    if (peopleInfoApp.getPpl_name() != null) {
                        nameString = peopleInfoApp.getPpl_name();
                    }
                    if (peopleInfoApp.getPpl_merchant_info() != null && !peopleInfoApp.getPpl_merchant_info().equals("")) {
                        if (peopleInfoApp.getPpl_merchant_info().getPpl_name() != null && !peopleInfoApp.getPpl_merchant_info().getPpl_name().equals("")) {
                            nameString = nameString + "-" + peopleInfoApp.getPpl_merchant_info().getPpl_name();
                        }
                    }
                    appNameText.setText(nameString);

                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

            }

            @Override
            public void onError(int i) {
                // On error the title view is only made visible; its text is left as it was.
                appNameText.setVisibility(View.VISIBLE);
            }
        });

        if(PreferenceUtil.getInstance().getString("ISOLDAPP","0").equals("1")) {
            // Old-app mode asks the host for the current location. Message 11111 carries
            // "lat;lon", and both parts are parsed as doubles and uploaded; a malformed string is
            // caught and printed.
            HostInterfaceManager.getHostApplicationItf().hostMethod("doMyLoc", "", new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == 11111) {
                        try {
                            String lat = ((String) msg.obj).split(";")[0];
                            String lon = ((String) msg.obj).split(";")[1];
                            Log.e("sub", "Latitude=" + lat+",Longitude="+lon);
                            C2SMethod.uploadLocation(Double.valueOf(lat), Double.valueOf(lon));
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                    return false;
                }
            }));
        }

        // A one-shot flag: it is removed before use, so the jump to page 1 happens only on the
        // first show after it is set.
        Object finishPay=HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("finishPay");
        if(finishPay!=null&&((String)finishPay).equals("1")){

                HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("finishPay");
                showFinishPayPage();

        }


    }

    /**
     * Colours the label at index position red and every other label black. The argument order is
     * tab order, so index 3 is the add-order label; null labels are skipped.
     */
    private void highlightTab(int position, TextView... options) {
        if (options == null)
            return;
        try {
            int color1 = Color.parseColor("#e62a29");
            int color2 = Color.parseColor("#000000");
            for (int i = 0; i < options.length; i++) {
                if (options[i] == null)
                    continue;
                if (position == i)
                    options[i].setTextColor(color1);
                else
                    options[i].setTextColor(color2);

            }
        } catch (Exception e) {

            ThrowableExtension.printStackTrace(e);

        }

    }

    /**
     * Lets a caller reset the indicator's assumed position. The next moveIndicator call then
     * animates from offset 0, or returns early for tab 0.
     */
    public void resetTabPosition() {
        currentTab = 0;
    }

    /**
     * Re-applies the indicator and highlight for currentPage, used after the pager has been
     * rebuilt.
     */
    public void refreshCurrentTab() {
        moveIndicator(currentPage);
        highlightTab(currentPage, sendTab, completeTab, undoTab,addOrderText);
    }

    /**
     * Fills the form's goods and service lists from the SelGoods and SelService entries in the
     * global map, and builds new adapters over the same two field lists. The lists are cleared
     * first, so a missing entry leaves them empty.
     */
    public void loadSelectedItems() {
        Log.e("sub","getCurrentItem="+viewPager.getCurrentItem());
        if (viewPager.getCurrentItem() != 3)
            return;
        Object goodsObj = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("SelGoods");
        selectedGoods.clear();
        if (goodsObj != null) {
            selectedGoods.addAll((ArrayList<Product>) goodsObj);
        }
        Object serviceObj = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("SelService");
        selectedServices.clear();
        if (serviceObj != null) {
            selectedServices.addAll((ArrayList<OrderServicePackageInfo>) serviceObj);
        }


        goodsAdapter = new CommonAdapter(getOwner(), selectedGoods, R.layout.item_addordr_choice) {

            @Override
            public void convert(ViewHolder holder, Object object) {
                Product product = (Product) object;
                bindProduct(holder, product);
            }

            public void bindProduct(ViewHolder holder, final Product product) {
                TextView cidText = (TextView) holder.getView(R.id.tv_cid);
                TextView nameText = (TextView) holder.getView(R.id.tv_name);
                TextView priceText = (TextView) holder.getView(R.id.tv_price);
                ImageView delImageView = (ImageView) holder.getView(R.id.iv_del);
                delImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deleting a row removes it from the shared list, stores that list back as
                        // SelGoods, and posts 1101 so the goods adapter redraws.
                        selectedGoods.remove(product);
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("SelGoods", selectedGoods);
                        handler.sendEmptyMessage(1101);
                    }
                });
                cidText.setText("" + product.getId());
                nameText.setText(product.getName());
                priceText.setText("￥" + product.getNowPrice());
            }
        };
        goodsListView.setAdapter(goodsAdapter);
        serviceAdapter = new CommonAdapter(getOwner(), selectedServices, R.layout.item_addordr_choice) {

            @Override
            public void convert(ViewHolder holder, Object object) {
                OrderServicePackageInfo orderServicePackageInfo = (OrderServicePackageInfo) object;
                bindService(holder, orderServicePackageInfo);
            }

            public void bindService(ViewHolder holder, final OrderServicePackageInfo service) {
                TextView cidText = (TextView) holder.getView(R.id.tv_cid);
                TextView nameText = (TextView) holder.getView(R.id.tv_name);
                TextView priceText = (TextView) holder.getView(R.id.tv_price);
                ImageView delImageView = (ImageView) holder.getView(R.id.iv_del);
                delImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same as for goods, but for SelService, with message 1102 refreshing the
                        // service adapter.
                        selectedServices.remove(service);
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("SelService", selectedServices);
                        handler.sendEmptyMessage(1102);
                    }
                });
                // Service rows show the order number in the id column and the package name in the
                // price column.
                cidText.setText("" + service.getOrder_no());
                nameText.setText(service.getProduct_name());
                priceText.setText("" + service.getService_package_name());
            }
        };
        serviceListView.setAdapter(serviceAdapter);

        // The handler is created only on the first call. Later calls reuse it, and it reads the
        // goodsAdapter and serviceAdapter fields at message time, so it refreshes whichever
        // adapters are current.
        if (handler == null)
            handler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1101:
                            if (goodsAdapter != null)
                                goodsAdapter.notifyDataSetChanged();
                            break;
                        case 1102:
                            if (serviceAdapter != null)
                                serviceAdapter.notifyDataSetChanged();
                            break;
                    }
                    return false;
                }
            });
    }

    /**
     * Identifier this fragment reports to the base class and navigation code.
     */
    @Override
    public String getRealName() {
        return "ServiceStaff";
    }


}

/*
 * Shows the user's work orders in three tabs (sent, completed, revoked), each filled by the same
 * getorderlist request with a different status value. initView builds the tab array and colors and
 * creates the CommonAdapter over orders. It then either opens the tab named by a one-shot
 * orderType entry in the host's global map or loads the sent tab. switchTab highlights a tab and
 * calls loadOrders, whose callback replaces orders and pushes the new list into the adapter.
 * Tapping a row opens the order details fragment with the order serialized to JSON.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.renbenix.plugin.substitute.adapter.CommonAdapter;
import com.renbenix.plugin.substitute.adapter.ViewHolder;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.L;
import com.renbenix.plugin.substitute.entity.OrderBasicInfoWeb;
import com.renbenix.plugin.substitute.entity.OrderInfo;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class WorkOrderFragment extends BaseFragment implements View.OnClickListener {

	private TextView sendOrderTab;// 已发送

	private TextView undoTab;// 已撤销

	private TextView completeTab;// 已完成

	private ImageView backButton;

	/**
	 * Replaced, not modified, by each load result; the adapter receives the new list through
	 * setData.
	 */
	private List<OrderBasicInfoWeb> orders = new ArrayList<OrderBasicInfoWeb>();

	private LinearLayout emptyLayout;

	private ListView workOrderList;

	/**
	 * Parses the server's full timestamp strings; shortDateFormat then renders them as month, day,
	 * hour and minute.
	 */
	SimpleDateFormat fullDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM月dd日 HH:mm");

	/**
	 * Always two decimals with at least one integer digit: 12.5 prints as 12.50 and 0.5 as 0.50.
	 */
	DecimalFormat priceFormat = new DecimalFormat("#0.00");

	/**
	 * Holds the three tabs in the order sent, completed, revoked; highlightTab walks this array to
	 * select exactly one.
	 */
	private TextView[] tabs;

	private int normalTextColor;

	private int selectedTextColor;

	private int normalBackground;

	private int selectedBackground;

	@Override
	public String getRealName() {
		return "WorkOrder";
	}

	@Override
	public void onShow() {
		super.onShow();
	}

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_work_order1, container,
				false);
		workOrderList = (ListView) view.findViewById(R.id.lv_work_order);
		backButton = (ImageView) view.findViewById(R.id.iv_back);
		sendOrderTab = (TextView) view.findViewById(R.id.tv_had_send_order);
		completeTab = (TextView) view.findViewById(R.id.tv_had_complete);
		undoTab = (TextView) view.findViewById(R.id.tv_had_undo);
		emptyLayout = (LinearLayout) view.findViewById(R.id.lv_noorder);
		tabs = new TextView[] { sendOrderTab, completeTab, undoTab };
		normalTextColor = getOwner().getResources().getColor(
				R.color.txt_username);
		selectedTextColor = getOwner().getResources().getColor(
				R.color.level_red);
		// Backgrounds are kept as resource ids and applied with setBackgroundResource.
		normalBackground = R.drawable.bg_gray;
		selectedBackground = R.drawable.red_layer;

		sendOrderTab.setOnClickListener(this);
		completeTab.setOnClickListener(this);
		undoTab.setOnClickListener(this);
		backButton.setOnClickListener(this);
		// Loading is shown up front and dismissed by whichever loadOrders callback runs.
		LoadingHelper.showLoading("");
		// Writes an empty string under a preference key made from the current user's id.
		PreferenceUtil.getInstance().setString(
				HostInterfaceManager.getHostApplicationItf().get_me().getId()+"" , "");
		// The adapter must exist before any loadOrders call, because both callbacks call
		// adapter.setData.
		adapter = new CommonAdapter(getOwner(), orders,
				R.layout.item_work_order) {
			@Override
			public void convert(ViewHolder h, Object t) {
				bindItem(h, (OrderBasicInfoWeb)t);
			}

			public void bindItem(ViewHolder holder, final OrderBasicInfoWeb order) {
				// Returns early when there are no orders, leaving the row as inflated.
				if (orders == null || orders.size() <= 0) {
					return;
				}
				View view = holder.getConvertView();
				TextView orderName = (TextView) view
						.findViewById(R.id.tv_item_order_name);
				TextView orderPrice = (TextView) view
						.findViewById(R.id.tv_item_order_price);
				TextView orderState = (TextView) view
						.findViewById(R.id.tv_item_order_state);
				TextView orderCreateTime = (TextView) view
						.findViewById(R.id.tv_item_order_create_time);
				TextView orderServiceTime = (TextView) view
						.findViewById(R.id.tv_item_service_time);
				TextView orderServiceCustomer = (TextView) view
						.findViewById(R.id.tv_item_order_service_customer);
				ImageView orderIcon = (ImageView) view
						.findViewById(R.id.iv_item_order_icon);

				orderName.setText(emptyToBlank(order.getProduct_name()));
				// A null amount shows only the currency sign; otherwise the amount goes through
				// priceFormat.
				orderPrice
						.setText("¥"
								+ (order.getAmount() == null ? "" : priceFormat
								.format(order.getAmount())));
				orderState.setText("" + statusText(order.getOrder_status()));
				// A blank or malformed time fails to parse, and the field keeps its previous text
				// instead of throwing.
				try {
					orderCreateTime.setText("下单时间:"
							+ shortDateFormat.format(fullDateFormat
							.parse(emptyToBlank(order.getCreate_time_str()))));
				} catch (ParseException e) {
				}
				try {
					orderServiceTime.setText(shortDateFormat
							.format(fullDateFormat.parse(emptyToBlank(order
									.getService_plan_time_str()))));
				} catch (ParseException e) {
				}
				// Status 2 shows the service time in red; every other status uses the muted black.
				if (order.getOrder_status() == 2) {
					orderServiceTime.setTextColor(getResources().getColor(
							R.color.red));
				} else {
					orderServiceTime.setTextColor(getResources().getColor(
							R.color.black54));
				}
				orderServiceCustomer
						.setText(emptyToBlank(order.getPpl_name()));
				// The picture URL joins the store image host from resources with the order's
				// picture path; Picasso shows the placeholder until the image loads.
				String url = "http://"
						+ getResources().getString(R.string.store_img)
						+ order.getProduct_picture();
				Picasso.with(getOwner()).load(url)
						.placeholder(R.drawable.work_order_balck).into(orderIcon);

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						// The details screen receives the whole order as JSON under the key
						// OrderBasicInfoWeb.
						bundle.putString("OrderBasicInfoWeb",
								JsonUtils.objectToJson(order));
						FragmentSwitcher.getInstance().chgFragment(
								WorkOrderInfoFragment.class.getName(), bundle);
					}
				});
			}
		};
		workOrderList.setAdapter(adapter);
		workOrderList.setEmptyView(emptyLayout);
		Object orderType = HostInterfaceManager.getHostApplicationItf()
				.getGlobalMap().get("orderType");
		// orderType is consumed once: values 2, 3 and 4 open that tab, any other value requests
		// nothing, and the key is removed either way, so later visits fall back to the sent tab.
		if (orderType != null) {
			Integer type = (Integer) orderType;
			switch (type) {
				case 2:
					switchTab(2);
					break;
				case 3:
					switchTab(3);
					break;
				case 4:
					switchTab(4);
					break;
				default:
					break;
			}
			HostInterfaceManager.getHostApplicationItf().getGlobalMap()
					.remove("orderType");
		} else {
			loadOrders("/app/user/getorderlist", 2);
		}

		return view;
	}

	CommonAdapter<OrderBasicInfoWeb> adapter;

	/**
	 * Sends status to url in an OrderInfo payload; the results come back asynchronously and
	 * replace orders.
	 */
	public void loadOrders(String url, int status) {
		L.e("发送获取工单列表请求");
		ResultCallback o = new ResultCallback() {
			@Override
			public void onError(int i) {
				L.e("error i=" + i);
				LoadingHelper.dismissLoading();
				// A failed request clears the list, so the empty view shows.
				orders = new ArrayList<OrderBasicInfoWeb>();
				adapter.setData(orders);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void processMessage(String s) {
				L.e("s=" + s);
				LoadingHelper.dismissLoading();
				// An empty body or a bare empty array means no orders; any other body is read as a
				// JSON object whose result field holds the list.
				if (TextUtils.isEmpty(s) || s.equals("[]")) {
					orders = new ArrayList<OrderBasicInfoWeb>();
				} else {
					try {
						Type type = new TypeToken<List<OrderBasicInfoWeb>>() {
						}.getType();
						orders = JsonUtils.jsonToList(new org.json.JSONObject(s).getString("result"), type);
					} catch (Exception e) {
						L.e(e.toString());
					}
				}
				adapter.setData(orders);
				adapter.notifyDataSetChanged();
				// Scrolls back to the top so a newly loaded tab does not open mid-list.
				workOrderList.setSelection(0);
			}
		};
		OrderInfo wonderInfo = new OrderInfo();
		wonderInfo.setOrder_status(status);
		HostInterfaceManager.getHostNetItf().c2s_cmd(url, "orderInfo",
				wonderInfo, o);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.tv_had_complete:
				switchTab(3);
				// switchTab has already sent the request before the indicator appears; the
				// callback dismisses it.
				LoadingHelper.showLoading("");
				break;
			case R.id.tv_had_send_order:
				switchTab(2);
				LoadingHelper.showLoading("");
				break;
			case R.id.tv_had_undo:
				switchTab(4);
				LoadingHelper.showLoading("");
				break;
			case R.id.iv_back:
				FragmentSwitcher.getInstance().chgFragment("back");
				break;
		}
	}

	/**
	 * The type is also the order status sent to the server: 2 for the sent tab, 3 for completed
	 * and 4 for revoked. Any other type changes no highlight but still triggers a load.
	 */
	public void switchTab(int type) {
		switch (type) {
			case 2:
				highlightTab(sendOrderTab);
				break;
			case 3:
				highlightTab(completeTab);
				break;
			case 4:
				highlightTab(undoTab);
				break;
		}
		loadOrders("/app/user/getorderlist", type);
	}

	private void highlightTab(TextView btn) {
		for (TextView tab : tabs) {
			// Compared by reference, so only the exact view passed in is selected and all others
			// are reset.
			if (btn == tab) {
				tab.setTextColor(selectedTextColor);
				tab.setBackgroundResource(selectedBackground);
			} else {
				tab.setTextColor(normalTextColor);
				tab.setBackgroundResource(normalBackground);
			}
		}
	}

	private String emptyToBlank(String string) {
		return TextUtils.isEmpty(string) ? "" : string;
	}

	/**
	 * Maps statuses 1 to 4 to their labels; any other value yields an empty string.
	 */
	private String statusText(int status) {
		switch (status) {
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
}

/*
 * Gathers what a payment needs before handing over to a payment screen: the order parsed from the
 * arguments, the person's card and balance from the server, and the chosen care worker from a
 * global. refresh() and refreshServicePerson() are the entry points other screens use to update
 * the page. pay() needs both the order and a worker; it reassigns the order and opens
 * PayMethodDialog only when that succeeds. Every payment path stores the order JSON under
 * "OrdertoPay" before switching pages. Server callbacks check isFinished() before touching views,
 * because an answer can arrive after the page has closed.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.bluetooth2.PayMethodDialog;
import com.renbenix.plugin.substitute.common.NFCCardInfo;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.CareWorkerInfo;
import com.renbenix.plugin.substitute.entity.OrderBasicInfoWeb;
import com.renbenix.plugin.substitute.entity.OrderInfo;
import com.renbenix.plugin.substitute.entity.PeopleCard;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;

import java.text.DecimalFormat;

/**
 * Payment of a long-care order (order_type 3), opened from WorkOrderInfoFragment with the order as
 * JSON under "OrderBasicInfoWeb" and the globals "nurseOrderId", "peopId" (Long) and "peopName".
 * Shows the person, the order amount and the person's NFC card (from /app/user/getPeopleCard by
 * people id); a person without a card gets "open card" (AddCardFragment, which calls refresh() on
 * return). The care worker is chosen in ServicePersonSelectFragment, which leaves it in the global
 * "selperson" and calls refreshServicePerson(). Paying first hands the order to the chosen worker
 * (/app/user/redispatchorder) and then offers the payment methods of PayMethodDialog, as
 * ExecuteOrderFragment does: card (ReadNfcFragment), scan (ScanPayFragment) or SMS service code
 * (FuWuMaPayFragment), each with the order as JSON in the global "OrdertoPay".
 */
public class PayFragment extends BaseFragment {

    /**
     * Two decimal places with at least one integer digit: 5 gives "5.00" and 0.5 gives "0.50".
     */
    private final DecimalFormat priceFormat = new DecimalFormat("#0.00");
    private TextView nameText, amountText, cardText, balanceText, workerText;
    private Button openCardButton;
    /**
     * The order JSON exactly as received, kept so it can be passed on unchanged under
     * "OrdertoPay".
     */
    private String orderJson;
    private OrderBasicInfoWeb order;
    /**
     * Stays null until refreshServicePerson finds a CareWorkerInfo, so before then pay() stops
     * with a toast.
     */
    private CareWorkerInfo worker;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pay, container, false);
        TextView title = V.f(view, R.id.tv_title);
        title.setText(R.string.pay_title);
        ImageView back = V.f(view, R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        nameText = V.f(view, R.id.tv_name);
        amountText = V.f(view, R.id.tv_pay_money);
        cardText = V.f(view, R.id.tv_card_number);
        balanceText = V.f(view, R.id.tv_balance);
        workerText = V.f(view, R.id.tv_service_person);
        openCardButton = V.f(view, R.id.btn_open_card);
        Button payButton = V.f(view, R.id.btn_pay);

        Bundle args = getArguments();
        // Without this argument, order stays null, the amount keeps its layout text and pay()
        // returns at once.
        orderJson = args == null ? null : args.getString("OrderBasicInfoWeb");
        if (!TextUtils.isEmpty(orderJson)) {
            order = JsonUtils.jsonToBean(orderJson, OrderBasicInfoWeb.class);
            // A null amount shows just "¥".
            amountText.setText("¥" + (order.getAmount() == null ? "" : priceFormat.format(order.getAmount())));
        }
        Object peopName = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("peopName");
        // The global name takes priority; without it the order's person name is used, or "" when
        // there is no order.
        nameText.setText(peopName == null ? (order == null ? "" : order.getPpl_name()) : (String) peopName);
        // A choice left by an earlier payment screen must not carry over to this order.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("selperson");

        workerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(ServicePersonSelectFragment.class.getName());
            }
        });
        openCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(AddCardFragment.class.getName());
            }
        });
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        refresh();
        return view;
    }

    /** Reloads the person's card and balance (after a card was opened). */
    public void refresh() {
        Object peopId = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("peopId");
        // Without a Long people id no request is made and the card fields keep their layout text.
        if (!(peopId instanceof Long)) {
            return;
        }
        NFCCardInfo info = new NFCCardInfo();
        info.setPeople_id((Long) peopId);
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getPeopleCard", "cardInfo", info, new ResultCallback() {
            @Override
            public void processMessage(String data) {
                if (isFinished()) return;
                PeopleCard card = new Gson().fromJson(data, PeopleCard.class);
                // A card counts only when it has a non-empty number; a null answer, such as Gson
                // returns for an empty response, shows the no-card text and the open-card button.
                boolean hasCard = card != null && card.getPpl_nfccard() != null
                        && !TextUtils.isEmpty(card.getPpl_nfccard().getNfc_card_number());
                cardText.setText(hasCard ? card.getPpl_nfccard().getNfc_card_number() : StringResolver.getString(R.string.no_card));
                openCardButton.setVisibility(hasCard ? View.GONE : View.VISIBLE);
                // Any failure here, such as a missing summary or balance text that is not a
                // number, blanks the balance; "12.3" shows as "¥12.30".
                try {
                    balanceText.setText("¥" + priceFormat.format(Double.valueOf(card.getPpl_trans_summary().getBalance())));
                } catch (Exception e) {
                    balanceText.setText("");
                }
            }

            @Override
            public void onError(int i) {
                if (isFinished()) return;
                // When the request fails, the page offers to open a card, just as it does for a
                // person without one.
                cardText.setText(StringResolver.getString(R.string.no_card));
                openCardButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /** Shows the care worker chosen in ServicePersonSelectFragment. */
    public void refreshServicePerson() {
        Object o = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("selperson");
        // Anything other than a CareWorkerInfo in the slot leaves the earlier choice kept and
        // shown.
        if (o instanceof CareWorkerInfo) {
            worker = (CareWorkerInfo) o;
            workerText.setText(worker.getPpl_name());
        }
    }

    private void pay() {
        if (order == null) {
            return;
        }
        if (worker == null) {
            // With no worker chosen yet, a toast asks for one and nothing is sent.
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.select_service_person));
            return;
        }
        OrderInfo assign = new OrderInfo();
        // The order id is sent as text, so 57 becomes "57", together with the worker's id as the
        // new staff.
        assign.setOrder_id("" + order.getId());
        assign.setStaffId(worker.getId());
        LoadingHelper.show("");
        // The reassignment must succeed before any payment method is offered; if it fails, the
        // indicator closes and a toast reports it.
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/redispatchorder", "encodeInfo", assign, new ResultCallback() {
            @Override
            public void processMessage(String s) {
                LoadingHelper.dismiss();
                if (isFinished()) return;
                showPayMethods();
            }

            @Override
            public void onError(int i) {
                LoadingHelper.dismiss();
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.pay_fail_3));
            }
        });
    }

    private void showPayMethods() {
        // A new dialog on the owning activity is built for each payment attempt, and each click
        // listener closes it before switching pages.
        final PayMethodDialog dialog = new PayMethodDialog(getOwner());
        dialog.show();
        dialog.updateServiceCodeVisibility(order.getContact_phone());
        dialog.setNfcPayClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The card path passes only the global order; the other two paths also put the
                // order id in the bundle.
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("OrdertoPay", orderJson);
                FragmentSwitcher.getInstance().chgFragment(ReadNfcFragment.class.getName(), new Bundle());
            }
        });
        dialog.setScanClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Bundle data = new Bundle();
                data.putString("orderID", "" + order.getId());
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("OrdertoPay", orderJson);
                FragmentSwitcher.getInstance().chgFragment(ScanPayFragment.class.getName(), data);
            }
        });
        dialog.setServiceCodeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Bundle data = new Bundle();
                data.putString("orderID", "" + order.getId());
                // The phone is joined to "" with +, so a null phone is passed as the text "null".
                data.putString("userTel", "" + order.getContact_phone());
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("OrdertoPay", orderJson);
                FragmentSwitcher.getInstance().chgFragment(FuWuMaPayFragment.class.getName(), data);
            }
        });
    }

    /**
     * This is only stored here and returned by getPortraitUrl; nothing else in this class reads
     * it.
     */
    private String portraitUrl;

    /** A portrait was uploaded while this page is shown (bluetooth2.PortraitPicker): its server URL. */
    public void updatePortrait(String url) {
        portraitUrl = url;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    @Override
    public String getRealName() {
        return "Pay";
    }
}

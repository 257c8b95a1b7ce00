/*
 * Drives the care-order and payment screens end to end under Robolectric with a paused main
 * looper, against the stub server routes. setUp seeds one service worker, one family user, a
 * person linked to that family with a card holding 100.0, and one 30.0 order from that person to
 * the worker. Each test changes that shared state through the screens and then checks the server
 * record through OrderRoutes, not only what is shown. Navigation uses the static helpers imported
 * from Jobs, and tearDown calls Jobs.stop after every test.
 */
package com.renbenix.plugin.substitute.fragment;

import static com.renbenix.plugin.substitute.fragment.Jobs.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonObject;
import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.stub.server.AccountRoutes;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.OrderRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/** The service-order and payment jobs, from the program's start in phone mode. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class OrderJobsTest {
    /**
     * Server ids created in setUp for the worker's account, the family user, the person in care
     * and the first order. Tests compare server records against these ids.
     */
    long worker, family, person, order;

    @Before
    public void setUp() {
        // The worker that workerOrders logs in as. The setUp order is placed to this account, so
        // it appears in the worker's messages tab.
        worker = AccountRoutes.addServiceAccount("13700000001", "work1", "Wang Hu", "Care Co");
        family = AppServer.addUser("13800000001", "fam1", "Li Ming");
        // The person is linked to family, which is why the recharge test's person list has exactly
        // one entry.
        person = OrderRoutes.addPerson("Li Nainai", "110101194001011234", "13500000001", family);
        // The card with internal id NFC01 starts at 100.0. Some tests bind it again with another
        // password or balance, and their asserts rely on the new values.
        OrderRoutes.bindCard(person, "NFC01", "C0001", "123456", 100.0);
        // One 30.0 order. A successful card payment is expected to take exactly this amount, so
        // 100.0 becomes 70.0.
        order = OrderRoutes.placeOrder(person, 0, worker, "Bath service", 30.0, 1, 3);
    }

    @After
    public void tearDown() {
        Jobs.stop();
    }

    /** The care worker logs in and opens the messages tab (the orders); returns the sent orders' list. */
    private ListView workerOrders() throws Exception {
        startAtLogin();
        login("13700000001", "work1");
        ContactMainFragment main = (ContactMainFragment) top();
        main.getView().post(() -> { });
        click(findText(main.getView(), str(R.string.main_tab_messages)));
        // The message fragment and its list are built after the tab switch, so they are polled for
        // rather than read at once. The test fails if they are not there within 5 s.
        assertTrue(ExampleHost.waitFor(() -> main.getMessageFragment() != null
                && main.getMessageFragment().getView() != null
                && main.getMessageFragment().getView().findViewById(R.id.lv_multi) != null, 5000));
        ListView list = main.getMessageFragment().getView().findViewById(R.id.lv_multi);
        // Rows load from the server asynchronously. Once the setUp order's row is present, the
        // list has been filled at least once.
        assertTrue(ExampleHost.waitFor(() -> row(list, R.id.tv_item_order_name, "Bath service") != null, 5000));
        return list;
    }

    /**
     * Depth-first search of the view tree for the first TextView whose whole text equals text.
     * Returns null when nothing matches, so callers either wait for a non-null result or click
     * only after such a wait.
     */
    static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Opens the detail page from the setUp order's row, and at checks that WorkOrderInfoFragment
     * is then on top.
     */
    private void openOrder(ListView list) throws Exception {
        click(row(list, R.id.tv_item_order_name, "Bath service"));
        at(WorkOrderInfoFragment.class);
    }

    @Test
    public void workerSeesAcceptsAndRetimesOrder() throws Exception {
        // A second order, so the worker's list must show more than one row.
        OrderRoutes.placeOrder(person, 0, worker, "Haircut", 20.0, 1, 3);
        ListView list = workerOrders();
        assertNotNull(row(list, R.id.tv_item_order_name, "Haircut"));
        // The undone-order view must really be on screen, not merely present in the layout.
        assertTrue(((ContactMainFragment) top()).getMessageFragment().getView().findViewById(R.id.tv_order_had_undo)
                .getGlobalVisibleRect(new android.graphics.Rect()));
        // Tapping the row's QR icon is expected to accept the order, which the server shows as
        // dispatch_accept_status 1.
        click(row(list, R.id.tv_item_order_name, "Bath service").findViewById(R.id.iv_qr));
        assertTrue(ExampleHost.waitFor(() -> OrderRoutes.order(order).get("dispatch_accept_status").getAsInt() == 1, 5000));
        openOrder(list);
        click(R.id.btn_modify_time);
        // The time picker is the latest AlertDialog. Only the time part of the stored plan time is
        // checked, so 15:45 must arrive as a string ending in 15:45:00.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker time = first(picker.getWindow().getDecorView(), TimePicker.class);
        time.setHour(15);
        time.setMinute(45);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(ExampleHost.waitFor(() -> OrderRoutes.order(order).get("service_plan_time_str").getAsString().endsWith(" 15:45:00"), 5000));
    }

    @Test
    public void workerReassignsOrder() throws Exception {
        // A second worker in the same organisation, so the reassign list has someone to pick.
        long other = AccountRoutes.addServiceAccount("13700000002", "work2", "Zhang Wei", "Care Co");
        ListView list = workerOrders();
        openOrder(list);
        click(R.id.btn_gp_order);
        at(RevisedWorkOrderFragment.class);
        ListView staff = view(R.id.my_list_view);
        assertTrue(ExampleHost.waitFor(() -> staff.getAdapter() != null && staff.getAdapter().getCount() > 0, 5000));
        // Sleeping past the switcher's 500 ms guard on page changes (see Phone.tap) keeps the item
        // click's page switch from being dropped.
        Thread.sleep(520);
        // Picks row 0. The staff_id assertion below holds only if that row is the second worker.
        staff.performItemClick(staff.getAdapter().getView(0, null, staff), 0, 0);
        ExampleHost.idle();
        click(R.id.btn_ok);
        assertTrue(ExampleHost.waitFor(() -> OrderRoutes.order(order).get("staff_id").getAsLong() == other, 5000));
    }

    /** Execute: text, note, submit, and the payment methods dialog. */
    private void executeToPayMethods(ListView list, String text, String note) throws Exception {
        // Fills in the execution text and note, submits, and confirms the OK dialog. This leaves
        // the payment-method dialog open for the caller to choose from.
        openOrder(list);
        click(R.id.btn_info_order_pay_1);
        at(ExecuteOrderFragment.class);
        type(R.id.et_input_word, text);
        type(R.id.tv_notes, note);
        click(R.id.btn_pay);
        dialogTap(ExampleHost.activity.get().getString(android.R.string.ok));
    }

    private void executeToCard(ListView list, String text, String note) throws Exception {
        executeToPayMethods(list, text, note);
        // Chooses NFC card payment from the method dialog, then waits for the card-reading page.
        click(dialogView(R.id.ll_nfcpay));
        at(ReadNfcFragment.class);
    }

    private static void hostReadsCard(String internalId) {
        // Plays the host's card reader by sending message 11014, carrying the card's internal id,
        // to the Handler the app stored under NFCHandler. If no handler has been stored yet, this
        // throws, so callers first reach a page that reads cards.
        Handler nfc = (Handler) ExampleHost.host.getGlobalMap().get("NFCHandler");
        nfc.obtainMessage(11014, internalId).sendToTarget();
    }

    @Test
    public void executeAndPayByCardDefaultThenTypedPassword() throws Exception {
        // Binding again with password 654321 sets the password typed later.
        OrderRoutes.bindCard(person, "NFC01", "C0001", "654321", 100.0);
        ListView list = workerOrders();
        // A note and no changed amount: the order's own amount is paid.
        executeToCard(list, "Bathed and dressed", "Family asked for a short bath");
        hostReadsCard("NFC01");
        // step2 becomes visible once the card has been read and shows the card holder's name.
        assertTrue(ExampleHost.waitFor(() -> view(R.id.step2).getVisibility() == View.VISIBLE, 5000));
        assertEquals("Li Nainai", ((TextView) view(R.id.name)).getText().toString());
        click(R.id.btn_confrim);
        at(PayPasswordFragment.class);
        // Nothing is charged before the password is given, so the balance is still 100.0.
        assertEquals(100.0, OrderRoutes.balanceOf(person), 0.001);
        type(R.id.ppe_pwd, "654321");
        // Typing the six-digit password submits without a further tap. A paid order reaches
        // order_status 3 and the balance becomes 100.0 - 30.0 = 70.0.
        assertTrue(ExampleHost.waitFor(() -> OrderRoutes.order(order).get("order_status").getAsInt() == 3, 5000));
        assertEquals(70.0, OrderRoutes.balanceOf(person), 0.001);
        assertEquals("Bathed and dressed", OrderRoutes.order(order).get("order_text").getAsString());
    }

    @Test
    public void cardPaymentRefusedWhenBalanceTooLowOrCardNotThePersons() throws Exception {
        // A balance of 10.0 is below the order's 30.0, so the first attempt is refused.
        OrderRoutes.bindCard(person, "NFC01", "C0001", "123456", 10.0);
        // A second person whose card holds plenty of money. They are not the order's person, so
        // paying with their card is refused as well.
        long other = OrderRoutes.addPerson("Zhao Yeye", "110101193901011234", "13500000002", 0);
        OrderRoutes.bindCard(other, "NFC02", "C0002", "123456", 500.0);
        ListView list = workerOrders();
        executeToCard(list, "done", "");
        hostReadsCard("NFC01");
        assertTrue(ExampleHost.waitFor(() -> view(R.id.step2).getVisibility() == View.VISIBLE, 5000));
        click(R.id.btn_confrim);
        assertTrue(toasted(str(R.string.pay_fail_2)));
        // Refresh lets a second card be read on the same page.
        click(R.id.btn_refresh);
        hostReadsCard("NFC02");
        assertTrue(ExampleHost.waitFor(() -> "Zhao Yeye".equals(((TextView) view(R.id.name)).getText().toString()), 5000));
        click(R.id.btn_confrim);
        assertTrue(toasted(str(R.string.pay_fail_1)));
        // Neither refusal changes anything: the order stays at status 2 and both balances are
        // untouched.
        assertEquals(2, OrderRoutes.order(order).get("order_status").getAsInt());
        assertEquals(10.0, OrderRoutes.balanceOf(person), 0.001);
        assertEquals(500.0, OrderRoutes.balanceOf(other), 0.001);
    }

    @Test
    public void payBySmsServiceCodeWrongCodeThenRight() throws Exception {
        ListView list = workerOrders();
        executeToPayMethods(list, "cleaned", "");
        click(dialogView(R.id.ll_fuwuma));
        at(FuWuMaPayFragment.class);
        // The phone field is prefilled with the person's number from setUp.
        assertEquals("13500000001", ((TextView) view(R.id.et_resetpwd_tel)).getText().toString());
        click(R.id.tv_resetpwd_getverifycode);
        // Requesting a code makes the stub record it for this order, and the test then reads it
        // back.
        assertTrue(ExampleHost.waitFor(() -> OrderRoutes.lastPayCode(order) != null, 5000));
        String code = OrderRoutes.lastPayCode(order);
        // Types a code that is certain to differ from the real one: 111111 if the real code is
        // 000000, otherwise 000000.
        type(R.id.et_resetpwd_verifycode, code.equals("000000") ? "111111" : "000000");
        click(R.id.tv_resetpwd_finish);
        assertTrue(toasted(str(R.string.pay_fail_3)));
        // A wrong code leaves the order unpaid at status 2.
        assertEquals(2, OrderRoutes.order(order).get("order_status").getAsInt());
        type(R.id.et_resetpwd_verifycode, code);
        click(R.id.tv_resetpwd_finish);
        assertTrue(ExampleHost.waitFor(() -> OrderRoutes.order(order).get("order_status").getAsInt() == 3, 5000));
        // This route must record pay_way 5 and leave the card balance at 100.0, because the card
        // is not charged.
        assertEquals(5, OrderRoutes.order(order).get("pay_way").getAsInt());
        assertEquals(100.0, OrderRoutes.balanceOf(person), 0.001);
    }

    @Test
    public void rechargeByAlipayStaysUnpaidUntilPaid() throws Exception {
        startAtLogin();
        login("13800000001", "fam1");
        // Waits out the switcher's 500 ms guard, then switches straight to the recharge page the
        // way the menus do.
        Thread.sleep(520);
        com.renbenix.plugin.substitute.navigation.FragmentSwitcher.getInstance().chgFragment(RechargeFragment.class.getName());
        at(RechargeFragment.class);
        click(R.id.ll_name);
        ListView people = view(R.id.my_listview);
        // Exactly one person is linked to the family user in setUp.
        assertTrue(ExampleHost.waitFor(() -> people.getAdapter() != null && people.getAdapter().getCount() == 1, 5000));
        people.performItemClick(people.getAdapter().getView(0, null, people), 0, 0);
        ExampleHost.idle();
        assertEquals("Li Nainai", ((TextView) view(R.id.tv_name)).getText().toString());
        type(R.id.ed_money, "50");
        click(R.id.btn_next);
        click(R.id.btn_ok);
        // While the host reports no payment, the attempt fails. A recharge record is still
        // created, marked unpaid, and the balance does not change.
        assertTrue(toasted("支付失败,请稍候重试~"));
        assertEquals(1, OrderRoutes.recharges().size());
        assertFalse(OrderRoutes.recharges().get(0).get("paid").getAsBoolean());
        assertEquals(100.0, OrderRoutes.balanceOf(person), 0.001);
        // Keeps the unpaid trade number so the paid record can be found as the one that differs.
        String unpaid = OrderRoutes.recharges().get(0).get("out_trade_no").getAsString();
        // From here on the host reports payments as successful.
        ExampleHost.host.setPaid(true);
        click(R.id.btn_next);
        click(R.id.btn_ok);
        assertTrue(toasted("支付成功"));
        JsonObject paid = OrderRoutes.recharges().stream()
                .filter(r -> !r.get("out_trade_no").getAsString().equals(unpaid)).findFirst().get();
        assertEquals(50.0, paid.get("trans_amount").getAsDouble(), 0.001);
        // After the notify for the paid trade succeeds, the balance is 100.0 + 50.0 = 150.0.
        assertTrue(OrderRoutes.alipayNotify(paid.get("out_trade_no").getAsString()));
        assertEquals(150.0, OrderRoutes.balanceOf(person), 0.001);
    }

    @Test
    public void placeOrderFromPersonsCardWithGoods() throws Exception {
        // Product 501 at 45.00. It is listed as its name, two spaces, then the price with the yen
        // sign, which is the text searched for below.
        OrderRoutes.addProduct("501", "Walking stick", "45.00", "Aids", "Mobility");
        workerOrders();
        ServiceStaffFragment staff = ((ContactMainFragment) top()).getMessageFragment();
        click(staff.getView().findViewById(R.id.tv_addOrder));
        // The add-order form must have registered the NFC handler before hostReadsCard can reach
        // it.
        assertTrue(ExampleHost.waitFor(() -> ExampleHost.host.getGlobalMap().get("NFCHandler") != null
                && staff.getView().findViewById(R.id.btn_addOrder) != null, 5000));
        // The form is built again each time the tab shows, so the goods are chosen first, then the card is read.
        click(staff.getView().findViewById(R.id.add_goods));
        at(AddGoodsFragment.class);
        assertTrue(ExampleHost.waitFor(() -> findText(top().getView(), "Walking stick  ￥45.00") != null, 5000));
        click(findText(top().getView(), "Walking stick  ￥45.00"));
        at(ContactMainFragment.class);
        hostReadsCard("NFC01");
        assertTrue(ExampleHost.waitFor(() -> "Li Nainai".equals(((TextView) staff.getView().findViewById(R.id.tv_name)).getText().toString()), 5000));
        click(staff.getView().findViewById(R.id.btn_addOrder));
        assertTrue(toasted("下单成功"));
        JsonObject placed = null;
        // New orders get ids after the setUp order. This scans the 19 ids from order + 1 to order
        // + 19 for the one carrying this product.
        for (long id = order + 1; id < order + 20 && placed == null; id++) {
            JsonObject o = OrderRoutes.order(id);
            if (o != null && "Walking stick".equals(o.get("product_name").getAsString())) placed = o;
        }
        assertNotNull(placed);
        assertEquals(person, placed.get("ppl_id").getAsLong());
        // The new order's amount is the product's 45.0.
        assertEquals(45.0, placed.get("amount").getAsDouble(), 0.001);
    }

    @Test
    public void familySeesOrderListDetailAndRefundPage() throws Exception {
        // The order is finished before the family user looks at it.
        OrderRoutes.finish(order);
        AppServer.setBound(family);
        startAtLogin();
        login("13800000001", "fam1");
        click(R.id.civ_master_contact_myphoto);
        at(MasterSettingFragment.class);
        assertEquals(View.VISIBLE, view(R.id.rl_mastersetting_order).getVisibility());
        click(R.id.rl_mastersetting_order);
        at(com.renbenix.plugin.substitute.agreement.MyOrderFragment.class);
        ListView list = view(R.id.my_listview);
        String no = OrderRoutes.order(order).get("order_no").getAsString();
        assertTrue(ExampleHost.waitFor(() -> row(list, R.id.tv_name, no) != null, 5000));
        // The row shows the order's 30.0 amount formatted as ¥30.00.
        assertEquals("¥30.00", ((TextView) row(list, R.id.tv_name, no).findViewById(R.id.tv_price)).getText().toString());
        click(row(list, R.id.tv_name, no).findViewById(R.id.tv_tk));
        at(OrderH5Fragment.class);
        android.webkit.WebView web = view(R.id.webview_shop);
        // The refund button opens the H5 refund form for this family user and order id on the
        // local stub server.
        assertEquals("http://127.0.0.1:28057/web/frontH5/" + family + "/entry/orderrefund/refundadd?order_id=" + order,
                org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());
        click(R.id.iv_back);
        at(com.renbenix.plugin.substitute.agreement.MyOrderFragment.class);
        // Waits out the 500 ms switch guard before the item click changes the page.
        Thread.sleep(520);
        list.performItemClick(row(list, R.id.tv_name, no), 0, 0);
        at(com.renbenix.plugin.substitute.agreement.OrderDetailFragment.class);
        // The detail page's text must include the order number.
        assertTrue(ExampleHost.screenText(ExampleHost.activity.get()).contains(no));
    }
}

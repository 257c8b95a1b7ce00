/*
 * Runs order scenarios end to end against the local servers. setUp seeds a care worker, a family
 * account, a person whose card NFC01 holds 100.0 and one 30.0 order sent to the worker, and marks
 * the family bound. Worker tests log in through workerOrders, find order rows by name and shown
 * state with orderRow, and move across pages with the Jobs helpers (click, at, view, dialogTap,
 * toasted); card reads are posted to the host's NFC handler. Family tests use familyOrders or the
 * shop WebViews, whose client callbacks are called directly through ShadowWebView. Jobs.stop runs
 * after each test.
 */
package com.renbenix.plugin.substitute.fragment;

import static com.renbenix.plugin.substitute.fragment.Jobs.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.renbenix.example.ExampleHost;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.agreement.MyOrderFragment;
import com.renbenix.plugin.substitute.agreement.OrderDetailFragment;
import com.renbenix.plugin.substitute.entity.CareWorkerInfo;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.settings.ShopDetailFragment;
import com.renbenix.plugin.substitute.settings.ShopFragment;
import com.renbenix.plugin.substitute.settings.SubShopFragment;
import com.renbenix.stub.server.AccountRoutes;
import com.renbenix.stub.server.AppServer;
import com.renbenix.stub.server.OrderRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The rest of the order jobs from the program's start in phone mode: long-care orders, completing
 * an order and the completed and revoked tabs, scan payment, the family's rating and complaint, the shop.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class OrderJobs2Test {
    /**
     * Base URL of the store; storeHome and the product links are built on it, so they compare
     * equal to what the shop WebViews load.
     */
    static final String STORE = "http://127.0.0.1:28057/store/";
    /**
     * Ids created in setUp for every test: both accounts, the person and the order placed for the
     * person.
     */
    long worker, family, person, order;

    @Before
    public void setUp() {
        worker = AccountRoutes.addServiceAccount("13700000001", "work1", "Wang Hu", "Care Co");
        family = AppServer.addUser("13800000001", "fam1", "Li Ming");
        // The last argument links the person to the family account; the other person in the
        // long-care rules test passes 0 instead.
        person = OrderRoutes.addPerson("Li Nainai", "110101194001011234", "13500000001", family);
        // The card's 100.0 balance is the base of the payment checks, e.g. 100.0 − 50.0 = 50.0
        // after the long-care payment.
        OrderRoutes.bindCard(person, "NFC01", "C0001", "123456", 100.0);
        // The worker sees this order by its name, Bath service, and workerOrders waits for it to
        // show as sent.
        order = OrderRoutes.placeOrder(person, 0, worker, "Bath service", 30.0, 1, 3);
        AppServer.setBound(family);
    }

    @After
    public void tearDown() {
        Jobs.stop();
    }

    // ---------------------------------------------------------------- the care worker

    /** The care worker logs in and opens the messages tab, whose first page lists the sent orders. */
    private ServiceStaffFragment workerOrders(String shown) throws Exception {
        // The messages tab is found by its shown text, and waitFor holds until the tab's fragment
        // and its view exist before any rows are searched.
        startAtLogin();
        login("13700000001", "work1");
        ContactMainFragment main = (ContactMainFragment) top();
        click(OrderJobsTest.findText(main.getView(), str(R.string.main_tab_messages)));
        assertTrue(ExampleHost.waitFor(() -> main.getMessageFragment() != null
                && main.getMessageFragment().getView() != null, 5000));
        ServiceStaffFragment staff = main.getMessageFragment();
        // Fails at once unless the named order is listed as sent, so every worker test starts from
        // a loaded list.
        assertNotNull(orderRow(staff, shown, str(R.string.had_send_order)));
        return staff;
    }

    /** The order row of this name and shown state on any of the tab's list pages, once loaded. */
    private static View orderRow(ServiceStaffFragment staff, String name, String state) throws InterruptedException {
        // A one-slot array lets the polling lambda hand the matching row back, since a lambda
        // cannot assign a local variable.
        View[] found = {null};
        ExampleHost.waitFor(() -> {
            // The list pages are collected again on every poll, so lists that appear after a tab
            // switch are found too.
            for (ListView l : lists(staff.getView(), new ArrayList<ListView>())) {
                android.widget.ListAdapter a = l.getAdapter();
                for (int i = 0; a != null && i < a.getCount(); i++) {
                    // Null items are skipped before a row view is built for them.
                    if (a.getItem(i) == null) continue;
                    // With no convert view, getView builds a new row for the item; that new row is
                    // what gets returned.
                    View item = a.getView(i, null, l);
                    if (((TextView) item.findViewById(R.id.tv_item_order_name)).getText().toString().equals(name)
                            && ((TextView) item.findViewById(R.id.tv_item_order_state)).getText().toString().equals(state)) {
                        found[0] = item;
                        return true;
                    }
                }
            }
            return false;
        }, 5000);
        // Null when nothing matched within 5 s, because the waitFor result is ignored; callers
        // find out through assertNotNull or a failing click.
        return found[0];
    }

    /**
     * Depth-first walk that appends every ListView, including nested ones, to out and returns that
     * same list.
     */
    private static List<ListView> lists(View v, List<ListView> out) {
        if (v instanceof ListView) out.add((ListView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private static void hostReadsCard(String internalId) {
        // The host keeps its NFC handler in the global map; posting what 11014 with the card's
        // internal id plays a card read to the page, and a missing handler ends in a
        // NullPointerException.
        Handler nfc = (Handler) ExampleHost.host.getGlobalMap().get("NFCHandler");
        nfc.obtainMessage(11014, internalId).sendToTarget();
    }

    /**
     * Casts whatever view has this id to TextView, so it also works for subclasses such as
     * EditText.
     */
    private static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Long care: the worker picks the person's care items, the person's card starts the service, execution shows its start. */
    @Test
    public void longCareOrderStartsWithChosenItemsAndPersonsCard() throws Exception {
        OrderRoutes.addLongCareItem(person, "Bathing");
        OrderRoutes.addLongCareItem(person, "Feeding");
        OrderRoutes.addLongCareItem(person, "Massage");
        // A second order for the same person and worker; the worker finds it by its name, Long
        // care.
        long care = OrderRoutes.placeOrder(person, 0, worker, "Long care", 50.0, 4, 3);
        ServiceStaffFragment staff = workerOrders("Long care");
        click(orderRow(staff, "Long care", str(R.string.had_send_order)));
        at(WorkOrderInfoFragment.class);
        click(R.id.btn_info_order_pay_1);
        at(OldMenProjectSelectFragment.class);
        ListView items = view(R.id.my_list_view);
        // Waiting for the last-added item means the whole list is loaded before the picks.
        assertTrue(ExampleHost.waitFor(() -> row(items, R.id.name, "Massage") != null, 5000));
        // Each click goes to the row's name_ll area; Feeding is left out, so the order should
        // carry exactly two items.
        click(row(items, R.id.name, "Bathing").findViewById(R.id.name_ll));
        click(row(items, R.id.name, "Massage").findViewById(R.id.name_ll));
        click(R.id.btn_ok);
        at(NfcStartFragment.class);
        // Reading the person's own card starts the service, and the execution page opens.
        hostReadsCard("NFC01");
        at(ExecuteOrderFragment.class);
        JsonObject started = OrderRoutes.order(care);
        // The shown start time must equal the server's service_start_time_str after the label.
        assertEquals("开始时间: " + started.get("service_start_time_str").getAsString(), text(R.id.tv_time));
        List<String> chosen = new ArrayList<String>();
        for (JsonElement e : started.getAsJsonArray("itemList")) chosen.add(e.getAsJsonObject().get("item_name").getAsString());
        // Sorted so the check does not depend on the order in which the server returns items.
        chosen.sort(null);
        assertEquals(java.util.Arrays.asList("Bathing", "Massage"), chosen);
        // Executed and paid by the person's card (default password); the start time goes with it.
        String start = started.get("service_start_time_str").getAsString();
        // Right after the start the elapsed time shows zero hours; the wait covers the page's
        // first update.
        assertTrue(ExampleHost.waitFor(() -> text(R.id.tv_duration_time).startsWith("执行时间:   0时"), 5000));
        click(R.id.btn_pay);
        // OK confirms the first dialog, and then the card-pay choice is picked in the next one.
        dialogTap(ExampleHost.activity.get().getString(android.R.string.ok));
        click(dialogView(R.id.ll_nfcpay));
        at(ReadNfcFragment.class);
        // The card payment page carries over the same start time.
        assertEquals(start, text(R.id.tv_start_time));
        hostReadsCard("NFC01");
        // step2 becoming visible shows that the card read was accepted, before confirming.
        assertTrue(ExampleHost.waitFor(() -> view(R.id.step2).getVisibility() == View.VISIBLE, 5000));
        click(R.id.btn_confrim);
        at(ContactMainFragment.class);
        // Status 3 is held after the card payment, and the card paid the full price: 100.0 − 50.0
        // leaves 50.0.
        assertEquals(3, OrderRoutes.order(care).get("order_status").getAsInt());
        assertEquals(50.0, OrderRoutes.balanceOf(person), 0.001);
        // Its page under "completed" shows the items done.
        click(orderRow(staff, "Long care", str(R.string.complete)));
        at(WorkOrderInfoFragment.class);
        assertEquals(View.VISIBLE, view(R.id.ll_info_order_service).getVisibility());
        // The two item names are accepted in either order.
        assertTrue(text(R.id.tv_info_order_service).matches("Bathing,Massage|Massage,Bathing"));
        // A run of well under an hour shows as zero hours.
        assertEquals("0小时", text(R.id.tv_info_order_duration_date));
    }

    /** A long-care package paid by the person's card while naming another care worker: paid, and it goes to that worker. */
    @Test
    public void longCarePackagePaidNamingAnotherWorker() throws Exception {
        // A second worker of the same company; the order is placed for the first worker, and the
        // payment names this one.
        long other = AccountRoutes.addServiceAccount("13700000002", "work2", "Zhang Wei", "Care Co");
        long care = OrderRoutes.placeOrder(person, 0, worker, "Care package", 40.0, 3, 3);
        ServiceStaffFragment staff = workerOrders("Care package");
        click(orderRow(staff, "Care package", str(R.string.had_send_order)));
        at(WorkOrderInfoFragment.class);
        click(R.id.btn_info_order_pay_1);
        // This order goes straight to the pay page, not to item selection or execution.
        at(PayFragment.class);
        click(R.id.tv_service_person);
        at(ServicePersonSelectFragment.class);
        ListView workers = view(R.id.my_list_view);
        assertTrue(ExampleHost.waitFor(() -> row(workers, R.id.tv_friend_name, "Zhang Wei") != null, 5000));
        Thread.sleep(520);
        // The worker is found by the item's id rather than by the shown name, and is clicked by
        // position with no view.
        for (int i = 0; i < workers.getCount(); i++) {
            if (((CareWorkerInfo) workers.getItemAtPosition(i)).getId() == other) workers.performItemClick(null, i, 0);
        }
        ExampleHost.idle();
        click(R.id.btn_ok);
        at(PayFragment.class);
        click(R.id.btn_pay);
        click(dialogView(R.id.ll_nfcpay));
        at(ReadNfcFragment.class);
        hostReadsCard("NFC01");
        assertTrue(ExampleHost.waitFor(() -> view(R.id.step2).getVisibility() == View.VISIBLE, 5000));
        click(R.id.btn_confrim);
        assertTrue(ExampleHost.waitFor(() -> OrderRoutes.order(care).get("order_status").getAsInt() == 3, 5000));
        // The server records the named worker as staff, and the card paid 40.0: 100.0 − 40.0 =
        // 60.0.
        assertEquals(other, OrderRoutes.order(care).get("staff_id").getAsLong());
        assertEquals(60.0, OrderRoutes.balanceOf(person), 0.001);
    }

    /** Long care rules: at least two items; only the person's own card starts it; a started order goes straight to execution. */
    @Test
    public void longCareNeedsTwoItemsAndThePersonsCardAndOnceStartedGoesToExecution() throws Exception {
        OrderRoutes.addLongCareItem(person, "Bathing");
        OrderRoutes.addLongCareItem(person, "Feeding");
        // Another person with no family link (0), whose card NFC02 holds 500.0; reading that card
        // must be refused for this order.
        long other = OrderRoutes.addPerson("Zhao Yeye", "110101193901011234", "13500000002", 0);
        OrderRoutes.bindCard(other, "NFC02", "C0002", "123456", 500.0);
        long care = OrderRoutes.placeOrder(person, 0, worker, "Long care", 50.0, 4, 3);
        ServiceStaffFragment staff = workerOrders("Long care");
        click(orderRow(staff, "Long care", str(R.string.had_send_order)));
        at(WorkOrderInfoFragment.class);
        click(R.id.btn_info_order_pay_1);
        at(OldMenProjectSelectFragment.class);
        ListView items = view(R.id.my_list_view);
        assertTrue(ExampleHost.waitFor(() -> row(items, R.id.name, "Feeding") != null, 5000));
        click(row(items, R.id.name, "Bathing").findViewById(R.id.name_ll));
        click(R.id.btn_ok);
        // A single picked item is refused with a toast, and the selection page stays open for
        // another pick.
        assertTrue(toasted("选择2项以及2项以上项目"));
        at(OldMenProjectSelectFragment.class);
        click(row(items, R.id.name, "Feeding").findViewById(R.id.name_ll));
        click(R.id.btn_ok);
        at(NfcStartFragment.class);
        hostReadsCard("NFC02");
        assertTrue(toasted("开始工单失败,服务卡与老人不匹配~"));
        // The refused card leaves no start time on the server.
        assertFalse(OrderRoutes.order(care).has("service_start_time_str"));
        hostReadsCard("NFC01");
        at(ExecuteOrderFragment.class);
        // Going back and opening the same order again leads straight to execution, because it has
        // already started.
        click(R.id.iv_back);
        at(WorkOrderInfoFragment.class);
        click(R.id.btn_info_order_pay_1);
        at(ExecuteOrderFragment.class);
        // The shown start time is still the one saved at the first start.
        assertEquals("开始时间: " + OrderRoutes.order(care).get("service_start_time_str").getAsString(), text(R.id.tv_time));
    }

    /** "Complete order" on the order's page completes it; it then shows under "completed", a revoked one under "revoked". */
    @Test
    public void workerCompletesOrderAndSeesCompletedAndRevokedTabs() throws Exception {
        // A second order, revoked on the server with a reason before login, which the revoked tab
        // must show.
        long revoked = OrderRoutes.placeOrder(person, 0, worker, "Haircut", 20.0, 1, 3);
        OrderRoutes.revoke(revoked, "Family cancelled");
        ServiceStaffFragment staff = workerOrders("Bath service");
        click(orderRow(staff, "Bath service", str(R.string.had_send_order)));
        at(WorkOrderInfoFragment.class);
        click(R.id.btn_order_complete);
        dialogTap(ExampleHost.activity.get().getString(android.R.string.ok));
        // Completion is checked on the server: status 3 within 5 s.
        assertTrue(ExampleHost.waitFor(() -> OrderRoutes.order(order).get("order_status").getAsInt() == 3, 5000));
        at(ContactMainFragment.class);
        // Tabs are switched by clicking the tab texts in the staff view, and orderRow then waits
        // for the row under the new tab.
        click(staff.getView().findViewById(R.id.tv_order_had_complete));
        assertNotNull(orderRow(staff, "Bath service", str(R.string.complete)));
        click(staff.getView().findViewById(R.id.tv_order_had_undo));
        click(orderRow(staff, "Haircut", str(R.string.had_revocation)));
        at(WorkOrderInfoFragment.class);
        assertEquals("已撤销", text(R.id.tv_info_status));
        // The reason given to revoke shows on the order page.
        assertEquals("Family cancelled", text(R.id.tv_info_order_undo));
    }

    /** An order the platform revoked while its page was open cannot be completed: the worker is told its state changed. */
    @Test
    public void completingAnOrderRevokedMeanwhileIsRefused() throws Exception {
        ServiceStaffFragment staff = workerOrders("Bath service");
        click(orderRow(staff, "Bath service", str(R.string.had_send_order)));
        at(WorkOrderInfoFragment.class);
        // The order is revoked on the server after the page loaded, so the page still offers
        // completing it.
        OrderRoutes.revoke(order, "Family cancelled");
        click(R.id.btn_order_complete);
        dialogTap(ExampleHost.activity.get().getString(android.R.string.ok));
        // The refusal toast joins the two message strings with a comma.
        assertTrue(toasted(str(R.string.operate_order_failed) + "," + str(R.string.word_order_status_changed)));
        // The status stays 4, the value left by revoke, and the order page stays open.
        assertEquals(4, OrderRoutes.order(order).get("order_status").getAsInt());
        at(WorkOrderInfoFragment.class);
    }

    /** Scan payment: the page shows the amount due (the changed one) and a QR code of the order's pay page. */
    @Test
    public void scanPayShowsChangedAmountAndQrOfPayPage() throws Exception {
        ServiceStaffFragment staff = workerOrders("Bath service");
        click(orderRow(staff, "Bath service", str(R.string.had_send_order)));
        at(WorkOrderInfoFragment.class);
        click(R.id.btn_info_order_pay_1);
        at(ExecuteOrderFragment.class);
        // 25 replaces the shown 30.00.
        type(R.id.tv_account, "25");
        // a changed amount needs a note: refused, and the amount goes back to the order's as shown before
        click(R.id.btn_pay);
        assertTrue(toasted("修改工单金额必须填写备注!"));
        // After the refusal the field shows 30.00 again, the order's 30.0 price with two decimals.
        assertEquals("30.00", text(R.id.tv_account));
        type(R.id.tv_account, "25");
        type(R.id.tv_notes, "one item skipped");
        // With a note, the same changed amount is accepted and the pay dialogs follow.
        click(R.id.btn_pay);
        dialogTap(ExampleHost.activity.get().getString(android.R.string.ok));
        click(dialogView(R.id.ll_saoma));
        at(ScanPayFragment.class);
        // The amount due is the changed 25, shown as ¥25.00.
        assertEquals("¥25.00", text(R.id.tv_pay_money));
        Bitmap qr = ((BitmapDrawable) ((ImageView) view(R.id.iv_qr_code)).getDrawable()).getBitmap();
        // The QR bitmap's pixels go through ZXing's RGBLuminanceSource, HybridBinarizer and
        // QRCodeReader to recover the encoded text.
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText();
        // The code holds the pay page URL of this order on the local server.
        assertEquals("http://127.0.0.1:28057/web/frontH5/pay?order_id=" + order, url);
        // Once the scan page is shown, the server holds status 2 for the order.
        assertEquals(2, OrderRoutes.order(order).get("order_status").getAsInt());
    }

    // ---------------------------------------------------------------- the family

    /** The family (bound) logs in and opens "my orders" from the settings page. */
    private ListView familyOrders() throws Exception {
        startAtLogin();
        login("13800000001", "fam1");
        // My orders is reached through the profile photo and then the settings page's order row.
        click(R.id.civ_master_contact_myphoto);
        at(MasterSettingFragment.class);
        click(R.id.rl_mastersetting_order);
        at(MyOrderFragment.class);
        ListView list = view(R.id.my_listview);
        String no = OrderRoutes.order(order).get("order_no").getAsString();
        // Rows are matched by the order number in tv_name, read from the server.
        assertTrue(ExampleHost.waitFor(() -> row(list, R.id.tv_name, no) != null, 5000));
        return list;
    }

    /** Rating a finished order from the list: the level reaches the server and the row shows it rated. */
    @Test
    public void familyRatesFinishedOrder() throws Exception {
        // The order is finished on the server first, so its row offers rating.
        OrderRoutes.finish(order);
        ListView list = familyOrders();
        String no = OrderRoutes.order(order).get("order_no").getAsString();
        View r = row(list, R.id.tv_name, no);
        // Before rating, the row shows tv_pj with the rating label, and its bottom layout holds
        // tv_tk.
        assertEquals(View.VISIBLE, r.findViewById(R.id.tv_pj).getVisibility());
        assertEquals(str(R.string.pingjia), ((TextView) r.findViewById(R.id.tv_pj)).getText().toString());
        assertNotNull(r.findViewById(R.id.btm_layout).findViewById(R.id.tv_tk));
        click(r.findViewById(R.id.tv_pj));
        // The dialog choice is picked by its text, after which the server must hold
        // service_evaluation 2.
        dialogTap("中评");
        assertTrue(ExampleHost.waitFor(() -> OrderRoutes.order(order).has("service_evaluation") && OrderRoutes.order(order).get("service_evaluation").getAsInt() == 2, 5000));
        // The rebuilt row shows tv_ypj and hides tv_pj.
        assertTrue(ExampleHost.waitFor(() -> row(list, R.id.tv_name, no).findViewById(R.id.tv_ypj).getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.GONE, row(list, R.id.tv_name, no).findViewById(R.id.tv_pj).getVisibility());
        assertEquals("已评价", ((TextView) row(list, R.id.tv_name, no).findViewById(R.id.tv_ypj)).getText().toString());
    }

    /** A complaint about a finished order, from the order's detail page: the complaint web page of that order opens. */
    @Test
    public void familyOpensComplaintPageFromOrderDetail() throws Exception {
        OrderRoutes.finish(order);
        ListView list = familyOrders();
        String no = OrderRoutes.order(order).get("order_no").getAsString();
        Thread.sleep(520);
        // Position 0 is passed because this is the family's only order.
        list.performItemClick(row(list, R.id.tv_name, no), 0, 0);
        at(OrderDetailFragment.class);
        assertEquals(View.VISIBLE, view(R.id.tv_ts).getVisibility());
        click(R.id.tv_ts);
        at(OrderH5Fragment.class);
        assertEquals(str(R.string.tousu), text(R.id.tv_shop_title));
        // The complaint URL carries the family's id in its path and the order id as a parameter.
        assertEquals("http://127.0.0.1:28057/web/frontH5/" + family + "/entry/ordercomplaint/complaintadd?order_id=" + order,
                Shadows.shadowOf((WebView) view(R.id.webview_shop)).getLastLoadedUrl());
    }

    /** The store with the account's login appended, as the shop pages open it. */
    private static String storeHome() {
        // The password is Base64-encoded, and both account and password are taken from the family
        // login in setUp.
        return STORE + "?e.service_provider_flag=0&e.account=13800000001&e.password="
                + java.util.Base64.getEncoder().encodeToString("fam1".getBytes());
    }

    /**
     * The shop, from the contacts page's "more" menu (for a bound account): the store opens with the account;
     * a product link opens in place with the add-order button; back returns to the store, then leaves.
     * The WebView's own part (titles, links, page ends) is played through its clients.
     */
    @Test
    public void familyBrowsesShopAndProductDetail() throws Exception {
        startAtLogin();
        login("13800000001", "fam1");
        click(R.id.tv_more);
        // The more menu opens as a popup window, and its list is taken from Robolectric's latest
        // popup.
        ListView more = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lv_master_more);
        Thread.sleep(520);
        // The shop is the last entry of that menu.
        more.performItemClick(null, more.getCount() - 1, 0);
        at(SubShopFragment.class);
        WebView web = view(R.id.webview_shop);
        ShadowWebView browser = Shadows.shadowOf(web);
        assertEquals(storeHome(), browser.getLastLoadedUrl());
        // The title and page-finished callbacks are played for the store home, and afterwards
        // btn_layout must stay hidden.
        browser.getWebChromeClient().onReceivedTitle(web, "商城");
        browser.getWebViewClient().onPageFinished(web, storeHome());
        assertEquals(View.GONE, view(R.id.btn_layout).getVisibility());
        String product = STORE + "product?id=501&is_detail=true";
        // The client takes over the product link (true) and loads it in the same WebView.
        assertTrue(browser.getWebViewClient().shouldOverrideUrlLoading(web, product));
        assertEquals(product, browser.getLastLoadedUrl());
        browser.getWebChromeClient().onReceivedTitle(web, "Walking stick");
        browser.getWebViewClient().onPageFinished(web, product);
        // On a product detail page the bottom buttons show.
        assertEquals(View.VISIBLE, view(R.id.btn_layout).getVisibility());
        click(R.id.iv_add_order);
        // Add order calls the page's addOrder script through a javascript: URL.
        assertEquals("javascript:addOrder()", browser.getLastLoadedUrl());
        click(R.id.iv_back);
        // The first back reloads the store home in the same WebView instead of leaving; the second
        // back returns to the contacts page.
        assertEquals(storeHome(), browser.getLastLoadedUrl());
        browser.getWebChromeClient().onReceivedTitle(web, "商城");
        at(SubShopFragment.class);
        click(R.id.iv_back);
        at(ContactMainFragment.class);
    }

    /** The other shop page: the first link opens in place, a link from there opens the product's detail page. */
    @Test
    public void shopOpensProductInDetailPage() throws Exception {
        startAtLogin();
        login("13800000001", "fam1");
        Thread.sleep(520);
        // ShopFragment is opened directly through FragmentSwitcher by class name.
        FragmentSwitcher.getInstance().chgFragment(ShopFragment.class.getName());
        at(ShopFragment.class);
        WebView web = view(R.id.webview_shop);
        ShadowWebView browser = Shadows.shadowOf(web);
        assertTrue(ExampleHost.waitFor(() -> storeHome().equals(browser.getLastLoadedUrl()), 5000));
        String catalog = STORE + "?catalog=Aids";
        // The first link loads in the same WebView.
        browser.getWebViewClient().shouldOverrideUrlLoading(web, catalog);
        assertEquals(catalog, browser.getLastLoadedUrl());
        String product = STORE + "product?id=501&is_detail=true";
        Thread.sleep(520);
        // A link followed from there opens ShopDetailFragment, whose own WebView loads the
        // product.
        browser.getWebViewClient().shouldOverrideUrlLoading(web, product);
        at(ShopDetailFragment.class);
        // The same id now finds the WebView of the detail page.
        WebView detail = view(R.id.webview_shop);
        assertEquals(product, Shadows.shadowOf(detail).getLastLoadedUrl());
        Shadows.shadowOf(detail).getWebViewClient().onPageFinished(detail, product);
        assertEquals(View.VISIBLE, view(R.id.btn_layout).getVisibility());
        click(R.id.iv_add_order);
        assertEquals("javascript:addOrder()", Shadows.shadowOf(detail).getLastLoadedUrl());
    }
}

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

/** The service-order and payment jobs of issue 13, from the program's start in phone mode. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class OrderJobsTest {
    long worker, family, person, order;

    @Before
    public void setUp() {
        worker = AccountRoutes.addServiceAccount("13700000001", "work1", "Wang Hu", "Care Co");
        family = AppServer.addUser("13800000001", "fam1", "Li Ming");
        person = OrderRoutes.addPerson("Li Nainai", "110101194001011234", "13500000001", family);
        OrderRoutes.bindCard(person, "NFC01", "C0001", "123456", 100.0);
        order = OrderRoutes.placeOrder(person, 0, worker, "Bath service", 30.0, 1, 3);
    }

    @After
    public void tearDown() {
        ExampleHost.stop();
    }

    /** The care worker logs in and opens the messages tab (the orders); returns the sent orders' list. */
    private ListView workerOrders() throws Exception {
        startAtLogin();
        login("13700000001", "work1");
        ContactMainFragment main = (ContactMainFragment) top();
        main.getView().post(() -> { });
        click(findText(main.getView(), str(R.string.main_tab_messages)));
        assertTrue(ExampleHost.waitFor(() -> main.getMessageFragment() != null
                && main.getMessageFragment().getView() != null
                && main.getMessageFragment().getView().findViewById(R.id.lv_multi) != null, 5000));
        ListView list = main.getMessageFragment().getView().findViewById(R.id.lv_multi);
        assertTrue(ExampleHost.waitFor(() -> row(list, R.id.tv_item_order_name, "Bath service") != null, 5000));
        return list;
    }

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

    private void openOrder(ListView list) throws Exception {
        click(row(list, R.id.tv_item_order_name, "Bath service"));
        at(WorkOrderInfoFragment.class);
    }

    @Test
    public void workerSeesAcceptsAndRetimesOrder() throws Exception {
        OrderRoutes.placeOrder(person, 0, worker, "Haircut", 20.0, 1, 3);
        ListView list = workerOrders();
        assertNotNull(row(list, R.id.tv_item_order_name, "Haircut"));
        click(row(list, R.id.tv_item_order_name, "Bath service").findViewById(R.id.iv_qr));
        assertTrue(ExampleHost.waitFor(() -> OrderRoutes.order(order).get("dispatch_accept_status").getAsInt() == 1, 5000));
        openOrder(list);
        click(R.id.btn_modify_time);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker time = first(picker.getWindow().getDecorView(), TimePicker.class);
        time.setHour(15);
        time.setMinute(45);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(ExampleHost.waitFor(() -> OrderRoutes.order(order).get("service_plan_time_str").getAsString().endsWith(" 15:45:00"), 5000));
    }

    @Test
    public void workerReassignsOrder() throws Exception {
        long other = AccountRoutes.addServiceAccount("13700000002", "work2", "Zhang Wei", "Care Co");
        ListView list = workerOrders();
        openOrder(list);
        click(R.id.btn_gp_order);
        at(RevisedWorkOrderFragment.class);
        ListView staff = view(R.id.my_list_view);
        assertTrue(ExampleHost.waitFor(() -> staff.getAdapter() != null && staff.getAdapter().getCount() > 0, 5000));
        Thread.sleep(520);
        staff.performItemClick(staff.getAdapter().getView(0, null, staff), 0, 0);
        ExampleHost.idle();
        click(R.id.btn_ok);
        assertTrue(ExampleHost.waitFor(() -> OrderRoutes.order(order).get("staff_id").getAsLong() == other, 5000));
    }

    /** Execute: text and amount, submit, choose card payment; the host reads the card. */
    private void executeToCard(ListView list, String text) throws Exception {
        openOrder(list);
        click(R.id.btn_info_order_pay_1);
        at(ExecuteOrderFragment.class);
        type(R.id.et_input_word, text);
        click(R.id.btn_pay);
        dialogTap(ExampleHost.activity.get().getString(android.R.string.ok));
        click(dialogView(R.id.ll_nfcpay));
        at(ReadNfcFragment.class);
    }

    private static void hostReadsCard(String internalId) {
        Handler nfc = (Handler) ExampleHost.host.getGlobalMap().get("NFCHandler");
        nfc.obtainMessage(11014, internalId).sendToTarget();
    }

    @Test
    public void executeAndPayByCardDefaultThenTypedPassword() throws Exception {
        OrderRoutes.bindCard(person, "NFC01", "C0001", "654321", 100.0);
        ListView list = workerOrders();
        executeToCard(list, "Bathed and dressed");
        hostReadsCard("NFC01");
        assertTrue(ExampleHost.waitFor(() -> view(R.id.step2).getVisibility() == View.VISIBLE, 5000));
        assertEquals("Li Nainai", ((TextView) view(R.id.name)).getText().toString());
        click(R.id.btn_confrim);
        at(PayPasswordFragment.class);
        assertEquals(100.0, OrderRoutes.balanceOf(person), 0.001);
        type(R.id.ppe_pwd, "654321");
        assertTrue(ExampleHost.waitFor(() -> OrderRoutes.order(order).get("order_status").getAsInt() == 3, 5000));
        assertEquals(70.0, OrderRoutes.balanceOf(person), 0.001);
        assertEquals("Bathed and dressed", OrderRoutes.order(order).get("order_text").getAsString());
    }
}

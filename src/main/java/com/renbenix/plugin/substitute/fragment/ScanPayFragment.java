/*
 * Shows an amount and a payment QR code, taken from two independent sources. initView reads the
 * order JSON from the host's global map to get the amount, and the "orderID" argument to build the
 * URL. Either source may be missing without affecting the other. The static qrBitmap renders the
 * URL and is also called by ScanCodeFragment. The back arrow navigates through FragmentSwitcher.
 */
package com.renbenix.plugin.substitute.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.OrderBasicInfoWeb;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;

import java.text.DecimalFormat;

/**
 * Pay by scanning: shows the order's amount and a QR code of the order's payment page
 * (MAIN_SERVER + "/web/frontH5/pay?order_id=" + the argument "orderID") for the customer to scan
 * with a payment app. The order comes as JSON in the global "OrdertoPay" (ExecuteOrderFragment,
 * PayFragment).
 */
public class ScanPayFragment extends BaseFragment {

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_pay, container, false);
        TextView title = V.f(view, R.id.tv_title);
        title.setText(R.string.scan_pay_title);
        ImageView back = V.f(view, R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        TextView money = V.f(view, R.id.tv_pay_money);
        ImageView code = V.f(view, R.id.iv_qr_code);

        // Only a non-empty String stored under the key is parsed; any other value leaves the
        // amount text as the layout sets it.
        Object o = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("OrdertoPay");
        if (o instanceof String && !TextUtils.isEmpty((String) o)) {
            OrderBasicInfoWeb order = JsonUtils.jsonToBean((String) o, OrderBasicInfoWeb.class);
            // A changed amount is used only when it is set and has a non-empty reason. Example:
            // amount 100.0 and changed_amount 80.0 with an empty reason shows ¥100.00; with a
            // reason it shows ¥80.00.
            Double amount = order.getChanged_amount() != null && !TextUtils.isEmpty(order.getChange_amount_reason())
                    ? order.getChanged_amount() : order.getAmount();
            // "#0.00" keeps at least one integer digit and exactly two decimals, so 0.5 shows as
            // "0.50" and 12 as "12.00". A null amount shows the bare "¥".
            money.setText("¥" + (amount == null ? "" : new DecimalFormat("#0.00").format(amount)));
        }
        Bundle args = getArguments();
        String orderId = args == null ? null : args.getString("orderID");
        // Without an order id no code is drawn, and the image stays as the layout sets it.
        if (!TextUtils.isEmpty(orderId)) {
            String url = getOwner().getResources().getString(R.string.MAIN_SERVER) + "/web/frontH5/pay?order_id=" + orderId;
            code.setImageBitmap(qrBitmap(url, 480));
        }
        return view;
    }

    /** A black-on-white QR code of text, size pixels square; null if text cannot be encoded. */
    public static Bitmap qrBitmap(String text, int size) {
        try {
            // Asking for a size×size matrix makes the writer scale the modules and margin into
            // that square, and the loop then reads one cell per pixel.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            // The array is row-major: the cell at column x, row y goes to index y*size+x, which is
            // the order createBitmap(int[], width, height, config) reads.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    pixels[y * size + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getRealName() {
        return "ScanPay";
    }
}

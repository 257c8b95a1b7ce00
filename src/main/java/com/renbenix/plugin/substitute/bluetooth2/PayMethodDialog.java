/*
 * Shows a payment-method picker with NFC, scan and service-code rows, 580/720 of the screen width
 * wide. onCreate assigns the row fields, so the listener setters and updateServiceCodeVisibility
 * need the dialog to have been created first. updateServiceCodeVisibility shows the service-code
 * row and its divider only for a number accepted by CommonUtils.isCellPhone. The close icon
 * dismisses, and onStop restores the app back button and hides the bottom UI.
 */
package com.renbenix.plugin.substitute.bluetooth2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.obtenix.R;

public class PayMethodDialog extends Dialog implements View.OnClickListener {


    private Context context;
    private float widthScale, heightScale;
    private ImageView closeButton;

    private LinearLayout nfcPayLayout, scanLayout, serviceCodeLayout;

    private View serviceCodeLine;


    public PayMethodDialog(Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.hideDialogUIMenu(this);
        View view = getLayoutInflater().inflate(R.layout.sel_pay_dialog, null);
        initScreenScale();
        CommonUtils.hideAppBackBtn();
        // 580 of a 720-wide reference, e.g. a 1080-pixel screen gives 870 pixels.
        int width = (int) (widthScale * 580);
        setContentView(view, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        setCancelable(true);
        closeButton = (ImageView) V.f(view, R.id.iv_close);
        nfcPayLayout = (LinearLayout) V.f(view, R.id.ll_nfcpay);
        scanLayout = (LinearLayout) V.f(view, R.id.ll_saoma);
        serviceCodeLayout = (LinearLayout) V.f(view, R.id.ll_fuwuma);
        serviceCodeLine = V.f(view,R.id.fuwuma_line);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayMethodDialog.this.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Derives the factors from a 720x1280 reference; on failure they stay 0, which makes the
     * dialog width 0.
     */
    public void initScreenScale() {
        try {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            widthScale = displayMetrics.widthPixels / 720.0f;
            heightScale = displayMetrics.heightPixels / 1280.0f;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

        CommonUtils.showAppBackBtn();
        CommonUtils.hideBottomUIMenu();
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Each setter replaces any listener previously set on its row.
     */
    public void setNfcPayClickListener(View.OnClickListener clickListener) {
        nfcPayLayout.setOnClickListener(clickListener);
    }

    public void setScanClickListener(View.OnClickListener clickListener) {
        scanLayout.setOnClickListener(clickListener);
    }

    public void setServiceCodeClickListener(View.OnClickListener clickListener) {
        serviceCodeLayout.setOnClickListener(clickListener);
    }

    /**
     * Null, empty and numbers rejected by CommonUtils.isCellPhone all hide the row together with
     * its divider line.
     */
    public void updateServiceCodeVisibility(String stuNum){
        if (stuNum == null || stuNum.equals("") || !CommonUtils.isCellPhone(stuNum)){
            serviceCodeLayout.setVisibility(View.GONE);
            serviceCodeLine.setVisibility(View.GONE);
        } else {
            serviceCodeLayout.setVisibility(View.VISIBLE);
            serviceCodeLine.setVisibility(View.VISIBLE);
        }
    }
}

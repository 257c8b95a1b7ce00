/*
 * Builds the worker's own QR-code page on the shared scan-pay layout. It sets the title and back
 * arrow. When the host reports a signed-in user, it shows that user's name and encodes a URL built
 * from the MAIN_SERVER resource and the user's id into a 480-pixel code through
 * ScanPayFragment.qrBitmap.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbenix.common.bean.UserInfo;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.obtenix.R;

/**
 * The service worker's code (the "扫码" row of MasterSettingFragment2, shown to user category 4):
 * a QR code of the worker's order page, MAIN_SERVER + "/web/frontH5/" + own id + "/entry/staff",
 * that a customer scans to order from this worker.
 */
public class ScanCodeFragment extends BaseFragment {

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the pay page's layout, so the amount slot tv_pay_money holds the user's name on
        // this page.
        View view = inflater.inflate(R.layout.fragment_scan_pay, container, false);
        TextView title = V.f(view, R.id.tv_title);
        title.setText(R.string.scan_code_title);
        ImageView back = V.f(view, R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        TextView name = V.f(view, R.id.tv_pay_money);
        ImageView code = V.f(view, R.id.iv_qr_code);
        UserInfo me = HostInterfaceManager.getHostApplicationItf().get_me();
        // With no signed-in user, the name text and the code image stay as the layout defines
        // them.
        if (me != null) {
            name.setText(me.getUser_name());
            String url = getOwner().getResources().getString(R.string.MAIN_SERVER) + "/web/frontH5/" + me.getId() + "/entry/staff";
            // qrBitmap returns null when encoding fails, and setting a null bitmap leaves the
            // ImageView without an image.
            code.setImageBitmap(ScanPayFragment.qrBitmap(url, 480));
        }
        return view;
    }

    @Override
    public String getRealName() {
        return "ScanCode";
    }
}

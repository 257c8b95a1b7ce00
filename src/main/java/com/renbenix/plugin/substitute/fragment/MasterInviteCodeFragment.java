/*
 * Builds an invite-code screen: it inflates its layout, shows a code computed from the signed-in
 * user's id and phone number, and wires two taps to the shared FragmentSwitcher singleton. One tap
 * goes back, and the other opens a WebFragment with a page address and title passed in a Bundle.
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
import com.renbenix.plugin.substitute.agreement.WebFragment;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.obtenix.R;

public class MasterInviteCodeFragment extends BaseFragment {
    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_master_invitecode, container, false);

        TextView tv_master_invitecode_content_title = (TextView)root.findViewById(R.id.tv_master_invitecode_content_title);
        // Id 1000 with a phone ending in '7' gives 1007. The phone number must be non-null and
        // non-empty.
        UserInfo user=HostInterfaceManager.getHostApplicationItf().get_me();
        // invite code: user id plus the numeric value of the last character of the phone number
        tv_master_invitecode_content_title.setText(""+(user.getId()+Character.getNumericValue(user.getUser_tel().charAt(user.getUser_tel().length()-1))));
        ImageView iv_close = (ImageView)root.findViewById(R.id.iv_master_invitecode_close);
        // The close icon pops back to the previous fragment through the switcher's "back" command.
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //关闭
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        TextView tv_master_invitecode_go = (TextView)root.findViewById(R.id.tv_master_invitecode_go);
        tv_master_invitecode_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //跳转到购买硬件页面
                Bundle bundle=new Bundle();
                bundle.putString("webUrl","http://shop.example/appmenu/ph_buy.htm");
                bundle.putString("webTitle", StringResolver.getString(R.string.hardware_store));
                FragmentSwitcher.getInstance().chgFragment(WebFragment.class.getName(),bundle);
            }
        });

        return root;
    }

    @Override
    public String getRealName() {
        return "InviteCode";
    }
}

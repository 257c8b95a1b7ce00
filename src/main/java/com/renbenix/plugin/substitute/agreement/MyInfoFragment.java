/*
 * Builds the current user's profile screen from the host's user record: the avatar, the user name,
 * rows that lead to avatar picking, name editing and password change, and two controls that go
 * back. Navigation goes through the FragmentSwitcher singleton. A photo click sets "iswitchtime"
 * in the host's global map to 1000, and onShow sets it back to 1. Avatar results come back through
 * onActivityResult to whichever AvatarPicker the latest photo click created.
 */
package com.renbenix.plugin.substitute.agreement;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.helper.AvatarLoader;
import com.renbenix.plugin.substitute.helper.AvatarPicker;
import com.renbenix.plugin.substitute.fragment.ModifyPasswordFragment;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.view.CircleImageView;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.obtenix.R;

public class MyInfoFragment extends BaseFragment {


    /**
     * Kept as a field because its visibility is set first and its click listener is attached
     * further down; a GONE row still gets the listener but cannot be tapped.
     */
    private RelativeLayout repasswordLayout;
    CircleImageView photoView;
    TextView nameText;
    AvatarPicker avatarPicker;
    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView =  inflater.inflate(R.layout.fragment_myinfo, container, false);
        repasswordLayout = (RelativeLayout) V.f(rootView, R.id.rl_repassword);
        // Exact string match on the host-wide start mode: in "obtenix.device" mode the password
        // row is removed from the layout, and in every other mode, including a differently cased
        // value, it is shown.
        if(PluginCommon.start_mode.equals("obtenix.device")){
            repasswordLayout.setVisibility(View.GONE);
        }else{
            repasswordLayout.setVisibility(View.VISIBLE);
        }
        photoView = (CircleImageView) rootView.findViewById(R.id.civ_myinfo_myphoto);
        // The avatar and the name both come from the host's get_me() record and are read once
        // here; only the name is read again in onShow.
        AvatarLoader.loadAvatar(photoView, HostInterfaceManager.getHostApplicationItf().get_me());

        nameText = (TextView) rootView.findViewById(R.id.tv_myinfo_myname);
        nameText.setText(HostInterfaceManager.getHostApplicationItf().get_me().getUser_name());
        RelativeLayout myphotoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_myinfo_myphoto);
        myphotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set to 1000 before the chooser opens; onShow puts it back to 1, so the larger
                // value holds from the photo click until this fragment is next shown.
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iswitchtime", 1000);
                // A new picker per click replaces any earlier one, so only the latest picker
                // receives results in onActivityResult.
                avatarPicker = new AvatarPicker(getOwner(),photoView);
                avatarPicker.showPhotoChooser();
            }
        });
        RelativeLayout mynameLayout = (RelativeLayout) rootView.findViewById(R.id.rl_myinfo_myname);
        mynameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(BaseEditFragment.class.getName());
            }
        });
        ImageView backButton = (ImageView) rootView.findViewById(R.id.iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        TextView tv_back = (TextView) V.f(rootView, R.id.tv_back);
        tv_back.setVisibility(View.VISIBLE);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        repasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(ModifyPasswordFragment.class.getName());
            }
        });

        return rootView;
    }

    @Override
    public void onShow(){
        super.onShow();
        nameText.setText(HostInterfaceManager.getHostApplicationItf().get_me().getUser_name());
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iswitchtime", 1);
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to avatarPicker, which is only assigned by a click on the
        // photo row; results that reach this screen without one are not its own.
        if (avatarPicker != null) avatarPicker.handleActivityResult(requestCode, resultCode, data);
    }
    @Override
    public String getRealName() {
        return "Myinfo";
    }
}

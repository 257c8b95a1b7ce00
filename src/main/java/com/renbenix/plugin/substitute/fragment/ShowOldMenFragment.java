/*
 * Shows one person's details on a read-only screen, taken from a JSON string passed in the
 * "oldmenInfo" argument. initView binds the text and image views and then fills them through
 * showOldmenInfo, so the views exist before any data is set. The ID number is shown with its last
 * four characters replaced by stars. The photo is loaded with Picasso from the host's image
 * server, and the back button returns to the previous fragment.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.squareup.picasso.Picasso;
import com.renbenix.plugin.substitute.common.PeopleInfoApp;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;

public class ShowOldMenFragment extends BaseFragment implements View.OnClickListener {


    private TextView nameView;
    private TextView genderView;
    private TextView ageView;
    private TextView birthView;
    private TextView idNumView;
    private TextView telView;
    private TextView streetView;
    private TextView communityView;
    private TextView addressView;
    private ImageView headImage;
    private ImageView backButton;

    /**
     * "1" marks that no person data was supplied, and showOldmenInfo leaves the views unfilled in
     * that case.
     */
    String oldmenArgs = "1";

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_showoldmen, container, false);

        nameView = (TextView) V.f(view,R.id.tv_name);
        genderView = (TextView) V.f(view,R.id.tv_gender);
        ageView = (TextView) V.f(view,R.id.tv_age);
        birthView = (TextView) V.f(view,R.id.tv_brith);
        idNumView = (TextView) V.f(view,R.id.tv_idnum);
        telView = (TextView) V.f(view,R.id.tv_tel);
        streetView = (TextView) V.f(view,R.id.tv_street);
        communityView = (TextView) V.f(view,R.id.tv_community);
        addressView = (TextView) V.f(view,R.id.tv_adress);
        headImage = (ImageView) V.f(view,R.id.iv_head);
        backButton = (ImageView) V.f(view,R.id.iv_back);
        backButton.setOnClickListener(this);

        // Called after every view is bound, because showOldmenInfo writes straight into the
        // fields.
        showOldmenInfo();
        return view;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.iv_back){
            FragmentSwitcher.getInstance().chgFragment("back");
        }
    }

    /**
     * Does nothing without arguments or when "oldmenInfo" is missing or still "1". Otherwise the
     * JSON is parsed into PeopleInfoApp and each field goes to its view.
     */
    private void showOldmenInfo() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                oldmenArgs = bundle.getString("oldmenInfo", "1");
            }catch (Exception e){
                ThrowableExtension.printStackTrace(e);
            }

            if (!oldmenArgs.equals("1")) {
                PeopleInfoApp peopleInfoApp = JsonUtils.jsonToBean(oldmenArgs, PeopleInfoApp.class);
                // The "" + prefix turns a null field into the text "null" instead of throwing.
                nameView.setText("" + peopleInfoApp.getPpl_name());
                genderView.setText(peopleInfoApp.getPpl_gender() == 1?"":"");
                ageView.setText("" + peopleInfoApp.getAge());
                birthView.setText("" + peopleInfoApp.getPpl_birth());

                try {
                    // 证件号后四位用星号遮盖
                    String temp = peopleInfoApp.getPpl_IDnumber().substring(0,peopleInfoApp.getPpl_IDnumber().length()-4);
                    String idNum = temp+"****";
                    Log.e("sub","peopleInfoApp.getPpl_IDnumber()="+idNum);
                    Log.e("sub",""+idNumView);
                    idNumView.setText(idNum);
                }catch (Exception e){
                    ThrowableExtension.printStackTrace(e);
                }

                telView.setText("" + peopleInfoApp.getPpl_tel());
                streetView.setText("" + peopleInfoApp.getPpl_address_l3_1());
                communityView.setText("" + peopleInfoApp.getPpl_community());
                addressView.setText("" + peopleInfoApp.getPpl_address_l4());

                String imagePath = "http://" + HostInterfaceManager.getHostApplicationItf().get_me().getImage_server_ip() + peopleInfoApp.getPpl_photo();
                // The same drawable is used while loading and on error, so a failed load looks
                // like a missing photo.
                Picasso.with(FragmentSwitcher.getInstance().getOwner())
                        .load(imagePath)
                        .placeholder(R.drawable.mrtx1)
                        .error(R.drawable.mrtx1)
                        .into(headImage);
            }
        }


    }

    @Override
    public String getRealName() {
        return "ShowOldMen";
    }


}

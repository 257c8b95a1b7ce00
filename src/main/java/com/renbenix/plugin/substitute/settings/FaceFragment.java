/*
 * Shows a GIF view that returns to the previous page when tapped, and on each show updates a
 * host-wide setting and the screen wake state.
 */
package com.renbenix.plugin.substitute.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.WakeLockMgr;
import com.renbenix.obtenix.R;

import pl.droidsonroids.gif.GifImageView;

public class FaceFragment extends BaseFragment {

    GifImageView faceView;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_face, container, false);
        faceView = (GifImageView) V.f(view, R.id.face_gifvew);
        faceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        return view;
    }

    @Override
    public String getRealName() {
        // Unlike the scan pages, this page reports a non-empty name, Face.
        return "Face";
    }

    @Override
    public void onShow() {
        // Runs on every show, not only on creation, so the iswitchtime entry of 2 and the
        // showScreen(0) call are applied each time the page comes to the front.
        super.onShow();
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iswitchtime", 2);
        WakeLockMgr.getInst(getOwner()).showScreen(0);
    }
}

/*
 * Opens a fixed web page in WebFragment by filling the arguments WebFragment reads, webUrl and
 * webTitle, from string resources.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;

import com.renbenix.plugin.substitute.agreement.WebFragment;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.obtenix.R;

/**
 * The donation page (the "捐赠" row of MasterSettingFragment, shown with the "donation" function):
 * WebFragment on R.string.donation_url, which points at this machine's server.
 */
public class DonationFragment extends WebFragment {

    /** FragmentSwitcher creates it by class name without a bundle, so it brings its own. */
    public DonationFragment() {
        // The strings are resolved when the fragment is constructed, so each new instance uses the
        // resource values current at that moment.
        Bundle args = new Bundle();
        args.putString("webUrl", StringResolver.getString(R.string.donation_url));
        args.putString("webTitle", StringResolver.getString(R.string.donation_title));
        setArguments(args);
    }

    @Override
    public String getRealName() {
        return "Donation";
    }
}

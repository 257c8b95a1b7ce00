/*
 * On a connectivity broadcast, updates the login screen only while LoginFragment is the switcher's
 * current fragment. Network login is shown when either the mobile or the Wi-Fi network is
 * connected, and hidden when neither is.
 */
package com.renbenix.plugin.substitute.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.plugin.substitute.fragment.LoginFragment;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;

/**
 * 监听网络变化
 *
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The whole body is wrapped, so failures such as a missing switcher or a null network
		// entry are logged and not thrown.
		try {
			
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// This lookup can return null on a device with no mobile network, which the check
			// below allows for.
			NetworkInfo  GPRS = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			String currentTag = FragmentSwitcher.getInstance().currentTag;
			if(!TextUtils.isEmpty(currentTag) && currentTag.equals(LoginFragment.class.getName())){
				NetworkInfo WIFI = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if((GPRS == null || !GPRS.isConnected()) && !WIFI.isConnected()){
					((LoginFragment)FragmentSwitcher.getInstance().getFragmentByTag(currentTag)).setNetworkLoginVisible(false);
				}else{
					((LoginFragment)FragmentSwitcher.getInstance().getFragmentByTag(currentTag)).setNetworkLoginVisible(true);
				}
			}
			
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}
}

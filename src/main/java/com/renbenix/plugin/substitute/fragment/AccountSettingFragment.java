/*
 * Builds an account settings screen. Its rows open the screen orientation, save-flow and advanced
 * setup pages through FragmentSwitcher, and its exit row raises an action sheet for logging out or
 * leaving the app. initView wires every click listener and creates the action sheet, which the
 * exit row, actionSheetListener and the dismiss helpers all share. Logging out clears the login
 * flag, the current user, the connection and the fragment stack before showing LoginFragment.
 * Exiting hands control to the host's exit.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbenix.plugin.substitute.InitPluginService;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.agreement.SaveFlowFragment;
import com.renbenix.plugin.substitute.agreement.ScreenSetFragment;
import com.renbenix.plugin.substitute.alert.ActionSheetDialog;
import com.renbenix.plugin.substitute.alert.OnItemClickListener;
import com.renbenix.plugin.substitute.common.C2SMethod;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

import java.util.ArrayList;

public class AccountSettingFragment extends BaseFragment {

	private ImageView backButton;
	private TextView exitButton;
	protected ActionSheetDialog actionSheet;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_master_setting3, container, false);
		backButton = V.f(rootView, R.id.iv_back);
		exitButton = V.f(rootView, R.id.tv_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().chgFragment("back");
			}
		});

		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().chgFragment("back");
			}
		});

		RelativeLayout subsetting_screen = (RelativeLayout) rootView
				.findViewById(R.id.rl_subsetting_screen);

		subsetting_screen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().chgFragment(
						ScreenSetFragment.class.getName());				
			}
		});
		
		TextView screenored = (TextView) rootView.findViewById(R.id.tv_subsetting_screen);
		// Only the exact stored value "landscape" shows the horizontal label. A missing preference
		// defaults to "portrait", and any other value shows the vertical label.
		if("landscape".equals(PreferenceUtil.getInstance().getString("screenOrientation", "portrait"))){
			screenored.setText(StringResolver.getString(R.string.horizontal));
		} else {
			screenored.setText(StringResolver.getString(R.string.vertical));
		}

		RelativeLayout mastersetting_subsetvideo = (RelativeLayout) rootView
				.findViewById(R.id.rl_mastersetting_saveflow);

		mastersetting_subsetvideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().chgFragment(
						SaveFlowFragment.class.getName());	
			}
		});

		RelativeLayout advancedsetup = (RelativeLayout) rootView
				.findViewById(R.id.rl_master_setting_advanced_setup);

		advancedsetup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().chgFragment(AdvancedSetupFragment.class.getName());
			}
		});
		
		TextView tv_master_exit = (TextView) rootView.findViewById(R.id.tv_master_exit);

		tv_master_exit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The null check keeps the click from failing if actionSheet has not been created.
				if (actionSheet != null) {
					actionSheet.show();
				}
			}
		});
		
		// Items are indexed from 0 in the order given here: log out is 0 and exit immediately is
		// 1, which the switch in actionSheetListener relies on. The cancel text is passed
		// separately.
		actionSheet = new ActionSheetDialog(null, null,StringResolver.getString(R.string.cancel_), new String[]{StringResolver.getString(R.string.log_out), StringResolver.getString(R.string.exit_immediately)}, null, getOwner(),
				ActionSheetDialog.DialogStyle.ActionSheet, actionSheetListener);
		return rootView;
	}

	// position 0: log out, position 1: exit the app
	OnItemClickListener actionSheetListener = new OnItemClickListener() {
		@Override
		public void onItemClick(Object o, int position) {
			switch (position) {
			case 0: {
					if (HostInterfaceManager.getHostApplicationItf().get_me() != null) {
						// Users of category 4 have setBusyStatus called first. Its result and
						// errors are ignored, so the logout goes on either way; the get_me() null
						// check skips this step when no user is set.
						if (HostInterfaceManager.getHostApplicationItf().get_me().getUser_category() == 4)
							C2SMethod.setBusyStatus(new ResultCallback() {
								@Override
								public void processMessage(String result) {
								}

								@Override
								public void onError(int result) {
								}
							});
					}
					PreferenceUtil.getInstance().setIsLogin(false);
					HostInterfaceManager.getHostApplicationItf().set_me(null);
					// The logout command is issued on the net interface before closeConnetion is
					// called on it.
					HostInterfaceManager.getHostNetItf().c2s_cmd("/app/logout",null,null, null);
					HostInterfaceManager.getHostNetItf().closeConnetion();
					// Resetting shownState to unsetState marks the plugin's shown state as unset
					// for the next login.
					InitPluginService.shownState=InitPluginService.unsetState;
					// removeAll runs before LoginFragment is pushed, so the login screen opens
					// after the stored fragments are cleared rather than on top of the settings
					// screens.
					FragmentSwitcher.getInstance().removeAll();
					// The contactview, long and lat entries are removed from the host's global
					// map, and the friend list is replaced with an empty list.
					HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("contactview");
					HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("long");
					HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("lat");
					HostInterfaceManager.getHostApplicationItf().set_friendList(new ArrayList<>());
					
					FragmentSwitcher.getInstance().chgFragment(LoginFragment.class.getName());
				}
				break;
			case 1:
                if (HostInterfaceManager.getHostApplicationItf().get_me() != null) {
                    if (HostInterfaceManager.getHostApplicationItf().get_me().getUser_category() == 4)
                        C2SMethod.setBusyStatus(new ResultCallback() {
                            @Override
                            public void processMessage(String result) {
                            }

                            @Override
                            public void onError(int result) {
                            }
                        });
                }
				// Exit is handed to the host application after the same category 4 busy-status
				// call.
				HostInterfaceManager.getHostApplicationItf().exit();
				break;
			default:
				break;
			}
			// This runs for every position, unknown ones included, so the sheet closes after any
			// selection.
			actionSheet.dismiss();
		}
	};

	/**
	 * For callers outside this class; it does nothing when the sheet is missing or already hidden.
	 */
	public void dismissActionSheet() {
		if (actionSheet != null && actionSheet.isShowing()) {
			actionSheet.dismiss();
		}
	}
	@Override
	public void onShow() {
		super.onShow();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closes a sheet that is still visible when the fragment's view is torn down, so it does
		// not outlive the screen it belongs to.
		if (actionSheet != null && actionSheet.isShowing()) {
			actionSheet.dismiss();
		}
	}

	@Override
	public String getRealName() {
		return "MasterSetting3";
	}
}

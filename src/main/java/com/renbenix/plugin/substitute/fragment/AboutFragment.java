/*
 * Builds the About screen. Its rows open the help, function and version pages in WebFragment, open
 * AboutusFragment, or ask the host application to check for an update. The update check passes
 * updateHandler to the host, and the host's messages then drive a progress dialog using the what
 * codes described on that field. The back arrow and the tv_back text both pop the screen through
 * FragmentSwitcher. The "noexplain" function flag decides whether the explanation block is
 * visible.
 */
package com.renbenix.plugin.substitute.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbenix.plugin.substitute.agreement.AboutusFragment;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.agreement.WebFragment;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.obtenix.R;

public class AboutFragment extends BaseFragment {
	private ImageView backButton;
	private Context context;
	private View rootView;
	private ProgressBar progressBar;
	private Dialog updateDialog;

	// what: 0 opens the progress dialog, 101 closes it, any other value is the progress
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// progressBar doubles as a "dialog already built" flag. The check-update click
				// sets it to null, so only the first 0 message after each click builds a dialog,
				// and later 0 messages are ignored.
				if(progressBar==null)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getOwner());
					builder.setTitle(StringResolver.getString(R.string.updating));
					LayoutInflater inflater = LayoutInflater.from(getOwner());
					View v = inflater.inflate(R.layout.download_process, null);
					progressBar = (ProgressBar) v.findViewById(R.id.update_progress);
					builder.setView(v);
					builder.setNegativeButton(StringResolver.getString(R.string.cancel_), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The cancel is reported to the host as the "cancel_update" command
							// after the dialog is closed.
							HostInterfaceManager.getHostApplicationItf().hostMethod("cancel_update", null, null);
						}
					});
					updateDialog = builder.create();
					// Because the dialog is not cancelable, the back key cannot close it; it goes
					// away only through the cancel button or a 101 message.
					updateDialog.setCancelable(false);
					updateDialog.show();
				}
			} else if(msg.what == 101) {
				if(updateDialog != null){
					updateDialog.dismiss();
				}
			} else {
				// Any other code is used as the progress value itself; for example, what = 45 sets
				// the bar to 45. The values 0 and 101 are caught above, so they never reach the
				// bar.
				progressBar.setProgress(msg.what);
			}
		}
	};

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_about, container, false);
		context = HostInterfaceManager.getHostApplicationItf().getApplication();
		initViews();
		initExtras();
		return rootView;
	}

	private void initViews() {
		backButton = (ImageView) rootView.findViewById(R.id.iv_back);
		backButton.setOnClickListener(backClickListener);
		TextView tx = V.f(rootView, R.id.tv_back);
		tx.setVisibility(View.VISIBLE);
		tx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().chgFragment("back");
			}
		});
		LinearLayout mastersetting_intro = (LinearLayout) rootView.findViewById(R.id.ll_explain_1);
		// When the "noexplain" function is enabled, the explanation block ll_explain_1 is hidden;
		// otherwise it is shown.
		if (CommonUtils.judgeFunction("noexplain")) {
			mastersetting_intro.setVisibility(View.GONE);
		} else {
			mastersetting_intro.setVisibility(View.VISIBLE);
		}
		RelativeLayout mastersetting_intro_webview = (RelativeLayout) rootView
				.findViewById(R.id.tv_mastersetting_intro);

		mastersetting_intro_webview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The "webUrl" and "webTitle" keys must match what WebFragment.initWebSettings
				// reads. The URL comes from a string resource and the title comes from
				// StringResolver.
				Bundle bundle = new Bundle();
				bundle.putString("webUrl", AboutFragment.this.getString(R.string.str_url_fun));
				bundle.putString("webTitle", StringResolver.getString(R.string.function_information));
				FragmentSwitcher.getInstance().chgFragment(WebFragment.class.getName(), bundle);
			}
		});

		RelativeLayout mastersetting_help = (RelativeLayout) rootView
				.findViewById(R.id.tv_mastersetting_help);

		mastersetting_help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("webUrl", AboutFragment.this.getString(R.string.str_url_que));
				bundle.putString("webTitle", StringResolver.getString(R.string.common_question));
				FragmentSwitcher.getInstance().chgFragment(WebFragment.class.getName(),bundle);
			}
		});

		RelativeLayout mastersetting_versiondescribe = (RelativeLayout) rootView
				.findViewById(R.id.rl_master_setting_versiondescribe);

		mastersetting_versiondescribe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("webUrl", AboutFragment.this.getString(R.string.str_url_ver));
				bundle.putString("webTitle", StringResolver.getString(R.string.new_version_info));
				FragmentSwitcher.getInstance().chgFragment(WebFragment.class.getName(),bundle);
			}
		});

		RelativeLayout mastersetting_checkupdate = (RelativeLayout) rootView
				.findViewById(R.id.rl_master_setting_checkupdate);

		mastersetting_checkupdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The reset happens before each check, so updateHandler builds a fresh dialog when
				// the host next sends what = 0.
				progressBar = null;
				// The host receives updateHandler as the target for its progress messages; nothing
				// is returned here.
				HostInterfaceManager.getHostApplicationItf().hostMethod("check_main_update", null, updateHandler);
			}
		});

		RelativeLayout mastersetting_aboutus = (RelativeLayout) rootView
				.findViewById(R.id.tv_mastersetting_aboutus);

		mastersetting_aboutus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().chgFragment(AboutusFragment.class.getName());
			}
		});
		TextView aboutus = (TextView) rootView.findViewById(R.id.tv_aboutus);
		// The label is the about string followed directly by DEVICE_NAME, with no separator added
		// between them.
		aboutus.setText(getOwner().getResources().getString(R.string.about) + getOwner().getResources().getString(R.string.DEVICE_NAME));

	}

	@Override
	public void onShow() {
		super.onShow();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Only reacts to iv_back; initViews attaches this listener to that view alone.
	 */
	View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				FragmentSwitcher.getInstance().chgFragment("back");
				break;
			default:
				break;
			}
		}
	};

	private void initExtras() {

	}

	@Override
	public String getRealName() {
		return "About";
	}
}

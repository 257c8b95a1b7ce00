/*
 * Builds a settings screen from one inflated layout. Labels are filled from stored preferences and
 * from the host's current user, and each row opens another screen through FragmentSwitcher,
 * usually by passing a fragment class name or "back". Feature flags from
 * CommonUtils.judgeFunction, plus a few stored values, decide which rows and separator lines stay
 * visible. The update, clear-cache, exit and ring-switch controls act directly; the update check
 * hands updateHandler to SoftwareUpdater, whose messages open, advance and dismiss a progress
 * dialog kept in progressBar and updateDialog. Each time the screen appears, onShow re-reads the
 * stored modes and the user, and refreshName lets other threads update the name label.
 */
package com.renbenix.plugin.substitute.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.common.bean.UserInfo;
import com.renbenix.plugin.substitute.alert.ActionSheetDialog;
import com.renbenix.plugin.substitute.alert.OnItemClickListener;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.helper.AvatarLoader;
import com.renbenix.plugin.substitute.helper.AvatarPicker;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.AboutusFragment;
import com.renbenix.plugin.substitute.agreement.BaseEditFragment;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.agreement.CommentFragment;
import com.renbenix.plugin.substitute.agreement.MyInfoFragment;
import com.renbenix.plugin.substitute.agreement.MyOrderFragment;
import com.renbenix.plugin.substitute.agreement.SaveFlowFragment;
import com.renbenix.plugin.substitute.agreement.ScreenSetFragment;
import com.renbenix.plugin.substitute.agreement.WebFragment;
import com.renbenix.plugin.substitute.fragment.AdvancedSetupFragment;
import com.renbenix.plugin.substitute.fragment.InvitePhoneFragment;
import com.renbenix.plugin.substitute.update.SoftwareUpdater;
import com.renbenix.plugin.substitute.view.CircleImageView;
import com.renbenix.plugin.substitute.view.SwitchView;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.LocalFilePreference;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.QMCoreApi;

import java.io.File;

public class SubstituteSettingFragment extends BaseFragment {

	/**
	 * Name label, written by initView, onShow and refreshName.
	 */
	TextView nameView;
	CircleImageView avatarView;
	/**
	 * Null means no update dialog has been built for the current check; otherwise it is the bar
	 * from the inflated download layout.
	 */
	private ProgressBar progressBar;
	private TextView ledModeText;
	/**
	 * Copy of the stored call-ring flag, taken in initView; the switch listener writes the
	 * preference, not this field.
	 */
	boolean ringEnabled = false;
	private TextView videoModeText;
	TextView screenOrientationText;
	/**
	 * Built when message 0 arrives and kept so that message 101 can dismiss it.
	 */
	private Dialog updateDialog;
	SwitchView ringSwitch;
	private ActionSheetDialog actionSheet;
	/**
	 * Created anew on each avatar tap and later given activity results in onActivityResult.
	 */
	AvatarPicker avatarPicker;

	/**
	 * Receives update progress from SoftwareUpdater through msg.what: 0 opens the dialog, 101
	 * closes it, and any other value is used as the progress itself, so a message with what 45
	 * sets the bar to 45. Progress messages expect a 0 message to have come first, because only
	 * that branch assigns progressBar.
	 */
	Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) { // 弹出下载框
				// A null bar means no dialog exists yet for this check; the check-update tap
				// resets it to null, so repeated 0 messages during one check open only one dialog.
				if (progressBar == null) {

					// The back button is hidden while the dialog is up; the dismiss listener below
					// shows it again.
					CommonUtils.hideAppBackBtn();
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(getOwner());
					alertDialog.setTitle(StringResolver.getString(R.string.updating));
					View downloadView = LayoutInflater.from(getOwner()).inflate(R.layout.download_process, null);
					progressBar = (ProgressBar) downloadView.findViewById(R.id.update_progress);
					alertDialog.setView(downloadView);
					alertDialog.setNegativeButton(StringResolver.getString(R.string.cancel_), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The dialog is dismissed first, then the host is asked to stop the
							// running update.
							HostInterfaceManager.getHostApplicationItf().hostMethod("cancel_update", null, null);
						}
					});
					updateDialog = alertDialog.create();
					// Not cancelable, so the dialog closes only through its cancel button or
					// through message 101.
					updateDialog.setCancelable(false);
					updateDialog.show();
					CommonUtils.hideDialogUIMenu(updateDialog);
					// Attached after show(), but it still runs on every later dismissal, whether
					// from the button or from message 101.
					updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							CommonUtils.showAppBackBtn();
							CommonUtils.hideBottomUIMenu();

						}
					});

				}
			} else if (msg.what == 101) {
				// Null when no dialog has been built, so a 101 that arrives before any 0 does
				// nothing.
				if (updateDialog != null) {
					updateDialog.dismiss();
				}
			} else { // 更新进度
				progressBar.setProgress(msg.what);
			}
		}
	};

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View sub_setting_view = inflater.inflate(R.layout.fragment_subtitute_setting, container, false);

		ledModeText = (TextView) sub_setting_view.findViewById(R.id.tv_subsetting_led);
		// LED mode defaults to "2" when nothing is stored; see the mapping below.
		String ledMode = PreferenceUtil.getInstance().getString("LEDMode", "2");
		TextView backView = (TextView)V.f(sub_setting_view, R.id.tv_back);

		backView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The string "back" is passed here in place of a class name; the other rows pass
				// the target fragment's class name.
				FragmentSwitcher.getInstance().chgFragment("back");
			}
		});


		// Maps the stored LED mode: "2" to smart, "0" to close, "1" to open. Any other value
		// leaves the layout's text unchanged. onShow repeats this mapping.
		if (ledMode.equals("2")) {
			ledModeText.setText(StringResolver.getString(R.string.smart));
		} else if (ledMode.equals("0")) {
			ledModeText.setText(StringResolver.getString(R.string.close));
		} else if (ledMode.equals("1")) {
			ledModeText.setText(StringResolver.getString(R.string.open));
		}

		// 清除缓存
		TextView clear_cache = (TextView) sub_setting_view.findViewById(R.id.tv_subsetting_clear);

		clear_cache.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Action sheet with a single confirm entry; the choice is handled by
				// actionSheetListener below.
				actionSheet = new ActionSheetDialog(StringResolver.getString(R.string.restart_app),
						null, StringResolver.getString(R.string.cancel_),
						new String[]{StringResolver.getString(R.string.ensure)}, null,
						getOwner(), ActionSheetDialog.DialogStyle.ActionSheet,
						actionSheetListener);
				if (actionSheet != null) {
					actionSheet.show();
				}
			}
		});
		// 头像
		avatarView = (CircleImageView) sub_setting_view.findViewById(R.id.civ_subsetting_myphoto);
		// The avatar is drawn from the host's current user; onShow loads it again.
		AvatarLoader.loadAvatar(avatarView, HostInterfaceManager.getHostApplicationItf().get_me());
		avatarView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new picker is made for each tap and bound to the avatar view, so a chosen
				// picture can be shown there.
				avatarPicker = new AvatarPicker(getOwner(), avatarView);
				avatarPicker.showPhotoChooser();
			}
		});
		nameView = (TextView) sub_setting_view.findViewById(R.id.tv_subsetting_myname);

		// get_me() may be null, for example with no connection; the catch lets the rest of the
		// screen build, and the label keeps its layout text.
		try {
			nameView.setText(HostInterfaceManager.getHostApplicationItf().get_me().getUser_name());
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}


		// A separate block, so a null name is replaced by the not-named text; an empty name stays
		// empty here, unlike in refreshName.
		try {
			if (HostInterfaceManager.getHostApplicationItf().get_me().getUser_name() == null) {
				nameView.setText(StringResolver.getString(R.string.not_named));
			}
		} catch (Exception e) {
		}
		nameView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Editing the name needs a current user; without one, only a toast is shown.
				if (HostInterfaceManager.getHostApplicationItf().get_me() == null) {
					HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.disconn_obtenix));
					return;
				}
				FragmentSwitcher.getInstance().chgFragment(BaseEditFragment.class.getName());
			}
		});

		// 一键配置
		RelativeLayout one_key_button = (RelativeLayout) sub_setting_view.findViewById(R.id.rl_subsetting_onekeybutton);
		one_key_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().chgFragment(OneKeyButtonFragment.class.getName());

			}
		});

		// LED灯
		RelativeLayout led = (RelativeLayout) sub_setting_view.findViewById(R.id.rl_subsetting_led);
		led.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 进入设置LED行为界面
				FragmentSwitcher.getInstance().chgFragment(LedSetFragment.class.getName());
			}
		});


		RelativeLayout orderRelativeLayout = (RelativeLayout) sub_setting_view.findViewById(R.id.rl_master_setting_order);
		orderRelativeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().chgFragment(MyOrderFragment.class.getName());
			}
		});

		// With the noshop flag the order row starts hidden; the user check below can override
		// this.
		if (CommonUtils.judgeFunction("noshop")) {
			orderRelativeLayout.setVisibility(View.GONE);
		}

		UserInfo mInfo = HostInterfaceManager.getHostApplicationItf().get_me();

		View line = sub_setting_view.findViewById(R.id.line_s);
		// When a user is known, the order row and its separator show only for bind type 1 without
		// the noshop flag; bind type 1 with noshop, or any other bind type, hides both. With no
		// user, the separator keeps its layout visibility.
		if (mInfo != null) {
			boolean isManager = HostInterfaceManager.getHostApplicationItf().get_me()
					.getBind_type() == 1;
			if (isManager) {
				if (!CommonUtils.judgeFunction("noshop")) {
					line.setVisibility(View.VISIBLE);
					orderRelativeLayout.setVisibility(View.VISIBLE);
				} else {
					line.setVisibility(View.GONE);
					orderRelativeLayout.setVisibility(View.GONE);
				}
			} else {
				line.setVisibility(View.GONE);
				orderRelativeLayout.setVisibility(View.GONE);
			}
		}


		//免打扰
        RelativeLayout ndmLayout = (RelativeLayout) sub_setting_view.findViewById(R.id.rl_no_disturb_mode);
        ndmLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(NoDisturbFragment.class.getName());
            }
        });
        //服务提醒
        RelativeLayout myLayout = (RelativeLayout) sub_setting_view.findViewById(R.id.rl_remind_medication);
        myLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(MedicationFragment.class.getName());
            }
        });

        //副屏转向
        RelativeLayout sTurnLayout = (RelativeLayout) sub_setting_view.findViewById(R.id.rl_turn);
        sTurnLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(TurnScreenFragment.class.getName());
            }
        });

        View sTurnLine = sub_setting_view.findViewById(R.id.rl_turn_line);
        View ndmLine = sub_setting_view.findViewById(R.id.rl_no_disturb_mode_line);
        View mLine = sub_setting_view.findViewById(R.id.rl_remind_medication_line);
        View screenSaverLine = sub_setting_view.findViewById(R.id.rl_screen_saver_line);


        RelativeLayout screenSaver = (RelativeLayout) sub_setting_view.findViewById(R.id.rl_screen_saver_setting);
        screenSaver.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(ScreenSaverFragment.class.getName());

            }
        });


        // Each flagged row is shown or hidden together with its separator line: nodisturb,
        // medication, screentrun and screensaver each control one pair.
        if(CommonUtils.judgeFunction("nodisturb")){
			ndmLayout.setVisibility(View.VISIBLE);
			ndmLine.setVisibility(View.VISIBLE);
        } else {
			ndmLayout.setVisibility(View.GONE);
			ndmLine.setVisibility(View.GONE);
        }

		if(CommonUtils.judgeFunction("medication")){
			myLayout.setVisibility(View.VISIBLE);
			mLine.setVisibility(View.VISIBLE);
        } else {
			myLayout.setVisibility(View.GONE);

			mLine.setVisibility(View.GONE);
        }

		if(CommonUtils.judgeFunction("screentrun")){
			sTurnLayout.setVisibility(View.VISIBLE);
			sTurnLine.setVisibility(View.VISIBLE);
		} else {
			sTurnLayout.setVisibility(View.GONE);
			sTurnLine.setVisibility(View.GONE);
		}


		if(CommonUtils.judgeFunction("screensaver")){
			screenSaverLine.setVisibility(View.VISIBLE);
			screenSaver.setVisibility(View.VISIBLE);
		} else {
			screenSaverLine.setVisibility(View.GONE);
			screenSaver.setVisibility(View.GONE);

		}


		RelativeLayout masterBright = (RelativeLayout) sub_setting_view.findViewById(R.id.rl_master_screen_setting);
		masterBright.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().chgFragment(BrightScreenFragment.class.getName());

			}
		});
		View masterBrightView = sub_setting_view.findViewById(R.id.rl_master_screen_line);
		// The brightness row is hidden only when "noble" is "1" and "usbconneted" is not "1". Both
		// keys default to "0", which shows the row.
		if(PreferenceUtil.getInstance().getString("noble", "0").equals("1") &&
				!(PreferenceUtil.getInstance().getString("usbconneted", "0").equals("1"))){
			masterBright.setVisibility(View.GONE);
			masterBrightView.setVisibility(View.GONE);
		}else{
			masterBright.setVisibility(View.VISIBLE);
			masterBrightView.setVisibility(View.VISIBLE);
		}

		//高级设置
		RelativeLayout advanced_setup = (RelativeLayout) sub_setting_view.findViewById(R.id.rl_master_setting_advanced_setup);
		advanced_setup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().chgFragment(AdvancedSetupFragment.class.getName());
			}
		});

		// 手机号码
		TextView setting_phonenum = (TextView) sub_setting_view.findViewById(R.id.tv_subsetting_myphonenum);
		// The phone number comes from the current user; with no user, the exception is printed and
		// the label keeps its layout text.
		try {
			setting_phonenum.setText(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel());
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}

		RelativeLayout setting_info = (RelativeLayout) sub_setting_view.findViewById(R.id.rl_subsetting_myinfo);
		setting_info.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().chgFragment(MyInfoFragment.class.getName());
			}
		});
		// The video mode label is filled only in onShow, not here.
		videoModeText = (TextView) sub_setting_view.findViewById(R.id.tv_subsetting_video);
		RelativeLayout saveFlowSet = (RelativeLayout) sub_setting_view.findViewById(R.id.rl_mastersetting_saveflow);
		saveFlowSet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().chgFragment(SaveFlowFragment.class.getName());

			}
		});


		RelativeLayout setting_screen = (RelativeLayout) sub_setting_view.findViewById(R.id.rl_subsetting_screen);
		setting_screen.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 调整屏幕比例
				FragmentSwitcher.getInstance().chgFragment(ScreenSetFragment.class.getName());
			}
		});
		ringSwitch = (SwitchView) sub_setting_view.findViewById(R.id.sv_sub_remotesetting_ring);


		// The switch starts from the stored call-ring preference.
		if (PreferenceUtil.getInstance().getCallringring()) {
			ringEnabled = true;
			ringSwitch.setState(true);
		} else {
			ringEnabled = false;
			ringSwitch.setState(false);
		}


		//定时闹钟
		RelativeLayout setting_timer = (RelativeLayout) sub_setting_view.findViewById(R.id.rl_subsetting_timer);
		setting_timer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().chgFragment(LocalTimerFragment.class.getName());
			}
		});
		// 退出程序
		TextView exit = (TextView) sub_setting_view.findViewById(R.id.tv_subsetting_exit);
		exit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clears the stored selected friend and logs out of the core API before the host
				// exits.
				PreferenceUtil.getInstance().saveSelFriend(null);
				QMCoreApi.userExit();
				HostInterfaceManager.getHostApplicationItf().exit();
			}
		});

		ImageView btn_back = (ImageView) sub_setting_view.findViewById(R.id.iv_back);
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().chgFragment("back");


			}
		});

		RelativeLayout setting_ecp = (RelativeLayout) sub_setting_view.findViewById(R.id.rl_master_setting_ecp);
		setting_ecp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 紧急联系人
				FragmentSwitcher.getInstance().chgFragment(EmergencyContactsFragment.class.getName());

			}
		});

		TextView unbind = (TextView) sub_setting_view.findViewById(R.id.tv_subsetting_unbind);
		unbind.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unbinding needs both a current user and a stored phone number; each missing
				// piece gives its own toast.
				UserInfo me = HostInterfaceManager.getHostApplicationItf().get_me();
				if (me == null) {
					HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.disconn_obtenix_server));
				} else {
					if (me.getUser_tel() != null) {
						FragmentSwitcher.getInstance().chgFragment(UnbindFragment.class.getName());
					} else {
						HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.unbind));
					}
				}
			}
		});

		// 关于
		RelativeLayout setting_about = (RelativeLayout) sub_setting_view.findViewById(R.id.rl_subsetting_about);
		setting_about.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().chgFragment(AboutusFragment.class.getName());

			}
		});

		// 意见反馈
		RelativeLayout setting_feedback = (RelativeLayout) sub_setting_view.findViewById(R.id.rl_subsetting_feedback);
		setting_feedback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().chgFragment(CommentFragment.class.getName());
			}
		});

		// 检查更新
		RelativeLayout check_update = (RelativeLayout) sub_setting_view.findViewById(R.id.rl_master_setting_checkupdate);
		check_update.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Reset so that the next 0 message from the updater builds a fresh dialog.
				progressBar = null;
				// The "isuploading" key in the host's global map blocks another check: while the
				// key is present, taps do nothing. Only its presence is tested, not its value.
				if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("isuploading") == null) {
					HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("isuploading", "1");
					CommonUtils.hideAppBackBtn();
					// The handler given to the updater is updateHandler, which turns the updater's
					// messages into the progress dialog.
					SoftwareUpdater su = new SoftwareUpdater(getOwner(), null, updateHandler);
					su.checkVersion();
				}

			}
		});


		//功能介绍
		RelativeLayout function_info = (RelativeLayout) sub_setting_view.findViewById(R.id.rl_subsetting_help);
		function_info.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The web rows pass a URL under "webUrl" and a title under "webTitle". The URL
				// comes from this fragment's own resources via getString; the title comes through
				// StringResolver.
				Bundle localBundle = new Bundle();
				localBundle.putString("webUrl",  getString(R.string.str_url_fun));
				localBundle.putString("webTitle", StringResolver.getString(R.string.function_information));
				FragmentSwitcher.getInstance().chgFragment(WebFragment.class.getName(), localBundle);
			}
		});
		//版本说明
		RelativeLayout version_describe = (RelativeLayout) sub_setting_view.findViewById(R.id.rl_master_setting_versiondescribe);
		version_describe.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle localBundle = new Bundle();
				localBundle.putString("webUrl",  getString(R.string.str_url_ver));
				localBundle.putString("webTitle", StringResolver.getString(R.string.release_notes));
				FragmentSwitcher.getInstance().chgFragment(WebFragment.class.getName(), localBundle);
			}
		});


		//常见问题
		RelativeLayout common_question = (RelativeLayout) sub_setting_view.findViewById(R.id.rl_subsetting_que);
		common_question.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle localBundle = new Bundle();
				localBundle.putString("webUrl",  getString(R.string.str_url_que));
				localBundle.putString("webTitle", StringResolver.getString(R.string.common_question));

				FragmentSwitcher.getInstance().chgFragment(WebFragment.class.getName(), localBundle);
			}
		});


		//控制说明
		if(CommonUtils.judgeFunction("noexplain")){
			// With the noexplain flag the explanation block is hidden; without the flag it is set
			// visible.
			LinearLayout explain_linear = (LinearLayout) sub_setting_view.findViewById(R.id.ll_explain_1);
			explain_linear.setVisibility(View.GONE);
		} else {
			LinearLayout explain_linear = (LinearLayout) sub_setting_view.findViewById(R.id.ll_explain_1);
			explain_linear.setVisibility(View.VISIBLE);
		}

		//二维码扫码绑定
		RelativeLayout setting_qrcode = (RelativeLayout) sub_setting_view.findViewById(R.id.rl_master_setting_qrcode);
		RelativeLayout add_phone_ctn = (RelativeLayout) sub_setting_view.findViewById(R.id.rl_setting_add_contact);
		add_phone_ctn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Requires a current user with a phone number; otherwise a toast says which one is
				// missing.
				if (HostInterfaceManager.getHostApplicationItf().get_me() == null) {
					HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.disconn_obtenix));
					return;
				}
				if(HostInterfaceManager.getHostApplicationItf().get_me() != null && HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel() == null){
					HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.no_bind_admin));
					return;
				}
				// Stores the user's own id under "curfriend" in the global map before switching to
				// the invite screen.
				HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("curfriend",HostInterfaceManager.getHostApplicationItf().get_me().getId());
				FragmentSwitcher.getInstance().chgFragment(InvitePhoneFragment.class.getName());
			}
		});

		setting_qrcode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().chgFragment(BindingFragment.class.getName());
			}
		});

		screenOrientationText = (TextView) sub_setting_view.findViewById(R.id.tv_subsetting_screen);

		// Any orientation other than "landscape", including the "portrait" default, shows the
		// vertical text.
		String orientation = PreferenceUtil.getInstance().getString("screenOrientation", "portrait");
		if ("landscape".equals(orientation)) {
			screenOrientationText.setText(StringResolver.getString(R.string.horizontal));
		} else {
			screenOrientationText.setText(StringResolver.getString(R.string.vertical));
		}

		// Each switch change is saved to the preference, announced with a toast, and broadcast to
		// the desk with 1 for on and 0 for off.
		ringSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {

			@Override
			public void toggleToOn() {
				ringSwitch.setState(true);
				// 打开提示音
				PreferenceUtil.getInstance().setCallringring(true);
				HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.open_celling));
				CommonUtils.sendBdcastToDesk(1, "com.obtenix.home.call.ring",
						"callring");
			}

			@Override
			public void toggleToOff() {
				ringSwitch.setState(false);
				// 关闭提示音
				PreferenceUtil.getInstance().setCallringring(false);
				HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.close_celling));
				CommonUtils.sendBdcastToDesk(0, "com.obtenix.home.call.ring",
						"callring");
			}
		});

		//副屏采集
		int versionNum1 = PreferenceUtil.getInstance().getVersionNum1();
		int versionNum2 = PreferenceUtil.getInstance().getVersionNum2();
		// The flag is tested below only for presence; its value is logged but not otherwise used.
		Object usbDeviceTypeFlag = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("usbDeviceTypeFlag");
		// Joins the two stored parts into one version number, padding the second part to two
		// digits: 4 and 6 give "406", 4 and 60 give "460", and 4 and 12 give "412".
		String verson = String.valueOf(versionNum1) + (versionNum2 < 10 ? "0"+ versionNum2: String.valueOf(versionNum2));

		RelativeLayout add_emergency_rl = (RelativeLayout)V.f(sub_setting_view, R.id.rl_add_emergency);

		Log.e("sub", "verson=" + Integer.valueOf(verson) + "," + usbDeviceTypeFlag);
		// Below 460, the emergency row appears only when "usbDeviceTypeFlag" is in the global map;
		// from 460 up it always appears. Both visible cases open the same screen.
		if(Integer.valueOf(verson) < 460 ){
			if(usbDeviceTypeFlag == null) {
				add_emergency_rl.setVisibility(View.GONE);
			} else {
				add_emergency_rl.setVisibility(View.VISIBLE);
				add_emergency_rl.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						FragmentSwitcher.getInstance().chgFragment(AddEmergencyToolFragment.class.getName());
					}
				});
			}
		}  else {
			add_emergency_rl.setVisibility(View.VISIBLE);
			add_emergency_rl.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentSwitcher.getInstance().chgFragment(AddEmergencyToolFragment.class.getName());

				}
			});
		}


		LinearLayout ll1 = (LinearLayout) V.f(sub_setting_view, R.id.ll_1);
		LinearLayout ll2 = (LinearLayout) V.f(sub_setting_view, R.id.ll_2);
		LinearLayout ll3 = (LinearLayout) V.f(sub_setting_view, R.id.ll_3);
		LinearLayout ll4 = (LinearLayout) V.f(sub_setting_view, R.id.ll_4);
		LinearLayout ll5 = (LinearLayout) V.f(sub_setting_view, R.id.ll_5);
		LinearLayout ll6 = (LinearLayout) V.f(sub_setting_view, R.id.ll_6);
		LinearLayout ll7 = (LinearLayout) V.f(sub_setting_view, R.id.ll_7);
		LinearLayout ll8 = (LinearLayout) V.f(sub_setting_view, R.id.ll_8);
		LinearLayout ll9 = (LinearLayout) V.f(sub_setting_view, R.id.ll_9);
		LinearLayout ll10 = (LinearLayout) V.f(sub_setting_view, R.id.ll_10);
		LinearLayout ll11 = (LinearLayout) V.f(sub_setting_view, R.id.ll_11);
		LinearLayout ll12 = (LinearLayout) V.f(sub_setting_view, R.id.ll_12);

		LinearLayout ll13 = (LinearLayout) V.f(sub_setting_view, R.id.ll_13);
		LinearLayout ll14 = (LinearLayout) V.f(sub_setting_view, R.id.ll_14);
		LinearLayout ll15 = (LinearLayout) V.f(sub_setting_view, R.id.ll_15);
		// The amhg flag hides ll1, ll3 and ll5 through ll15, shows ll2, and leaves ll4 as the
		// layout sets it.
		if(CommonUtils.judgeFunction("amhg")){
			ll1.setVisibility(View.GONE);
			ll2.setVisibility(View.VISIBLE);
			ll3.setVisibility(View.GONE);
			ll5.setVisibility(View.GONE);
			ll6.setVisibility(View.GONE);

			ll7.setVisibility(View.GONE);
			ll8.setVisibility(View.GONE);
			ll9.setVisibility(View.GONE);
			ll10.setVisibility(View.GONE);
			ll11.setVisibility(View.GONE);
			ll12.setVisibility(View.GONE);
			ll13.setVisibility(View.GONE);
			ll14.setVisibility(View.GONE);
			ll15.setVisibility(View.GONE);

		}

		// These checks run after the amhg block, so wdmj hides the screen-set row and zdk hides
		// ll7 and ll9 whatever was decided above.
		if(CommonUtils.judgeFunction("wdmj")){
			setting_screen.setVisibility(View.GONE);
		}

		if(CommonUtils.judgeFunction("zdk")){
			ll7.setVisibility(View.GONE);
			ll9.setVisibility(View.GONE);
		}

		return sub_setting_view;
	}

	/**
	 * Handles the clear-cache sheet. Position 0, the confirm entry, deletes qm.ini from the core
	 * API's ini directory, clears shared preferences and restarts the host; any other position
	 * only dismisses the sheet.
	 */
	OnItemClickListener actionSheetListener = new OnItemClickListener() {
		@Override
		public void onItemClick(Object o, int position) {
			switch (position) {
				case 0:
					String iniPath = LocalFilePreference.getIniFileDir(QMCoreApi.getParentFileName()).getAbsolutePath() +
							File.separator + "qm.ini";

					Log.i("LocalFilePreference", "iniPath="+iniPath);
					// The file is removed before preferences are cleared and the host restarts;
					// the result is not checked, so a missing file does not stop the remaining
					// steps.
					deleteFile(iniPath);
					PreferenceUtil.getInstance().clearSharePreference();
					HostInterfaceManager.getHostApplicationItf().restart(true);
					break;
				default:
					actionSheet.dismiss();
					break;
			}
		}
	};



	/**
	 * 删除文件
	 */
	public boolean deleteFile(String filePath) {
		// Returns true only when the path names an existing regular file that was then deleted;
		// directories and missing paths give false and change nothing.
		boolean result = false;
		File file = new File(filePath);
		if(file.isFile() && file.exists()) {
			result = file.delete();
		}
		return result;
	}

	@Override
	public void onShow() {
		super.onShow();
		// Puts "iswitchtime" = 1 in the global map every time this screen is shown.
		HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iswitchtime", 1);
		// Skipped while the orientation label is still null.
		if (screenOrientationText != null) {
			String orientation = PreferenceUtil.getInstance().getString("screenOrientation", "portrait");
			if ("landscape".equals(orientation)) {
				screenOrientationText.setText(StringResolver.getString(R.string.horizontal));
			} else {
				screenOrientationText.setText(StringResolver.getString(R.string.vertical));
			}
		}

		// One try block covers all three steps: when get_me() is null the first call throws, and
		// both the name and the avatar are left as they were.
		try {
			nameView.setText(HostInterfaceManager.getHostApplicationItf().get_me().getUser_name());
			if (HostInterfaceManager.getHostApplicationItf().get_me().getUser_name() == null) {
				nameView.setText(StringResolver.getString(R.string.not_named));
			}
			AvatarLoader.loadAvatar(avatarView, HostInterfaceManager.getHostApplicationItf().get_me());
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}

		String ledMode = PreferenceUtil.getInstance().getString("LEDMode", "2");
		if (ledMode.equals("2")) {
			ledModeText.setText(StringResolver.getString(R.string.smart));
		} else if (ledMode.equals("0")) {
			ledModeText.setText(StringResolver.getString(R.string.close));
		} else if (ledMode.equals("1")) {
			ledModeText.setText(StringResolver.getString(R.string.open));
		}


		// 清晰度设置
		String videoMode = PreferenceUtil.getInstance().getString("vedioModel", "1");
		// The video mode is read from "vedioModel" with a default of "1". The values "6", "4", "2"
		// and "1" map to the 1080, high, standard and fluent texts; any other value leaves the
		// label unchanged.
		if ("6".equals(videoMode)) {
			videoModeText.setText(StringResolver.getString(R.string.high_1080));
		} else if ("4".equals(videoMode)){
			videoModeText.setText(StringResolver.getString(R.string.high_definition));
		} else if ("2".equals(videoMode)) {
			videoModeText.setText(StringResolver.getString(R.string.standard_definition));
		} else if ("1".equals(videoMode)) {
			videoModeText.setText(StringResolver.getString(R.string.fluency));
		}


	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {


		// Forwards every result to the picker; this relies on avatarPicker having been created by
		// an earlier avatar tap.
		avatarPicker.handleActivityResult(requestCode, resultCode, data);

	}

	public void refreshName() {
		// Posts to the UI thread, so callers on other threads can use it. A null user leaves the
		// label unchanged, and a null or empty name shows the unnamed text.
		getOwner().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (HostInterfaceManager.getHostApplicationItf().get_me() != null) {
					String name = HostInterfaceManager.getHostApplicationItf().get_me().getUser_name();
					nameView.setText(TextUtils.isEmpty(name) ? StringResolver.getString(R.string.unnamed) : name);
				}
			}
		});
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		boolean previousRingEnabled = ringEnabled;
		PreferenceUtil.getInstance().getCallringring();
	}

	@Override
	public String getRealName() {
		return "SubtituteSetting";
	}
}

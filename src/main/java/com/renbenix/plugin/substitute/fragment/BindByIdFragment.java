/*
 * Lets the user bind to another party by typing an id, which is then sent to the SDK as a friend
 * request. A loading indicator shows while the request runs; success returns to the previous
 * screen and failure shows a toast. The bindCallback field holds a separate server-reply handler
 * that, on success, sends a bind request notification to the topic named in the reply.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbenix.common.c2c.BindReqNotification;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.QMCoreApi;
import com.obtenix.qmsdk.listener.FriendListener;

public class BindByIdFragment extends BaseFragment {

	EditText bindIdInput;

	@Override
	public String getRealName() {
		return "BindbyId";
	}

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_master_bindbyid,
				container, false);
		ImageView backButton = (ImageView) view.findViewById(R.id.iv_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().chgFragment(
						"back");
			}
		});
		bindIdInput = (EditText) CommonUtils.findViewById(view,
				R.id.et_master_bindbyid_id);
		final TextView bindButton = (TextView) view
				.findViewById(R.id.tv_master_bindbyid_bind);
		bindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any non-empty text is sent as is; an empty field only shows a prompt toast and
				// makes no request.
				if (bindIdInput.getText().length() > 0) {
					LoadingHelper.showLoading("");
					QMCoreApi.addFriend(bindIdInput.getText().toString(), new FriendListener.addFriendListener() {
						@Override
						public void addFriendSuc() {
							// Loading is dismissed before the finished check, so the indicator
							// closes even if the screen is already gone.
							LoadingHelper.dismissLoading();
							if (isFinished()) {
								return;
							}
							FragmentSwitcher.getInstance().chgFragment(
									"back");
						}

						@Override
						public void addFriendFail() {
							LoadingHelper.dismissLoading();
							String error = StringResolver.getString(R.string.bind_fail);
							HostInterfaceManager.getHostApplicationItf()
									.toast(error);
						}
					});
				} else {
					HostInterfaceManager.getHostApplicationItf().toast(
							StringResolver.getString(R.string.input_bind_code));
				}
			}
		});

		return view;
	}



	/**
	 * On error, this handler dismisses loading and shows the bind-failure toast.
	 */
	ResultCallback bindCallback = new ResultCallback() {

		@Override
		public void onError(int i) {
			LoadingHelper.dismissLoading();
			String error = StringResolver.getString(R.string.bind_fail);
			HostInterfaceManager.getHostApplicationItf().toast(error);
		}

		@Override
		public void processMessage(String s) {
			LoadingHelper.dismissLoading();
			if (isFinished()) {
				return;
			}
			// The notification carries this user's identity from preferences, notify type 1007,
			// and this user's own topic taken from the host.
			BindReqNotification bindReqNotify = new BindReqNotification();
			bindReqNotify.setPhoneNum(PreferenceUtil.getInstance()
					.getIdentity());
			bindReqNotify.setNotify_type(1007);
			bindReqNotify.setTopic(HostInterfaceManager
					.getHostApplicationItf().get_me().getTopic_tome());
			// The reply is turned into a topic name by trimming surrounding whitespace and
			// removing every double quote, so a reply of "abc" wrapped in quotes becomes abc.
			HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(
					s.trim().replace("\"", ""), bindReqNotify);
		}

	};
}

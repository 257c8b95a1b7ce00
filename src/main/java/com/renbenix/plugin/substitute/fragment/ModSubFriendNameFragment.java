/*
 * Edits a friend alias and sends it as a MngFriendNotification through C2CMethod, not as a server
 * request. initView builds a FriendInfo from the "friend_alias_name", "friend_id" and
 * "friend_flag" arguments and prefills the edit box. saveName trims the input, rejects an empty
 * result, sets the alias, and sends notify type 1027 to the "curfriend" id from the global map. It
 * then goes back and shows loading.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.c2c.MngFriendNotification;
import com.renbenix.plugin.substitute.common.C2CMethod;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.agreement.BaseEditFragment;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.obtenix.R;

public class ModSubFriendNameFragment extends BaseEditFragment{

	@Override
	protected View initView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_modifymyname, container, false);
		((ImageView) view.findViewById(R.id.iv_back)).setOnClickListener(this);
		TextView modSave = (TextView) CommonUtils.findViewById(view, R.id.tv_modifyname_save);
		modSave.setOnClickListener(this);
		editText = (EditText) CommonUtils.findViewById(view, R.id.et_modifyname_newname);


		// Requires a Long under "curfriend"; a missing entry makes the unboxing cast throw.
		friendId = (long) HostInterfaceManager
		.getHostApplicationItf()
		.getGlobalMap()
		.get("curfriend");

		// Built only from the arguments, which must be present. A missing key yields Bundle
		// defaults: null for the alias, 0 for the id and 0 for the flag.
		friend = new FriendInfo();
		friend.setFriend_alias_name(getArguments().getString("friend_alias_name"));
		friend.setFriend_id(getArguments().getLong("friend_id"));
		friend.setFriend_flag(getArguments().getInt("friend_flag"));

		editText.setText(friend.getFriend_alias_name());
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == 0) {
					CommonUtils.hideSoftInput();
				}

				return true;
			}
		});
		return view;
	}

	long friendId;



	FriendInfo friend;

	@Override
	public void saveName() {
		// Input is trimmed first. "  Tom " becomes "Tom", while "   " becomes empty and gets the
		// toast.
		String newName = editText.getText().toString().trim();
		if(newName.isEmpty()){
			HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.new_name_cannot_null));
			return;
		}
		// "curfriend" is read again at save time, so the id used is whatever the global map holds
		// then.
		long curFriendId = (long) HostInterfaceManager
				.getHostApplicationItf()
				.getGlobalMap()
				.get("curfriend");
		MngFriendNotification notify = new MngFriendNotification();
		friend.setFriend_alias_name(newName);
		notify.setFriendInfo(friend);
		notify.setNotify_type(1027);
		// Appending "" turns the id into its decimal string; for example, 42 becomes "42".
		C2CMethod.send(curFriendId + "", notify);
		// Navigation back happens right after sending, without waiting for any reply, and the
		// loading indicator is shown after that.
		FragmentSwitcher.getInstance().chgFragment("back");

		LoadingHelper.show("");
	}
	@Override
	public String getRealName() {
		return "ModSubFriendname";
	}

}

/*
 * Edits the alias of the friend whose id is stored under "curfriend" in the host global map.
 * initView looks that friend up and prefills the edit box. saveName sends a
 * "/app/relation/modifyfriend" request carrying a RelationInfo with the friend id, the new alias
 * and the flag. Only when processMessage runs does it copy the alias into the local FriendInfo,
 * store it through the host, dismiss loading and go back.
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
import com.renbenix.common.bean.RelationInfo;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.agreement.BaseEditFragment;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.obtenix.R;

public class ModFriendNameFragment extends BaseEditFragment{

	@Override
	protected View initView(LayoutInflater inflater,
							ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_modifymyname, container, false);
		((ImageView) view.findViewById(R.id.iv_back)).setOnClickListener(this);
		TextView modSave = (TextView) CommonUtils.findViewById(view, R.id.tv_modifyname_save);
		modSave.setOnClickListener(this);
		editText = (EditText) CommonUtils.findViewById(view, R.id.et_modifyname_newname);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Action id 0 hides the soft keyboard. Returning true marks every editor action as
				// handled.
				if(actionId == 0) {
					CommonUtils.hideSoftInput();
				}

				return true;
			}
		});


		// Requires a Long under "curfriend"; a missing entry makes the unboxing cast throw.
		friendId = (long) HostInterfaceManager
				.getHostApplicationItf()
				.getGlobalMap()
				.get("curfriend");

		// May be null; then the box stays empty and saveName shows the failure toast instead of
		// sending anything.
		friend = HostInterfaceManager.getHostApplicationItf().get_friendById(friendId);

		if(friend!=null && friend.getFriend_alias_name()!=null){
			editText.setText(friend.getFriend_alias_name());
		}
		return view;
	}

	long friendId;



	FriendInfo friend;

	@Override
	public void saveName() {
		ResultCallback callback = new ResultCallback(){

			@Override
			public void processMessage(String arg0) {
				// When isFinished() is true, the reply is ignored and the local friend is not
				// changed.
				if(isFinished()){
					return;
				}
				// The alias is read from the edit box when the reply arrives, not when the request
				// was sent, and is not trimmed.
				friend.setFriend_alias_name(editText.getText().toString());
				HostInterfaceManager.getHostApplicationItf().modifyFriendInfoByid(friend);

				LoadingHelper.dismiss();
				FragmentSwitcher.getInstance().chgFragment("back");
			}

			@Override
			public void onError(int errCode) {
				// On error, only the loading indicator is hidden; the screen stays open and the
				// local friend keeps its old alias.
				LoadingHelper.dismiss();
			}
		};
		RelationInfo re = new RelationInfo();
		// Checked after the callback is built but before anything is sent, so a missing friend
		// never reaches the network.
		if(friend == null){
			HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.mid_man_fail));
			return;
		}
		re.setFriend_id(friend.getFriend_id());
		re.setFriend_alias_name(editText.getText().toString());
		// The existing flag is sent unchanged alongside the new alias.
		re.setFlag(friend.getFriend_flag());
		HostInterfaceManager.getHostNetItf().c2s_cmd("/app/relation/modifyfriend","relationinfo",re, callback);

	}
	@Override
	public String getRealName() {
		return "ModFriendname";
	}

}

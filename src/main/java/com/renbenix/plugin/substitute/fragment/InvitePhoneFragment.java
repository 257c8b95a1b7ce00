/*
 * Lets the user type or pick a phone number and searches for matching users on the server. The
 * contact link starts the system contact picker with request code 0, and onActivityResult fills
 * phoneInput with the chosen contact's number. The OK button pads short input and sends a search
 * condition. searchCallback then leaves this screen and, when users are found, puts them in the
 * host's global map under resultLst and opens MasterInviteListFragment.
 */
package com.renbenix.plugin.substitute.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbenix.common.c2s.Condition;
import com.renbenix.common.c2s.UserListResult;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.OnlyClickListener;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;

import java.util.List;

/**
 * 通过手机号邀请
 * 
 */
public class InvitePhoneFragment extends BaseFragment {
	private RelativeLayout rootLayout;
	EditText phoneInput;
	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_master_invite_2, container, false);
		rootLayout = (RelativeLayout) v.findViewById(R.id.relativeLayout);
		// In "obtenix.device" start mode the root is resized with CommonUtils.getScaleWOrH(0)
		// and (1) and centered. Other modes keep the layout from XML.
		if (PluginCommon.start_mode.equals("obtenix.device")) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(CommonUtils.getScaleWOrH(0), CommonUtils.getScaleWOrH(1));
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			rootLayout.setLayoutParams(lp);
		}
		TextView cellphone_contact=(TextView)v.findViewById(R.id.tv_mater_cellphone_contact);
		cellphone_contact.setVisibility(View.VISIBLE);
		// OnlyClickListener routes taps to onlyClick. Any failure to start the picker is printed
		// and ignored.
		cellphone_contact.setOnClickListener(new OnlyClickListener() {
			@Override
			protected void onlyClick(View v) {
				try {
					// 创建Intent，用于打开手机联系人应用
					Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
					FragmentSwitcher.getInstance().getOwner().startActivityForResult(intent, 0);
				} catch (Exception e) {
                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
				}
			}
		});
		ImageView ivclose = (ImageView) v.findViewById(R.id.iv_close);
		ivclose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().chgFragment("back");
			}
		});

		phoneInput = (EditText) CommonUtils.findViewById(v, R.id.et_mater_inv2_phonenum);
		TextView okView = (TextView) v.findViewById(R.id.tv_master_inv2_ok);
		okView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int length = phoneInput.getText().length();
				// Empty input only shows a toast and sends nothing.
				if (length <= 0) {
					HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.input_friends_number));
					return;
				}

				String numStr = phoneInput.getText().toString();
				// Inputs of 5, 6 or 7 characters get the prefix A00, A0 or A to reach 8
				// characters, so 12345 becomes A0012345. Other lengths are sent as typed.
				if(length == 5){
					numStr = "A00" + numStr;
				}else if(length == 6){
					numStr = "A0" + numStr;
				}else if(length == 7){
					numStr = "A" + numStr;
				}
				Condition condition = new Condition();
				// The search uses app type "1" and the padded keyword, and the reply goes to
				// searchCallback.
				condition.setAppType(Integer.toString(1));
				condition.setKeyword(numStr);

				HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/search", "condition", condition, searchCallback);

			}
		});
		return v;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only the picker result (request code 0) with RESULT_OK. The picked contact's _ID
		// is read, then every phone row whose CONTACT_ID equals it is copied into num, which is
		// sized from the cursor count.
		if (requestCode==0 && resultCode==Activity.RESULT_OK) {
			ContentResolver reContentResolverol = FragmentSwitcher.getInstance().getOwner().getContentResolver();
			Uri contactData = data.getData();
			Cursor cursor =FragmentSwitcher.getInstance().getOwner().managedQuery(contactData, null, null, null, null);
			cursor.moveToFirst();
			cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			// 获取联系人ID
			String contactId =cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
			Cursor phone = reContentResolverol.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = "+ contactId, null, null);
			String num[]=new String[phone.getCount()];
			int i=0;
			while (phone.moveToNext()) {
				String usernumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				num[i]=usernumber;
				i++;
			}
			// If there are no numbers, the input is left unchanged. A single number is filled in
			// at once with spaces removed, so "123 456 7890" becomes "1234567890". Several numbers
			// open a single-choice dialog with the first preselected, and the picked entry is
			// filled in the same way.
			if (num.length>0){
				final int index=0;
				if (num.length==1) {
					phoneInput.setText(num[index].replaceAll(" ", ""));
				}else {
					//创建单选
					AlertDialog alert = new AlertDialog.Builder(getOwner()).setSingleChoiceItems(num, index, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							phoneInput.setText(num[which].replace(" ",""));
							dialog.dismiss();
						}
					}).create();
					alert.show();
				}
			}
		}
	}

	ResultCallback searchCallback = new ResultCallback() {

		@Override
		public void processMessage(String param) {
			// A reply that arrives after the screen has finished is dropped.
			if (isFinished())
				return;
			
			if (param != null) {
				// Any non-null reply first navigates back, so if it holds no users the not-found
				// toast appears after leaving. A null reply shows that toast while staying on this
				// screen.
				FragmentSwitcher.getInstance().chgFragment("back");
				UserListResult userListResult = JsonUtils.jsonToBean(param, UserListResult.class);
				List userList = userListResult.getUser();
				if (userList.size() > 0) {
					// Results are handed over through the host's global map under resultLst before
					// the list screen is opened.
					HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("resultLst", userList);
					FragmentSwitcher.getInstance().chgFragment(MasterInviteListFragment.class.getName());
					return;
				}
			}
			HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.not_search_number));
		}

		@Override
		public void onError(int code) {
			// A failed request only shows an error toast, and the screen stays open.
			HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.search_number_error));
		}
	};
	@Override
	public String getRealName() {
		return "Invite2";
	}

}

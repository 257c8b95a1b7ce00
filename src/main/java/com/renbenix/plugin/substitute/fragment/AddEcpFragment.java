/*
 * Shows a one-field dialog for entering a phone number as an emergency contact, reusing an invite
 * layout whose title and hint are replaced here. initView registers this fragment as the click
 * listener for the close, confirm and contact-picker buttons. onClick handles all three and then
 * returns to the previous screen, except when confirm is pressed with an empty field.
 */
package com.renbenix.plugin.substitute.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.obtenix.R;

public class AddEcpFragment extends BaseFragment implements View.OnClickListener
{
	private ImageView			closeButton;											// 关闭按钮UI

	private EditText			phoneInput;												// 输入手机号UI

	private TextView			okButton;												// 确定按钮UI

	private TextView			contactButton;											// 添加联系人按钮UI

	@Override
	public String getRealName()
	{
		return "AddEcp";
	}

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout's own title and hint are overwritten with this screen's strings.
		View view = inflater.inflate(R.layout.fragment_master_invite_2, container, false);
		String title = StringResolver.getString(R.string.input_tel);
		String inputTip = StringResolver.getString(R.string.input_opposite_tel);
		TextView titleTxt = (TextView) view.findViewById(R.id.tv_master_inv2_title);
		EditText inputTxt = (EditText) view.findViewById(R.id.et_mater_inv2_phonenum);
		titleTxt.setText(title);
		inputTxt.setHint(inputTip);
		closeButton = (ImageView) view.findViewById(R.id.iv_close);
		phoneInput = (EditText) CommonUtils.findViewById(view, R.id.et_mater_inv2_phonenum);
		// The phone input type brings up a dial-pad style keyboard for the number field.
		phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
		okButton = (TextView) view.findViewById(R.id.tv_master_inv2_ok);
		contactButton = (TextView) view.findViewById(R.id.tv_mater_cellphone_contact);
		contactButton.setVisibility(View.VISIBLE);

		closeButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		contactButton.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v)
	{
		if (v == contactButton)
		{
			// 调用联系人列表添加联系人
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			// The picker is started from the owning activity with request code 0, so the chosen
			// contact arrives in that activity's result handling, not here; the back navigation at
			// the end of onClick still runs right after the launch.
			FragmentSwitcher.getInstance().getOwner().startActivityForResult(intent, 0);
		}
		else if (v == okButton)
		{
			String tel = phoneInput.getText().toString();
			// Empty input returns early and leaves this screen open; any non-empty text, including
			// only spaces, goes through.
			if (TextUtils.isEmpty(tel))
			{
				return;
			}
			// The typed text is passed as both arguments.
			RemoteSettingFragment.addEmergencyContact(tel, tel);
		}
		else if (v == closeButton)
		{

		}
		// Reached for every click except the empty-input return, including the close button, whose
		// branch does nothing itself.
		FragmentSwitcher.getInstance().chgFragment("back");
	}

}

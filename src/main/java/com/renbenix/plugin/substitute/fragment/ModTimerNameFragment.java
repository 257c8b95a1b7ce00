/*
 * Renames a RemoteTimer received under the "newtimer" argument, with no network call. initView
 * prefills the edit box with the timer's name. saveName writes the edited text into that timer
 * object and navigates back.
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

import com.renbenix.common.c2c.RemoteTimer;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.agreement.BaseEditFragment;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.obtenix.R;

public class ModTimerNameFragment extends BaseEditFragment {

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
				if (actionId == 0) {
					CommonUtils.hideSoftInput();
				}

				return true;
			}
		});

		// getArguments() must be non-null. A missing "newtimer" leaves timer null and the box
		// empty.
		timer = (RemoteTimer) getArguments().getSerializable("newtimer");
		if (timer != null) {
			editText.setText(timer.getName());
		}
		return view;
	}

	RemoteTimer timer;

	@Override
	public void saveName() {
		// With no timer, saving only navigates back. Otherwise the text is stored as typed,
		// untrimmed and possibly empty.
		if (timer != null) {
			timer.setName(editText.getText().toString());
		}
		FragmentSwitcher.getInstance().chgFragment("back");
	}

	@Override
	public String getRealName() {
		return "ModTimerName";
	}

}

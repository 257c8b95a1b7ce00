/*
 * Renames one contact entry picked by the caller. initView reads "flag", "name" and "position"
 * from the arguments and shows the old name for editing. saveName passes the trimmed new name to
 * the static updateContactName of EmergencyContactsFragment when flag is "HOME", or of
 * RemoteSettingFragment otherwise, then goes back. The arguments bundle must be set before the
 * view is built.
 */
package com.renbenix.plugin.substitute.agreement;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.fragment.RemoteSettingFragment;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.settings.EmergencyContactsFragment;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.obtenix.R;

public class ModifyNameFragment extends BaseFragment implements View.OnClickListener {

    public EditText nameEdit;
    private TextView titleView;

    private String flag;
    private String oldName;
    private int position;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modifymyname, container, false);
        Bundle bundle = getArguments();
        // Missing keys fall back to flag "-1", an empty name and position -1. A flag of "-1" sends
        // the save to RemoteSettingFragment.
        flag = bundle.getString("flag", "-1");
        oldName = bundle.getString("name", "");
        position = bundle.getInt("position", -1);

        titleView = (TextView)view.findViewById(R.id.tv_modifyname_title);
        titleView.setText(StringResolver.getString(R.string.update_remark));

        ImageView backButton = (ImageView) view.findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);

        TextView confirmButton = (TextView)CommonUtils.findViewById(view, R.id.tv_modifyname_save);
        confirmButton.setOnClickListener(this);

        nameEdit = (EditText)CommonUtils.findViewById(view, R.id.et_modifyname_newname);
        nameEdit.setText(oldName);
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_NULL, the value passed for an enter key press, hides the keyboard.
                // Every action is reported as handled, so no default editor action runs.
                if (actionId == EditorInfo.IME_NULL) {
                    CommonUtils.hideSoftInput();
                }
                return true;
            }
        });

        return view;
    }

    public void saveName() {
        // The name is trimmed before the empty check, so a name made only of spaces is rejected
        // and leading or trailing spaces are never saved.
        String newName = nameEdit.getText().toString().trim();
        if (newName.isEmpty()) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.new_name_cannot_null));
            return;
        }
        if (flag.equals("HOME")) {
            EmergencyContactsFragment.updateContactName(position, newName);
        } else {
            RemoteSettingFragment.updateContactName(position, newName);
        }

        FragmentSwitcher.getInstance().chgFragment("back");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                FragmentSwitcher.getInstance().chgFragment("back");
                break;
            case R.id.tv_modifyname_save:
                // The keyboard is hidden before validation, so it also closes when the save is
                // refused.
                CommonUtils.hideSoftInput();
                saveName();
                break;
        }
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public String getRealName() {
        return "ModEcpName";
    }
}

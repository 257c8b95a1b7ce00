/*
 * Builds the editor from fragment_modifymyname, with this class as click listener for both the
 * back arrow and save. It pre-fills the field with the host user's current name, and the
 * keyboard's Done action saves as well. saveName validates the text, changes the shared UserInfo
 * in place, shows a loading indicator and sends the update. The reply callbacks then either
 * persist the user in the host and the preferences, or restore the old name.
 */
package com.renbenix.plugin.substitute.agreement;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.renbenix.common.bean.UserInfo;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.PreferenceUtil;

/**
 * Name editor on layout fragment_modifymyname. Opened by its own class name it edits the user's
 * own name (settings screens): the new name goes to the server with /app/user/update and, once
 * accepted, into the host's user object and the stored copy. Subclasses (friend alias, shared
 * member, timer name) build their own view, fill {@link #editText} and override {@link #saveName()};
 * the back arrow and the save button of the layout both end up in {@link #onClick(View)}.
 */
public class BaseEditFragment extends BaseFragment implements View.OnClickListener {

    public EditText editText;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modifymyname, container, false);
        ((TextView) view.findViewById(R.id.tv_modifyname_title)).setText(StringResolver.getString(R.string.edit_my_name));
        view.findViewById(R.id.iv_back).setOnClickListener(this);
        view.findViewById(R.id.tv_modifyname_save).setOnClickListener(this);
        editText = (EditText) view.findViewById(R.id.et_modifyname_newname);
        // get_me may be null when no user is held, and the field then starts empty. The cursor is
        // moved to the end so that typing appends to the current name.
        UserInfo me = HostInterfaceManager.getHostApplicationItf().get_me();
        if (me != null && me.getUser_name() != null) {
            editText.setText(me.getUser_name());
            editText.setSelection(editText.getText().length());
        }
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done is handled; returning false for other actions leaves them to the
                // system's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    CommonUtils.hideSoftInput();
                    saveName();
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    /** Sends the own name to the server; the host's user changes only when the server accepts it. */
    public void saveName() {
        // The text is trimmed first, so a name made only of spaces counts as empty and is refused.
        final String newName = editText.getText().toString().trim();
        if (newName.isEmpty()) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.new_name_cannot_null));
            return;
        }
        final UserInfo me = HostInterfaceManager.getHostApplicationItf().get_me();
        // Without a user object there is nothing to send, and the toast reports the lost
        // connection.
        if (me == null) {
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.disconn_obtenix));
            return;
        }
        final String oldName = me.getUser_name();
        // The name is written into the host's own UserInfo before the request, because that object
        // is the payload. onError puts oldName back, so a failed save leaves the object as it was.
        me.setUser_name(newName);
        LoadingHelper.show("");
        // The user is sent under the key "userinfo". The reply string s is never read, so any
        // success reply counts.
        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/update", "userinfo", me, new ResultCallback() {
            @Override
            public void processMessage(String s) {
                LoadingHelper.dismiss();
                HostInterfaceManager.getHostApplicationItf().set_me(me);
                PreferenceUtil.getInstance().saveUserMe(me);
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.edit_my_name_done));
                // Navigation is skipped when the fragment finished while the request ran, so a
                // late reply does not move the user off whatever page is showing.
                if (!isFinished()) {
                    FragmentSwitcher.getInstance().chgFragment("back");
                }
            }

            @Override
            public void onError(int code) {
                LoadingHelper.dismiss();
                me.setUser_name(oldName);
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.edit_my_name_failed));
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            // The keyboard is hidden before leaving so that it does not stay over the previous
            // page.
            CommonUtils.hideSoftInput();
            FragmentSwitcher.getInstance().chgFragment("back");
        } else if (id == R.id.tv_modifyname_save) {
            CommonUtils.hideSoftInput();
            saveName();
        }
    }

    @Override
    public String getRealName() {
        return "EditMyName";
    }
}

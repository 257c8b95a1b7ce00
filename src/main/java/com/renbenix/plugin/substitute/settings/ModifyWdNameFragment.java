/*
 * Edits the name of one emergency-tool item that was placed in the host's global map under
 * "w_d_curitem". initView labels the item with a type prefix for types "1" to "6", fills in the
 * current name, and opens the "emergencytools" preferences. Saving reads the JSON list stored
 * under "etlist", renames the entries whose id matches, and writes the list back. It then uploads
 * the list, sends message 1 to two other fragments' static handlers and navigates back. saveName
 * depends on prefs, prefsEditor and currentItem, which only initView sets.
 */
package com.renbenix.plugin.substitute.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.EmergencyToolBean;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.obtenix.R;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ModifyWdNameFragment extends BaseFragment implements View.OnClickListener {
    @Override
    protected View initView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_modifywdname, parent, false);
        titleView = (TextView) view.findViewById(R.id.tv_modifyname_title);
        titleView.setText(StringResolver.getString(R.string.user_name));
        typeView = V.f(view, R.id.type_name);
        ImageView backImageView = (ImageView) view.findViewById(R.id.iv_back);
        backImageView.setOnClickListener(this);
        final TextView tvBack = V.f(view,
                R.id.tv_back);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        TextView saveButton = CommonUtils.findViewById(view, R.id.tv_modifyname_save);
        saveButton.setOnClickListener(this);
        nameInput = CommonUtils.findViewById(view, R.id.et_modifyname_newname);
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The unspecified IME action hides the keyboard. Returning true consumes every
                // editor action, so none falls through to default handling.
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    CommonUtils.hideSoftInput();
                }
                return true;
            }
        });
        // The item must already be in the global map when this view is built, because its type and
        // name are read straight away.
        currentItem = (EmergencyToolBean) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("w_d_curitem");
        String temp = "";
        // Each known type shows its type string followed by "-". For example, "3" shows the
        // w_d_type_3 string plus "-". Any other type leaves the prefix empty.
        switch (currentItem.getType()) {
            case "1":
                temp = StringResolver.getString(R.string.w_d_type_1) + "-";
                break;
            case "2":
                temp = StringResolver.getString(R.string.w_d_type_2) + "-";
                break;
            case "3":
                temp = StringResolver.getString(R.string.w_d_type_3) + "-";
                break;
            case "4":
                temp = StringResolver.getString(R.string.w_d_type_4) + "-";
                break;
            case "5":
                temp = StringResolver.getString(R.string.w_d_type_5) + "-";
                break;
            case "6":
                temp = StringResolver.getString(R.string.w_d_type_6) + "-";
                break;
        }
        typeView.setText(temp);
        if (currentItem.getName() != null)
            nameInput.setText(currentItem.getName());
        // A single editor is created here and reused by every save.
        prefs = HostInterfaceManager.getHostApplicationItf().getApplication().getSharedPreferences("emergencytools", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        return view;
    }

    public void saveName() {
        Type type = new TypeToken<ArrayList<EmergencyToolBean>>() {
        }.getType();
        ArrayList<EmergencyToolBean> listdata = new ArrayList<>();
        Gson gson = new Gson();
        // When nothing is stored, the default "" makes Gson return null. The check below turns
        // that into an empty list, so the write-back still succeeds.
        listdata = gson.fromJson(prefs.getString("etlist", ""), type);
        if (listdata == null) {
            listdata = new ArrayList<EmergencyToolBean>();
        }
        // Entries are matched by id, and every match is renamed to the input text exactly as
        // typed, including an empty string. If no id matches, the list is rewritten unchanged.
        for (EmergencyToolBean tmp : listdata) {
            if (tmp.getId().equals(currentItem.getId())) {
                tmp.setName(nameInput.getText().toString());
            }
        }
        // commit writes synchronously, so the stored list is already updated when the upload and
        // the two refresh messages below are sent.
        prefsEditor.putString("etlist", gson.toJson(listdata)).commit();
        CommonUtils.uploadWDList();
        AddEmergencyToolFragment.uiHandler.sendEmptyMessage(1);
        WirelessDeviceListFragment.refreshHandler.sendEmptyMessage(1);
        FragmentSwitcher.getInstance().chgFragment("back");
    }

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private TextView titleView;
    private TextView typeView;
    public EditText nameInput;
    private EmergencyToolBean currentItem;

    @Override
    public void onShow() {
        super.onShow();
        // Each time the screen is shown, the value 5 is put under "iswitchtime" in the host's
        // shared global map.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iswitchtime", 5);
    }

    @Override
    public String getRealName() {
        return "ModWDname";
    }

    /**
     * This handles the image back button and save. The text back button has its own listener, and
     * save hides the keyboard before saving.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                FragmentSwitcher.getInstance().chgFragment("back");
                break;
            case R.id.tv_modifyname_save:
                CommonUtils.hideSoftInput();
                saveName();
                break;
        }
    }
}

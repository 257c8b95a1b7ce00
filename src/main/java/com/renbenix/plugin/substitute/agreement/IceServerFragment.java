/*
 * Edits the single TURN server entry kept under "IceServer" in the host's global map. bindViews
 * fills the three fields from a stored IceServer, removing "turn:" from the URI and passing the
 * user name and password through Tea.decrypt. Confirm rebuilds the entry with the scheme restored
 * and both credentials passed through Tea.encrypt, then goes back. Clear empties the fields and
 * removes the entry.
 */
package com.renbenix.plugin.substitute.agreement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.renbenix.common.IceServer;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.Tea;
import com.renbenix.obtenix.R;

public class IceServerFragment extends BaseFragment {

    private View rootView;


    // 返回键
    private ImageView backButton;

    private EditText uriEdit;
    private EditText userEdit;
    private EditText pwdEdit;
    private Button confirmButton;
    private Button clearButton;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_iceservice, container, false);
        bindViews();
        setupEmpty();
        return rootView;
    }

    private void bindViews() {
        backButton = (ImageView) rootView.findViewById(R.id.iv_back);
        uriEdit = (EditText)V.f(rootView, R.id.ed_uri);
        userEdit = (EditText)V.f(rootView, R.id.ed_name);
        pwdEdit = (EditText)V.f(rootView, R.id.ed_pwd);
        confirmButton = (Button)V.f(rootView, R.id.btn_ok);
        clearButton = (Button)V.f(rootView, R.id.btn_clear);

        // The fields are filled only from a stored IceServer; with no entry they are left as
        // inflated.
        Object o = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("IceServer");
        if (o != null) {
            IceServer iceServer = (IceServer) o;
            uriEdit.setText(iceServer.getUri().replace("turn:", ""));
            userEdit.setText(Tea.decrypt(iceServer.getUsername()));
            pwdEdit.setText(Tea.decrypt(iceServer.getPassword()));
        }

        backButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        clearButton.setOnClickListener(clickListener);
    }


    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setupEmpty() {
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back:
                    FragmentSwitcher.getInstance().chgFragment("back");
                    break;
                case R.id.btn_ok:
                    // Only the URI is required. The user name and password may be empty and are
                    // still encrypted and stored.
                    if (uriEdit.getText().toString().equals("")) {
                        HostInterfaceManager.getHostApplicationItf().toast("请输入URI!");
                        return;
                    }
                    // The values are trimmed and the URI gets "turn:" back, the reverse of the
                    // fill in bindViews, so a saved entry reopens showing the same text.
                    IceServer iceServer = new IceServer("turn:" + uriEdit.getText().toString().trim(), Tea.encrypt(userEdit.getText().toString().trim()), Tea.encrypt(pwdEdit.getText().toString().trim()));
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("IceServer", iceServer);
                    FragmentSwitcher.getInstance().chgFragment("back");
                    break;
                case R.id.btn_clear:
                    uriEdit.setText("");
                    userEdit.setText("");
                    pwdEdit.setText("");
                    // Clear removes the stored entry at once and stays on this screen, with no
                    // confirm step needed to drop it.
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("IceServer");
                    break;
            }
        }
    };

    @Override
    public String getRealName() {
        return "ICEServiceSet";
    }
}

/*
 * A fixed-size, non-cancelable dialog listing the given friends, in which the user picks one to
 * call. The first friend is preselected. Tapping a row moves the selection and redraws the list so
 * that only the selected row shows the selected icon. OK sets a service-call flag in the host's
 * global map, opens the call screen for the chosen friend and closes the dialog. Cancel just
 * closes it.
 */
package com.renbenix.plugin.substitute.bluetooth2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.plugin.substitute.adapter.CommonAdapter;
import com.renbenix.plugin.substitute.adapter.ViewHolder;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.obtenix.R;

import java.util.ArrayList;
import java.util.List;

public class OrderCallDialog extends Dialog {

    public TextView cancelButton;
    public View divider;
    public TextView okButton;
    private float widthScale;
    private float heightScale;
    private List<FriendInfo> friends = new ArrayList<>();
    private ListView listView;
    private CommonAdapter<FriendInfo> adapter;
    /**
     * The friend whose row shows the selected icon and who is called on OK. It is null only when
     * the list is null or empty.
     */
    private FriendInfo selectedFriend = null;
    private Context context;

    public OrderCallDialog(Context context, List<FriendInfo> friends) {
        super(context, R.style.MyDialog);
        this.context = context;
        // Replaces the default empty list, so a null argument leaves friends null. onCreate checks
        // for this before preselecting.
        this.friends = friends;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.hideDialogUIMenu(this);
        View v = getLayoutInflater().inflate(R.layout.dialog_order_call, null);
        initScreenScale();
        CommonUtils.hideAppBackBtn();
        // Design size 466x600 on a 720x1280 base. On a 1080x1920 screen both scales are 1.5,
        // giving 699x900 pixels.
        int width = (int) (466 * widthScale);
        int height = (int) (600 * heightScale);
        setContentView(v, new LinearLayout.LayoutParams(width, height));
        // Back and outside touches do not close the dialog, so only the two buttons dismiss it.
        setCancelable(false);
        listView = (ListView) V.f(v, R.id.my_listview);

        if (friends != null && friends.size() > 0) {
            selectedFriend = friends.get(0);
        }

        adapter = new CommonAdapter<FriendInfo>(FragmentSwitcher.getInstance()
                .getOwner(), friends, R.layout.item_order_call) {
            @Override
            public void convert(ViewHolder holder, FriendInfo item) {
                renderItem(holder, item);
            }

            public void renderItem(ViewHolder viewHolder, FriendInfo item) {
                ImageView ivIcon = (ImageView) viewHolder.getView(R.id.iv_icon);
                TextView tvName = (TextView) viewHolder.getView(R.id.tv_name);
                // Rows are matched to the selection by friend id, not by object, so a different
                // FriendInfo instance with the same id also shows as selected.
                if (selectedFriend != null
                        && selectedFriend.getFriend_id() == item.getFriend_id()) {
                    ivIcon.setImageResource(R.drawable.pic_sel);
                } else {
                    ivIcon.setImageResource(R.drawable.pic_no_sel);
                }

                // Each row reads as the user name followed by the device serial number in
                // parentheses.
                tvName.setText(item.getUser_name() + "(" + item.getDevice_serial_num() + ")");
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FriendInfo selectFriend = (FriendInfo) parent.getItemAtPosition(position);
                selectedFriend = selectFriend;
                // A full redraw is needed because the old row must lose its selected icon as well
                // as the new row gaining it.
                adapter.notifyDataSetChanged();
            }
        });
        cancelButton = (TextView) V.f(v, R.id.btn_cancel);
        divider = V.f(v, R.id.line);
        okButton = (TextView) V.f(v, R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reached only when the list was empty or null. The user is shown a prompt, and
                // the dialog stays open.
                if (selectedFriend == null) {
                    HostInterfaceManager.getHostApplicationItf().toast("请选择您要呼叫的老人");
                    return;
                }
                // The "serivcecall" flag is stored before the call screen opens.
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("serivcecall", "true");
                CommonUtils.startCallFragment(selectedFriend);
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void initScreenScale() {
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            widthScale = screenWidth / 720f;
            heightScale = screenHeight / 1280f;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        CommonUtils.showAppBackBtn();
        CommonUtils.hideBottomUIMenu();
    }
}

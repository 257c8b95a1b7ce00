/*
 * Shows the emergency contacts stored as JSON under the preference key "ListEcp" and lets the user
 * rename or delete each one through an action sheet. initView builds the list, the adapter and the
 * sheet, then loadContacts fills the shared static contacts list from the stored JSON. Tapping a
 * row stores its position in selectedIndex and opens the sheet. Option 0 opens ModifyNameFragment
 * with that position, and option 1 removes the entry, rewrites the whole list to preferences and
 * refreshes. updateContactName works on the same static list and adapter, so initView must have
 * run before it is called.
 */
package com.renbenix.plugin.substitute.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.renbenix.plugin.substitute.alert.ActionSheetDialog;
import com.renbenix.plugin.substitute.alert.OnItemClickListener;
import com.renbenix.plugin.substitute.adapter.CommonAdapter;
import com.renbenix.plugin.substitute.adapter.ViewHolder;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.EmergencyContactsInfo;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.agreement.ModifyNameFragment;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

import java.util.ArrayList;
import java.util.List;

public class EmergencyContactsFragment extends BaseFragment {


    private LinearLayout emptyView;
    private ListView contactList;
    /**
     * Static, so every instance and the static updateContactName share one adapter and one list;
     * the adapter stays null until initView assigns it.
     */
    private static CommonAdapter<EmergencyContactsInfo> adapter;
    private static List<EmergencyContactsInfo> contacts = new ArrayList<>();

    private ActionSheetDialog actionSheet;
    private ImageView backButton;

    /**
     * -1 means no row has been tapped yet; the row click handler sets it and the action listener
     * reads it.
     */
    private int selectedIndex = -1;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView=inflater.inflate(R.layout.fragment_sub_ecp,container,false);
         contactList = (ListView) rootView.findViewById(R.id.lv_sub_ecp_list);
         backButton = (ImageView) rootView.findViewById(R.id.iv_back);
         emptyView = (LinearLayout) rootView.findViewById(R.id.lv_nopeople);
        backButton.setOnClickListener(backClickListener);
        TextView tvBack = V.f(rootView, R.id.tv_back);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }

        });

        // When CommonUtils.judgeFunction reports "tvdev", both back controls are hidden, and
        // KEYCODE_0 in onKeyDown becomes the remaining way back from this code.
        if (CommonUtils.judgeFunction("tvdev")) {
            backButton.setVisibility(View.GONE);
            tvBack.setVisibility(View.GONE);
        }


        //布局加载好了之后在加载上下文菜单
        actionSheet = new ActionSheetDialog(null, null, StringResolver.getString(R.string.cancel_),
                new String[]{StringResolver.getString(R.string.update_remark),
                        StringResolver.getString(R.string.delete_ecp)}, null,
                FragmentSwitcher.getInstance().getOwner(),
                ActionSheetDialog.DialogStyle.ActionSheet,actionListener);


        // The adapter is given the current contacts reference; loadContacts later hands it a
        // replacement list through setData.
        adapter = new CommonAdapter<EmergencyContactsInfo>(FragmentSwitcher.getInstance().getOwner(), contacts, R.layout.item_ecp) {
            @Override
            public void convert(final ViewHolder holder, final EmergencyContactsInfo contact) {
                if (contact != null) {
                    TextView name = holder.getView(R.id.tv_ecp_name);
                    TextView phone = holder.getView(R.id.tv_ecp_number);
                    final ImageView more = holder.getView((R.id.iv_ecp_more));
                    name.setText(contact.getECName());
                    phone.setText(contact.getECNumber());
                    holder.getConvertView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (null != actionSheet) {
                                // Records the tapped row's position so the sheet's listener knows
                                // which contact to rename or delete.
                                selectedIndex = holder.getPosition();
                                actionSheet.show();
                            }
                        }
                    });
                    // The same "tvdev" check hides each row's "more" icon.
                    if (CommonUtils.judgeFunction("tvdev")) {
                        more.setVisibility(View.GONE);
                    }
                }
            }
        };
        contactList.setAdapter(adapter);
        // The "nopeople" layout shows in place of the list whenever contacts is empty.
        contactList.setEmptyView(emptyView);
        // Must come after the adapter is created, because loadContacts calls adapter.setData and
        // notifyDataSetChanged.
        loadContacts();

        return rootView;
    }

    //操作菜单
    private OnItemClickListener actionListener = new OnItemClickListener() {

        @Override
        public void onItemClick(Object obj, int i1) {
            // i1 is the index into the sheet's item array: 0 is "update remark" and 1 is "delete";
            // any other value only dismisses the sheet.
            switch (i1) {
                case 0:
                    if (selectedIndex != -1) {
                        Bundle bundle = new Bundle();
                        // ModifyNameFragment receives the flag "HOME", the contact's current name
                        // and its position in the list.
                        bundle.putString("flag", "HOME");
                        bundle.putString("name", contacts.get(selectedIndex).getECName());
                        bundle.putInt("position",selectedIndex);
                        FragmentSwitcher.getInstance().chgFragment(ModifyNameFragment.class.getName(), bundle);
                    }
                    break;
                case 1:
                    if (selectedIndex != -1) {
                        // The entry is removed, then the whole remaining list is serialised back
                        // to "ListEcp". For example, with three contacts and selectedIndex 1, the
                        // stored JSON afterwards holds only the former entries 0 and 2.
                        contacts.remove(selectedIndex);
                        PreferenceUtil.getInstance().setString("ListEcp", JsonUtils.objectToJson(contacts));
                        adapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }

            // Runs for every option, including the default case, so the sheet always closes after
            // a choice.
            actionSheet.dismiss();
        }
    };


    //返回监听
    private View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only iv_back is given this listener, so the iv_back case is the one that acts.
            switch (v.getId()) {
                case R.id.iv_back:
                    FragmentSwitcher.getInstance().chgFragment("back");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sets the name of the entry at index, rewrites the whole list to "ListEcp" and refreshes the
     * list view. index must lie inside contacts, otherwise get throws IndexOutOfBoundsException.
     */
    public static void updateContactName(int index, String name) {
        contacts.get(index).setECName(name);
        PreferenceUtil.getInstance().setString("ListEcp", JsonUtils.objectToJson(contacts));
        adapter.notifyDataSetChanged();
    }


    public void loadContacts() {
        // "-1" is the default that getString returns when no list has been stored yet.
        String listEcp = PreferenceUtil.getInstance().getString("ListEcp", "-1");
        // Logs only whether a stored list exists, not its contents.
        Log.e("sub", "listEcp present=" + !listEcp.equals("-1"));
        if (!listEcp.equals("-1")) {
            // Parsing creates a new list object and replaces the static reference, so the adapter,
            // which still holds the old list, has to be given the new one through setData below.
            contacts = JsonUtils.jsonToList(listEcp, new TypeToken<List<EmergencyContactsInfo>>() {
            }.getType());
        } else {
            // With nothing stored, the existing list is emptied in place, and the empty view then
            // appears.
            contacts.clear();
        }
        adapter.setData(contacts);
        adapter.notifyDataSetChanged();
    }

    public EmergencyContactsFragment() {
        // Required empty public constructor
    }

    @Override
    public String getRealName() {
        return "SubEcp";
    }

    /**
     * Most keys only call log, whose body is empty, so they have no effect. KEYCODE_0 navigates
     * back, KEYCODE_BACK returns true and consumes the key without navigating, and every other key
     * then reaches super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
          if (keyCode == KeyEvent.KEYCODE_INFO) {
            log("info--->");
        } else
            switch (keyCode) {
                case KeyEvent.KEYCODE_SETTINGS:
                    log("setting--->");
                    break;
                case KeyEvent.KEYCODE_0:
                    log("0--->");
                     FragmentSwitcher.getInstance().chgFragment("back");
                    break;
                case KeyEvent.KEYCODE_1:
                    log("1--->");
                    break;
                case KeyEvent.KEYCODE_2:
                    log("2--->");
                    break;
                case KeyEvent.KEYCODE_3:
                    log("3--->");
                    break;
                case KeyEvent.KEYCODE_4:
                    log("4--->");
                    break;
                case KeyEvent.KEYCODE_5:
                    log("5--->");
                    break;
                case KeyEvent.KEYCODE_6:
                    log("6--->");
                    break;
                case KeyEvent.KEYCODE_7:
                    log("7--->");
                    break;
                case KeyEvent.KEYCODE_8:
                    log("8--->");
                    break;
                case KeyEvent.KEYCODE_9:
                    log("9--->");
                    break;


                case KeyEvent.KEYCODE_DPAD_UP:
                    log("up--->");
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Only the ACTION_DOWN half of a down-arrow press is logged.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        log("down--->");
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    log("left--->");
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    log("right--->");
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    log("enter--->");
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    log("voice up--->");
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    log("voice down--->");
                    break;
                case KeyEvent.KEYCODE_BACK:
                    log("back--->");

                    return true;
                //上翻页
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    log("page up--->");
                    break;
                //下翻页
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    log("page down--->");
                    break;
            }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Has an empty body, so every message passed to it is discarded.
     */
    private void log(String msg) {
    }


}

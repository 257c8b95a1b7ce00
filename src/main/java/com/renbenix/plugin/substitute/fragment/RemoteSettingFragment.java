/*
 * Builds its page in code with the switches disabled until a setting is held, then keeps one
 * RemoteEcpNotification as the only copy it edits and resends. Incoming settings go through
 * updateSetting, which moves to the main thread, normalizes the object and redraws. Each local
 * change edits that object, redraws with show() and sends it. A static reference to the page on
 * screen lets editors on other pages reach it through static methods, and a binding flag keeps
 * redraws from being taken as user changes.
 */
package com.renbenix.plugin.substitute.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbenix.common.RemoteEcpNotification;
import com.renbenix.common.c2c.RemoteSettingNotification;
import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.agreement.FriendBaseFragment;
import com.renbenix.plugin.substitute.agreement.ModifyNameFragment;
import com.renbenix.plugin.substitute.common.C2CMethod;
import com.renbenix.plugin.substitute.entity.EmergencyContactsInfo;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.helper.PageViews;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone side: the settings of the cared-for device in "curfriend". Opening the page asks the device
 * for its settings (notify type 1019); the device answers with a RemoteEcpNotification (1020,
 * EcpFragmentProcessor -> {@link #updateSetting}). Every change here (auto answer, ringing,
 * emergency contacts added with AddEcpFragment, renamed with ModifyNameFragment, or removed) is
 * sent back whole as type 1021; the device confirms with 1022.
 */
public class RemoteSettingFragment extends FriendBaseFragment {

    /** The page on screen; the static editors of AddEcpFragment and ModifyNameFragment act on it. */
    private static RemoteSettingFragment current;

    /**
     * Null until the device answers; while it is null the listeners, the add button and the
     * editors do nothing or show a warning.
     */
    private RemoteEcpNotification setting;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView stateText;
    private CheckBox autoAnswer;
    private CheckBox callRinging;
    private LinearLayout contactList;
    /**
     * True while show() sets the checkboxes, so their listeners do not send back the values they
     * were just given.
     */
    private boolean binding = false;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set on each view creation so the static editors act on the newest page; onDestroy clears
        // it only if it still points here.
        current = this;
        Context ctx = inflater.getContext();
        LinearLayout root = PageViews.page(ctx);
        // The alias is preferred over the user name; with no friend the title gets no suffix, and
        // a null user name also gives none.
        String who = friend == null ? "" : (friend.getFriend_alias_name() != null ? friend.getFriend_alias_name() : friend.getUser_name());
        root.addView(PageViews.titleBar(ctx, StringResolver.getString(R.string.remote_setting) + (who == null ? "" : " " + who), null));
        LinearLayout body = PageViews.addScrollList(root);

        stateText = new TextView(ctx);
        stateText.setText(StringResolver.getString(R.string.remote_setting_loading));
        body.addView(stateText);

        autoAnswer = new CheckBox(ctx);
        autoAnswer.setText(StringResolver.getString(R.string.remote_setting_auto_answer));
        // Disabled until show() has a setting to display, so no change can be made against a null
        // setting.
        autoAnswer.setEnabled(false);
        autoAnswer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean on) {
                if (binding || setting == null) return;
                // Each toggle sends the whole setting at once.
                setting.setbAutoAnswer(on);
                send();
            }
        });
        body.addView(autoAnswer);

        callRinging = new CheckBox(ctx);
        callRinging.setText(StringResolver.getString(R.string.remote_setting_ring));
        callRinging.setEnabled(false);
        callRinging.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean on) {
                if (binding || setting == null) return;
                setting.setbCallringring(on);
                send();
            }
        });
        body.addView(callRinging);

        TextView timers = new TextView(ctx);
        timers.setText(StringResolver.getString(R.string.remote_setting_timers) + " >");
        timers.setTextSize(18);
        timers.setPadding(0, 24, 0, 24);
        timers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(RemoteTimerFragment.class.getName());
            }
        });
        body.addView(timers);

        TextView ecpTitle = new TextView(ctx);
        ecpTitle.setText(StringResolver.getString(R.string.ecp));
        ecpTitle.setTextSize(18);
        body.addView(ecpTitle);
        contactList = new LinearLayout(ctx);
        contactList.setOrientation(LinearLayout.VERTICAL);
        body.addView(contactList);
        TextView add = new TextView(ctx);
        add.setText("+ " + StringResolver.getString(R.string.remote_setting_add_ecp));
        add.setTextSize(18);
        add.setPadding(0, 24, 0, 24);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading text doubles as the warning that contacts cannot be added before the
                // setting has arrived.
                if (setting == null) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.remote_setting_loading));
                    return;
                }
                FragmentSwitcher.getInstance().chgFragment(AddEcpFragment.class.getName());
            }
        });
        body.addView(add);

        // The request is sent on every view creation, so a page whose view is rebuilt asks the
        // device again.
        requestSetting();
        return root;
    }

    /** Asks the device for its settings (1019). */
    public void requestSetting() {
        if (friend == null) {
            return;
        }
        LoadingHelper.show("");
        com.renbenix.common.Notification ask = new com.renbenix.common.Notification();
        ask.setNotify_type(1019);
        // The friend id is sent as text, so 57 becomes "57".
        C2CMethod.send("" + friend.getFriend_id(), ask);
    }

    /** The device's settings arrived (EcpFragmentProcessor). */
    public void updateSetting(final RemoteSettingNotification received) {
        // Posting to the main looper lets the caller be on any thread, because the views are only
        // changed there.
        ui.post(new Runnable() {
            @Override
            public void run() {
                if (received == null) return;
                if (received instanceof RemoteEcpNotification) {
                    setting = (RemoteEcpNotification) received;
                } else {
                    RemoteEcpNotification copy = new RemoteEcpNotification();
                    copy.setTimerlst(received.getTimerlst());
                    copy.setExceptionObj(received.getExceptionObj());
                    copy.setbAutoAnswer(received.isbAutoAnswer());
                    copy.setbCallringring(received.isbCallringring());
                    copy.setiAutoAnswerNum(received.getiAutoAnswerNum());
                    setting = copy;
                }
                // An empty list here lets show() and the editors use getListEcp() without null
                // checks.
                if (setting.getListEcp() == null) {
                    setting.setListEcp(new ArrayList<EmergencyContactsInfo>());
                }
                show();
            }
        });
    }

    public RemoteEcpNotification getSetting() {
        return setting;
    }

    private void show() {
        // Before initView, or before an answer, there is nothing to show; onShow relies on this
        // check.
        if (stateText == null || setting == null) return;
        stateText.setVisibility(View.GONE);
        // binding must be true before setChecked and false afterwards; otherwise the listeners
        // would send the values just loaded back to the device.
        binding = true;
        autoAnswer.setEnabled(true);
        autoAnswer.setChecked(setting.isbAutoAnswer());
        callRinging.setEnabled(true);
        callRinging.setChecked(setting.isbCallringring());
        binding = false;
        contactList.removeAllViews();
        List<EmergencyContactsInfo> list = setting.getListEcp();
        for (int i = 0; i < list.size(); i++) {
            // The index is captured per row and stays right because every change to the list is
            // followed by show(), which rebuilds all the rows.
            final int position = i;
            final EmergencyContactsInfo c = list.get(i);
            TextView row = new TextView(contactList.getContext());
            row.setText(c.getECName() + "  " + c.getECNumber());
            row.setTextSize(18);
            row.setPadding(0, 16, 0, 16);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    // The flag, the current name and the index go to ModifyNameFragment;
                    // updateContactName takes the same position back.
                    b.putString("flag", "REMOTE");
                    b.putString("name", c.getECName());
                    b.putInt("position", position);
                    FragmentSwitcher.getInstance().chgFragment(ModifyNameFragment.class.getName(), b);
                }
            });
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press removes the contact at once, without asking for confirmation.
                    removeEmergencyContact(position);
                    return true;
                }
            });
            contactList.addView(row);
        }
    }

    /** Sends the whole setting back to the device (1021). */
    private void send() {
        if (setting == null || friend == null) return;
        LoadingHelper.show("");
        setting.setNotify_type(1021);
        C2CMethod.send("" + friend.getFriend_id(), setting);
    }

    public void removeEmergencyContact(int position) {
        // Out-of-range positions, such as 3 in a list of 3, are ignored; a removal redraws first
        // and then sends the shortened list.
        if (setting == null || position < 0 || position >= setting.getListEcp().size()) return;
        setting.getListEcp().remove(position);
        show();
        send();
    }

    /** AddEcpFragment: a new emergency contact for the device on screen. */
    public static void addEmergencyContact(String name, String tel) {
        // Acts on whichever page is current; with no page, or before its setting has arrived, the
        // new contact is dropped.
        RemoteSettingFragment f = current;
        if (f == null || f.setting == null) {
            return;
        }
        EmergencyContactsInfo c = new EmergencyContactsInfo();
        c.setECName(name);
        c.setECNumber(tel);
        f.setting.getListEcp().add(c);
        f.show();
        f.send();
    }

    /** AddEcpFragment's phone-book button (request 0): the picked contact's name and first number are added. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 0 with an OK result is handled; a cancelled pick changes nothing.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            Cursor contact = getOwner().getContentResolver().query(data.getData(), null, null, null, null);
            contact.moveToFirst();
            // The picked contact's _ID selects its rows in the phone table, and the number in the
            // first row is used.
            Cursor phone = getOwner().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{contact.getString(contact.getColumnIndex(ContactsContract.PhoneLookup._ID))}, null);
            // A contact without any phone number adds nothing.
            if (phone.moveToFirst()) {
                // Spaces are stripped from the number, so "123 456" becomes "123456"; the contact
                // is added through the static path to the current page.
                addEmergencyContact(contact.getString(contact.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)),
                        phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll(" ", ""));
            }
            contact.close();
            phone.close();
        }
    }

    /** ModifyNameFragment: rename the emergency contact at position. */
    public static void updateContactName(int position, String name) {
        RemoteSettingFragment f = current;
        // Out-of-range positions are ignored, as is a call while no page or no setting is held.
        if (f == null || f.setting == null || position < 0 || position >= f.setting.getListEcp().size()) {
            return;
        }
        f.setting.getListEcp().get(position).setECName(name);
        f.show();
        f.send();
    }

    /** Back from an editor (AddEcpFragment, ModifyNameFragment): the list shows the change. */
    @Override
    public void onShow() {
        super.onShow();
        show();
    }

    @Override
    public void onDestroy() {
        // Only the page that is still current clears the reference, so a newer page keeps its
        // registration.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    @Override
    public String getRealName() {
        return "RemoteSetting";
    }
}

/*
 * Turns a broadcast that names a target in its "fragmentName" extra into one or more actions: a
 * FragmentSwitcher screen change, bringing the host to the foreground, a broadcast to the desk, or
 * a firmware angle command. The optional extras are read first. The name is then tested against a
 * fixed chain of checks, and most of them return, so the first match wins. Many checks use
 * contains() rather than equals(), so a name that includes several keys is handled by whichever
 * check comes earliest. Every request except the call-ring one needs a FragmentSwitcher instance.
 */
package com.renbenix.plugin.substitute.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.plugin.substitute.agreement.MultiMediaFragment;
import com.renbenix.plugin.substitute.agreement.MyInfoFragment;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.settings.AddEmergencyToolFragment;
import com.renbenix.plugin.substitute.settings.SubShopFragment;
import com.renbenix.plugin.substitute.settings.SubstituteSettingFragment;
import com.renbenix.plugin.substitute.settings.SubstituteSettingFragment2;
import com.renbenix.plugin.substitute.settings.LocalTimerFragment;
import com.renbenix.plugin.substitute.settings.AlbumFragment;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugin.substitute.settings.SubLedFragment;
import com.renbenix.plugin.substitute.settings.MedicationFragment;
import com.renbenix.plugin.substitute.bluetooth.FirmwareCommand;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.PreferenceUtil;

public class FragmentNavReceiver extends BroadcastReceiver {
	Activity activity;
    /**
     * Created together with the receiver. It is used only to post ringRunnable after a delay.
     */
    private Handler handler = new Handler();

    /**
     * Reads the callringring preference when it runs, not when the request arrives. It sends 1 or
     * 0 to the desk under the key "callring".
     */
    private Runnable ringRunnable = new Runnable() {
        @Override
        public void run() {
            if (PreferenceUtil.getInstance().getCallringring()) {
                CommonUtils.sendBdcastToDesk(1, "com.obtenix.home.call.ring", "callring");
            } else {
                CommonUtils.sendBdcastToDesk(0, "com.obtenix.home.call.ring", "callring");
            }
        }
    };

	public FragmentNavReceiver(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Required: every branch below dereferences this value, while the other extras are
		// optional.
		String fragmentName = intent.getStringExtra("fragmentName");
        String name = "";
        String phonenum = "";
        String productid = "";

        // Each optional extra is read in its own try, so a failure on one does not stop the
        // others. getStringExtra returns null for an absent key, which replaces the "" default, so
        // later checks test for both null and empty.
        try {
            name = intent.getStringExtra("name");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        try {
            phonenum = intent.getStringExtra("phonenum");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        try {
            productid = intent.getStringExtra("ProductID");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        String orientation = "";
        String angle = "";
        try {
            orientation = intent.getStringExtra("orientation");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        try {
            angle = intent.getStringExtra("angle");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        HostInterfaceManager.getHostApplicationItf().addlog("rev broadcast:" + fragmentName);
		
		// Checked before the switcher, so it works even when no screen owner exists. Each request
		// posts another runnable and none is removed. For example, two requests one second apart
		// give two desk broadcasts, at 3 s and 4 s.
		if(fragmentName.equals("request.call.type")){
            handler.postDelayed(ringRunnable, 3000);
			return;
		}
		if(FragmentSwitcher.getInstance() != null){

            try {
                // While the host's global map holds TRUE under isBindViewShow, every request below
                // is replaced by a switch to the contact screen. If the lookup or the cast throws,
                // normal routing goes on.
                Boolean iisbindshow = (Boolean) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("isBindViewShow");
                if (iisbindshow != null && iisbindshow) {
                    bringToForeground();
                    FragmentSwitcher.getInstance().chgFragment(SubContactFragment.class.getName());
                    return;
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }


			
			// The productId is stored only when the extra is non-empty, so an earlier value is
			// kept otherwise. Customer service opens only for bind type 1. This case always
			// returns before the bind-type broadcast below.
			if(fragmentName.equals("callService")){
				if(productid != null && !productid.equals("")){
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("productId", productid);
				}
                HostInterfaceManager.getHostApplicationItf().addlog("ProductID=" + productid);
				if(HostInterfaceManager.getHostApplicationItf().get_me() != null && HostInterfaceManager.getHostApplicationItf().get_me().getBind_type()==1){
					openCustomerService();
				}
				return;
			}

			// Every remaining request reaches this point, including names that match no case
			// later. The bind type is broadcast to the desk before any routing.
			if(HostInterfaceManager.getHostApplicationItf().get_me() != null && HostInterfaceManager.getHostApplicationItf().get_me().getBind_type()==1){
				CommonUtils.sendBdcastToDesk(1, "com.obtenix.home.operator", "bindOperatorType");
			}else{
				CommonUtils.sendBdcastToDesk(0, "com.obtenix.home.operator", "bindOperatorType");
			}

             try {
            // When the current fragment's real name is contained in the request and the request is
            // for the LED or album screen, the desk gets message type 6 or 3. Processing then goes
            // on to the matching case below, which sends that broadcast again. Failures are
            // swallowed, such as a current fragment that is not a BaseFragment or a null current
            // tag.
            if(fragmentName.contains(((BaseFragment) FragmentSwitcher.getInstance().getFragmentByTag(FragmentSwitcher.getInstance().currentTag)).getRealName())){
				 if(fragmentName.contains("SubLedFragment")){
					 CommonUtils.sendBdcastToDesk(6, "com.obtenix.home.receive.msg", "msgType");
                    bringToForeground();
				}else if(fragmentName.contains("SubAlbumFragment")){
					 CommonUtils.sendBdcastToDesk(3, "com.obtenix.home.receive.msg", "msgType");
					 bringToForeground();
				}
			  }
             } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
             }

			// The switcher pops to root unless an active call screen ("call_in" or "call_out") is
			// current, so a call in progress stays on screen. With the wdmj function on, a contact
			// root then shows its second page.
			if(fragmentName.equals("HealthSignPager")){
				bringToForeground();
                if (FragmentSwitcher.getInstance().currentTag == null || !((FragmentSwitcher.getInstance().currentTag.equals("call_in") || FragmentSwitcher.getInstance().currentTag.equals("call_out")))) {

                    ((FragmentSwitcher)FragmentSwitcher.getInstance()).popToRoot();
                }
                if(CommonUtils.judgeFunction("wdmj") && FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(SubContactFragment.class.getName())){
                    ((SubContactFragment)FragmentSwitcher.getInstance().getFragmentByTag(SubContactFragment.class.getName())).showSecondPage();
                }
				return;
			}
			// The key is matched as spelled here. The tvdev function selects
			// SubstituteSettingFragment2. If that check or the switch throws, the plain settings
			// screen is opened as a fallback.
			if(fragmentName.contains("SubtituteSettingFragment")){
                bringToForeground();

                try {
                    if(CommonUtils.judgeFunction("tvdev")){
                        FragmentSwitcher.getInstance().chgFragment(SubstituteSettingFragment2.class.getName());
                    }else{
                        FragmentSwitcher.getInstance().chgFragment(SubstituteSettingFragment.class.getName());
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    FragmentSwitcher.getInstance().chgFragment(SubstituteSettingFragment.class.getName());
                }
				return;
			}

			if(fragmentName.contains("AddEmergencyToolFragment")){
                int version1 = PreferenceUtil.getInstance().getVersionNum1();
                int version2 = PreferenceUtil.getInstance().getVersionNum2();
                Object tmpobj = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("usbDeviceTypeFlag");
                // The two preference numbers are joined, with the second padded to two digits. For
                // example, 4 and 6 give "406", which is 406, and 4 and 60 give "460". The request
                // is ignored only when that number is below 460 and no usbDeviceTypeFlag entry
                // exists.
                String ss = version1 + "" + (version2 < 10 ? ("0" + version2) : ("" + version2));
                if((Integer.valueOf(ss).intValue() < 460) && (tmpobj == null)){
                    return;
                }
                bringToForeground();

				FragmentSwitcher.getInstance().chgFragment(AddEmergencyToolFragment.class.getName());
				return;
			}
			
			// Same pop-to-root rule as HealthSignPager, but the contact screen shows its first
			// page. Then phonenum and name each start a call if the contact screen is current, so
			// both run when both extras are set.
			if(fragmentName.contains("SubContactFragment")){
				bringToForeground();
                if (FragmentSwitcher.getInstance().currentTag == null || !((FragmentSwitcher.getInstance().currentTag.equals("call_in") || FragmentSwitcher.getInstance().currentTag.equals("call_out")))) {

                    ((FragmentSwitcher)FragmentSwitcher.getInstance()).popToRoot();
                }
                if(CommonUtils.judgeFunction("wdmj") && FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(SubContactFragment.class.getName())){
                    ((SubContactFragment)FragmentSwitcher.getInstance().getFragmentByTag(SubContactFragment.class.getName())).showFirstPage();
                }
				
				if(phonenum != null && !phonenum.equals("") && FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(SubContactFragment.class.getName())){
					((SubContactFragment)FragmentSwitcher.getInstance().getFragmentByTag(SubContactFragment.class.getName())).callFriendByTel(phonenum);
				
				}
				
				if(name != null && !name.equals("") && FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(SubContactFragment.class.getName())){
					((SubContactFragment)FragmentSwitcher.getInstance().getFragmentByTag(SubContactFragment.class.getName())).callFriendByName(name);
				
				}
				return;
			}
			


            
			// The angle defaults to 10 and is zero-padded to three digits after a sign. Right and
			// up use "-", and left and down use "+". For example, right with "25" gives leftRight
			// "-025" and upDown "+000". An unrecognised orientation leaves both at "+000", so no
			// command is sent.
			if(fragmentName.equals("Turn")){

				String leftRight = "+000";
				String upDown = "+000";
				if(angle == null || angle.equals("")){
					angle = "10";
				}
				if(orientation != null && !orientation.equals("")){
					if(orientation.equals("right")){
						leftRight = "-" + String.format("%03d", Integer.valueOf(angle));
					}else if(orientation.equals("left")){
						leftRight = "+" + String.format("%03d", Integer.valueOf(angle));
					}else if(orientation.equals("up")){
						upDown = "-" + String.format("%03d", Integer.valueOf(angle));
					}else if(orientation.equals("down")){
						upDown = "+" + String.format("%03d", Integer.valueOf(angle));
					}
					if(!(leftRight.equals("+000") && upDown.equals("+000"))){
						FirmwareCommand.sendAdjustAngle(leftRight, upDown, (byte) 61);
					}
				}
				return;
			}
            // Opens only when the user has bind type 1 and the noshop function is off. Any other
            // request with this key is consumed and does nothing.
            if(fragmentName.contains("SubShop")){
                if(HostInterfaceManager.getHostApplicationItf().get_me() != null && HostInterfaceManager.getHostApplicationItf().get_me().getBind_type()==1 && !CommonUtils.judgeFunction("noshop")){
                    bringToForeground();
                    FragmentSwitcher.getInstance().chgFragment(SubShopFragment.class.getName());
                }
                return;
            }

            // The album always opens with isNewPhoto set to false, after the desk gets message
            // type 3.
            if(fragmentName.contains("SubAlbumFragment")){
                Bundle b = new Bundle();
                b.putBoolean("isNewPhoto", false);
                bringToForeground();

                CommonUtils.sendBdcastToDesk(3, "com.obtenix.home.receive.msg", "msgType");
                FragmentSwitcher.getInstance().chgFragment(AlbumFragment.class.getName(), b);
                
                return;
            }
            if(fragmentName.contains("MyinfoFragment")){
                bringToForeground();

                FragmentSwitcher.getInstance().chgFragment(MyInfoFragment.class.getName());
                return;
            }
            if(fragmentName.contains("SubLedFragment")){
                bringToForeground();
                 CommonUtils.sendBdcastToDesk(6, "com.obtenix.home.receive.msg", "msgType");
             	// With the amhg function on, the request only foregrounds the host and sends the
             	// broadcast. Otherwise a ScreenSaver value of "0" (also the default when unset)
             	// opens the LED screen. Any other value sets needSlide and needBg in the global
             	// map and opens the album.
             	if(!CommonUtils.judgeFunction("amhg")){
                    if(PreferenceUtil.getInstance().getString("ScreenSaver", "0").equals("0")){
                        FragmentSwitcher.getInstance().chgFragment(SubLedFragment.class.getName());
                    }else{
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("needSlide","1");
                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("needBg",true);
                        FragmentSwitcher.getInstance().chgFragment(AlbumFragment.class.getName());
                    }
             	}
                return;
            }
            if(fragmentName.contains("MultiMediaFragment")){
                bringToForeground();

                FragmentSwitcher.getInstance().chgFragment(MultiMediaFragment.class.getName());
                return;
            }

            if(fragmentName.contains("LocalTimerFragment")){
                bringToForeground();

                // The medication function swaps in MedicationFragment for the local timer screen.
                if (CommonUtils.judgeFunction("medication")) {
                    FragmentSwitcher.getInstance().chgFragment(MedicationFragment.class.getName());
                } else {
                    FragmentSwitcher.getInstance().chgFragment(LocalTimerFragment.class.getName());
                }
                return;
            }
			// The only effect of these two names is the bind-type broadcast already sent above.
			if(fragmentName.equals("request.isbind.operator")){
				return;
			}

            if(fragmentName.equals("back.home")){ // 返回主界面

                return;
            }
		}else{
			Log.e("sub", "MasterFragmentController.getInstance() == null");
		}
	}

    /**
     * Called only after get_me() has been checked as non-null with bind type 1. When bit 0 of the
     * option is set, the desk gets message type 7 and the host is not foregrounded. Otherwise the
     * host is foregrounded and the customer service call starts.
     */
    private void openCustomerService(){
        if(((HostInterfaceManager.getHostApplicationItf().get_me().getOption() & 0x01)==1)){
            CommonUtils.sendBdcastToDesk(7, "com.obtenix.home.receive.msg", "msgType");
        }else{
            bringToForeground();

            CommonUtils.callKefu();
        }
    }
    /**
     * toForegrand is called only while the host reports that it is in the background.
     */
    private void bringToForeground(){
        if(HostInterfaceManager.getHostApplicationItf().isBackground()){
            HostInterfaceManager.getHostApplicationItf().toForegrand();
        }
    }

}

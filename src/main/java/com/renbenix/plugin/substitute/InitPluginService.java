/*
 * Boots the plugin's messaging side inside a host app: it initialises the core messaging SDK,
 * registers listeners and one processor per notification type code, then starts mode-specific
 * parts such as battery, screen and background-call receivers and a heartbeat timer. Work is
 * triggered by the first onStartCommand or onBind, and the started flag keeps it to a single run
 * per service instance. Two main-looper handlers carry the rest: mainHandler, handed to the host,
 * reacts to kicked-off, login-failure, status-bar, transient-message and background-call events.
 * hideMessageHandler clears a transient message after five seconds unless a newer one has replaced
 * it. State is shared with the host mostly through its global map, under keys such as
 * main_activity, contactview and bgcallProcessShow.
 */
package com.renbenix.plugin.substitute;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.renbenix.common.Notification;
import com.renbenix.plugin.substitute.activity.MainActivity;
import com.renbenix.plugin.substitute.activity.SubstituteMainActivity;
import com.renbenix.plugin.substitute.bluetooth.DeviceStateManager;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.call.CallListener;
import com.renbenix.plugin.substitute.call.MessageReceiver;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.notify.AddFriendRequestProc;
import com.renbenix.plugin.substitute.notify.BindFailProcessor;
import com.renbenix.plugin.substitute.notify.BindRequestProcessor;
import com.renbenix.plugin.substitute.notify.CallOfferProcessor;
import com.renbenix.plugin.substitute.notify.CallOnlineNotifyProcessor;
import com.renbenix.plugin.substitute.notify.CallResponseProcessor;
import com.renbenix.plugin.substitute.notify.ChangeVoiceProcessor;
import com.renbenix.plugin.substitute.notify.CheckReplyProc;
import com.renbenix.plugin.substitute.notify.DeleteFriendProc;
import com.renbenix.plugin.substitute.notify.EcpFragmentProcessor;
import com.renbenix.plugin.substitute.notify.EcpSettingProcessor;
import com.renbenix.plugin.substitute.notify.FriendListQueryProc;
import com.renbenix.plugin.substitute.notify.FriendListRefreshProc;
import com.renbenix.plugin.substitute.notify.FriendListSyncProc;
import com.renbenix.plugin.substitute.notify.FriendRequestProcessor;
import com.renbenix.plugin.substitute.notify.KickedOffProc;
import com.renbenix.plugin.substitute.notify.LoginNotifyProcessor;
import com.renbenix.plugin.substitute.notify.MedicationRemindProc;
import com.renbenix.plugin.substitute.notify.ModifyFriendProc;
import com.renbenix.plugin.substitute.notify.MsgReplyProcessor;
import com.renbenix.plugin.substitute.notify.NewFriendRequestProcessor;
import com.renbenix.plugin.substitute.notify.NoOpNotificationProcessor;
import com.renbenix.plugin.substitute.notify.PhotoReceiveProcessor;
import com.renbenix.plugin.substitute.notify.RemoteEcpNotificationProcessor;
import com.renbenix.plugin.substitute.notify.RemoteSettingFailedProc;
import com.renbenix.plugin.substitute.notify.RemoteSettingSuccessProcessor;
import com.renbenix.plugin.substitute.notify.ShareFailedProc;
import com.renbenix.plugin.substitute.notify.TianMaoCommandProcessor;
import com.renbenix.plugin.substitute.notify.TorchControlProc;
import com.renbenix.plugin.substitute.notify.TurnScreenProcessor;
import com.renbenix.plugin.substitute.notify.UserOptionChangeProcessor;
import com.renbenix.plugin.substitute.notify.UserStatusChangedProcessor;
import com.renbenix.plugin.substitute.receiver.BgCallReceiver;
import com.renbenix.plugin.substitute.receiver.ScreenStateReceiver;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.agreement.CallFragment;
import com.renbenix.plugin.substitute.fragment.ContactFragment;
import com.renbenix.plugin.substitute.fragment.ContactMainFragment;
import com.renbenix.plugin.substitute.fragment.LoginFragment;
import com.renbenix.plugin.substitute.settings.SubContactFragment;
import com.renbenix.plugin.substitute.battery.charging.BluetoothMsgHandler;
import com.renbenix.plugin.substitute.battery.charging.HeartbeatHandler;
import com.renbenix.plugin.substitute.battery.receiver.LowBatteryReceiver;
import com.renbenix.plugin.substitute.battery.receiver.ScreenReceiver;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.util.WakeLockMgr;
import com.renbenix.obtenix.R;
import com.ryg.dynamicload.DLBasePluginService;
import com.obtenix.qmsdk.QMCoreApi;
import com.obtenix.qmsdk.mqtt.MqttUtil;
import com.obtenix.qmsdk.notification.impl.BindRspSeccussNotificationProc;
import com.obtenix.qmsdk.notification.impl.CallBusyNotificationProc;
import com.obtenix.qmsdk.notification.impl.FriendGETOKNotificationProc;
import com.obtenix.qmsdk.notification.impl.NewMessageNotificationProc;
import com.obtenix.qmsdk.notification.impl.StuckHeartBeat;
import com.obtenix.qmsdk.notification.impl.WebRTCIINotificationImpl;
import com.obtenix.qmsdk.notification.impl.WebRtcDataNotificationProc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs as a service of the dynamic-load plugin framework, so lifecycle calls arrive through the
 * base class, and receivers are registered through its that reference rather than through this.
 */
public class InitPluginService extends DLBasePluginService {
	
	    /**
	     * Static so other plugin code can post to it; it stays null until initMessageHandlers has
	     * run, and it is replaced if a later instance initialises again.
	     */
	    public static Handler mainHandler;
	    /**
	     * Sentinel meaning no online or disconnected status has been shown yet since the class was
	     * loaded.
	     */
	    public static int unsetState = -1;
	    /**
	     * Last network state shown in the status bar: 0 after an online update, 1 after a
	     * disconnected update. It lets the very first disconnected update after load pass without
	     * showing the network warning.
	     */
	    public static int shownState = unsetState;
	    /**
	     * A single thread, so background-call requests run strictly one after another; a second
	     * request waits until the first one's retry loop has finished.
	     */
	    private static final ExecutorService bgCallExecutor = Executors.newSingleThreadExecutor();
	    /**
	     * Sequence number of the latest transient message; hide requests carry it as their what
	     * value, so only the newest one takes effect. Read and written only on the main looper.
	     */
	    int messageSeq = 0;
	    /**
	     * Must be assigned before mainHandler handles a transient-message event;
	     * initMessageHandlers creates both handlers together.
	     */
	    Handler hideMessageHandler = null;
	    
	    static
	    {
	    	Log.d("sub", "InitPluginService!");
	    }
	    
	   
	    /**
	     * Per-instance flag, so a new service instance runs the whole setup again. Duplicate
	     * receiver registration is avoided by the global-map checks in startDeviceComponents.
	     */
	    private boolean started = false;
	
	    public InitPluginService()
	    {
	    }
	
	    /**
	     * Shared entry for onStartCommand and onBind, whichever the host calls first. Any
	     * exception inside the try stops the remaining setup steps, but the hardware-acceleration
	     * default after it is still applied.
	     */
	    private void initPlugin()
	    {
	    	if(started)
	    		return;
	    	
	    	// Set before the try, so a failed setup is not retried on the next start or bind; the
	    	// service keeps running partly initialised.
	    	started = true;
	    	 
	        try
	        {
	    		Log.e("sub", "InitPluginService onCreate!");
	    		HostInterfaceManager.getHostApplicationItf().addlog("InitPluginService start!");
	    		// String concatenation turns a missing entry into the text "null" instead of
	    		// throwing, so the log line is always written.
	    		String plugin_verion =  ""+ HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("plugin_verion");
	    		HostInterfaceManager.getHostApplicationItf().addlog("plugin_verion:" + plugin_verion);
	    		// The core must be initialised before the message and video listeners are
	    		// registered against it.
	    		QMCoreApi.initXJBCore(HostInterfaceManager.getHostApplicationItf().getApplication(), CommonUtils.getAppParentFileName());
	    		QMCoreApi.registMessageListener(new MessageReceiver());
	    		QMCoreApi.registVideoListener(new CallListener());

	
	            // Processors and handlers are set up before the mode-specific parts, because the
	            // device receivers and heartbeat may deliver events that need mainHandler and the
	            // registered processors.
	            resetFragmentStack();
	            registerNotificationProcessors();
	            restoreRemoteTimers();
	            initMessageHandlers();
	            Log.d("sub", "PluginCommon.start_mode="+PluginCommon.start_mode);
	            // Only an exact match selects device mode; any other value, including null-safe
	            // mismatches, falls through to phone setup. A null start_mode would throw here and
	            // be caught below.
	            if(PluginCommon.start_mode.equals("obtenix.device"))
	            {
	            	startDeviceComponents();
	            }
	            else
	            {
	            	startPhoneMode();
	            }
	            
	            // Removing before adding keeps the host from showing the status-bar icon twice
	            // when the plugin starts again.
	            HostInterfaceManager.getHostApplicationItf().deleteIconFromStatusbar();
	            HostInterfaceManager.getHostApplicationItf().addIconToStatusbar();
	
	            // Raises a flag in the shared map for other host or plugin code to pick up.
	            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("searchBlue", "1");
	
	        } catch (Exception e)
	        {
	        	// Failures go to both logcat and the host log; the host log then gets one line per
	        	// stack frame, so the trace can be read even where logcat is not collected.
	        	Log.d("sub", "onCreate error:", e);
	        	HostInterfaceManager.getHostApplicationItf().addlog("InitPluginService start failed："+e.getMessage());
				com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
	        	StackTraceElement[] stes = e.getStackTrace();
	        	for(StackTraceElement ste : stes)
	        	{
	        		HostInterfaceManager.getHostApplicationItf().addlog(ste.toString());
	        	}
	        }

	        // Outside device mode, hardware acceleration defaults to off when it was never set
	        if(!"obtenix.device".equals(PluginCommon.start_mode))
            {
	            if(PreferenceUtil.getInstance().getString("HARDWARE_ACCELERATION", "-1").equals("-1"))
	            {
	            	PreferenceUtil.getInstance().setString("HARDWARE_ACCELERATION", "0");
	            }
            }
	    	
	    }
	    
	    @Override
	    public void onCreate()
	    {
	    	super.onCreate();
	    }
	    
	    /**
	     * Setup happens here instead of in onCreate, and the base class result, and so its restart
	     * policy, is returned unchanged.
	     */
	    @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	        initPlugin();
	        return super.onStartCommand(intent, flags, startId);
	    }
	    
	    /**
	     * A bind can arrive before any start command, so initialisation is also triggered here;
	     * later binds find started set and skip it.
	     */
	    @Override
	    public IBinder onBind(Intent arg0) {
	    	initPlugin();
	    	return super.onBind(arg0);
	    }

	    
	    /**
	     * Clears fragment state that may remain from an earlier session before any handler can
	     * switch fragments.
	     */
	    private void resetFragmentStack()
	    {
	        // Passing a null activity creates or resets the controller with no owner yet; the
	        // owner is later read through getOwner, which the background-call loop checks for
	        // null.
	        FragmentSwitcher.obtainController((Activity) null);
	        FragmentSwitcher.getInstance().removeAll();
	    }
	
	    /**
	     * Receivers registered here listen for as long as their registration lasts; the two
	     * registered directly are stored in the global map so later runs can see they already
	     * exist.
	     */
	    private void startDeviceComponents()
	    {
	        // Starts a host-side timer thread that drives the heartbeat handler; the first
	        // argument is passed through to the host unchanged.
	        HostInterfaceManager.getHostApplicationItf().startTimerThread(1L,
	                HeartbeatHandler.getTimerHandler());
	        // Bluetooth state changes are routed to the charging message handler, obtained with a
	        // null callback.
	        DeviceStateManager.getInstance().setMsgHandler(BluetoothMsgHandler.attachCallback(null));
	        LowBatteryReceiver.register(that.getApplication());
	        ScreenReceiver.register(that.getApplication());
	
	        // The global map outlives this service instance, so a stored receiver means one is
	        // already registered and must not be registered again, which would deliver each screen
	        // event twice.
	        if(HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("screenReceiver") == null)
	        {
		        IntentFilter filter = new IntentFilter();
		        filter.addAction(Intent.ACTION_SCREEN_OFF);
		        filter.addAction(Intent.ACTION_SCREEN_ON);
		        ScreenStateReceiver receiver = new ScreenStateReceiver();
		        
		        that.registerReceiver(receiver, filter);
		        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("screenReceiver", receiver);
	        }
	        
	        // Same once-only rule for the receiver of the background-call broadcast; that receiver
	        // leads into the background-call path handled by mainHandler.
	        if(HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("bgCallReceiver") == null)
	        {
	        	IntentFilter filter = new IntentFilter();
	        	filter.addAction("renbenix.action.BGCALL");
	        	
	        	BgCallReceiver bgCallReceiver = new BgCallReceiver();
	        	
	        	that.registerReceiver(bgCallReceiver, filter);
	        	HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("bgCallReceiver", bgCallReceiver);
	        }
	    }
	    
	    /**
	     * Copies the host's remote timer list into the global map for other plugin code; without a
	     * remote setting the key is left as it was.
	     */
	    private void restoreRemoteTimers()
	    {
	        if (HostInterfaceManager.getHostApplicationItf().getRemoteSetting() != null)
	        {
	            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("remotetimerlst",
	                    HostInterfaceManager.getHostApplicationItf().getRemoteSetting().getTimerlst());
	        }
	    }
	
	    /**
	     * Both handlers run on the application's main looper, so their callbacks may touch views
	     * and need no locking around messageSeq or shownState.
	     */
	    private void initMessageHandlers()
	    {
	        // Message codes: 1 kicked off, 2 user missing, 3 wrong password, 4 status-bar update
	        // with an Integer obj, 5 transient text with a String obj, 6 background call with a
	        // topic String obj.
	        mainHandler = new Handler(HostInterfaceManager.getHostApplicationItf().getApplication().getMainLooper(), new Handler.Callback()
	        {
	            @Override
	            public boolean handleMessage(Message msg)
	            {
	                switch (msg.what)
	                {
	                case 1:   // kicked off
                        HostInterfaceManager.getHostApplicationItf().addlog("be kicked off!");
	                	// Only phone mode returns to the login screen; every other mode, device
	                	// mode included, takes the else branch.
	                	if(PluginCommon.start_mode.equals("obtenix.phone"))
	                	{
                            Log.e("sub", "main_that="+HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("main_that"));
                            // main_that is present only while the phone's main screen exists;
                            // without it there is no UI to reset, so nothing is done here.
                            if(HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("main_that") != null)
                            {
                            	// An active call is ended first, because removing the call
                            	// fragment would otherwise leave the call running.
                            	if(FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(CallFragment.class.getName()))
                            	{
                            		QMCoreApi.byeAll();
                            	}
                        		
                        		// The cached contact view is dropped together with the fragments,
                        		// so later events do not reach a fragment that has been removed.
                        		FragmentSwitcher.getInstance().removeAll();
                        		HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("contactview");
                        		FragmentSwitcher.getInstance().chgFragment(LoginFragment.class.getName());
                        		// The connection is closed after switching to the login screen, so
                        		// the user logs in again on a fresh connection.
                        		HostInterfaceManager.getHostNetItf().closeConnetion();
	                		}
	                	}
	                	else
	                	{
		                	// Only a service state of exactly 3 attempts a silent re-login through
		                	// the stored contact view; if that view is missing, nothing happens.
		                	if(DeviceStateManager.getInstance().serviceState.getState() == 3)
		                	{
		                		SubContactFragment contactview = (SubContactFragment) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview");
		                		if(contactview != null)
		                		{
		                			contactview.fastLogin();
		                		}
		                	}
	                		else
	                		{
		                		// Any other state wipes the stored identity, password, serial,
		                		// user and friend data, then restarts the host, which then starts
		                		// without saved credentials.
		                		PreferenceUtil.getInstance().setIdentity("");
		                        PreferenceUtil.getInstance().setPassword("");
		                        PreferenceUtil.getInstance().setDevSN("");
		                        PreferenceUtil.getInstance().saveUserMe(null);
		                        PreferenceUtil.getInstance().setFriendlst("");
		                        PreferenceUtil.getInstance().saveSelFriend(null);
		                		HostInterfaceManager.getHostApplicationItf().restart(true);
	                		}
	                	}
	                	
	                	break;
	                
	                case 2:   // user does not exist
	                	HostInterfaceManager.getHostApplicationItf().addlog("user not exist?");
	                	// The current user is cleared in every mode before the mode-specific
	                	// handling.
	                	HostInterfaceManager.getHostApplicationItf().set_me(null);
	                	if(PluginCommon.start_mode.equals("obtenix.phone"))
	                	{
	                		HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.user_not_exist));
	                		PreferenceUtil.getInstance().setIdentity("");
	                		PreferenceUtil.getInstance().setPassword("");
	                		PreferenceUtil.getInstance().setDevSN("");
	                		PreferenceUtil.getInstance().saveUserMe(null);
	                		PreferenceUtil.getInstance().setFriendlst("");
	                		PreferenceUtil.getInstance().saveSelFriend(null);
	                		
	                		HostInterfaceManager.getHostNetItf().closeConnetion();
	                	}
	                	else
	                	{
	                		// Device mode keeps the other stored values and tries to register
	                		// again through the contact view, if one is cached.
	                		PreferenceUtil.getInstance().saveUserMe(null);
	                		SubContactFragment contactview = (SubContactFragment) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview");
	                		if(contactview != null)
	                		{
	                			contactview.fastRegister();
	                		}
	                	}
	                	
	                    break;
	                case 3:   // invalid password
	                	HostInterfaceManager.getHostApplicationItf().addlog("invalid password?");
	                	// Only phone mode drops the connection after a wrong password; device mode
	                	// shows a different toast and stays connected.
	                	if(PluginCommon.start_mode.equals("obtenix.phone"))
	                	{
	                		HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.account_or_password_error));
	                		HostInterfaceManager.getHostNetItf().closeConnetion();
	                	}
	                	else
	                	{
	                		HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.check_machine_true));
	                	}
	                	
	                	break;
	                case 4:   // status bar update
	                	// obj must be an Integer; a null obj fails at unboxing and the exception
	                	// leaves handleMessage.
	                	int iwhat = (Integer) msg.obj;
		                // Updates apply only while a main activity is stored; with none, or one of
		                // another type, the update is dropped and not queued.
		                if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("main_activity") != null)
		                {
		               	     Activity activity = (Activity) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("main_activity");
		               	    if(activity instanceof MainActivity)
		               	    {	
		               	    	MainActivity ma = (MainActivity) activity;
		               	    	
		               	    	 // The bar is shown first and hidden again at the end if none of
		               	    	 // its four texts remains visible, so each case only has to set
		               	    	 // its own text.
		               	    	 ma.messageLayout.setVisibility(View.VISIBLE);
		               	    	 
		               	    	Log.w("sub", "G_ACTION_MSG:"+iwhat);
			               	     switch(iwhat)
			               	     {
			               	     // Hides the whole bar directly; the final check below keeps it
			               	     // hidden whatever the texts' state.
			               	     case -1:
			               	    	 ma.messageLayout.setVisibility(View.GONE);
			               	    	  break;
			               	     case 0:   // online
			               	    	 ma.networkText.setVisibility(View.GONE);
			               	    	 // A refresh through onShow happens only when a contact
			               	    	 // fragment is current, so the contact list reflects the new
			               	    	 // network state.
			               	    	 if(FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(ContactFragment.class.getName()))
		                        	 {
		                        		BaseFragment fragment = (BaseFragment) FragmentSwitcher.getInstance().getFragmentByTag(ContactFragment.class.getName());
		                        		if(fragment != null)
		                        		{
		                        			fragment.onShow();
		                        		}
		                        	 }
		                        	 else if(FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(ContactMainFragment.class.getName()))
		                        	 {
		                        		 BaseFragment fragment = (BaseFragment) FragmentSwitcher.getInstance().getFragmentByTag(ContactMainFragment.class.getName());
			                        		if(fragment != null)
			                        		{
			                        			fragment.onShow();
			                        		}
		                        	 }	
				               	     
				               	     shownState = 0;
				               	     break;
			               	     case 1:   // network disconnected
			               	    	// Example: the first code 1 after load finds shownState at -1
			               	    	// and shows no warning but sets shownState to 1; the next code
			               	    	// 1, or one after any online update, shows it.
			               	    	if(shownState != unsetState)
			               	    	{
			               	    		ma.networkText.setVisibility(View.VISIBLE);
			               	    	}
			               	    	 
			               	    	if(FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(ContactFragment.class.getName()))
	                        		{
	                        			BaseFragment fragment = (BaseFragment) FragmentSwitcher.getInstance().getFragmentByTag(ContactFragment.class.getName());
	                        			if(fragment != null)
	                        			{
	                        				fragment.onShow();
	                        			}
	                        		}
		                        	else if(FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(ContactMainFragment.class.getName()))
		                        	{
		                        		BaseFragment fragment = (BaseFragment) FragmentSwitcher.getInstance().getFragmentByTag(ContactMainFragment.class.getName());
			                       		if(fragment != null)
			                       		{
			                       			fragment.onShow();
			                       		}
		                        	}
			               	    	
			               	    	shownState = 1;
			               	    	break;
			               	     case 2:   // charging
			               	    	ma.batteryText.setVisibility(View.VISIBLE);
    	            					break;
			               	     case 3:   // discharging
			               	    	ma.batteryText.setVisibility(View.GONE);
			               	    	break;
			               	     case 4:   // low battery
			               	    	ma.lowBatteryText.setVisibility(View.VISIBLE);
			               	    	break;
			               	     case 5:   // normal battery
			               	    	ma.lowBatteryText.setVisibility(View.GONE);
			               	    	break;
			               	    
			               	     // Re-shows the bar, but the check below hides it again when all
			               	     // four texts are gone, so this has an effect only while one of
			               	     // them is visible.
			               	     case 6:
			               	    	ma.messageLayout.setVisibility(View.VISIBLE);
			               	    	
			               	    	break;
	                              
	                        	 }
			               	     
			               	    // Runs after every code, including unknown ones: the bar stays
			               	    // only while at least one of the battery, low-battery, network or
			               	    // message texts is visible.
			               	    if(ma.batteryText.getVisibility() == View.GONE && 
            		        			ma.lowBatteryText.getVisibility() == View.GONE &&
            		        			ma.networkText.getVisibility() == View.GONE &&
				            		    ma.showMsgText.getVisibility() == View.GONE)
                                {
                                    ma.messageLayout.setVisibility(View.GONE);
                                }
			        		 }
		               	     else if(activity instanceof SubstituteMainActivity)
		               	     {
		               	    	// Same handling as the MainActivity branch above, with the same
		               	    	// field names on this activity type; a change to one branch
		               	    	// usually has to be repeated here.
		               	    	SubstituteMainActivity ma = (SubstituteMainActivity) activity;
		               	    	 
		               	    	 ma.messageLayout.setVisibility(View.VISIBLE);
		               	    	 
		               	    	Log.w("sub", "G_ACTION_MSG:"+iwhat);
			               	     switch(iwhat)
			               	     {
			               	     case -1:
			               	    	 ma.messageLayout.setVisibility(View.GONE);
			               	    	  break;
			               	     case 0:   // online
			               	    	 ma.networkText.setVisibility(View.GONE);
			               	    	 if(FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(ContactFragment.class.getName()))
		                        	 {
		                        		BaseFragment fragment = (BaseFragment) FragmentSwitcher.getInstance().getFragmentByTag(ContactFragment.class.getName());
		                        		if(fragment != null)
		                        		{
		                        			fragment.onShow();
		                        		}
		                        	 }
		                        	 else if(FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(ContactMainFragment.class.getName()))
		                        	 {
		                        		 BaseFragment fragment = (BaseFragment) FragmentSwitcher.getInstance().getFragmentByTag(ContactMainFragment.class.getName());
			                        		if(fragment != null)
			                        		{
			                        			fragment.onShow();
			                        		}
		                        	 }	
				               	     
				               	     shownState = 0;
				               	     break;
			               	     case 1:   // network disconnected
			               	    	if(shownState != unsetState)
			               	    	{
			               	    		ma.networkText.setVisibility(View.VISIBLE);
			               	    	}
			               	    	 
			               	    	if(FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(ContactFragment.class.getName()))
	                        		{
	                        			BaseFragment fragment = (BaseFragment) FragmentSwitcher.getInstance().getFragmentByTag(ContactFragment.class.getName());
	                        			if(fragment != null)
	                        			{
	                        				fragment.onShow();
	                        			}
	                        		}
		                        	else if(FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(ContactMainFragment.class.getName()))
		                        	{
		                        		BaseFragment fragment = (BaseFragment) FragmentSwitcher.getInstance().getFragmentByTag(ContactMainFragment.class.getName());
			                       		if(fragment != null)
			                       		{
			                       			fragment.onShow();
			                       		}
		                        	}
			               	    	
			               	    	shownState = 1;
			               	    	break;
			               	     case 2:   // charging
			               	    	ma.batteryText.setVisibility(View.VISIBLE);
   	            					break;
			               	     case 3:   // discharging
			               	    	ma.batteryText.setVisibility(View.GONE);
			               	    	break;
			               	     case 4:   // low battery
			               	    	ma.lowBatteryText.setVisibility(View.VISIBLE);
			               	    	break;
			               	     case 5:   // normal battery
			               	    	ma.lowBatteryText.setVisibility(View.GONE);
			               	    	break;
			               	 	 case 6:
			               	    	ma.messageLayout.setVisibility(View.VISIBLE);
			               	    	
			               	    	break;
	                             
	                        	 }

	                            // Same rule as in the branch above: the bar is hidden once all
	                            // four texts are gone.
	                            if(ma.batteryText.getVisibility() == View.GONE &&
	                               ma.lowBatteryText.getVisibility() == View.GONE &&
	                               ma.networkText.getVisibility() == View.GONE &&
	                               ma.showMsgText.getVisibility() == View.GONE)
                                {
                                    ma.messageLayout.setVisibility(View.GONE);
                                }
			               	    
		               	     }
		                }
	                	
	                	break;
	                case 5:   // show a message for a while
	                	// obj must be a non-null String, since it is compared with equals right
	                	// away.
	                	String text = (String) msg.obj;
	                	 // Without a stored main activity no text is shown and no hide is
	                	 // scheduled, so messageSeq stays unchanged.
	                	 if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("main_activity") != null)
			            {
	                		 
	                		 Activity activity = (Activity) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("main_activity");
	                		 if(activity instanceof MainActivity)
	                		 {
		                		 MainActivity ma = (MainActivity) activity;
		                		 
		                		 // Text equal to the network warning is skipped; these breaks
		                		 // leave the outer switch, so no hide timer is started either.
		                		 if(text.equals(ma.networkText.getText().toString()))
		                		 {
		                			 break;
		                		 }
		                		 
		                		 Log.w("sub","G_SHOWMSG_MSG:"+text+":"+ma.networkText.getText().toString());
		                		 // While the network warning is visible, the busy-try-later text
		                		 // is suppressed as redundant.
		                		 if(ma.networkText.getVisibility() == View.VISIBLE && text.equals(StringResolver.getString(R.string.service_busy_try_again_later)))
		                		 {
		                			 break;
		                		 }
		                		 
		                		 // An ignoreCode of 1 swallows the next message, with two
		                		 // exceptions that are still shown. Example: with the flag set, an
		                		 // unrelated text is stored but stays hidden, and the flag is
		                		 // cleared. The send-success text is shown and leaves the flag
		                		 // set.
		                		 if(PreferenceUtil.getInstance().getString("ignoreCode", "").equals("1")
		                				 && !text.equals(StringResolver.getString(R.string.whole_service_busy))
		                				 && !text.equals(StringResolver.getString(R.string.send_success)))
		                		 {
		                			 PreferenceUtil.getInstance().setString("ignoreCode", "");
		                		 }
		                		 else
		                		 {
		                			 ma.showMsgText.setVisibility(View.VISIBLE);
		                		 }
		                		 
		                		 // Text is set even when it was suppressed, so the hidden view
		                		 // always holds the latest message.
		                		 ma.showMsgText.setText(text);
		                		 
		                		 // Device mode uses a larger text size than any other mode.
		                		 if(PluginCommon.start_mode.equals("obtenix.device"))
		                		 {
		                			 ma.showMsgText.setTextSize(30);
		                		 }
		                		 else
		                		 {
		                			 ma.showMsgText.setTextSize(20);
		                		 }
	                		 }
	                		 else if(activity instanceof SubstituteMainActivity)
		                		 {
			                		 SubstituteMainActivity ma = (SubstituteMainActivity) activity;
			                		 
			                		if(text.equals(ma.networkText.getText().toString()))
			                		{
			                			break;
			                		}
			                		
			                		Log.w("sub","G_SHOWMSG_MSG:"+text+":"+ma.networkText.getText().toString());
			                		if(ma.networkText.getVisibility() == View.VISIBLE && text.equals(StringResolver.getString(R.string.service_busy_try_again_later)))
			                		{
			                			break;
			                		}
			                		
			                		 // Here the flag suppresses whatever message comes next, with
			                		 // none of the exceptions the MainActivity branch has.
			                		 if(PreferenceUtil.getInstance().getString("ignoreCode", "").equals("1"))
			                		 {
			                			PreferenceUtil.getInstance().setString("ignoreCode", "");
			                		 }
			                		 else
			                		 {
			                			 ma.showMsgText.setVisibility(View.VISIBLE);
			                		 }
			                		 
			                		 ma.showMsgText.setText(text);
			                		 
			                		 if(PluginCommon.start_mode.equals("obtenix.device"))
			                		 {
			                			 ma.showMsgText.setTextSize(30);
			                		 }
			                		 else
			                		 {
			                			 ma.showMsgText.setTextSize(20);
			                		 }
		                	}
	                		 
	                		
	                		 
	                		// Example: text A at 0 s sends hide 1; text B at 3 s sends hide 2; at
	                		// 5 s hide 1 no longer matches and is ignored; at 8 s hide 2 hides B.
	                		messageSeq ++;
	                		// Five seconds after the latest message, the hide handler clears it,
	                		// unless another message has arrived in the meantime.
	                		hideMessageHandler.sendEmptyMessageDelayed(messageSeq, 5000L);
	                 }
	                	 break;
	                case 6:   // background call
	                	Log.e("sub", "G_BGCALL_MSG");
	                	// The topic the call request is sent to; final so the worker thread can
	                	// capture it.
	                	final String to_topic = (String) msg.obj;
	                	try
	                    {
	                        // Wakes the screen before the slow connection work; any failure is
	                        // ignored so the call attempt still goes ahead.
	                        WakeLockMgr.getInst(HostInterfaceManager.getHostApplicationItf().getApplication()).showScreen(0);
	                    } catch (Exception e)
	                    {
	                    }
	                	
	                	// Runs off the main thread because the loop sleeps and reconnects; the UI
	                	// work inside is posted back through runOnUiThread.
	                	bgCallExecutor.execute(new Runnable()
	        			{

	        				@Override
	        				public void run() {
	        					// i counts attempts from 0 to 200 inclusive, so up to 201 tries.
	        					// Each unconnected try sleeps 100 ms, for about 20 seconds of
	        					// waiting plus reconnect time.
	        					int i = 0;
	        					while(i <= 200)
	        					{
	        						try
	        						{
	        							// The loading indicator appears only once an owner
	        							// activity exists, so a later attempt can show it if the
	        							// first one found none.
	        							if(FragmentSwitcher.getInstance().getOwner() != null)
                                	    {
                                	    	FragmentSwitcher.getInstance().getOwner().runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // The global-map marker limits the loading indicator
                                                    // to one showing across attempts, and across
                                                    // requests until other code removes the key.
                                                    if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("bgcallProcessShow") == null)
                                                    {
                                                        LoadingHelper.show("");
                                                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("bgcallProcessShow", "1");
                                                    }
                                                }
                                            });
                                    	}
	        							
	        							// A reconnect is requested on every attempt, not only the
	        							// first.
	        							HostInterfaceManager.getHostNetItf().startReconnect(false);
	        							
	        							// The request is sent only while MQTT reports connected,
	        							// and the loop ends after the first send, so each request
	        							// is sent at most once.
	        							if (MqttUtil.getInst().isConnected()) {
		        							Notification notification = new Notification();
											// Type 2012 is the same code that
											// registerNotificationProcessors maps to
											// CallOfferProcessor.
											notification.setNotify_type(2012);
											// get_me must not be null here; a null user throws, is
											// caught below and counts as one attempt.
											notification.setSenderUid(HostInterfaceManager.getHostApplicationItf().get_me().getId());
											
											HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(to_topic, notification);
		        							
	        								break;
	        							}
		    							else
		    							{
                                            // Between tries the loop waits 100 ms; an interrupt
                                            // during this sleep is caught below and counts as an
                                            // attempt.
                                            Thread.sleep(100);
                                            i++;
		    							}
	        						}
	        						catch (Exception e)
	        						{
                                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                                        // A failed try counts toward the limit but does not sleep,
                                        // so repeated exceptions use up the 201 attempts quickly.
                                        i++;
	        						}
	        					}
	        				}
	        				
	        			});
	                	
	                	
	                default:
	                	break;
	                }
	
	                // Returning false lets the Handler also run its own handleMessage after this
	                // callback.
	                return false;
	            }
	        });
	
	        // Hides the shown message unless a newer one was posted since
	        hideMessageHandler = new Handler(HostInterfaceManager.getHostApplicationItf().getApplication().getMainLooper(), new Handler.Callback()
	        {
	            @Override
	            public boolean handleMessage(Message message)
	            {
	                // Any hide request older than the latest message number is dropped, so each
	                // message gets its full five seconds.
	                if(message.what != messageSeq)
	                {
	                    return false;
	                }

	                // If the activity is gone or of another type, the request is dropped silently;
	                // the stored text and the bar are left as they are.
	                if (HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("main_activity") != null)
		            {
	                	 Activity activity = (Activity) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("main_activity");
	                	 if(activity instanceof MainActivity)
	                	 {
	                		 MainActivity ma = (MainActivity) activity;
		                	 
		                	 // Only the message text is hidden; the bar itself goes only when the
		                	 // battery, low-battery and network texts are hidden as well.
		                	 ma.showMsgText.setVisibility(View.GONE);
		                	 
		                	 if(ma.batteryText.getVisibility() == View.GONE &&
		        			    ma.lowBatteryText.getVisibility() == View.GONE &&
		        			    ma.networkText.getVisibility() == View.GONE &&
		        			    ma.showMsgText.getVisibility() == View.GONE)
		                	 {
		                		 ma.messageLayout.setVisibility(View.GONE);
		                	 }
	                	 }
	                	 else if(activity instanceof SubstituteMainActivity)
		                {
		                    SubstituteMainActivity ma = (SubstituteMainActivity) activity;

		                    // Same hide rule as in the MainActivity branch above.
		                    ma.showMsgText.setVisibility(View.GONE);

		                    if(ma.batteryText.getVisibility() == View.GONE &&
		                       ma.lowBatteryText.getVisibility() == View.GONE &&
		                       ma.networkText.getVisibility() == View.GONE &&
		                       ma.showMsgText.getVisibility() == View.GONE)
		                    {
		                        ma.messageLayout.setVisibility(View.GONE);
		                    }
		                }
	                }

	                // Always returns false, as in mainHandler, so the Handler's default handling
	                // still runs.
	                return false;
	            }
	        });
	        
	        // The host posts events to mainHandler, so this hand-off must come after both handlers
	        // exist.
	        HostInterfaceManager.getHostApplicationItf().setGlobalMessage(mainHandler);
	    }
	
	    /**
	     * Static and callable apart from the service; each call first gives the host a new Handler
	     * and then registers every code again. The 40 codes mapped here are all distinct.
	     */
	    public static void registerNotificationProcessors()
	    {
	
	        // new Handler() binds to the calling thread's Looper, so this must run on a thread
	        // that has one, such as the main thread during service startup.
	        HostInterfaceManager.getHostNetItf().setProcessor(new Handler());
	        //注册订阅消息处理
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1007,
	                new BindRequestProcessor());
	        // Processors come both from this plugin and from the SDK's notification package; the
	        // host dispatches each incoming notification by its type code.
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1009,
	                new BindRspSeccussNotificationProc());
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1010,
	                new BindFailProcessor());
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(6,
	                new NoOpNotificationProcessor());
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(7,
	                new FriendListRefreshProc());
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(3,
	                new UserStatusChangedProcessor());
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(4,
	                new NewFriendRequestProcessor());
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(5,
	                new FriendRequestProcessor());
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(2,
	                new KickedOffProc());
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1008,
	                new PhotoReceiveProcessor());
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1012,
	                new LoginNotifyProcessor());
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1013,
	        		new CallOnlineNotifyProcessor());
	
	
	
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1021,
	                new RemoteEcpNotificationProcessor());
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1019,
	                new EcpSettingProcessor());
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1020,
	                new EcpFragmentProcessor());
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1022,
	               new RemoteSettingSuccessProcessor());
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1023,
	               new RemoteSettingFailedProc());
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1025,
	                new AddFriendRequestProc());
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1026,
	                new DeleteFriendProc());
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1027,
	                new ModifyFriendProc());
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1028,
	                new FriendListSyncProc());
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1029,
	                new ShareFailedProc());
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1030,
	                new FriendListQueryProc());	        
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(2002,
	                new TorchControlProc());
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(2001,
	                new WebRTCIINotificationImpl());
	        
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1005,
	                new CallBusyNotificationProc());
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1015,
	                new StuckHeartBeat());
	        
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1024,
	                new NewMessageNotificationProc());

	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1031,
	                new FriendGETOKNotificationProc());
	                
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1011,
	                new WebRtcDataNotificationProc());
	        
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1035,
	        		new MedicationRemindProc());
	        
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1036,  
	        		new TurnScreenProcessor());
	        
	        // Receives the 2012 notifications that the background-call loop in mainHandler sends
	        // to other users.
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(2012,
	        		new CallOfferProcessor());
	        
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(4010,
	        		new CallResponseProcessor());
	        
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(12,
	        		new UserOptionChangeProcessor());
	        
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(13,
	        		new MsgReplyProcessor());
        
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(16,
	        		new ChangeVoiceProcessor());
	        
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(15,
	        		new TianMaoCommandProcessor());
	        
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1104,     
	        		new CheckReplyProc());  
	        // Last registration; a new code is added with one more call of this form.
	        HostInterfaceManager.getHostNetItf().addNotificationProcessor(1105, new com.renbenix.plugin.substitute.notify.CheckAnswerProc());
	    }
	
	    private void startPhoneMode() {
	
	    }
	    
}

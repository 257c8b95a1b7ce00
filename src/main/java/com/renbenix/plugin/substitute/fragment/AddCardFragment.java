/*
 * Guides binding an NFC card to the person whose id and name are held in the host's global map.
 * initView registers a Handler under "NFCHandler" in that map. When the Handler receives a message
 * with what 0x2B06 carrying the card's internal id, it shows step one and asks the server for the
 * card's record, storing the result in cardInfo. The user then either confirms directly, which
 * binds with a fixed password, or opens step two to enter a password twice. Both paths need
 * cardInfo from a successful query and end in bindNfcCard, which on success returns to the
 * previous screen and refreshes it if it is PayFragment.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbenix.plugin.substitute.common.NFCCardInfo;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.obtenix.R;

/**
 * 开卡Fragment
 */
public class AddCardFragment extends BaseFragment implements View.OnClickListener{
	
	private TextView titleText;
	private ImageView backButton;
	private LinearLayout addCardStep1Layout;
	private LinearLayout addCardStep2Layout;
	private TextView cardNumText;
	private TextView cardIdText;
	private TextView nameText;
	private TextView setPwdButton;
	private TextView okButton;
	private TextView cancelButton;
	private TextView okButton2;
	private EditText pwdEdit;
	private EditText pwdConfirmEdit;
	
	/**
	 * Record returned by the card-info query for the scanned card; it stays null until a query
	 * succeeds, and both confirm paths in onClick refuse to bind while it is null.
	 */
	NFCCardInfo cardInfo;
	/**
	 * Internal id from the latest NFC message; it keeps its previous value (initially empty) when
	 * a message arrives without an object, and that value is still queried.
	 */
	String nfcInternalId = "";

	@Override
    public String getRealName(){
        return "AddCardForOldMen";
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	View view = inflater.inflate(R.layout.fragment_add_card, container, false);
    	
    	titleText = (TextView) V.f(view, R.id.tv_title);
        backButton = (ImageView) V.f(view, R.id.iv_back);
        titleText.setText("开卡");
        backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().chgFragment("back");		
			}
		});
        
        addCardStep1Layout = (LinearLayout) V.f(view, R.id.ll_add_card_1);
        addCardStep2Layout = (LinearLayout) V.f(view, R.id.ll_add_card_2);
        cardNumText = (TextView) V.f(view, R.id.tv_card_num);
        cardIdText = (TextView) V.f(view, R.id.tv_card_id);
        nameText = (TextView) V.f(view, R.id.tv_name);
        setPwdButton = (TextView) V.f(view, R.id.btn_set_pwd);
        okButton = (TextView) V.f(view, R.id.btn_ok);
        cancelButton = (TextView) V.f(view, R.id.btn_cancel);
        okButton2 = (TextView) V.f(view, R.id.btn_ok_2);
        pwdEdit = (EditText) V.f(view, R.id.ed_pwd);
        pwdConfirmEdit = (EditText) V.f(view, R.id.ed_pwd_2);
        
        // The name is read once when the view is built, so a later change in the global map is not
        // shown until the view is recreated.
        Object peopName = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("peopName");
        if(peopName != null){
        	nameText.setText((String)peopName);
        }
        
        // Handler(Callback) binds to the Looper of the thread running initView, so scan messages
        // posted to it are handled on that thread and can update the views directly.
        Handler h = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				
				if(msg.what == 0x2B06){
              	  //nfc调用回调,显示识别到的NFC卡号
              	  addCardStep1Layout.setVisibility(View.VISIBLE);
              	  addCardStep2Layout.setVisibility(View.GONE);
              	  
              	  if(msg.obj != null){
              		nfcInternalId = (String)msg.obj;
              		cardIdText.setText(nfcInternalId);
              	  }
              	   
              	  NFCCardInfo nfcInfo = new NFCCardInfo();
              	  nfcInfo.setNfc_internal_id(nfcInternalId);
              	  // The number is cleared before the query so a number from an earlier scan does
              	  // not stay on screen if this query fails.
              	  cardNumText.setText("");
                	
              	  HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/nfccardinfoquery", "encodeInfo", nfcInfo, new ResultCallback() {
                		
                		@Override
                		public void processMessage(String aMessage) {
                			com.google.gson.Gson jsonParser = new com.google.gson.Gson();
                			cardInfo = jsonParser.fromJson(aMessage, NFCCardInfo.class);
                        	// The card number on screen comes from the server record, and both
                        	// confirm paths later send this displayed text as nfc_card_number.
                        	cardNumText.setText(cardInfo.getNfc_card_number());
                		}
                		
                		@Override
                		public void onError(int resultCode) {
                			HostInterfaceManager.getHostApplicationItf().toast("没有找到改卡的记录~");
                		}
              	   }); 	   
                }
				
				// Returning false lets the Handler's own handleMessage run as well; messages with
				// any other what value are ignored here.
				return false;
			} 
    	});
        
        // Other code finds this handler through the "NFCHandler" key to deliver scan results, and
        // each run of initView replaces the entry.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("NFCHandler", h);
        
        setPwdButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Switches from step one to the password step and clears both fields so a password
				// typed earlier is not reused.
				addCardStep1Layout.setVisibility(View.GONE);
				addCardStep2Layout.setVisibility(View.VISIBLE);
				pwdEdit.setText("");
				pwdConfirmEdit.setText("");
				
			}
		});
        
        okButton.setOnClickListener(this);
        okButton2.setOnClickListener(this);
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Step one becomes visible again only when the next NFC message arrives, because
				// the handler is the only place that shows it.
				addCardStep1Layout.setVisibility(View.GONE);
				addCardStep2Layout.setVisibility(View.GONE);
				
			}
		});
    	
    	return view;
    }

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		
		case R.id.btn_ok:
				NFCCardInfo cardInfoData = new NFCCardInfo();
				
				// peopId must be stored as a Long; when it is absent, the payload is sent without
				// a people id.
				Object peopId = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("peopId");
				if(peopId != null){
					cardInfoData.setPeople_id((Long)peopId);
				}
			    
				if(cardInfo == null){
					HostInterfaceManager.getHostApplicationItf().toast("没有找到改卡的记录~");
					return;
				}
				try {
					// cardInfo is known to be set here, so the internal id and card number are set
					// along with it.
					cardInfoData.setId(cardInfo.getId());
					cardInfoData.setNfc_internal_id(nfcInternalId);
					cardInfoData.setNfc_card_number(cardNumText.getText().toString());
				} catch (Exception e) {
					
					com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
				}
				
				cardInfoData.setNfc_pass_word("123456");
				bindNfcCard(cardInfoData);
			
			break;
			
		case R.id.btn_ok_2:
			// Both fields must be non-empty and equal before anything is sent; for example, "1234"
			// and "1243" stop here with a mismatch toast. These checks run before the cardInfo
			// check, so a missing record is reported only after the passwords are valid.
			if(pwdEdit.getText().toString().equals("")){
				HostInterfaceManager.getHostApplicationItf().toast("密码不能为空~");
				return;
			}
			
			if(pwdConfirmEdit.getText().toString().equals("")){
				HostInterfaceManager.getHostApplicationItf().toast("确认密码不能为空~");
				return;
			}
			
			if(!pwdEdit.getText().toString().equals(pwdConfirmEdit.getText().toString())){
				HostInterfaceManager.getHostApplicationItf().toast("两次密码输入不一致~");
				return;
			}
			
			NFCCardInfo cardInfoData2 = new NFCCardInfo();
				
			Object peopId2 = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("peopId");
			if(peopId2 != null){
				cardInfoData2.setPeople_id((Long)peopId2);
			}
			    
			if(cardInfo == null){
				HostInterfaceManager.getHostApplicationItf().toast("没有找到改卡的记录~");
				return;
			}
			try {
				cardInfoData2.setId(cardInfo.getId());
				cardInfoData2.setNfc_internal_id(nfcInternalId);
				cardInfoData2.setNfc_card_number(cardNumText.getText().toString());
			} catch (Exception e) {	
				com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
			}
				
			cardInfoData2.setNfc_pass_word(pwdEdit.getText().toString());
			bindNfcCard(cardInfoData2);
		
		break;
		
		default:
			break;
		}
		
	}
	
	private void bindNfcCard(NFCCardInfo nfcInfo){
		
		// Both step panels are hidden before the request, so after a failure the user must scan
		// again to see step one.
		addCardStep1Layout.setVisibility(View.GONE);
		addCardStep2Layout.setVisibility(View.GONE);
		
		HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/nfccardbind", "encodeInfo", nfcInfo, new ResultCallback() {
  		
	  		@Override
	  		public void processMessage(String aMessage) {
	  			// Going back comes first so that currentTag names the screen now shown; that
	  			// screen is refreshed only if it is PayFragment.
	  			FragmentSwitcher.getInstance().chgFragment("back");
	  			HostInterfaceManager.getHostApplicationItf().toast("开卡成功");
	  			
	  			if(FragmentSwitcher.getInstance().currentTag!=null&&FragmentSwitcher.getInstance().currentTag.equals(PayFragment.class.getName())){
  					
  					PayFragment payFragment = (PayFragment)FragmentSwitcher.getInstance().getFragmentByTag(PayFragment.class.getName());
  					payFragment.refresh();
  					
  				}	
	  		}
	  		
	  		@Override
	  		public void onError(int resultCode) {
	  			HostInterfaceManager.getHostApplicationItf().toast("开卡失败~");
	  		}
	    });	
	}
	
}

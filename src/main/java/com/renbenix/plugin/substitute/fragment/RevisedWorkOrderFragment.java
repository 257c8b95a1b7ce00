/*
 * Lets the user pick another staff member for the current nursing order and send a reassignment.
 * When the view is built, it requests the available staff for the person and order held in the
 * host's global map. It keeps the full response in workerListBean and copies its staff list into
 * workers, the list the adapter displays. A search action either filters workers locally by name
 * or, with an empty box, reloads the full list from the server. Tapping a row opens a detail panel
 * whose confirm button sends the reassignment and, on success, steps back through the navigation
 * stack and refreshes the screen it lands on.
 */
package com.renbenix.plugin.substitute.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renbenix.plugin.substitute.adapter.CommonAdapter;
import com.renbenix.plugin.substitute.adapter.ViewHolder;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.CareWorkerInfo;
import com.renbenix.plugin.substitute.entity.CareWorkerListBean;
import com.renbenix.plugin.substitute.entity.OldMenBean;
import com.renbenix.plugin.substitute.entity.OrderInfo;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.view.CircleImageView;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.obtenix.R;

import java.util.ArrayList;
import java.util.List;

public class RevisedWorkOrderFragment extends BaseFragment implements View.OnClickListener{

	private ImageView backButton;
	private TextView titleText;
	private LinearLayout detailLayout;
	private TextView nameText;
	private TextView levelText;
	private TextView infoText;
	private TextView cancelButton;
	private TextView okButton;
	private EditText reasonEdit;
	
	private EditText searchEdit;  //搜索编辑输入框
	private FrameLayout changeBg;   //搜索背景
    private TextView hintText;      //搜索提示
    private ImageView photoView;
    
    String searchQuery="";  //搜索编辑输入框的值
    
    private ListView listView;
    private CommonAdapter<CareWorkerInfo> adapter;
    
    /**
     * Last staff-list response from the server; filterWorkers always searches this rather than
     * workers, so successive searches never narrow an already filtered result.
     */
    private CareWorkerListBean workerListBean; 
    /**
     * The same list instance is handed to the adapter, so it is cleared and refilled in place
     * before notifyDataSetChanged is called.
     */
    private List<CareWorkerInfo> workers = new ArrayList<CareWorkerInfo>();
    
    
	@Override
	public String getRealName() {
		return "RevisedWorkOrder";
	}

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_sel_sperson, container, false);
		
		searchEdit = (EditText) view.findViewById(R.id.input_search_query);
        changeBg = (FrameLayout) view.findViewById(R.id.chang_bg);
        hintText = (TextView) view.findViewById(R.id.hint_txt);
        titleText = (TextView) V.f(view, R.id.tv_title);
        backButton = (ImageView) V.f(view, R.id.iv_back);
        detailLayout = (LinearLayout) V.f(view, R.id.ll_info_detail);
        nameText = (TextView) V.f(view, R.id.tv_name);
        levelText = (TextView) V.f(view, R.id.tv_level);
        infoText = (TextView) V.f(view, R.id.tv_info);
        cancelButton = (TextView) V.f(view, R.id.btn_cancel);
        okButton = (TextView) V.f(view, R.id.btn_ok);
        listView = (ListView) V.f(view, R.id.my_list_view);
        photoView = (ImageView) V.f(view, R.id.tv_pic);
        reasonEdit = (EditText) V.f(view, R.id.ed_reason);
        titleText.setText("改派工单");
        backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().chgFragment("back");		
			}
		});
        
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                searchQuery = searchEdit.getText().toString().trim().toUpperCase();
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Empty text shows the search background and hint; any text swaps the
                    // background and hides the hint.
                    if (s.toString().equals("")) {
                        changeBg.setBackgroundResource(R.drawable.search_puin);
                        hintText.setVisibility(View.VISIBLE);
                    }else {
                        changeBg.setBackgroundResource(R.drawable.shuru);
                        hintText.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                }
            }
        });
        
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// 3 is EditorInfo.IME_ACTION_SEARCH, sent by the search key of the soft keyboard.
				if(actionId == 3){
					
					// An empty query restores the unfiltered list by repeating the request made
					// when the view is built, instead of reusing workerListBean.
					if(searchEdit.getText().toString().equals("")){
						OldMenBean oldMenBean = new OldMenBean();
						
				        Object oldMenId = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("peopId");
				        if(oldMenId != null){
				        	oldMenBean.setId((Long)oldMenId);
				        }
				        Object oldNurseOrderId = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("nurseOrderId");
				        if(oldNurseOrderId != null){
				        	oldMenBean.setOrder_id((Long)oldNurseOrderId);
				        }
				    			
						oldMenBean.setPpl_type_sub(HostInterfaceManager.getHostApplicationItf().get_me().getUser_sub_category());
						HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getavailablestafflist", "encodeInfo", oldMenBean, new ResultCallback() {
							
							@Override
							public void processMessage(String aMessage) {
								Log.e("sub", "oldMenBean=" + aMessage);
								com.google.gson.Gson jsonParser = new com.google.gson.Gson();
								workerListBean = jsonParser.fromJson(aMessage, CareWorkerListBean.class);
								workers.clear();
								workers.addAll(workerListBean.getStaffList());
								adapter.setData(workers);
								adapter.notifyDataSetChanged();
								
							}
							
							@Override
							public void onError(int resultCode) {
								HostInterfaceManager.getHostApplicationItf().toast("获取人员列表失败,请稍候重试~");
								
							}
						});
					}else{
						// The raw text is passed untrimmed and with its case unchanged, so leading
						// or trailing spaces become part of the match.
						filterWorkers(searchEdit.getText().toString());
					}
						
					
					 // The keyboard is hidden after either branch; returning false leaves the
					 // action to default handling as well.
					 InputMethodManager imm = (InputMethodManager) getOwner().getSystemService(Context.INPUT_METHOD_SERVICE);
					 imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
				} 
				
				return false;
			}
		});
        
        
        // Rows come from workers; convert casts each item to CareWorkerInfo before binding it.
        adapter = new CommonAdapter(getOwner(), workers, R.layout.item_carework) {

			@Override
			public void convert(ViewHolder viewHolder, Object itemdata) {
				bindView(viewHolder, (CareWorkerInfo)itemdata);
				
			}

			
			
			public void bindView (ViewHolder viewHolder, final CareWorkerInfo data) {

				viewHolder.setText(R.id.tv_friend_name, data.getPpl_name());
				
				
				//photo
		        CircleImageView pic_head = (CircleImageView) viewHolder.getView(R.id.civ_newfriend_photo);
		        // The default photo is set first because rows are recycled; without it, a worker
		        // with no photo would show the image from the row's previous use.
		        pic_head.setImageResource(R.drawable.pic_default_photo);
		        if(data.getPpl_photo() != null && !data.getPpl_photo().equals("")){
		        	 // The image address is the current user's image server address followed by
		        	 // the worker's relative photo path.
		        	 String headPic = "http://" + HostInterfaceManager.getHostApplicationItf().get_me().getImage_server_ip() + data.getPpl_photo();
		        	 com.squareup.picasso.Picasso.with(getOwner()).load(headPic).placeholder(R.drawable.pic_default_photo).into(pic_head);		
		        }
			}
			
		};
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// The item is read from the adapter at tap time, so after a filter it is the
				// worker shown at that position in the filtered list.
				final CareWorkerInfo info = (CareWorkerInfo) parent.getItemAtPosition(position);
				
				detailLayout.setVisibility(View.VISIBLE);
				nameText.setText(info.getPpl_name());
				// The skill level is shown with a 级 suffix; for example, level 3 displays as "3级".
				levelText.setText(info.getStaff_skill_level() + "级");
				infoText.setText(info.getPpl_note());
				photoView.setImageResource(R.drawable.pic_default_photo);
				if(info.getPpl_photo() != null && !info.getPpl_photo().equals("")){
			       	 String workerPhoto = "http://" + HostInterfaceManager.getHostApplicationItf().get_me().getImage_server_ip() + info.getPpl_photo();
			       	 com.squareup.picasso.Picasso.with(getOwner()).load(workerPhoto).placeholder(R.drawable.pic_default_photo).into(photoView);		
			        }
				
				
				// Both button listeners are replaced on every row tap, and each new listener
				// captures the tapped info, so confirm always reassigns to the worker opened last.
				cancelButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						detailLayout.setVisibility(View.GONE);
						
					}
				});
				
				okButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						OrderInfo orderInfo = new OrderInfo();
						
						//oldNurseOrderId
						
				        Object oldNurseOrderId = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("nurseOrderId");
				        if(oldNurseOrderId != null){
				        	// The order id is read from the global map as a Long and sent as its
				        	// decimal string; if it is absent, the order id is left unset.
				        	orderInfo.setOrder_id(String.valueOf(((Long)oldNurseOrderId).longValue()));
				        }
				        orderInfo.setStaffId(info.getId());
				        
				        // The reason is attached only when the user typed one.
				        if(reasonEdit.getText().toString() != null && !reasonEdit.getText().toString().equals("")){
				        	orderInfo.setOrder_note(reasonEdit.getText().toString());
					    }
				        
				        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/redispatchorder", "encodeInfo", orderInfo, new ResultCallback() {
							
							@Override
							public void processMessage(String aMessage) {
								detailLayout.setVisibility(View.GONE);
								// After the first back, currentTag is checked again: if the order
								// detail screen is now showing, a second back skips past it, and
								// the following checks look at whichever screen is current after
								// that.
								FragmentSwitcher.getInstance().chgFragment("back");
								
								if(FragmentSwitcher.getInstance().currentTag!=null&&FragmentSwitcher.getInstance().currentTag.equals(WorkOrderInfoFragment.class.getName())){
									FragmentSwitcher.getInstance().chgFragment("back");
								}
								
								// Each refresh targets only the screen actually showing, which is
								// found through getFragmentByTag with its class name as the tag.
								if(FragmentSwitcher.getInstance().currentTag!=null&&FragmentSwitcher.getInstance().currentTag.equals(ServiceStaffFragment.class.getName())){
									((ServiceStaffFragment)FragmentSwitcher.getInstance().getFragmentByTag(ServiceStaffFragment.class.getName())).refreshFirstPage();
								}
								
								if(FragmentSwitcher.getInstance().currentTag!=null&&FragmentSwitcher.getInstance().currentTag.equals(ContactMainFragment.class.getName())){
									((ContactMainFragment)FragmentSwitcher.getInstance().getFragmentByTag(ContactMainFragment.class.getName())).refreshMessageFragmentFully();
								}
							}
							
							@Override
							public void onError(int resultCode) {
								HostInterfaceManager.getHostApplicationItf().toast("改派失败,请稍候重试~");
							}
						});
				
					}
				});
				
			}
		});
        
        // The person and order ids are added only when present in the global map, while the sub
        // category always comes from the current user.
        OldMenBean oldMenBean = new OldMenBean();
		
        Object oldMenId = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("peopId");
        if(oldMenId != null){
        	oldMenBean.setId((Long)oldMenId);
        }
        Object oldNurseOrderId = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("nurseOrderId");
        if(oldNurseOrderId != null){
        	oldMenBean.setOrder_id((Long)oldNurseOrderId);
        }
    			
		oldMenBean.setPpl_type_sub(HostInterfaceManager.getHostApplicationItf().get_me().getUser_sub_category());
		HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/getavailablestafflist", "encodeInfo", oldMenBean, new ResultCallback() {
			
			@Override
			public void processMessage(String aMessage) {
				Log.e("sub", "oldMenBean=" + aMessage);
				com.google.gson.Gson jsonParser = new com.google.gson.Gson();
				// The parsed response is kept in workerListBean as the source for later filtering.
				workerListBean = jsonParser.fromJson(aMessage, CareWorkerListBean.class);
				workers.clear();
				workers.addAll(workerListBean.getStaffList());
				adapter.setData(workers);
				adapter.notifyDataSetChanged();
				
			}
			
			@Override
			public void onError(int resultCode) {
				HostInterfaceManager.getHostApplicationItf().toast("获取人员列表失败,请稍候重试~");
				
			}
		});
		
		return view;
	}
	
	private void filterWorkers(String queryStr){
		try {
			workers.clear();
			
			// When no list has been loaded yet, the filter leaves workers empty and the list view
			// shows nothing.
			if(workerListBean != null && 
					workerListBean.getStaffList() != null && 
					workerListBean.getStaffList().size() > 0){
				for(CareWorkerInfo info: workerListBean.getStaffList()){
					
					// contains already covers exact equality; the match is case-sensitive, so "li"
					// does not match "Li Ming".
					if(info.getPpl_name().equals(queryStr)
							|| info.getPpl_name().contains(queryStr)){
						workers.add(info);
					}	
				}
			}
			
			adapter.setData(workers);
			adapter.notifyDataSetChanged();
			
		} catch (Exception e) {
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		
		default:
			break;
		}
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		 // The keyboard opened by the search box is dismissed when the fragment stops, so it does
		 // not remain over the next screen.
		 InputMethodManager imm = (InputMethodManager) getOwner().getSystemService(Context.INPUT_METHOD_SERVICE);
		 imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
	}

}

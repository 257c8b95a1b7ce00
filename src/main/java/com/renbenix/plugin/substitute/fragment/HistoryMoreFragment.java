/*
 * Builds the more-options screen for one friend account held in the inherited friend field, and
 * wires each row to a FragmentSwitcher navigation call. Which rows show depends on a core feature
 * switch and on whether the friend is the current user, is an agency service, or has flag bit 0x40
 * set. Deleting goes through a confirm dialog into deleteFriend. That method either drops the
 * friend from the cached experience list in the host's global map, or sends a server delete whose
 * reply lands in deleteCallback. The friendId field carries the id from deleteFriend to that
 * callback, and onShow refreshes the alias name each time the screen shows.
 */
package com.renbenix.plugin.substitute.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.RelationInfo;
import com.renbenix.plugin.substitute.bluetooth2.ConfirmDialog2;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.FriendBaseFragment;
import com.renbenix.plugin.substitute.settings.H5TrackFragment;
import com.renbenix.plugin.substitute.settings.HealthDataFragment;
import com.renbenix.plugin.substitute.settings.WebMapFragment;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.ContactListUIItf;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.QMCoreApi;

import java.util.List;

/**
 * 亲情账号更多
 * 
 */
public class HistoryMoreFragment extends FriendBaseFragment {
	RelativeLayout historyNameLayout;
	View rootView;
	TextView nameView;
	TextView backView;
	TextView deleteView;

	private LinearLayout bottomLayout;
	private List<FriendInfo> experienceList;
	View divider1;
	View divider2;
	View divider3;
	View divider4;
	RelativeLayout healthLayout;
	RelativeLayout locationLayout;
	RelativeLayout activityLayout;
	View divider6;
	View divider7;
	/**
	 * Set by deleteFriend just before a delete runs, so deleteCallback knows which friend to
	 * remove from the host; it stays 0 until a delete happens.
	 */
	private long friendId=0;


	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_master_history_more, container, false);
		// A null friend or a friend id of -2 skips all wiring. In that case the screen navigates
		// back and returns the inflated but unwired root view, and the view fields stay null.
		if (friend != null && friend.getFriend_id()!=-2) {
			divider1 = V.f(rootView, R.id.view_1);
			divider2 = V.f(rootView, R.id.view_2);
			divider3 = V.f(rootView, R.id.view_3);
			divider4 = V.f(rootView, R.id.view_4);
			bottomLayout = (LinearLayout) V.f(rootView, R.id.btm_view);
			healthLayout = (RelativeLayout) V.f(rootView, R.id.rl_master_jksj);
			locationLayout = (RelativeLayout) V.f(rootView, R.id.rl_master_dtdw);
			activityLayout = (RelativeLayout) V.f(rootView, R.id.rl_master_hdgj);
			divider6 = V.f(rootView, R.id.view_6);
			divider7 = V.f(rootView, R.id.view_7);

            // When the core API reports the nowristwatch feature, the health, map and track rows
            // and dividers 6 and 7 are hidden. Their click listeners are still attached below.
            boolean nowristwatch = QMCoreApi.judgeFunction("nowristwatch");
            if(nowristwatch){
                healthLayout.setVisibility(View.GONE);
                locationLayout.setVisibility(View.GONE);
                activityLayout.setVisibility(View.GONE);
                divider6.setVisibility(View.GONE);
                divider7.setVisibility(View.GONE);
            }

			healthLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentSwitcher.getInstance().chgFragment(HealthDataFragment.class.getName());
				}
			});

			locationLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bd = new Bundle();
					// The id goes as a decimal string under fId, so friend id 1024 becomes "1024".
					// The track row below uses the same key.
					bd.putString("fId",friend.getFriend_id() + "");
					FragmentSwitcher.getInstance().chgFragment(WebMapFragment.class.getName(),bd);
				}
			});

			activityLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bd = new Bundle();
					bd.putString("fId",friend.getFriend_id() + "");
					FragmentSwitcher.getInstance().chgFragment(H5TrackFragment.class.getName(),bd);
				}
			});

			backView = (TextView) V.f(rootView, R.id.tv_back);
			backView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FragmentSwitcher.getInstance().chgFragment("back");
				}
			});
			deleteView = (TextView) V.f(rootView, R.id.tv_friend_del);
			deleteView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 删除账号
						final ConfirmDialog2 dialog = CommonUtils.showDialog(StringResolver.getString(R.string.delete_ecp) + "?");
						dialog.setOnConfirmClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Log.e("sub", "friendInfo=" + friend.getFriend_id());
								// The delete starts before the screen is left, and then the two
								// checks run in order. The second check reads currentTag after the
								// first back, so when this screen sits on top of
								// MasterHistoryFragment both are popped.
								deleteFriend(friend.getFriend_id());
								dialog.dismiss();
								if (FragmentSwitcher.getInstance().currentTag != null
										&& FragmentSwitcher.getInstance().currentTag.equals(HistoryMoreFragment.class.getName())) {
									FragmentSwitcher.getInstance().chgFragment("back");
								}
								if (FragmentSwitcher.getInstance().currentTag != null
										&& FragmentSwitcher.getInstance().currentTag.equals(MasterHistoryFragment.class.getName())) {
									FragmentSwitcher.getInstance().chgFragment("back");
								}
							}
						});
					}
			});
			/*
			 * 修改备注名称
			 */
			historyNameLayout = (RelativeLayout) rootView.findViewById(R.id.rl_master_history_more_name);
			historyNameLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentSwitcher.getInstance().chgFragment(ModFriendNameFragment.class.getName());
				}
			});
			nameView = (TextView) rootView.findViewById(R.id.tv_master_history_more_name);
			nameView.setText(friend.getFriend_alias_name());
			ImageView back = (ImageView) rootView.findViewById(R.id.iv_back);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentSwitcher.getInstance().chgFragment("back");
				}
			});
			RelativeLayout remoteLayout = (RelativeLayout) rootView.findViewById(R.id.rl_master_history_more_remotesetting);
			RelativeLayout remoteTimer = (RelativeLayout) rootView.findViewById(R.id.rl_master_history_more_timer);
			RelativeLayout inviteCy = (RelativeLayout) rootView.findViewById(R.id.rl_master_history_more_friendlst);
			// The owner-only rows stay hidden unless at least one of these holds: the friend's
			// phone equals the current user's, the friend is an agency service, or bit 0x40 of the
			// friend flag is set. For example, flag 0x41 gives 0x41 & 0x40 = 0x40, which is above
			// 0, so the rows show even for another user's phone.
			if (!friend.getUser_tel().equals(HostInterfaceManager.getHostApplicationItf().get_me().getUser_tel()) && !CommonUtils.isAgencyService(friend) &&(friend.getFriend_flag() & 0x40) <= 0) {
				bottomLayout.setVisibility(View.GONE);
				divider1.setVisibility(View.GONE);
				divider2.setVisibility(View.GONE);
				divider3.setVisibility(View.GONE);
				divider4.setVisibility(View.GONE);
				remoteLayout.setVisibility(View.GONE);
				remoteTimer.setVisibility(View.GONE);
				inviteCy.setVisibility(View.GONE);
			} else {
				bottomLayout.setVisibility(View.VISIBLE);
				remoteLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Remote setting opens only when the friend's online state is exactly 2.
						// Any other value shows a toast and stays on this screen; the timer row
						// below applies the same rule.
						if (friend.getUser_online() != 2) {
							HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.offline_can_not_remote_setting));
						} else {
							FragmentSwitcher.getInstance().chgFragment(RemoteSettingFragment.class.getName());
						}
					}
				});
				remoteTimer.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (friend.getUser_online() != 2) {
							HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.offline_can_not_setting_alarm_clock));
						} else {
							FragmentSwitcher.getInstance().chgFragment(RemoteTimerFragment.class.getName());
						}
					}
				});
				remoteLayout.setVisibility(View.VISIBLE);
				remoteTimer.setVisibility(View.VISIBLE);
				inviteCy.setVisibility(View.VISIBLE);
				divider1.setVisibility(View.VISIBLE);
				divider2.setVisibility(View.VISIBLE);
				divider3.setVisibility(View.VISIBLE);
				divider4.setVisibility(View.VISIBLE);

				// Each time this branch builds the view, the getfriendlst and remoteSetting
				// entries are removed from the host's shared global map before the invite row is
				// wired.
				HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("getfriendlst");
				HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("remoteSetting");
				inviteCy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FragmentSwitcher.getInstance().chgFragment(MasterInviteFragment.class.getName());
					}
				});
			}
			
			return rootView;
		} else {
			FragmentSwitcher.getInstance().chgFragment("back");
		}
		return rootView;
	}

	/**
	 * Linear scan that returns the index of the first item whose friend id equals userid. It
	 * returns -1 for a null or empty list or when nothing matches. The counter starts at -1 and is
	 * incremented before each check, so a match on the first item returns 0.
	 */
	public int indexOfFriend(List<FriendInfo> friendLst, long userid) {
		int postion = -1;
		if (friendLst != null && friendLst.size() > 0) {
			for (FriendInfo item : friendLst) {
				postion++;
				if (item.getFriend_id() == userid)
					return postion;
			}
		}
		return -1;
	}
	private void deleteFriend(long friendId){
		this.friendId=friendId;
		// The list is read from the host's global map under experienceList. A friend found there
		// is removed locally, with no server call.
		experienceList=(List<FriendInfo>)HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("experienceList");
		int position=indexOfFriend(experienceList,friendId);
		if (position>-1){
			experienceList.remove(position);
			HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("experienceList",experienceList);
			// After a local removal the list is stored back in the map and the getexperiencexjb
			// preference is set to the string false. The contact view kept in the global map under
			// contactview is then force-refreshed.
			PreferenceUtil.getInstance().setString("getexperiencexjb","false");
			ContactListUIItf contactview=(ContactListUIItf)HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("contactview");
			contactview.refreshMystatusforce();
		}else{
			// A friend not in that list is deleted on the server. A loading view is shown, and a
			// RelationInfo holding only the friend id is posted to the delfriend command, with
			// deleteCallback handling the reply.
			LoadingHelper.show(StringResolver.getString(R.string.removing_linkman));
			RelationInfo info = new RelationInfo();
			info.setFriend_id(friendId);
			HostInterfaceManager.getHostNetItf().c2s_cmd("/app/relation/delfriend", "relationinfo", info, deleteCallback);
		}

	}

	/**
	 * On success this leaves this screen and MasterHistoryFragment if they still show (the confirm
	 * click usually has left them already).
	 * On error the friend is kept and only the loading view and a toast are handled.
	 */
	ResultCallback deleteCallback  = new ResultCallback() {
		@Override
		public void processMessage(String param) {
			LoadingHelper.dismiss();
			// Uses the friendId field set in deleteFriend, because the callback receives only the
			// raw reply string.
			HostInterfaceManager.getHostApplicationItf().del_friend(friendId);
			if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(HistoryMoreFragment.class.getName()))
				FragmentSwitcher.getInstance().chgFragment("back");
			if (FragmentSwitcher.getInstance().currentTag != null && FragmentSwitcher.getInstance().currentTag.equals(MasterHistoryFragment.class.getName()))
				FragmentSwitcher.getInstance().chgFragment("back");

			HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.remove_success));
		}

		@Override
		public void onError(int code) {
			HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.remove_fail));
			LoadingHelper.dismiss();
		}
	};

	@Override
	public void onShow() {
		super.onShow();
		// Runs every time the screen shows, so an alias changed elsewhere appears on return.
		// nameView is null when initView took the back path, hence the check; any exception is
		// printed and swallowed.
		try {
			if (nameView != null)
				nameView.setText(friend.getFriend_alias_name());
		} catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
		}
	}

	@Override
	public String getRealName() {
		return "HistoryMore";
	}

}

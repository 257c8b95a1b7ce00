/*
 * Shows the ways to invite someone: by phone number, by sharing the download page to a WeChat
 * contact or to the moments timeline, or by an SMS carrying the download link. A single click
 * listener dispatches on the clicked view's id, and feature switches can hide the share rows. The
 * WeChat API object is created once in initView before any listener is attached, so shareToWx can
 * use it. The SMS composer is started with request code 1002, which onActivityResult matches to
 * toast the outcome.
 */
package com.renbenix.plugin.substitute.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.obtenix.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * 邀请方式
 * 
 */
public class InviteMethodFragment extends BaseFragment {
	private IWXAPI wxApi;
	/**
	 * Shared by all five icons; ids not matched below do nothing. Scenes 0 and 1 are passed
	 * straight to the request's scene field.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.iv_close) {
				FragmentSwitcher.getInstance().chgFragment("back");
			} else if (id == R.id.iv_master_inv1_byphone) {
				FragmentSwitcher.getInstance().chgFragment(InvitePhoneFragment.class.getName());
			} else if (id == R.id.iv_master_inv1_bywx) {
				shareToWx(0);//微信好友
			} else if (id == R.id.iv_master_inv1_circle) {
				shareToWx(1);//朋友圈
			} else if (id == R.id.iv_master_inv1_sms) {
				shareBySms(StringResolver.getString(R.string.str_url_download));
			
				}
			}
	};

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_master_invite_1, container, false);
		ImageView closeView = (ImageView) v.findViewById(R.id.iv_close);
		ImageView ivByPhone = (ImageView) v.findViewById(R.id.iv_master_inv1_byphone);
		ImageView ivByWeixin = (ImageView) v.findViewById(R.id.iv_master_inv1_bywx);
		ImageView ivShareCircle = (ImageView) v.findViewById(R.id.iv_master_inv1_circle);
        ImageView ivBySms = (ImageView) v.findViewById(R.id.iv_master_inv1_sms);
        LinearLayout wxShare=(LinearLayout)v.findViewById(R.id.ll_wx_friend);
		LinearLayout wxCircle=(LinearLayout)v.findViewById(R.id.ll_wx_moments);
		LinearLayout shareQrImg=(LinearLayout)v.findViewById(R.id.ll_share);
		boolean noshare=CommonUtils.judgeFunction("noshare");
		// noshare hides the whole share row, while nowxshare hides only the two WeChat rows. The
		// icon listeners are attached either way.
		if (noshare){
			shareQrImg.setVisibility(View.GONE);
		}
		boolean nowxshare=CommonUtils.judgeFunction("nowxshare");
		if (nowxshare){
			wxShare.setVisibility(View.GONE);
			wxCircle.setVisibility(View.GONE);
		}
		initWxApi( );
		closeView.setOnClickListener(clickListener);
		ivByPhone.setOnClickListener(clickListener);
		ivByWeixin.setOnClickListener(clickListener);
		ivShareCircle.setOnClickListener(clickListener);
        ivBySms.setOnClickListener(clickListener);
		return v;
	}
	/**
	 * Lazy setup: the API is created and registered with the app id from resources only when wxApi
	 * is still null, so repeated initView calls reuse one instance.
	 */
	private void initWxApi(){
		if(wxApi == null){
			String wxAppId= StringResolver.getString(R.string.wx_app_id);
			wxApi = WXAPIFactory.createWXAPI(FragmentSwitcher.getInstance().getOwner(),wxAppId,true);
			wxApi.registerApp(wxAppId);
		}
	}
	/**
	 * 发送给微信好友或者朋友圈WXSceneSession:微信好友 WXSceneTimeline: 朋友圈
	 * @param scene
	 */
	private void shareToWx(int scene){
		// If the WeChat client is not installed, a toast is shown and nothing is sent.
		if (!wxApi.isWXAppInstalled()) {//判断是否安装了微信客户端  
			HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.wx_is_not_install));
            return;//没有安装做出处理
        }
		final WXWebpageObject webPage = new WXWebpageObject();
		webPage.webpageUrl = StringResolver.getString(R.string.str_url_download);
		final WXMediaMessage message = new WXMediaMessage(webPage);
		String companyname=StringResolver.getString(R.string.COMPANY_NAME);
		// The title and description splice the company name between resource strings, and the
		// description contains it twice.
		message.title = companyname+ StringResolver.getString(R.string.share_web_title);
		message.description = StringResolver.getString(R.string.share_web_context_first)+companyname+StringResolver.getString(R.string.share_web_context_second)+companyname+StringResolver.getString(R.string.share_web_context_third);
		// The thumbnail comes from the host application's icon, scaled to 120x120 and encoded as
		// PNG. PNG is lossless, so the quality value 100 has no effect. The full-size bitmap is
		// recycled once a separate scaled copy exists.
		Bitmap bitmap=BitmapFactory.decodeResource(HostInterfaceManager.getHostApplicationItf().getApplication().getResources(), HostInterfaceManager.getHostApplicationItf().getApplication().getApplicationInfo().icon);

		Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
		if (thumbBmp != bitmap) {
			bitmap.recycle();
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		message.thumbData =output.toByteArray();
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds gives each request its own transaction string.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = message;
		req.scene = scene;
		wxApi.sendReq(req);
	}
	/**
	 * 通过短信分享下载地址
	 *
	 * @param url
	 */
	public void shareBySms(String url) {
	    // The body is built from five resource fragments, the company name (twice) and the url.
	    // With the noshare switch on, the body is replaced by an empty string, but the composer
	    // still opens.
	    String companyName = StringResolver.getString(R.string.COMPANY_NAME);
		String content = StringResolver.getString(R.string.share_msg_home) + companyName
								+ StringResolver.getString(R.string.share_msg_click) + url
								+ StringResolver.getString(R.string.share_msg_end) + companyName
								+ StringResolver.getString(R.string.share_msg_end_);
		boolean noshare=CommonUtils.judgeFunction("noshare");
		if(noshare){
			content="";
		}
		try {
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
			// The smsto: URI has no recipient, so the user picks one, and sms_body prefills the
			// text. Starting it from the owner activity with code 1002 ties the result to
			// onActivityResult. A failure to start, such as no app handling the intent, is caught
			// and logged.
			sendIntent.setData(Uri.parse("smsto:"));
			sendIntent.putExtra("sms_body", content);
			InviteMethodFragment.this.getOwner().startActivityForResult(sendIntent, 1002);
		} catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
			Log.e("sub","share sms error="+e.toString());
		}
    }
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1002 is handled. RESULT_OK shows the success toast, result codes 1, 2
		// and 3 show the failure toast, and any other code is ignored.
		switch (requestCode) {
			case 1002:
				switch (resultCode) {
					case Activity.RESULT_OK:
						HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.share_msg_success));
						break;
					case 1:
					case 2:
					case 3:
						HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.share_msg_fail));
						break;
				}
				break;
		}
	}
	@Override
	public String getRealName() {
		return "Invite1";
	}

}

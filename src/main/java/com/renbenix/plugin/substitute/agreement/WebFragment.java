/*
 * Shows one web page inside the plugin with a title bar and back controls. initView inflates the
 * layout, initViews binds the controls, and loadContent reads the "webUrl" and "webTitle"
 * arguments and starts the load. A loading indicator stays up until WebPageClient reports that the
 * page has finished. The back arrow first steps back through the WebView's own history, and leaves
 * the fragment through FragmentSwitcher only when that history is empty.
 */
package com.renbenix.plugin.substitute.agreement;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.obtenix.R;

public class WebFragment extends BaseFragment {
	private WebView webView;
	private Context context;
	private ImageView backButton;
	private View rootView;
	private String url;
	private String title;
	private TextView titleView;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_webview, container, false);
		context = HostInterfaceManager.getHostApplicationItf().getApplication();
		// initViews must run before loadContent, because loadContent writes into titleView and
		// webView, and those are only assigned in initViews.
		initViews();
		loadContent();
		// The indicator is closed by WebPageClient.onPageFinished through LoadingHelper.dismiss.
		LoadingHelper.show("");
		return rootView;
	}

	private void initViews() {
		backButton = (ImageView) rootView.findViewById(R.id.iv_back);
		titleView = (TextView) rootView.findViewById(R.id.tv_webview_title);
		webView = (WebView) rootView.findViewById(R.id.webview);
		backButton.setOnClickListener(backClickListener);
		TextView tx = V.f(rootView, R.id.tv_back);
		// The tv_back shortcut is shown only in "obtenix.device" start mode.
		if(PluginCommon.start_mode.equals("obtenix.device")){
			tx.setVisibility(View.VISIBLE);
			tx.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentSwitcher.getInstance().chgFragment("back");
				}
			});
		}
		else{
			tx.setVisibility(View.GONE);
		}
	}

	private void initWebSettings() {

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setBuiltInZoomControls(true);
		// The fragment expects to be opened with a Bundle holding both keys, as AboutFragment
		// does. A key that is absent leaves url or title null.
		url = getArguments().getString("webUrl");
		title = getArguments().getString("webTitle");
	}

	View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				// Example: after following two links inside the page, the first two taps go back
				// one page each and the third tap leaves the fragment.
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					FragmentSwitcher.getInstance().chgFragment("back");
				}
				break;
			default:
				break;
			}
		}
	};

	private void loadContent() {
		initWebSettings();
		titleView.setText(title);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebPageClient());
		webView.loadUrl(url);
	}

	private class WebPageClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load http and https links itself.
			if (url.startsWith("http:") || url.startsWith("https:")) {
				return false;
			}
			// Non-web schemes are handed to other apps
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No installed app handles this scheme; the link is ignored.
			}
			// True tells the WebView not to load the URL itself, whether or not an app was found,
			// so a link such as mailto: never replaces the current page.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			LoadingHelper.dismiss();
		}
	}

	@Override
	public void onShow() {
		super.onShow();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public String getRealName() {
		return "WebShow";
	}
}

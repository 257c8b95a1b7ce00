/*
 * Shows a web page inside this fragment's WebView. The URL is built from the server string
 * resource and the current user's id. Link taps load in the same WebView, and the back controls
 * step back through the WebView's history. Only when that history is empty do they ask
 * FragmentSwitcher to leave. The view tree and the loaded page are kept in rootView, so coming
 * back to the fragment reuses them. The host global map's "iswitchtime" entry is set to 1000 each
 * time the view is handed out, and to 3 on each link the WebView intercepts.
 */
package com.renbenix.plugin.substitute.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.obtenix.R;

import java.util.ArrayList;
import java.util.List;

public class HealthDataFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private ImageView ivBack;
    private ImageView ivAddOrder;
    private ImageView ivOnlineService;
    private WebView webView;
    private TextView tvTitle;
    TextView tvBack;

    /**
     * Starts with the first URL and gets every intercepted link appended; the back buttons use the
     * WebView's own history, not this list.
     */
    private List<String> urlHistory = new ArrayList<>();

    String healthUrl = "";

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_jksj_h5, container, false);
            ivBack = (ImageView) rootView.findViewById(R.id.iv_back);
            tvBack = (TextView) V.f(rootView, R.id.tv_back);
            // Does the same as the iv_back case in onClick: first the WebView history, then the
            // fragment back stack.
            tvBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        FragmentSwitcher.getInstance().chgFragment("back");
                    }
                }
            });
            ivOnlineService = (ImageView) rootView.findViewById(R.id.iv_service_online);
            webView = (WebView) rootView.findViewById(R.id.webview_shop);
            tvTitle = (TextView) rootView.findViewById(R.id.tv_shop_title);
            ivAddOrder = (ImageView) V.f(rootView, R.id.iv_add_order);
            ivOnlineService.setVisibility(View.GONE);
            ivAddOrder.setVisibility(View.GONE);
            ivBack.setOnClickListener(this);
            ivAddOrder.setOnClickListener(this);
            ivOnlineService.setOnClickListener(this);
            initWebView();
            tvTitle.setText(StringResolver.getString(R.string.jksj));
            // For example, a user id of 42 gives MAIN_SERVER + "/web/frontH5/42/health_data". This
            // needs get_me() to return a user, and getOwner() to be set before the first initView.
            healthUrl= getOwner().getResources().getString(R.string.MAIN_SERVER)  + "/web/frontH5/" + HostInterfaceManager.getHostApplicationItf().get_me().getId() + "/health_data";
            urlHistory.add(healthUrl);
            webView.loadUrl(healthUrl);
        }
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iswitchtime", 1000);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    FragmentSwitcher.getInstance().chgFragment("back");
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void initWebView() {
            webView.setFocusable(true);
            webView.requestFocus();
            WebSettings webseting = webView.getSettings();
            webseting.setUseWideViewPort(true);
            webseting.setJavaScriptCanOpenWindowsAutomatically(true);
            webseting.setAllowFileAccess(true);
            webseting.setDefaultTextEncodingName("UTF-8");
            webseting.setLoadWithOverviewMode(true);
            webseting.setUseWideViewPort(true);
            webseting.setJavaScriptEnabled(true);
            webseting.setLoadWithOverviewMode(true);

            // Returning true after calling loadUrl keeps every link inside this WebView instead of
            // handing it to another app. Each URL is also recorded and "iswitchtime" is set to 3.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iswitchtime", 3);
                    urlHistory.add(url);
                    view.loadUrl(url);
                    return true;
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }
            });

        // Stops parent views from intercepting touches so they don't take the WebView's scroll
        // gestures. Returning false still lets the WebView handle the event itself.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WebView webView = (WebView) v;
                webView.requestDisallowInterceptTouchEvent(true);//禁止父视图拦截触摸事件
                return false;
            }
        });
        // The page title is only logged; tvTitle keeps the fixed string set in initView.
        WebChromeClient wvcc = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.e("sub","title=="+title);
            }
        };
        webView.setWebChromeClient(wvcc);
    }

    @Override
    public String getRealName() {
        return "SubJKSJH5";
    }
}

/*
 * Shows a friend's map location page in a WebView and keeps every link inside that WebView.
 * initView builds the views and loads the page only once, then returns the same root on later
 * calls, so the page and its history survive. The back arrow and the title text both step back
 * through the WebView history, and switch fragments only when no history is left. It also writes
 * "iswitchtime" into the host's global map: 1000 on each initView and 3 on each link followed.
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

public class WebMapFragment extends BaseFragment implements View.OnClickListener {
    /**
     * webview 浏览器
     */
    private WebView webView;
    private View rootView;
    private ImageView backButton;
    private TextView shopTitle;

    private ImageView serviceOnlineButton;
    private ImageView addOrderButton;
    /**
     * Collects the first URL and every URL followed through shouldOverrideUrlLoading. Back
     * navigation uses the WebView's own history, not this list.
     */
    private List<String> history = new ArrayList<>();
    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Only the first call builds the views and loads the page; later calls return the cached
        // root unchanged.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.fragment_jksj_h5, container, false);

            backButton = (ImageView) rootView.findViewById(R.id.iv_back);
            titleText = (TextView) V.f(rootView,R.id.tv_back);
            // Behaves the same as the back arrow in onClick.
            titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        FragmentSwitcher.getInstance().chgFragment("back");
                    }
                }
            });
            serviceOnlineButton = (ImageView) rootView.findViewById(R.id.iv_service_online);

            webView = (WebView) rootView.findViewById(R.id.webview_shop);

            shopTitle = (TextView) rootView.findViewById(R.id.tv_shop_title);
            addOrderButton = (ImageView) V.f(rootView,R.id.iv_add_order);
            // Both extra buttons are hidden, and onClick has no case for their ids.
            serviceOnlineButton.setVisibility(View.GONE);
            addOrderButton.setVisibility(View.GONE);
            backButton.setOnClickListener(this);
            addOrderButton.setOnClickListener(this);
            serviceOnlineButton.setOnClickListener(this);

            setupWebView();

            shopTitle.setText(StringResolver.getString(R.string.dtdw));

            // Built from the MAIN_SERVER resource, the signed-in user's id from the host and the
            // "fId" argument. A missing "fId" puts the text "null" into the query.
            url = getOwner().getResources().getString(R.string.MAIN_SERVER) + "/web/frontH5/" + HostInterfaceManager.getHostApplicationItf().get_me().getId() + "/entry/watch/map_location?friend_id=" + getArguments().getString("fId");
            Log.e("sub","dtdw="+url);
            history.add(url);
            webView.loadUrl(url);
        }

        // Set outside the null check, so it is written on every initView, including when the
        // cached view is returned.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iswitchtime", 1000);
        return rootView;
    }

    String url = "";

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

    /**
     * 设置 webview    模板
     */
    private void setupWebView() {
        //设置可获取焦点
        webView.setFocusable(true);
        webView.requestFocus();
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);//设置webview推荐使用的窗口。使用html的viewport标签或者使用wideviewport特性，窗口将是缩放的，默认false
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//是否允许通过js打开新的窗口，默认为false.用js window.open()
        webSettings.setAllowFileAccess(true);//是否允许访问本地文件，默认值true
        webSettings.setDefaultTextEncodingName("UTF-8");//设置文本编码
        webSettings.setLoadWithOverviewMode(true);//缩小内容以适应屏幕宽度
        webSettings.setUseWideViewPort(true);
        //让JavaScript可用
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String shouldOverrideUrl) {
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iswitchtime", 3);
                history.add(shouldOverrideUrl);
                view.loadUrl(shouldOverrideUrl);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });


        // Returning false lets the WebView still handle the touch, while the disallow request
        // stops scrolling parents from taking over the gesture.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 请求所有父控件及  本身不要拦截此事件
                WebView webView = (WebView) v;
                webView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });


        WebChromeClient wvcc = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.e("sub", "title==" + title);
            }
        };

        webView.setWebChromeClient(wvcc);
    }

    @Override
    public String getRealName() {
        return "SubJKSJH5";
    }
    /**
     * Assigned from tv_back in initView and used there as a second back control.
     */
    TextView titleText;
}

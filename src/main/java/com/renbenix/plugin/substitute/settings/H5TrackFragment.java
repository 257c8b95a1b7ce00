/*
 * Hosts a WebView that loads a trajectory map page from the server configured as MAIN_SERVER, for
 * the current user and for the friend id passed in the arguments. The view hierarchy is built and
 * the page loaded only once, then reused from rootView. Both back controls first step back through
 * the WebView's own history and leave the fragment only when there is none. setupWebView enables
 * JavaScript and keeps every link inside the same WebView. Along the way it writes "iswitchtime"
 * into the host's global map: 1000 on each initView call and 3 whenever a link is followed.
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

import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.obtenix.R;

import java.util.ArrayList;
import java.util.List;

public class H5TrackFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    private ImageView backButton;
    TextView backText;

    private ImageView onlineButton;//右边客服按钮



    private TextView titleText;//标题文字

    private WebView webView;


    private ImageView addOrderButton;

    /**
     * Receives the entry URL and then each URL followed inside the WebView.
     */
    private List<String> history = new ArrayList<>();


    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached rootView is returned as is, so the loaded page and its navigation history
        // survive the view being re-created.
        if (null == rootView) {


            rootView = inflater.inflate(R.layout.fragment_jksj_h5, container, false);
            backButton = (ImageView) rootView.findViewById(R.id.iv_back);
            backText = V.f(rootView, R.id.tv_back);
            backText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Back steps back through web history first and only leaves the fragment once
                    // there is nothing left to go back to.
                    if( webView.canGoBack() ) {
                        webView.goBack();
                        return ;
                    }
                    FragmentSwitcher.getInstance().chgFragment("back");
                }
            });
            onlineButton = (ImageView) rootView.findViewById(R.id.iv_service_online);
            webView = (WebView) rootView.findViewById(R.id.webview_shop);
            titleText = (TextView) rootView.findViewById(R.id.tv_shop_title);

            addOrderButton = V.f(rootView, R.id.iv_add_order);
            // The online-service and add-order buttons are hidden, although they still carry this
            // fragment's click listener.
            onlineButton.setVisibility(View.GONE);
            addOrderButton.setVisibility(View.GONE);
            backButton.setOnClickListener(this);
            addOrderButton.setOnClickListener(this);
            onlineButton.setOnClickListener(this);

            setupWebView();
            titleText.setText(StringResolver.getString(R.string.hdgj));
            String baseUrl = getOwner().getResources().getString(R.string.MAIN_SERVER);
            String wrapper = "/web/frontH5/";
            // For example, with user id 42 and fId "7", the result is MAIN_SERVER +
            // "/web/frontH5/42/entry/watch/map_trajectory?friend_id=7". If "fId" is missing,
            // string concatenation appends "null", and getArguments must not return null.
            url = baseUrl + wrapper + HostInterfaceManager.getHostApplicationItf().get_me().getId() + "/entry/watch/map_trajectory";
            String fid = getArguments().getString("fId");
            url = url + "?friend_id=" +fid;
            history.add(url);
            webView.loadUrl(url);
        }

        // Runs on every initView, including when the cached view is reused, so it resets the value
        // after the 3 written on link navigation.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iswitchtime",1000);

        return rootView;
    }

    //返回监听
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                if( webView.canGoBack() ){
                    webView.goBack();
                    return ;
                }
                FragmentSwitcher.getInstance().chgFragment("back");
                break;

            default:
                break;
        }
    }


    /**
     * Holds the entry URL built in initView; the url parameter of shouldOverrideUrlLoading shadows
     * it.
     */
    String url = "";

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void setupWebView() {
        //触屏获取焦点
        webView.setFocusable(true);
        // Taking focus here lets the page receive key and touch focus as soon as it loads.
        webView.requestFocus();
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);

        settings.setJavaScriptCanOpenWindowsAutomatically(true);


        settings.setAllowFileAccess(true);
        //内容自适应屏幕大小
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        settings.setJavaScriptEnabled(true);

        settings.setLoadWithOverviewMode(true);


        //跳转新页面
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Each followed link stores 3 under "iswitchtime", replacing the 1000 set in
                // initView.
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iswitchtime",3);

                history.add(url);

                view.loadUrl(url);
                // Loading the URL and returning true keeps navigation inside this WebView, so
                // canGoBack later reflects these pages.
                return true;


            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);


            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WebView webView = (WebView) v;
                // Stops parent views from intercepting the touch stream, so gestures reach the
                // page; returning false still lets the WebView handle the event itself.
                webView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        WebChromeClient webChromeClient = new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page title is only logged; titleText keeps the fixed string set in initView.
                Log.e("sub","title=="+title);
            }
        };

        webView.setWebChromeClient(webChromeClient);
    }

    @Override
    public String getRealName() {
        return "SubJKSJH5";
    }
}

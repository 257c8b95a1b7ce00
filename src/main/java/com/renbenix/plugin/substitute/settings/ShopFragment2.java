/*
 * Shows a web page inside a fragment, taking its start address and title from the host
 * application's shared global map and falling back to a string resource for the title. Back taps
 * walk the WebView's own history first, and only when none is left do they ask the fragment
 * switcher to go back. The page-finished callback records the last loaded address. The
 * online-service button later parses that address for a product id, stores the id in the global
 * map and calls the customer-service helper. The view is built once and reused, and every call to
 * initView writes a switch time into the global map.
 */
package com.renbenix.plugin.substitute.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.obtenix.R;

import java.util.ArrayList;
import java.util.List;

public class ShopFragment2 extends BaseFragment implements View.OnClickListener {
    private WebView webView;
    private ImageView backButton;
    private ImageView onlineServiceButton;
    private View rootView;
    private List<String> urlHistory=new ArrayList<>();
    String h5Url="";
    private TextView titleView;
    private String defaultText="";
    private LinearLayout buttonLayout;
    private ImageView addOrderButton;
    /**
     * Set by onPageFinished and empty until the first page finishes, in which case the service
     * button stores an empty product id.
     */
    private String currentUrl="";
    @Override
    protected View initView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The inflated view is kept in rootView, so later calls skip the lookups, listener setup
        // and loading, and reuse the same WebView with its current page.
        if (rootView==null){
            rootView = inflater.inflate(R.layout.fragment_contact_shop, viewGroup, false);
            backButton = rootView.findViewById(R.id.iv_back);
            TextView tv_back= V.f(rootView,R.id.tv_back);
            tv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(webView.canGoBack()){
                        webView.goBack();
                    }else{
                        FragmentSwitcher.getInstance().chgFragment("back");
                    }
                }
            });
            onlineServiceButton=rootView.findViewById(R.id.iv_service_online);
            webView= rootView.findViewById(R.id.webview_shop);
            titleView=rootView.findViewById(R.id.tv_shop_title);
            buttonLayout=V.f(rootView,R.id.btn_layout);
            addOrderButton=V.f(rootView,R.id.iv_add_order);
            backButton.setOnClickListener(this);
            addOrderButton.setOnClickListener(this);
            onlineServiceButton.setOnClickListener(this);
            setupWebView();
            // A missing entry leaves h5Url empty, so no page is loaded and nothing is added to the
            // history list.
            Object url=HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("h5url");
            if(url!=null){
                h5Url=(String)url;
            }
            if(!h5Url.equals("")){
                urlHistory.add(h5Url);
                webView.loadUrl(h5Url);
            }
            Object title=HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("h5urltitle");
            if(title!=null){
                titleView.setText((String)title);
            }else{
                titleView.setText(StringResolver.getString(R.string.multimedia_message));
            }
            // The button row, which holds the add-order button, starts hidden.
            buttonLayout.setVisibility(View.GONE);
        }
        // This runs on every call, not only the first, so it replaces the value 3 that link
        // navigation stores.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iswitchtime",1000);
        return rootView;
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                if(webView.canGoBack()){
                    webView.goBack();
                }else{
                    FragmentSwitcher.getInstance().chgFragment("back");
                }
                break;
            case R.id.iv_service_online:
                // Bit 0 of the current user's option value decides the outcome: when it is set,
                // only a toast appears, and no id is stored and the helper is not called.
                if((HostInterfaceManager.getHostApplicationItf().get_me().getOption()&1)==1){
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.no_service));
                }else{
                    Log.e("sub", "curUrl=" + currentUrl);
                    String curId="";
                    if(!currentUrl.equals("")){
                        // only product pages carry an id between "product/" and ".html"
                        int idStart=currentUrl.indexOf("product/");
                        int idEnd=currentUrl.indexOf(".html");
                        // Example: for ".../product/123.html", idStart points at "product/" and
                        // idEnd at ".html", so curId becomes "123". An address without "product/",
                        // or one whose first ".html" comes before the id, leaves curId empty.
                        if(idStart>=0&&idEnd>=idStart+"product/".length()){
                            curId=currentUrl.substring(idStart+"product/".length(), idEnd);
                        }
                    }
                    Log.e("sub", "curId=" +curId );
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("productId",curId);
                    CommonUtils.callKefu();
                }                break;
            case R.id.iv_add_order:
                // Runs the page's own addOrder function through a javascript: url, so the loaded
                // page must define that function.
                webView.loadUrl("javascript:addOrder()");
                break;
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    private void setupWebView() {
        webView.setFocusable(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        //支持多窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置编码格式
        webSettings.setAllowFileAccess(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setLoadWithOverviewMode(true);
        //支持内容重新布局
        webSettings.setUseWideViewPort(true);
        //支持JavaScript
        webSettings.setJavaScriptEnabled(true);
        //缩放至屏幕的大小
        webSettings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each link the page follows is loaded in this same WebView, and returning true
                // after loadUrl stops the system from handling it elsewhere. The link is also
                // recorded and the switch time set to 3.
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iswitchtime",3);
                Log.e("sub", "url=" + url);
                urlHistory.add(url);
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Keeps the address of the most recent finished load for the service button to
                // parse.
                currentUrl=url;
                super.onPageFinished(view, url);
            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ((WebView)view).requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }
    @Override
    public String getRealName() {
        return "SubShop";
    }
}

/*
 * Shows a store web page in a WebView and adds its own back, order and customer-service controls
 * on top. initView builds the view once, configures the WebView, appends the service provider
 * flag, account and password to the store_url string as query parameters, and loads the result as
 * the first history entry. The WebViewClient pushes every followed link onto urlHistory and
 * records currentUrl, and the chrome client tracks page titles. The back text, the back icon and
 * the JavaScript key bridge all share the same history-popping logic. Detail pages, marked by
 * "is_detail=true" in the URL, show the button bar.
 */
package com.renbenix.plugin.substitute.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.QMCoreApi;

import java.util.ArrayList;
import java.util.List;

public class SubShopFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    TextView backText;
    private ImageView backIcon;
    private WebView webView;
    private ImageView onlineIcon;
    private TextView titleText;
    private LinearLayout buttonLayout;
    private ImageView addOrderIcon;
    /**
     * Visited URLs, oldest first, starting with the built store URL. Back removes the last entry
     * and reloads the new last one.
     */
    private List<String> urlHistory = new ArrayList<>();
    /**
     * initView replaces this with the store_url string plus query parameters before anything loads
     * it.
     */
    String shopUrl = "http://shop.example:28057/shop/catalog/first.html";
    /**
     * Title of the first page that reports one. Whenever the shown title equals it, back leaves
     * the fragment instead of walking urlHistory.
     */
    private String firstTitle = "";
    /**
     * Updated in onPageFinished. The service button and the key bridge read it to detect detail
     * pages and extract the product id.
     */
    private String currentUrl = "";

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView is kept in a field and built only when null, so a reused fragment keeps its
        // page, history and titles, and only the visibility rules below run again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_contact_shop, container, false);
            backIcon = (ImageView) rootView.findViewById(R.id.iv_back);
            backText = (TextView) V.f(rootView, R.id.tv_back);
            backText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With at least two entries and a title different from firstTitle, the last
                    // URL is dropped and the one before it is loaded. For example, [store, A, B]
                    // becomes [store, A] and A loads. Otherwise the fragment goes back.
                    if (urlHistory.size() >= 2) {
                        if (firstTitle.equals(titleText.getText().toString())) {
                            FragmentSwitcher.getInstance().chgFragment("back");
                        } else {
                            urlHistory.remove(urlHistory.size() - 1);
                            String url = urlHistory.get(urlHistory.size() - 1);
                            Log.e("sub", "back=" + url);
                            webView.loadUrl(url);
                        }
                    } else {
                        FragmentSwitcher.getInstance().chgFragment("back");
                    }
                }
            });
            onlineIcon = (ImageView) rootView.findViewById(R.id.iv_service_online);
            webView = (WebView) rootView.findViewById(R.id.webview_shop);
            titleText = (TextView) rootView.findViewById(R.id.tv_shop_title);
            buttonLayout = (LinearLayout) V.f(rootView, R.id.btn_layout);
            addOrderIcon = (ImageView) V.f(rootView, R.id.iv_add_order);
            // The customer-service icon appears only in the "obtenix.device" start mode.
            if (PluginCommon.start_mode.equals("obtenix.device")) {
                onlineIcon.setVisibility(View.VISIBLE);
            } else {
                onlineIcon.setVisibility(View.GONE);
            }

            backIcon.setOnClickListener(this);
            addOrderIcon.setOnClickListener(this);
            onlineIcon.setOnClickListener(this);

            setupWebView();
            shopUrl = StringResolver.getString(R.string.store_url);
            // Query order is service_provider_flag, account, then the password Base64-encoded from
            // its bytes. The log line below cuts at the first "?e.service_provider_flag=", which
            // this concatenation always contains.
            shopUrl = shopUrl + "?e.service_provider_flag=" + HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag()
                    + "&e.account=" + PreferenceUtil.getInstance().getIdentity() + "&e.password=" + CommonUtils.base64Encode(PreferenceUtil.getInstance().getPassword().getBytes());
            // Only the part before the credentials is logged
            Log.e("sub", "url=" + shopUrl.substring(0, shopUrl.indexOf("?e.service_provider_flag=")));

            // Seeded before loading, because every back path checks urlHistory's size.
            urlHistory.add(shopUrl);
            webView.loadUrl(shopUrl);
        }
        // Runs on every initView, not only the first. On tvdev builds in device mode it hides the
        // touch back and order controls and switches the icons to TV drawables.
        if (PluginCommon.start_mode.equals("obtenix.device") && CommonUtils.judgeFunction("tvdev")) {
            backIcon.setVisibility(View.GONE);
            backText.setVisibility(View.GONE);
            addOrderIcon.setVisibility(View.GONE);
            onlineIcon.setImageResource(R.drawable.tv_service_on_line);
            addOrderIcon.setImageResource(R.drawable.tv_addorderpic);
        }
        // Sets "iswitchtime" to 1000 on each initView; shouldOverrideUrlLoading changes it to 3
        // when a link is followed.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iswitchtime", 1000);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                if (urlHistory.size() >= 2) {
                    if (firstTitle.equals(titleText.getText().toString())) {
                        FragmentSwitcher.getInstance().chgFragment("back");
                    } else {
                        // Same pop as the back text, but skipNextLoad is also cleared before the
                        // reload.
                        urlHistory.remove(urlHistory.size() - 1);
                        String url = urlHistory.get(urlHistory.size() - 1);
                        HostInterfaceManager.getHostApplicationItf().addlog("back=" + url);
                        skipNextLoad = false;
                        webView.loadUrl(url);
                    }
                } else {
                    FragmentSwitcher.getInstance().chgFragment("back");
                }
                break;
            case R.id.iv_add_order:
                webView.loadUrl("javascript:addOrder()");
                break;
            case R.id.iv_service_online:
                // When bit 0 of get_me().getOption() is set, only the no_service toast is shown
                // and CommonUtils.callKefu is not called.
                if ((HostInterfaceManager.getHostApplicationItf().get_me().getOption() & 1) == 1) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.no_service));
                } else {
                    Log.e("sub", "curUrl=" + currentUrl);
                    String curId = "";
                    // The product id is the text between "product/" and the next ".html"; for
                    // example, ".../product/123.html?is_detail=true" gives "123". If either marker
                    // is missing, idEnd is -1 and an empty id is stored under "productId".
                    int idStart = currentUrl.indexOf("product/");
                    int idEnd = idStart < 0 ? -1 : currentUrl.indexOf(".html", idStart + "product/".length());
                    if (idEnd >= 0) curId = currentUrl.substring(idStart + "product/".length(), idEnd);
                    Log.e("sub", "curId=" + curId);
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("productId", curId);
                    CommonUtils.callKefu();
                }
                break;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void setupWebView() {
        webView.setFocusable(true);
        webView.requestFocus();
        // JavaScript is enabled because the order button and key 50 call addOrder() through
        // javascript: URLs, and page scripts reach the shareKeyDown bridge.
        WebSettings setting = webView.getSettings();
        setting.setUseWideViewPort(true);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        setting.setAllowFileAccess(true);
                setting.setDefaultTextEncodingName("UTF-8");
        setting.setLoadWithOverviewMode(true);
        setting.setUseWideViewPort(true);
        setting.setJavaScriptEnabled(true);
        setting.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each followed link sets "iswitchtime" to 3 and, unless skipNextLoad is set,
                // pushes the URL onto urlHistory. This view then loads the URL itself and returns
                // true, so WebView does not load it a second time.
                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iswitchtime", 3);
                if (skipNextLoad) {
                    skipNextLoad = false;
                } else {
                    Log.e("sub", "url=" + url);
                    urlHistory.add(url);
                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // currentUrl always reflects the last finished page. The button bar is shown only
                // on detail pages, and the order icon stays hidden there on tvdev device builds.
                currentUrl = url;
                if (url.contains("is_detail=true")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    if (PluginCommon.start_mode.equals("obtenix.device") && CommonUtils.judgeFunction("tvdev")) {
                        addOrderIcon.setVisibility(View.GONE);
                    }
                } else {
                    buttonLayout.setVisibility(View.GONE);
                }
                super.onPageFinished(view, url);
            }
        });
        // Keep parent views from intercepting the WebView's touch events
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((WebView) v).requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        //获取网页title
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                //在这里可以获取到网页的标题，我们将它设置到页面Title上。
                Log.e("sub", "title==" + title);
                // firstTitle is set from the first title received and does not change after that.
                if (firstTitle.equals("")) {
                    firstTitle = title;
                }
                titleText.setText(title);
            }
        };
        webView.setWebChromeClient(webChromeClient);
        // Page scripts reach JsKeyBridge as shareKeyDown. Its methods are called off the UI
        // thread, which is why jsMethod posts its work to the UI thread.
        webView.addJavascriptInterface(new JsKeyBridge(), "shareKeyDown");
    }

    /**
     * When true, the next URL passed to shouldOverrideUrlLoading is not recorded and the flag
     * resets. The back icon and key 48 set it to false before reloading.
     */
    boolean skipNextLoad = false;

    @Override
    public String getRealName() {
        return "SubShop";
    }

    /**
     * Lets page scripts forward key codes. Code 48 goes back through urlHistory, 49 calls customer
     * service on detail pages, and 50 runs addOrder() on detail pages. While a call is active, 48
     * and 49 end all calls instead.
     */
    private class JsKeyBridge {
        @JavascriptInterface
        public void jsMethod(int keyCode, String msg) {

            getOwner().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HostInterfaceManager.getHostApplicationItf().addlog("keyCode=" + keyCode);
                    switch (keyCode) {
                        case 48:
                            // While the switcher's currentTag is "call_in" or "call_out", this key
                            // calls QMCoreApi.byeAll instead of navigating.
                            if (FragmentSwitcher.getInstance().currentTag != null && (FragmentSwitcher.getInstance().currentTag.equals("call_in") || FragmentSwitcher.getInstance().currentTag.equals("call_out"))) {
                                //结束通话
                                QMCoreApi.byeAll();
                            } else {
                                HostInterfaceManager.getHostApplicationItf().addlog("urls.size()=" + urlHistory.size());
                                if (urlHistory.size() >= 2) {
                                    if (firstTitle.equals(titleText.getText().toString())) {
                                        FragmentSwitcher.getInstance().chgFragment("back");
                                    } else {
                                        urlHistory.remove(urlHistory.size() - 1);
                                        String url = urlHistory.get(urlHistory.size() - 1);
                                        HostInterfaceManager.getHostApplicationItf().addlog("back=" + url);
                                        skipNextLoad = false;
                                        webView.loadUrl(url);
                                    }
                                } else {
                                    FragmentSwitcher.getInstance().chgFragment("back");
                                }
                            }
                            break;
                        case 49:
                            if (FragmentSwitcher.getInstance().currentTag != null && (FragmentSwitcher.getInstance().currentTag.equals("call_in") || FragmentSwitcher.getInstance().currentTag.equals("call_out"))) {
                                //结束通话
                                QMCoreApi.byeAll();
                            } else {
                                // Acts only on detail pages, unlike the service icon, which
                                // extracts an id from whatever page is current.
                                if (currentUrl.contains("is_detail=true")) {
                                    if ((HostInterfaceManager.getHostApplicationItf().get_me().getOption() & 1) == 1) {
                                        HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.no_service));
                                    } else {
                                        Log.e("sub", "curUrl=" + currentUrl);
                                        String curId = "";
                                        int idStart = currentUrl.indexOf("product/");
                                        int idEnd = idStart < 0 ? -1 : currentUrl.indexOf(".html", idStart + "product/".length());
                                        if (idEnd >= 0) curId = currentUrl.substring(idStart + "product/".length(), idEnd);
                                        Log.e("sub", "curId=" + curId);
                                        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("productId", curId);
                                        CommonUtils.callKefu();
                                    }
                                }
                            }
                            break;
                        case 50:
                            if (currentUrl.contains("is_detail=true")) {
                                webView.loadUrl("javascript:addOrder()");
                            }
                            break;
                    }
                }
            });
        }
    }
}

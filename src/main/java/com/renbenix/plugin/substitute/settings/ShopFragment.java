/*
 * Shows the shop's entry page in a WebView and hands deeper browsing to ShopDetailFragment.
 * initView builds the view once, and each onShow calls loadShop, which clears urlHistory and loads
 * the store URL with the provider flag, account and encoded password as query parameters. The
 * first link followed from that page loads in place and is pushed onto urlHistory, and any later
 * link opens ShopDetailFragment with that link as its "shopurl" argument. The back controls pop
 * urlHistory, onPageFinished tracks currentUrl for the product id, and onReceivedTitle sets the
 * title that back handling compares with homeTitle.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

import java.util.ArrayList;
import java.util.List;

public class ShopFragment extends BaseFragment implements View.OnClickListener
{
    private View rootView;
    private WebView webView;
    private ImageView backButton;
    private TextView backTextView;
    private ImageView serviceOnlineButton;
    /**
     * Stack of URLs, reset to the store URL on every onShow. It holds at most two entries, because
     * only the first followed link is loaded in this fragment.
     */
    private List<String> urlHistory = new ArrayList<>();
    /**
     * loadShop overwrites this with the store URL plus query parameters before any load, so this
     * initial value is never loaded.
     */
    String shopUrl = "http://shop.example:28057/shop/catalog/first.html";
    private TextView titleView;

    private LinearLayout buttonLayout;
    private ImageView addOrderButton;


    /**
     * Set from the first title ever received and not reset by loadShop, so it stays the entry
     * page's title across repeated shows.
     */
    private String homeTitle = "";
    private String currentUrl = "";

    @Override
    protected View initView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
    {
        // The view and WebView setup happen only once; later calls return the same rootView, and
        // loading is left to onShow.
        if (rootView == null)
        {
            rootView = layoutInflater.inflate(R.layout.fragment_contact_shop2, viewGroup, false);
            backButton = (ImageView) rootView.findViewById(R.id.iv_back);
            backTextView = (TextView)V.f(rootView,R.id.tv_back);
            backTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (urlHistory.size() >= 2)
                    {
                        String title = titleView.getText().toString();
                        if (homeTitle.equals(title)) FragmentSwitcher.getInstance().chgFragment("back");
                        else
                        {
                            urlHistory.remove(urlHistory.size() - 1);
                            String url = urlHistory.get(urlHistory.size() - 1);
                            Log.e("sub", "back=" + url);
                            webView.loadUrl(url);
                        }
                    }
                    else
                    {
                        FragmentSwitcher.getInstance().chgFragment("back");
                    }
                }
            });
            serviceOnlineButton = (ImageView) rootView.findViewById(R.id.iv_service_online);
            webView = (WebView) rootView.findViewById(R.id.webview_shop);
            titleView = (TextView) rootView.findViewById(R.id.tv_shop_title);

            buttonLayout = (LinearLayout) V.f(rootView, R.id.btn_layout);
            addOrderButton = (ImageView) V.f(rootView, R.id.iv_add_order);

            if (PluginCommon.start_mode.equals("obtenix.device")) serviceOnlineButton.setVisibility(View.VISIBLE);
            else serviceOnlineButton.setVisibility(View.GONE);

            backButton.setOnClickListener(this);
            addOrderButton.setOnClickListener(this);
            serviceOnlineButton.setOnClickListener(this);

            initWebView();
        }
        // Runs on every initView call and sets "iswitchtime" to 1000 in the host's global map;
        // following the first link sets it to 3.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iswitchtime",1000);
        return rootView;
    }

    /**
     * Reloads the shop every time the fragment is shown, so the page and its history restart from
     * the store URL even when the view is reused; loadShop needs the webView that initView
     * creates.
     */
    @Override
    public void onShow()
    {
        super.onShow();

        loadShop();
    }


    public void loadShop()
    {
        urlHistory.clear();
        shopUrl = StringResolver.getString(R.string.store_url);
        // The query carries the provider flag as text, the stored identity as the account, and the
        // stored password as Base64 of its bytes in the platform default charset.
        String flag = String.valueOf(HostInterfaceManager.getHostApplicationItf().get_me().getService_provider_flag());
        String deviceCode = PreferenceUtil.getInstance().getIdentity();
        String password = PreferenceUtil.getInstance().getPassword();
        password = CommonUtils.base64Encode(password.getBytes());
        // Values are appended without URL encoding. For example, flag 2 yields
        // "?e.service_provider_flag=2&e.account=..." followed by "&e.password=" and the encoded
        // text, and that last marker is always present for the log cut below.
        shopUrl = shopUrl + "?e.service_provider_flag=" + flag + "&e.account=" + deviceCode + "&e.password=" + password;
        // the password parameter is left out of the log
        Log.e("sub","url="+shopUrl.substring(0, shopUrl.indexOf("&e.password=")));
        // urlHistory now holds only the full store URL, so the first followed link makes it two
        // entries through the in-place branch.
        urlHistory.add(shopUrl);
        webView.loadUrl(shopUrl);
    }


    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {
            case R.id.iv_back:

                // The image back button only steps back from the in-place page to the store page.
                // It never leaves the fragment, and it does nothing on the home title or with one
                // entry.
                if (urlHistory.size() >= 2)
                {
                    String title = titleView.getText().toString();
                    if (!homeTitle.equals(title))
                    {
                        urlHistory.remove(urlHistory.size() - 1);
                        String url = urlHistory.get(urlHistory.size() - 1);
                        Log.e("sub", "back=" + url);
                        webView.loadUrl(url);
                    }

                }

                break;
            case R.id.iv_add_order:
                // Calls the page's addOrder script function, which relies on JavaScript being
                // enabled in initWebView.
                webView.loadUrl("javascript:addOrder()");
                break;
            case R.id.iv_service_online:
                // When bit 1 of the current user's option value is set, a toast refuses the
                // service and nothing is stored.
                if((HostInterfaceManager.getHostApplicationItf().get_me().getOption() & 1) == 1){
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.no_service));
                    return;
                }
                
                Log.e("sub", "curUrl=" + currentUrl);
                String curId = "";
                // idEnd is searched even when "product/" is absent, but the substring is taken
                // only when both markers are found. For example, ".../product/88.html" gives "88";
                // otherwise an empty id is stored.
                int idStart = currentUrl.indexOf("product/");
                int idEnd = currentUrl.indexOf(".html", idStart + "product/".length());
                if (idStart >= 0 && idEnd >= 0) curId = currentUrl.substring(idStart + "product/".length(), idEnd);
                Log.e("sub", "curId=" + curId);

                HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("productId", curId);
                CommonUtils.callKefu();
                break;
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    /**
     * Configures the WebView and installs the clients that decide between loading links in place
     * and opening the detail fragment.
     */
    private void initWebView()
    {
        webView.setFocusable(true);
        WebSettings webSettings = webView.getSettings();

        webSettings.setUseWideViewPort(true);//设置此属性，可任意比例缩放。大视图模式
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);  // 允许访问文件
        webSettings.setDefaultTextEncodingName("UTF-8");//设置编码格式
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // the first link opens in place, deeper links open in a detail fragment
                if (urlHistory.size() == 1)
                {
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iswitchtime",3);
                    Log.e("sub", "url=" + url);
                    urlHistory.add(url);
                    view.loadUrl(url);
                }
                else
                {
                    // Deeper links leave this page as it is and open ShopDetailFragment, which
                    // loads the URL from the "shopurl" argument and keeps its own history.
                    Bundle bundle = new Bundle();
                    bundle.putString("shopurl",url);
                    FragmentSwitcher.getInstance().chgFragment(ShopDetailFragment.class.getName(),bundle);
                }
                // Returns true in both branches, so the WebView never loads a link by itself.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                currentUrl = url;

                // The add-order and service bar is visible only for URLs containing
                // is_detail=true.
                if (url.contains("is_detail=true")) buttonLayout.setVisibility(View.VISIBLE);
                else buttonLayout.setVisibility(View.GONE);

                super.onPageFinished(view, url);
            }
        });
        // Disallowing parent interception keeps scroll gestures in the WebView, and returning
        // false leaves the touch to the WebView.
        webView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                ((WebView) v).requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        WebChromeClient client = new WebChromeClient()
        {

            @Override
            public void onReceivedTitle(WebView webView, String title)
            {
                super.onReceivedTitle(webView, title);
                Log.e("sub", "title==" + title);
                // Only the first title is kept as homeTitle; every title still updates the title
                // bar.
                if (homeTitle.equals("")) homeTitle = title;
                titleView.setText(title);
            }
        };
        webView.setWebChromeClient(client);
    }

    @Override
    public String getRealName()
    {
        // Reports the same name as ShopDetailFragment.
        return "SubShop2";
    }
}

/*
 * Shows a refund or complaint web form for one order in a WebView. initView builds the view only
 * once, kept in rootView, and picks the title and URL from the "type" and "orderId" arguments
 * before loading the page. Both back controls step back through the WebView's history and leave
 * the fragment only when there is none left. Link clicks are loaded inside the same WebView and
 * recorded in visitedUrls. Page file inputs go through onShowFileChooser, whose pending callback
 * onActivityResult completes.
 */
package com.renbenix.plugin.substitute.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.obtenix.R;

import java.util.ArrayList;
import java.util.List;

public class OrderH5Fragment extends BaseFragment implements
        View.OnClickListener {
    /**
     * Cached so that later initView calls reuse the already loaded page instead of inflating and
     * loading again.
     */
    private View rootView;
    TextView backText;
    private WebView webView;
    private ImageView backImage;
    private ImageView onlineImage;

    private TextView titleText;
    private ImageView addOrderImage;
    private ValueCallback<Uri> imageCallback;

    /**
     * Holds the initial URL plus every link followed through shouldOverrideUrlLoading.
     */
    private List<String> visitedUrls = new ArrayList<>();
    String url = "";

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        // On later calls everything inside is skipped except the "iswitchtime" write below.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_jksj_h5, container,
                    false);
            backImage = (ImageView) rootView.findViewById(R.id.iv_back);
            backText = (TextView) V.f(rootView, R.id.tv_back);
            backText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        FragmentSwitcher.getInstance().chgFragment("back");
                    }
                }
            });
            onlineImage = (ImageView) rootView
                    .findViewById(R.id.iv_service_online);
            webView = (WebView) rootView.findViewById(R.id.webview_shop);
            titleText = (TextView) rootView.findViewById(R.id.tv_shop_title);
            addOrderImage = (ImageView) V.f(rootView, R.id.iv_add_order);
            onlineImage.setVisibility(View.GONE);
            addOrderImage.setVisibility(View.GONE);
            backImage.setOnClickListener(this);
            addOrderImage.setOnClickListener(this);
            onlineImage.setOnClickListener(this);
            setupWebView();
            // The arguments must contain "type", since equals is called on it. "0" selects the
            // refund page; any other value selects the complaint page.
            String type = getArguments().getString("type");
            String orderId = getArguments().getString("orderId");
            if (type.equals("0")) {
                titleText.setText(StringResolver.getString(R.string.tuikuan));
                // URL is MAIN_SERVER + "/web/frontH5/" + my user id + the form path + the order
                // id. For user 42 and order 7 the result ends in
                // "/web/frontH5/42/entry/orderrefund/refundadd?order_id=7".
                url = getOwner().getResources().getString(R.string.MAIN_SERVER)
                        + "/web/frontH5/"
                        + HostInterfaceManager.getHostApplicationItf().get_me()
                        .getId()
                        + "/entry/orderrefund/refundadd?order_id="
                        + orderId;
            } else {
                titleText.setText(StringResolver.getString(R.string.tousu));
                url = getOwner().getResources().getString(R.string.MAIN_SERVER)
                        + "/web/frontH5/"
                        + HostInterfaceManager.getHostApplicationItf().get_me()
                        .getId()
                        + "/entry/ordercomplaint/complaintadd?order_id="
                        + orderId;
            }
            visitedUrls.add(url);

            webView.loadUrl(url);
        }
        // Set to 1000 on every initView call, while each link followed inside the page sets it to
        // 3.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                .put("iswitchtime", 1000);
        return rootView;
    }

    @Override
    public void onClick(View view) {

        // Only iv_back is handled here. The hidden order and online images are registered with
        // this listener but match no branch, so their clicks do nothing.
        if (view.getId() == R.id.iv_back) {
            if (webView.canGoBack()) {

                webView.goBack();
            } else {
                FragmentSwitcher.getInstance().chgFragment("back");
            }

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void setupWebView() {
        webView.setFocusable(true);
        webView.requestFocus();
        //允许JavaScript调用
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //允许加载文件
        webSettings.setAllowFileAccess(true);
        //设置编码格式
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        //点击链接后不使用手机自带的浏览器打开
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                HostInterfaceManager.getHostApplicationItf().getGlobalMap()
                        .put("iswitchtime", 3);
                visitedUrls.add(url);
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

        });
        //阻止父布局拦截触摸事件
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WebView webView = (WebView) v;
                // Stops parent views from intercepting the gesture. Returning false still lets the
                // WebView process the touch itself.
                webView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        final WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.e("sub", "title==" + title);
            }

            //文件选择器
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Only one chooser can be pending. An earlier callback is completed with null
                // first, because WebView opens no new chooser until the previous one is answered.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                }
                fileCallback = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    // Request code 100 matches onActivityResult. If no activity can handle the
                    // intent, the callback is dropped and false tells WebView the chooser was not
                    // shown.
                    startActivityForResult(intent, 100);
                } catch (ActivityNotFoundException e) {
                    fileCallback = null;
                    HostInterfaceManager.getHostApplicationItf().toast("Cannot Open File Chooser");
                    return false;
                }
                return true;
            }

        };
        webView.setWebChromeClient(webChromeClient);

    }

    /**
     * Holds the pending file-chooser callback between onShowFileChooser and onActivityResult.
     */
    public ValueCallback<Uri[]> fileCallback;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 100) {
                if (null == fileCallback) return;
                // parseResult yields the chosen Uris, or null on cancel. The callback is then
                // cleared so the next chooser can start.
                fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                fileCallback = null;
            }
        } else {
            // On older platforms request code 2 delivers a single Uri, or null when cancelled; any
            // other request code shows a failure toast.
            if (requestCode == 2) {
                if (null == imageCallback) return;
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
                        : intent.getData();
                imageCallback.onReceiveValue(result);
                imageCallback = null;
            } else {
                HostInterfaceManager.getHostApplicationItf().toast("Failed to Upload Image");
            }
        }

    }

    @Override
    public String getRealName() {
        return "SubJKSJH5";
    }
}

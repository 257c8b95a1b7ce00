/*
 * Shows one SuggestBean full screen: its title in a TextView and its HTML content in a WebView
 * with JavaScript enabled. The layout is inflated once and cached, so the bundle arguments are
 * read only on the first call. Later calls return the same view. Both the back arrow and the back
 * text ask FragmentSwitcher to go "back", and every call to initView puts "iswitchtime" set to
 * 1000 into the host's global map.
 */
package com.renbenix.wdmj.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.JsonUtils;
import com.renbenix.wdmj.entity.SuggestBean;
import com.renbenix.obtenix.R;

/**
 * 全屏显示建议的 HTML 内容
 */
public class WDH5FulScreenFragment extends BaseFragment implements View.OnClickListener {

    private View _layout;

    private TextView tv_shop_title;
    private WebView webView;
    private ImageView iv_back;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reusing the cached view keeps the WebView's loaded page and the listeners from the first
        // call.
        if (_layout == null) {
            _layout = inflater.inflate(R.layout.fragment_wd_suggest, container, false);
            iv_back = (ImageView) _layout.findViewById(R.id.iv_back);
            ((TextView) V.f(_layout, R.id.tv_back)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentSwitcher.getInstance().chgFragment("back");
                }
            });
            webView= (WebView) _layout.findViewById(R.id.webview_shop);
            tv_shop_title= (TextView) _layout.findViewById(R.id.tv_shop_title);
            iv_back.setOnClickListener(this);
            Bundle bundle=getArguments();
            if(bundle!=null) {
                String  suggestJson ="";
                try {
                     // If the key is missing, the default "1" is passed on to JsonUtils as is.
                     suggestJson = bundle.getString("SuggestBean", "1");
                }catch (Exception e){
                    ThrowableExtension.printStackTrace(e);
                }
                SuggestBean bean = JsonUtils.jsonToBean(suggestJson, SuggestBean.class);
                String special_content = bean.getContent();
                Log.e("sub","special_content="+special_content);
                webView.getSettings().setJavaScriptEnabled(true);//允许执行js

                // A null base URL means the content string is loaded directly as UTF-8 HTML with
                // no page address of its own.
                webView.loadDataWithBaseURL(null, special_content, "text/html", "utf-8", null);
                tv_shop_title.setText(bean.getTitle());
            }
        }

        // Runs on every call, including when the cached layout is returned.
        HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("iswitchtime", 1000);
        return _layout;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            FragmentSwitcher.getInstance().chgFragment("back");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }
    @Override
    public String getRealName() {
        return "WDH5FulScreen";
    }
}

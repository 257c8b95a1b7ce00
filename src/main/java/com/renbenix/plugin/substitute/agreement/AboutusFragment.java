/*
 * Shows an about screen with the host application's icon, name and version, the plugin version, an
 * agreement link and a feedback button, and routes taps to other screens through FragmentSwitcher.
 * initView drives setup: it inflates the layout, takes the host application as appContext, then
 * calls bindViews before fillInfo, because fillInfo writes into the views that bindViews looks up
 * and reads package info from appContext. The back icon and the agreement text share
 * clickListener, which tells them apart by view id. Three taps on a separate click area open
 * IceServerFragment. onKeyDown treats key 0 as back and consumes the BACK key, and passes every
 * key on to the base class except BACK.
 */
package com.renbenix.plugin.substitute.agreement;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.HostMethodUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.obtenix.R;

public class AboutusFragment extends BaseFragment {
    private View rootView;
    private ImageView backView;
    private TextView agreeText;
    private TextView platformVersionText,
            pluginVersionText;
    private TextView platformText,
            pluginText;
    private ImageView logoView;
    private Context appContext;
    private LinearLayout clickArea;

    /**
     * Taps on the click area since the last jump; initView resets it so a recreated view starts
     * from zero, and there is no time limit between taps.
     */
    int clickCount = 0;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_aboutus, container, false);
        // The host application, not the plugin, supplies the context, so fillInfo later reads the
        // host's package name and version.
        appContext = HostInterfaceManager.getHostApplicationItf().getApplication();
        bindViews();
        fillInfo();
        clickArea = (LinearLayout) V.f(rootView, R.id.click_view);
        clickCount = 0;
        clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCount++;
                // Example: taps one and two raise the count to 1 and 2; tap three reaches 3,
                // resets the count to 0 and switches, so a fourth tap starts a new run of three.
                if (clickCount >= 3) {
                    clickCount = 0;
                    FragmentSwitcher.getInstance().chgFragment(IceServerFragment.class.getName());
                }
            }
        });
        return rootView;
    }

    /**
     * Looks up the views by id and wires their listeners; it also decides which controls are
     * visible for the current feature set and start mode.
     */
    private void bindViews() {
        backView = (ImageView) rootView.findViewById(R.id.iv_back);
        agreeText = (TextView) rootView.findViewById(R.id.tv_aboutus_agree);
        platformVersionText = (TextView) rootView.findViewById(R.id.tv_aboutus_version_platform);
        pluginVersionText = (TextView) rootView.findViewById(R.id.tv_aboutus_version_plugin);
        logoView = (ImageView) rootView.findViewById(R.id.iv_aboutus_logo);

        platformText = (TextView) rootView.findViewById(R.id.tv_platform);
        pluginText = (TextView) rootView.findViewById(R.id.tv_plugin);
        // The icon shares clickListener with the agreement text; its iv_back case sends the "back"
        // tag to FragmentSwitcher.
        backView.setOnClickListener(clickListener);

        TextView tv_back = (TextView) V.f(rootView,R.id.tv_back);
        // The text back control is made visible here and does the same back switch as the icon.
        tv_back.setVisibility(View.VISIBLE);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //回退操作
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

            // The agreement link shows only when the "about" feature check passes; GONE rather
            // than INVISIBLE also frees its space in the layout.
            if (CommonUtils.judgeFunction("about")){
                agreeText.setVisibility(View.VISIBLE);
            }else {
                agreeText.setVisibility(View.GONE);
            }
        TextView btn_aboutus_fk = (TextView) V.f(rootView, R.id.btn_fk);
        btn_aboutus_fk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment(UploadLogFragment.class.getName());
            }
        });
        // In this one start mode, and only when the "tvdev" feature check also passes, all three
        // touch controls (back icon, back text, feedback) are hidden.
        if (PluginCommon.start_mode.equals("obtenix.device") && CommonUtils.judgeFunction("tvdev")) {
            backView.setVisibility(View.GONE);
            tv_back.setVisibility(View.GONE);
            btn_aboutus_fk.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the views found by bindViews, so it must run after it; the app name and both version
     * labels all come from the host side.
     */
    private void fillInfo() {
        //设置logo
        Drawable iconDrawable = HostInterfaceManager.getHostApplicationItf().getApplication().getResources().
                getDrawable(HostInterfaceManager.getHostApplicationItf().getApplication().getApplicationInfo().icon);
        // The logo is the host's launcher icon, found through the icon resource id in the host's
        // ApplicationInfo and loaded from the host's resources.
        logoView.setImageDrawable(iconDrawable);

        //设置版本号
        PackageInfo pInfo = null;
        // Flag 0 asks only for basic package info, which is all that versionName below needs.
        try {
            pInfo = appContext.getPackageManager().
                    getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
        }
        //平台名
        platformText.setText(HostMethodUtils.get_app_name() + StringResolver.getString(R.string.platform));
        // Both labels start with the host app name and differ only in the localized suffix
        // appended to it.
        pluginText.setText(HostMethodUtils.get_app_name() + StringResolver.getString(R.string.plugin));
        //平台版本号
        String platformVersion = pInfo.versionName;
        //插件版本号
        String pluginVersion = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("plugin_verion") + "";
        // pluginVersion comes from the host's global map under the key "plugin_verion"; appending
        // "" turns a missing entry into the text "null" instead of throwing.
        platformVersionText.setText(StringResolver.getString(R.string.version_) + platformVersion);
        pluginVersionText.setText(StringResolver.getString(R.string.version_) + pluginVersion);

        // The localized agreement title is wrapped in title brackets and <u> tags, so
        // Html.fromHtml renders it underlined like a link.
        String agreeTextStr = "《<u>" + StringResolver.getString(R.string.agreement_) + "</u>》";
        agreeText.setText(Html.fromHtml(agreeTextStr));
        agreeText.setOnClickListener(clickListener);
    }

    /**
     * Dispatches by view id; any id other than the two cases reaches default and is ignored.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_aboutus_agree:
                    // When either the "nb" or the "txcx" feature check passes, tapping the
                    // agreement text does nothing.
                    if(CommonUtils.judgeFunction("nb")||CommonUtils.judgeFunction("txcx")){
                        //不跳转
                    }else {
                        FragmentSwitcher.getInstance().chgFragment(AgreementFragment.class.getName());
                    }
                    break;
                case R.id.iv_back:
                    FragmentSwitcher.getInstance().chgFragment("back");
                    break;
                default:break;
            }
        }
    };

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
        // BaseFragment.onShow compares this name with "Call", "Black" and "Loading"; since it
        // matches none, showing this screen makes the float view visible and resets the call flag.
        return "Aboutus";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Most cases only pass a label to logKeyEvent; only key 0 and BACK change behaviour here.
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                logKeyEvent("0--->");
                // After switching back, the break falls through to the base call, so key 0 still
                // reports the key as not consumed.
                FragmentSwitcher.getInstance().chgFragment("back");
                break;
            case KeyEvent.KEYCODE_1:
                logKeyEvent("1--->");
                break;
            case KeyEvent.KEYCODE_2:
                logKeyEvent("2--->");
                break;
            case KeyEvent.KEYCODE_3:
                logKeyEvent("3--->");
                break;
            case KeyEvent.KEYCODE_4:
                logKeyEvent("4--->");
                break;
            case KeyEvent.KEYCODE_5:
                logKeyEvent("5--->");
                break;
            case KeyEvent.KEYCODE_6:
                logKeyEvent("6--->");
                break;
            case KeyEvent.KEYCODE_7:
                logKeyEvent("7--->");
                break;
            case KeyEvent.KEYCODE_8:
                logKeyEvent("8--->");
                break;
            case KeyEvent.KEYCODE_9:
                logKeyEvent("9--->");
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                logKeyEvent("enter--->");
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                logKeyEvent("left--->");
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                logKeyEvent("up--->");
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                logKeyEvent("right--->");
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Only the down-arrow case checks the action; every other key is handled the same
                // way whatever its action.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    logKeyEvent("down--->");
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                logKeyEvent("back--->");
                // Returning true marks BACK as consumed without navigating, so only the back
                // controls or key 0 leave this screen.
                return true;
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                logKeyEvent("page up--->");
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                logKeyEvent("page down--->");
                break;
            case KeyEvent.KEYCODE_SETTINGS:
                logKeyEvent("setting--->");
                break;
            case KeyEvent.KEYCODE_INFO:
                logKeyEvent("info--->");
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                logKeyEvent("voice up--->");
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                logKeyEvent("voice down--->");
                break;
            default:
                break;
        }
        // BaseFragment.onKeyDown returns false, so every key except BACK reports not consumed.
        return super.onKeyDown(keyCode, event);
    }

    private void logKeyEvent(String msg) {
    }
}

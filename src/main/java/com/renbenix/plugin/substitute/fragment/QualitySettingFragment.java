/*
 * Builds a call-quality settings page whose controls read from and write straight to the shared
 * PreferenceUtil store, with one string key per setting. initView inflates the layout and finds
 * each control. It styles each control from the stored value, falling back to a default when the
 * key is absent, then attaches listeners that save the new value at once on each tap or toggle, so
 * there is no separate save step. Single-choice groups call a reset helper that greys every option
 * before the chosen one is turned white, so the helper must run first. Text fields are saved by
 * their buttons, a tap counter shows or hides one extra layout, and the BLE row depends on
 * PluginCommon.start_mode.
 */
package com.renbenix.plugin.substitute.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.view.SwitchView;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.PluginCommon;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

/**
 * Holds references to the page's controls so that listeners and reset helpers can restyle them
 * later. All of them are assigned inside initView, so nothing here may be touched before initView
 * has run.
 */
public class QualitySettingFragment extends BaseFragment {

    private View rootView;
    private SwitchView remoteSettingSwitch;
    /**
     * These three switches, like remoteSettingSwitch, store "1" for on and "0" for off.
     */
    private SwitchView hardwareAccelerationSwitch, openMonitorSwitch,bleOptionSwitch;
    private ImageView backImage;
    /**
     * Fourteen option labels in five single-choice groups: codec (4), audio quality (3), audio
     * codec (2), bundle policy (3) and RTCP mux policy (2). Within each group exactly one label is
     * whitened by the code that handles it.
     */
    private TextView codecVp8Text, codecVp9Text, codecH264Text,codecH264HighText,voiceLowText, voiceMiddleText, voiceHighText
            , voiceOpusText, voiceIsacText,bundlePolicyMaxBundleText,bundlePolicyBalancedText,bundlePolicyMaxCompatText
    ,rtcpNegotiateText,rtcpRequireText;
    /**
     * These fields are not saved as the user types; their contents reach the store only when the
     * matching button below is pressed.
     */
    private EditText videoBitrateEdit, audioBitrateEdit, fpsEdit;
    private Button videoBitrateButton, audioBitrateButton, fpsButton;
    /**
     * These eight switches store the strings "true" and "false", unlike the other switches, which
     * store "1" and "0"; loadPreferences reads them back the same way.
     */
    private SwitchView captureTextureSwitch, audioProcessingSwitch, aecDumpSwitch, openSlesSwitch,
        disableAecSwitch, disableAgcSwitch, disableNsSwitch,levelControlSwitch;
    /**
     * Shown and hidden only by the hideView tap counter; initView never sets its visibility
     * otherwise.
     */
    private LinearLayout tempLayout;
    /**
     * Found with the same id as bleOptionSwitch, so it is the same view, kept as a plain View for
     * visibility changes.
     */
    private View bleOptionView;
    private RelativeLayout bleLayout;

    private TextView hideView;//隐藏功能的入口标签，点击第三次显示，第四次隐藏。
    /**
     * Instance field, not reset in initView, so a count left at 1 or 2 carries over if the view is
     * built again for the same fragment instance.
     */
    int hideClickCount = 0;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the container only supplies layout parameters; the returned
        // view is what this method hands back at the end.
        rootView = inflater.inflate(R.layout.fragment_tonghuazhiliang, container, false);
        remoteSettingSwitch = (SwitchView) V.f(rootView, R.id.sv_remotesetting_qzzf);
        hardwareAccelerationSwitch = (SwitchView) V.f(rootView, R.id.sv_hardware_acceleration);
        voiceLowText = (TextView) V.f(rootView, R.id.voice_low);
        voiceMiddleText = (TextView) V.f(rootView, R.id.voice_middle);
        voiceHighText = (TextView) V.f(rootView, R.id.voice_high);
        backImage = (ImageView) V.f(rootView, R.id.iv_back);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigation is delegated to the shared FragmentSwitcher instance with the command
                // "back"; this fragment keeps no back-stack state of its own.
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        // A second back control with the same action as backImage; it is made visible here
        // explicitly rather than relying on the layout.
        TextView backText = (TextView) V.f(rootView, R.id.tv_back);
        backText.setVisibility(View.VISIBLE);
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        codecVp8Text = (TextView) V.f(rootView, R.id.coded_vp8);
        codecVp9Text = (TextView) V.f(rootView, R.id.coded_vp9);
        codecH264Text = (TextView) V.f(rootView, R.id.coded_h264);
        codecH264HighText = (TextView) V.f(rootView, R.id.coded_h264_high);
        voiceOpusText = (TextView) V.f(rootView, R.id.voice_opus);
        voiceIsacText = (TextView) V.f(rootView, R.id.voice_isac);
        //SP文件中无值时，按默认值显示。
        if (PreferenceUtil.getInstance().getString("qzzf", "0").equals("1")) {
            remoteSettingSwitch.setState(true);
        } else {
            remoteSettingSwitch.setState(false);
        }

        // The default here is "1", so hardware acceleration shows as on until a value has been
        // stored.
        if (PreferenceUtil.getInstance().getString("HARDWARE_ACCELERATION", "1").equals("1")) {
            hardwareAccelerationSwitch.setState(true);
        } else {
            hardwareAccelerationSwitch.setState(false);
        }

        // Each branch first greys all three quality options and then whitens one. A stored value
        // other than "0", "1" or "2" matches no branch, so no option is restyled by this code and
        // none appears selected.
        if (PreferenceUtil.getInstance().getString("AUDIO_QUALITY", "0").equals("0")) {
            updateAudioQualityButtons();
            voiceLowText.setTextColor(getResources().getColor(R.color.white));
            voiceLowText.setBackgroundResource(R.drawable.border_index_left);
        } else if (PreferenceUtil.getInstance().getString("AUDIO_QUALITY", "0").equals("1")) {
            updateAudioQualityButtons();
            voiceMiddleText.setTextColor(getResources().getColor(R.color.white));
            voiceMiddleText.setBackgroundResource(R.drawable.border_index_mid);
        } else if (PreferenceUtil.getInstance().getString("AUDIO_QUALITY", "0").equals("2")) {
            updateAudioQualityButtons();
            voiceHighText.setTextColor(getResources().getColor(R.color.white));
            voiceHighText.setBackgroundResource(R.drawable.border_index_right);
        }

        // With the default "2", H264 is highlighted when nothing is stored. The four options use
        // left, mid, mid and right borders in their on-screen order, so VP9 and H264 both take the
        // middle shape.
        if (PreferenceUtil.getInstance().getString("CODED_FORMAT", "2").equals("0")) {
            updateCodecButtons();
            codecVp8Text.setTextColor(getResources().getColor(R.color.white));
            codecVp8Text.setBackgroundResource(R.drawable.border_index_left);
        } else if (PreferenceUtil.getInstance().getString("CODED_FORMAT", "2").equals("1")) {
            updateCodecButtons();
            codecVp9Text.setTextColor(getResources().getColor(R.color.white));
            codecVp9Text.setBackgroundResource(R.drawable.border_index_mid);
        } else if (PreferenceUtil.getInstance().getString("CODED_FORMAT", "2").equals("2")) {
            updateCodecButtons();
            codecH264Text.setTextColor(getResources().getColor(R.color.white));
            codecH264Text.setBackgroundResource(R.drawable.border_index_mid);
        } else if (PreferenceUtil.getInstance().getString("CODED_FORMAT", "2").equals("3")) {
            updateCodecButtons();
            codecH264HighText.setTextColor(getResources().getColor(R.color.white));
            codecH264HighText.setBackgroundResource(R.drawable.border_index_right);
        }

        // Two-option group: "0" whitens Opus with the left border and "1" whitens iSAC with the
        // right; any other value leaves both as the layout drew them.
        if (PreferenceUtil.getInstance().getString("ACOUSTIC_CODE", "0").equals("0")) {
            updateAcousticCodeButtons();
            voiceOpusText.setTextColor(getResources().getColor(R.color.white));
            voiceOpusText.setBackgroundResource(R.drawable.border_index_left);
        } else if (PreferenceUtil.getInstance().getString("ACOUSTIC_CODE", "0").equals("1")) {
            updateAcousticCodeButtons();
            voiceIsacText.setTextColor(getResources().getColor(R.color.white));
            voiceIsacText.setBackgroundResource(R.drawable.border_index_right);
        }


        /**
         * 设置 qzzf 开关的监听事件
         */
        remoteSettingSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn() {
                // The listener sets the visible state itself and then saves "1". Both toggles
                // write immediately, so the stored value matches the switch after every change.
                remoteSettingSwitch.setState(true);
                PreferenceUtil.getInstance().setString("qzzf", "1");
            }

            @Override
            public void toggleToOff() {
                remoteSettingSwitch.setState(false);
                PreferenceUtil.getInstance().setString("qzzf", "0");
            }
        });

        /**
         * 是否打开硬件加速
         */
        hardwareAccelerationSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn() {
                // Same pattern as the qzzf switch: set the state, then store "1" or "0" under
                // HARDWARE_ACCELERATION.
                hardwareAccelerationSwitch.setState(true);
                PreferenceUtil.getInstance().setString("HARDWARE_ACCELERATION", "1");
            }

            @Override
            public void toggleToOff() {
                hardwareAccelerationSwitch.setState(false);
                PreferenceUtil.getInstance().setString("HARDWARE_ACCELERATION", "0");
            }
        });

        /**
         * 对低音质的设置
         */
        voiceLowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves first, then resets the group and highlights this option. Both steps run in
                // this handler, so the stored value and the highlight always end up on the same
                // option.
                PreferenceUtil.getInstance().setString("AUDIO_QUALITY", "0");
                // Must run before the two styling lines below; otherwise the previously chosen
                // option would stay white and the reset would also undo this highlight.
                updateAudioQualityButtons();
                voiceLowText.setTextColor(getResources().getColor(R.color.white));
                voiceLowText.setBackgroundResource(R.drawable.border_index_left);
            }
        });

        /**
         * 对中音质的设置
         */
        voiceMiddleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceUtil.getInstance().setString("AUDIO_QUALITY", "1");
                updateAudioQualityButtons();
                voiceMiddleText.setTextColor(getResources().getColor(R.color.white));
                voiceMiddleText.setBackgroundResource(R.drawable.border_index_mid);
            }
        });

        /**
         * 对高音质的设置
         */
        voiceHighText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceUtil.getInstance().setString("AUDIO_QUALITY", "2");
                updateAudioQualityButtons();
                voiceHighText.setTextColor(getResources().getColor(R.color.white));
                voiceHighText.setBackgroundResource(R.drawable.border_index_right);
            }
        });

        /**
         * 对VP8的点击监听事件
         */
        codecVp8Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores "0" under CODED_FORMAT; the reset helper then greys all four codec labels
                // before VP8 is whitened.
                PreferenceUtil.getInstance().setString("CODED_FORMAT", "0");
                updateCodecButtons();
                codecVp8Text.setTextColor(getResources().getColor(R.color.white));
                codecVp8Text.setBackgroundResource(R.drawable.border_index_left);
            }
        });

        /**
         * 对VP9的点击监听事件
         */
        codecVp9Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceUtil.getInstance().setString("CODED_FORMAT", "1");
                updateCodecButtons();
                codecVp9Text.setTextColor(getResources().getColor(R.color.white));
                codecVp9Text.setBackgroundResource(R.drawable.border_index_mid);
            }
        });
        // Stores "2", the same value a missing key yields on load, so choosing H264 and never
        // choosing a codec look the same to initView.
        codecH264Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceUtil.getInstance().setString("CODED_FORMAT", "2");
                updateCodecButtons();
                codecH264Text.setTextColor(getResources().getColor(R.color.white));
                codecH264Text.setBackgroundResource(R.drawable.border_index_mid);
            }
        });
        // Stores "3", the last of the four CODED_FORMAT values that initView recognises; it takes
        // the right-hand border.
        codecH264HighText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceUtil.getInstance().setString("CODED_FORMAT", "3");
                updateCodecButtons();
                codecH264HighText.setTextColor(getResources().getColor(R.color.white));
                codecH264HighText.setBackgroundResource(R.drawable.border_index_right);
            }
        });

        /**
         * 对OPUS的点击监听事件
         */
        voiceOpusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACOUSTIC_CODE uses "0" for this option and "1" for iSAC, matching the two
                // branches that read it back in initView.
                PreferenceUtil.getInstance().setString("ACOUSTIC_CODE", "0");
                updateAcousticCodeButtons();
                voiceOpusText.setTextColor(getResources().getColor(R.color.white));
                voiceOpusText.setBackgroundResource(R.drawable.border_index_left);
            }
        });

        /**
         * 对ISAC的点击监听事件
         */
        voiceIsacText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceUtil.getInstance().setString("ACOUSTIC_CODE", "1");
                updateAcousticCodeButtons();
                voiceIsacText.setTextColor(getResources().getColor(R.color.white));
                voiceIsacText.setBackgroundResource(R.drawable.border_index_right);
            }
        });

        // These lookups must come before the loadPreferences call below, which writes into these
        // fields and would fail on null references otherwise.
        tempLayout = (LinearLayout) V.f(rootView, R.id.temp);
        fpsEdit = (EditText) V.f(rootView, R.id.et_fps);
        videoBitrateEdit = (EditText) V.f(rootView, R.id.et_vb);
        audioBitrateEdit = (EditText) V.f(rootView, R.id.et_ab);
        fpsButton = (Button) V.f(rootView, R.id.btn_fps);
        videoBitrateButton = (Button) V.f(rootView, R.id.btn_vb);
        audioBitrateButton = (Button) V.f(rootView, R.id.btn_ab);
        captureTextureSwitch = (SwitchView) V.f(rootView, R.id.sv_capture_texture);
        audioProcessingSwitch = (SwitchView) V.f(rootView, R.id.sv_audio_processing);
        aecDumpSwitch = (SwitchView) V.f(rootView, R.id.sv_aec_dump);
        openSlesSwitch = (SwitchView) V.f(rootView, R.id.sv_open_sles);
        disableAecSwitch = (SwitchView) V.f(rootView, R.id.sv_disable_aec);
        disableAgcSwitch = (SwitchView) V.f(rootView, R.id.sv_disable_agc);
        disableNsSwitch = (SwitchView) V.f(rootView, R.id.sv_disable_ns);
        levelControlSwitch = (SwitchView) V.f(rootView, R.id.sv_level_control);

        // Fills the three text fields and the eight true/false switches. Listeners for those
        // switches are attached only afterwards, so the setState calls made while loading happen
        // before any listener exists.
        loadPreferences();

        fpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an exactly empty string is refused. The text is stored as typed, with no
                // trimming or number parsing, so "30 " or "abc" would be saved as is.
                if (fpsEdit.getText().toString().equals("")) {
                    HostInterfaceManager.getHostApplicationItf().toast("fps 不能为空");
                    return;
                }
                // Stored as a string under VIDEO_FPS; loadPreferences reads it back with "3" as
                // the default.
                PreferenceUtil.getInstance().setString("VIDEO_FPS", fpsEdit.getText().toString());
                HostInterfaceManager.getHostApplicationItf().toast("设置成功");
                // After saving, the soft keyboard is asked to show for the field and then hidden
                // through the field's window token, leaving it closed.
                InputMethodManager inputMethodManager = (InputMethodManager) getOwner().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(fpsEdit, 2);
                inputMethodManager.hideSoftInputFromWindow(fpsEdit.getWindowToken(), 0);

            }
        });
        videoBitrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule as the fps button: an empty field shows a toast and returns before
                // anything is stored.
                if (videoBitrateEdit.getText().toString().equals("")) {
                    HostInterfaceManager.getHostApplicationItf().toast("视频比特率不能为空");
                    return;
                }
                // Stored under VIDEO_BITRATE, which loadPreferences fills back in with "0" when
                // the key is absent.
                PreferenceUtil.getInstance().setString("VIDEO_BITRATE", videoBitrateEdit.getText().toString());
                HostInterfaceManager.getHostApplicationItf().toast("设置成功");
                InputMethodManager inputMethodManager = (InputMethodManager) getOwner().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(videoBitrateEdit, 2);
                inputMethodManager.hideSoftInputFromWindow(videoBitrateEdit.getWindowToken(), 0);
            }
        });
        audioBitrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input is refused with a toast; otherwise the text goes under
                // AUDIO_BITRATE, read back with a default of "0".
                if (audioBitrateEdit.getText().toString().equals("")) {
                    HostInterfaceManager.getHostApplicationItf().toast("音频比特率不能为空");
                    return;
                }
                PreferenceUtil.getInstance().setString("AUDIO_BITRATE", audioBitrateEdit.getText().toString());
                HostInterfaceManager.getHostApplicationItf().toast("设置成功");
                InputMethodManager inputMethodManager = (InputMethodManager) getOwner().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(audioBitrateButton, 2);
                inputMethodManager.hideSoftInputFromWindow(audioBitrateButton.getWindowToken(), 0);
            }
        });
        // Writes "true"/"false" rather than "1"/"0"; loadPreferences treats only the exact string
        // "true" as on.
        captureTextureSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn() {
                captureTextureSwitch.setState(true);
                PreferenceUtil.getInstance().setString("CAPTURETOTEXTURE", "true");
            }

            @Override
            public void toggleToOff() {
                captureTextureSwitch.setState(false);
                PreferenceUtil.getInstance().setString("CAPTURETOTEXTURE", "false");
            }
        });
        // NOAUDIOPROCESSING receives "true" when this switch is on; the state is stored as is,
        // with no inversion.
        audioProcessingSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn() {
                audioProcessingSwitch.setState(true);
                PreferenceUtil.getInstance().setString("NOAUDIOPROCESSING", "true");
            }

            @Override
            public void toggleToOff() {
                audioProcessingSwitch.setState(false);
                PreferenceUtil.getInstance().setString("NOAUDIOPROCESSING", "false");
            }
        });
        // Stores the switch state under AECDUMP, using the same true/false strings as the other
        // seven switches in this set.
        aecDumpSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn() {
                aecDumpSwitch.setState(true);
                PreferenceUtil.getInstance().setString("AECDUMP", "true");
            }

            @Override
            public void toggleToOff() {
                aecDumpSwitch.setState(false);
                PreferenceUtil.getInstance().setString("AECDUMP", "false");
            }
        });
        // Stores the switch state under OPENSLES as "true" or "false".
        openSlesSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn() {
                openSlesSwitch.setState(true);
                PreferenceUtil.getInstance().setString("OPENSLES", "true");
            }

            @Override
            public void toggleToOff() {
                openSlesSwitch.setState(false);
                PreferenceUtil.getInstance().setString("OPENSLES", "false");
            }
        });
        // Turning this switch on stores "true" under BUILT_IN_AEC; the AGC and NS switches below
        // follow the same pattern with their own keys.
        disableAecSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn() {
                disableAecSwitch.setState(true);
                PreferenceUtil.getInstance().setString("BUILT_IN_AEC", "true");
            }

            @Override
            public void toggleToOff() {
                disableAecSwitch.setState(false);
                PreferenceUtil.getInstance().setString("BUILT_IN_AEC", "false");
            }
        });
        disableAgcSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn() {
                disableAgcSwitch.setState(true);
                PreferenceUtil.getInstance().setString("BUILT_IN_AGC", "true");
            }

            @Override
            public void toggleToOff() {
                disableAgcSwitch.setState(false);
                PreferenceUtil.getInstance().setString("BUILT_IN_AGC", "false");
            }
        });
        disableNsSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn() {
                disableNsSwitch.setState(true);
                PreferenceUtil.getInstance().setString("BUILT_IN_NS", "true");
            }

            @Override
            public void toggleToOff() {
                disableNsSwitch.setState(false);
                PreferenceUtil.getInstance().setString("BUILT_IN_NS", "false");
            }
        });

        // Written like the seven switches above, but loadPreferences defaults LEVEL_CONTROL to
        // "true", so this switch starts on when the key is absent.
        levelControlSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn() {
                levelControlSwitch.setState(true);
                PreferenceUtil.getInstance().setString("LEVEL_CONTROL", "true");
            }

            @Override
            public void toggleToOff() {
                levelControlSwitch.setState(false);
                PreferenceUtil.getInstance().setString("LEVEL_CONTROL", "false");
            }
        });





        // Found and loaded here rather than with the earlier switches. An absent key gives "0", so
        // it starts off.
        openMonitorSwitch = (SwitchView) V.f(rootView, R.id.sv_openmonitor);
        if (PreferenceUtil.getInstance().getString("OpenMonitor", "0").equals("1")) {
            openMonitorSwitch.setState(true);
        } else {
            openMonitorSwitch.setState(false);
        }

        openMonitorSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn() {
                openMonitorSwitch.setState(true);
                PreferenceUtil.getInstance().setString("OpenMonitor", "1");
            }

            @Override
            public void toggleToOff() {
                openMonitorSwitch.setState(false);
                PreferenceUtil.getInstance().setString("OpenMonitor", "0");

            }

        });





        // bleOptionSwitch and bleOptionView come from the same id and so are the same view; one is
        // used for its state, the other for visibility.
        bleOptionSwitch = (SwitchView) V.f(rootView, R.id.sv_bleoption);
        bleOptionView = V.f(rootView, R.id.sv_bleoption);
        // The row that is hidden together with the switch in the start-mode check below.
        bleLayout =  (RelativeLayout)V.f(rootView, R.id.rl_ble);

        // Defaults to "0", so the BLE option starts off until "1" has been stored.
        if (PreferenceUtil.getInstance().getString("BLEOPTION", "0").equals("1")) {
            bleOptionSwitch.setState(true);
        } else {
            bleOptionSwitch.setState(false);
        }

        bleOptionSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn() {
                bleOptionSwitch.setState(true);
                PreferenceUtil.getInstance().setString("BLEOPTION", "1");
            }

            @Override
            public void toggleToOff() {
                bleOptionSwitch.setState(false);
                PreferenceUtil.getInstance().setString("BLEOPTION", "0");

            }

        });

        // In start mode "obtenix.phone", the BLE row and its switch are hidden. BLEOPTION is
        // still loaded and its listener still attached, so the stored value is kept but cannot be
        // changed from this page.
        if(PluginCommon.start_mode.equals("obtenix.phone")) {
            bleOptionView.setVisibility(View.GONE);
            bleLayout.setVisibility(View.GONE);
        } else {
            // Visibility is set in both branches, so the result depends only on start_mode and not
            // on what the layout declared.
            bleOptionView.setVisibility(View.VISIBLE);
            bleLayout.setVisibility(View.VISIBLE);
        }



        //隐藏功能的入口标签，点击第三次显示，第四次隐藏。

        hideView = (TextView) V.f(rootView, R.id.hide_view);

        // Taps 1 and 2 do nothing, tap 3 shows tempLayout, and tap 4 hides it and resets the count
        // to 0, so taps 5 to 8 repeat the same cycle.
        hideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideClickCount++;

                if (hideClickCount == 3) {
                    tempLayout.setVisibility(View.VISIBLE);
                }
                if (hideClickCount == 4) {
                    tempLayout.setVisibility(View.GONE);
                    // The reset keeps the count between 0 and 4, so the two equality checks fire
                    // again on the next cycle.
                    hideClickCount = 0;
                }
            }
        });


        bundlePolicyBalancedText = (TextView) V.f(rootView, R.id.bp_BALANCED);
        bundlePolicyMaxBundleText = (TextView) V.f(rootView, R.id.bp_MAXBUNDLE);
        bundlePolicyMaxCompatText = (TextView) V.f(rootView, R.id.bp_MAXCOMPAT);

        // Values "0", "1" and "2" select the Balanced, MaxBundle and MaxCompat labels, which use
        // left, mid and right borders. Any other stored value leaves all three unstyled by this
        // code.
        if (PreferenceUtil.getInstance().getString("BundlePolicy", "0").equals("0")) {
            updateBundlePolicyButtons();
            bundlePolicyBalancedText.setTextColor(getResources().getColor(R.color.white));
            bundlePolicyBalancedText.setBackgroundResource(R.drawable.border_index_left);
        } else if (PreferenceUtil.getInstance().getString("BundlePolicy", "0").equals("1")) {
            updateBundlePolicyButtons();
            bundlePolicyMaxBundleText.setTextColor(getResources().getColor(R.color.white));
            bundlePolicyMaxBundleText.setBackgroundResource(R.drawable.border_index_mid);
        } else if (PreferenceUtil.getInstance().getString("BundlePolicy", "0").equals("2")) {
            updateBundlePolicyButtons();
            bundlePolicyMaxCompatText.setTextColor(getResources().getColor(R.color.white));
            bundlePolicyMaxCompatText.setBackgroundResource(R.drawable.border_index_right);
        }

        bundlePolicyBalancedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each bundle-policy handler stores its own value, then resets all three labels
                // before whitening itself, the same order as the other groups.
                PreferenceUtil.getInstance().setString("BundlePolicy", "0");
                updateBundlePolicyButtons();
                bundlePolicyBalancedText.setTextColor(getResources().getColor(R.color.white));
                bundlePolicyBalancedText.setBackgroundResource(R.drawable.border_index_left);
            }
        });
        bundlePolicyMaxBundleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceUtil.getInstance().setString("BundlePolicy", "1");
                updateBundlePolicyButtons();
                bundlePolicyMaxBundleText.setTextColor(getResources().getColor(R.color.white));
                bundlePolicyMaxBundleText.setBackgroundResource(R.drawable.border_index_mid);
            }
        });
        bundlePolicyMaxCompatText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceUtil.getInstance().setString("BundlePolicy", "2");
                updateBundlePolicyButtons();
                bundlePolicyMaxCompatText.setTextColor(getResources().getColor(R.color.white));
                bundlePolicyMaxCompatText.setBackgroundResource(R.drawable.border_index_right);
            }
        });


        rtcpNegotiateText = (TextView) V.f(rootView, R.id.rmp_NEGOTIATE);
        rtcpRequireText = (TextView) V.f(rootView, R.id.rmp_REQUIRE);

        // Default "0" selects Negotiate; "1" selects Require. Other values match no branch.
        if (PreferenceUtil.getInstance().getString("RtcpMuxPolicy", "0").equals("0")) {
            updateRtcpPolicyButtons();
            rtcpNegotiateText.setTextColor(getResources().getColor(R.color.white));
            rtcpNegotiateText.setBackgroundResource(R.drawable.border_index_left);
        } else if (PreferenceUtil.getInstance().getString("RtcpMuxPolicy", "0").equals("1")) {
            updateRtcpPolicyButtons();
            rtcpRequireText.setTextColor(getResources().getColor(R.color.white));
            rtcpRequireText.setBackgroundResource(R.drawable.border_index_right);
        }

        rtcpNegotiateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs at error level with the tag "sub" on each tap. It is diagnostic only and
                // does not affect what is stored.
                Log.e("sub","rmp_NEGOTIATE");
                PreferenceUtil.getInstance().setString("RtcpMuxPolicy", "0");
                updateRtcpPolicyButtons();
                rtcpNegotiateText.setTextColor(getResources().getColor(R.color.white));
                rtcpNegotiateText.setBackgroundResource(R.drawable.border_index_left);
            }
        });

        rtcpRequireText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("sub","rmp_REQUIRE");
                // Stores "1", the only other value the RTCP load branches recognise, then restyles
                // the pair.
                PreferenceUtil.getInstance().setString("RtcpMuxPolicy", "1");
                updateRtcpPolicyButtons();
                rtcpRequireText.setTextColor(getResources().getColor(R.color.white));
                rtcpRequireText.setBackgroundResource(R.drawable.border_index_right);
            }
        });

        // The same view saved in rootView; all lookups above searched within it, so the listeners
        // act only on this view tree.
        return rootView;
    }


    /**
     * Greys both RTCP options and gives them the unselected left and right borders. It leaves
     * neither selected, so callers must whiten the chosen option right after.
     */
    private void updateRtcpPolicyButtons() {
        rtcpNegotiateText.setTextColor(getResources().getColor(R.color.black87));

        rtcpRequireText.setTextColor(getResources().getColor(R.color.black87));

        rtcpNegotiateText.setBackgroundResource(R.drawable.border_index_left2);

        rtcpRequireText.setBackgroundResource(R.drawable.border_index_right2);
    }

    /**
     * Resets all three bundle-policy labels to the unselected colour and borders; each caller then
     * highlights one.
     */
    private void updateBundlePolicyButtons() {
        bundlePolicyBalancedText.setTextColor(getResources().getColor(R.color.black87));
        bundlePolicyMaxBundleText.setTextColor(getResources().getColor(R.color.black87));
        bundlePolicyMaxCompatText.setTextColor(getResources().getColor(R.color.black87));
        bundlePolicyBalancedText.setBackgroundResource(R.drawable.border_index_left2);
        bundlePolicyMaxBundleText.setBackgroundResource(R.drawable.border_index_mid2);
        bundlePolicyMaxCompatText.setBackgroundResource(R.drawable.border_index_right2);
    }

    /**
     * Resets the three audio-quality labels; used both when loading in initView and in each
     * quality click handler.
     */
    private void updateAudioQualityButtons() {
        voiceLowText.setTextColor(getResources().getColor(R.color.black87));
        voiceMiddleText.setTextColor(getResources().getColor(R.color.black87));
        voiceHighText.setTextColor(getResources().getColor(R.color.black87));
        voiceLowText.setBackgroundResource(R.drawable.border_index_left2);
        voiceMiddleText.setBackgroundResource(R.drawable.border_index_mid2);
        voiceHighText.setBackgroundResource(R.drawable.border_index_right2);

    }

    /**
     * Resets all four codec labels. VP9 and H264 both get the unselected middle border, matching
     * the middle shape they use when selected.
     */
    private void updateCodecButtons() {
        codecVp8Text.setTextColor(getResources().getColor(R.color.black87));
        codecVp9Text.setTextColor(getResources().getColor(R.color.black87));
        codecH264Text.setTextColor(getResources().getColor(R.color.black87));
        codecH264HighText.setTextColor(getResources().getColor(R.color.black87));
        codecVp8Text.setBackgroundResource(R.drawable.border_index_left2);
        codecVp9Text.setBackgroundResource(R.drawable.border_index_mid2);
        codecH264Text.setBackgroundResource(R.drawable.border_index_mid2);
        codecH264HighText.setBackgroundResource(R.drawable.border_index_right2);

    }

    /**
     * Resets the two audio-codec labels to their unselected left and right borders.
     */
    private void updateAcousticCodeButtons() {
        voiceOpusText.setTextColor(getResources().getColor(R.color.black87));
        voiceIsacText.setTextColor(getResources().getColor(R.color.black87));
        voiceOpusText.setBackgroundResource(R.drawable.border_index_left2);
        voiceIsacText.setBackgroundResource(R.drawable.border_index_right2);
    }

    /**
     * Fills the three text fields from the store, with defaults "3", "0" and "0", and sets eight
     * switches. A switch counts as on only when the stored string equals "true" exactly, so "1" or
     * "TRUE" under these keys would show as off.
     */
    private void loadPreferences() {
        fpsEdit.setText(PreferenceUtil.getInstance().getString("VIDEO_FPS", "3"));
        videoBitrateEdit.setText(PreferenceUtil.getInstance().getString("VIDEO_BITRATE", "0"));
        audioBitrateEdit.setText(PreferenceUtil.getInstance().getString("AUDIO_BITRATE", "0"));
        if (PreferenceUtil.getInstance().getString("CAPTURETOTEXTURE", "false").equals("true")) {
            captureTextureSwitch.setState(true);
        } else {
            captureTextureSwitch.setState(false);
        }
        if (PreferenceUtil.getInstance().getString("NOAUDIOPROCESSING", "false").equals("true")) {
            audioProcessingSwitch.setState(true);
        } else {
            audioProcessingSwitch.setState(false);
        }
        if (PreferenceUtil.getInstance().getString("AECDUMP", "false").equals("true")) {
            aecDumpSwitch.setState(true);
        } else {
            aecDumpSwitch.setState(false);
        }
        if (PreferenceUtil.getInstance().getString("OPENSLES", "false").equals("true")) {
            openSlesSwitch.setState(true);
        } else {
            openSlesSwitch.setState(false);
        }
        if (PreferenceUtil.getInstance().getString("BUILT_IN_AEC", "false").equals("true")) {
            disableAecSwitch.setState(true);
        } else {
            disableAecSwitch.setState(false);
        }
        if (PreferenceUtil.getInstance().getString("BUILT_IN_AGC", "false").equals("true")) {
            disableAgcSwitch.setState(true);
        } else {
            disableAgcSwitch.setState(false);
        }
        if (PreferenceUtil.getInstance().getString("BUILT_IN_NS", "false").equals("true")) {
            disableNsSwitch.setState(true);
        } else {
            disableNsSwitch.setState(false);
        }
        // The only key in this method whose default is "true", so level control shows as on when
        // nothing is stored.
        if (PreferenceUtil.getInstance().getString("LEVEL_CONTROL", "true").equals("true")) {
            levelControlSwitch.setState(true);
        } else {
            levelControlSwitch.setState(false);
        }
    }

    @Override
    public String getRealName() {
        // Returns the fixed identifier "QualitySetting"; any code that matches on it must use this
        // exact spelling.
        return "QualitySetting";
    }
}

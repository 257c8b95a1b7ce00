/*
 * Scans a QR code with the camera and, when its text parses as BindQRInfo JSON, asks the user to
 * confirm a bind and sends a bind request to the topic in the code. initView sets up CameraManager
 * and the idle timer. onResume opens the camera at once if the preview surface already exists;
 * otherwise it registers for surface callbacks, and surfaceCreated opens it. initCamera creates a
 * CaptureHandler with this fragment as its callback, and decoded results arrive in handleDecode,
 * which shows a dialog. onPause stops the handler and closes the camera, and onDestroy shuts down
 * the idle timer.
 */
package com.renbenix.plugin.substitute.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.renbenix.common.c2c.BindQRInfo;
import com.renbenix.common.c2c.BindReqNotification;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.common.HostMethodUtils;
import com.renbenix.plugin.substitute.camera.CameraManager;
import com.renbenix.plugin.substitute.decoding.CaptureHandler;
import com.renbenix.plugin.substitute.decoding.IdleTimer;
import com.renbenix.plugin.substitute.decoding.ScanCallback;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.view.ViewfinderView;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

import java.io.IOException;
import java.util.Vector;

/**
 * Passed to CaptureHandler as its ScanCallback, supplying the viewfinder view and receiving
 * decoded results in handleDecode.
 */
public class GetQrFragment extends BaseFragment implements SurfaceHolder.Callback ,ScanCallback{

    View rootView;

    /**
     * 扫码解码handler
     */
    private CaptureHandler cameraHandler;

    /**
     * 扫描view
     */
    private ViewfinderView viewfinderView;

    /**
     * True between surfaceCreated and surfaceDestroyed; onResume uses it to decide whether the
     * camera can open now or must wait for the surface callback.
     */
    private boolean hasSurface;

    /**
     * Set in onResume. On a later resume with an existing surface, initCamera runs before these
     * assignments and so uses the values set by the previous resume, which are the same.
     */
    private Vector<BarcodeFormat> decodeFormats;

    private String characterSet;

    /**
     * 休眠timer
     */
    private IdleTimer inactivityTimer;

    private MediaPlayer beepPlayer;

    private boolean playBeep;

    private boolean vibrate;



    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle arguments) {
        rootView = inflater.inflate(R.layout.fragment_master_getqr, container, false);

        //初始化照相机
        CameraManager.init(getOwner().getApplication());

        viewfinderView = (ViewfinderView) rootView.findViewById(R.id.viewfinder_view);


        hasSurface = false;
        inactivityTimer = new IdleTimer(getOwner());
        ((ImageView)rootView.findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) rootView.findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // The camera driver needs a ready surface, so without one the open is deferred to
        // surfaceCreated.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {

            surfaceHolder.addCallback(this);
            // Push-buffer type is what camera previews need on older Android versions; newer
            // versions ignore it.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = "ISO-8859-1";

        playBeep = false;
        AudioManager audioService = (AudioManager) getOwner().getSystemService(Context.AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeep();
        // Each decoded code therefore vibrates for VIBRATE_DURATION.
        vibrate = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The decode handler is stopped before the driver closes, and nulling it makes the next
        // initCamera create a fresh handler.
        if (cameraHandler != null) {
            cameraHandler.stop();
            cameraHandler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    public String getRealName() {
        return "GetQr";
    }

    @Override
    public void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    /**
     * If openDriver throws an IOException or RuntimeException, the method returns before a handler
     * exists, so no decoding starts for this resume.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        if (cameraHandler == null) {
            cameraHandler = new CaptureHandler(this, decodeFormats,characterSet);
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps a repeated surfaceCreated from opening the driver twice.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared here; the camera itself is closed in onPause.
        hasSurface = false;

    }

    /**
     * 获取viewfinderView
     */
    @Override
    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    @Override
    public void drawViewfinder() {
        viewfinderView.drawViewfinder();

    }

    /**
     *
     * @param result The contents of the barcode.
     *
     * @param barcode   A bitmap of the camera data which was decoded.
     */
    @Override
    public void handleDecode(Result result, Bitmap barcode) {
        inactivityTimer.onActivity();
        playBeepAndVibrate();


        AlertDialog.Builder builder = new AlertDialog.Builder(getOwner());
        // The decoded bitmap, when present, becomes the dialog icon.
        if (barcode == null) {
            builder.setIcon(null);
        } else {
            Drawable drawable = new BitmapDrawable(barcode);
            builder.setIcon(drawable);

        }
        builder.setTitle(StringResolver.getString(R.string.scan_finish));
        // 设置按钮
        BindQRInfo bindQRInfo = null;

        // A parse exception is swallowed and leaves bindQRInfo null, which leads to the
        // invalid-code dialog.
        try{
            bindQRInfo = JsonUtils.jsonToBean(result.getText(), BindQRInfo.class);}
        catch (Exception e){
        }
        if(bindQRInfo == null){

            builder.setMessage(StringResolver.getString(R.string.qr_code_not_legal));// 显示错误消息
            builder.setNegativeButton(StringResolver.getString(R.string.ensure), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    GetQrFragment.this.goBack();
                }
            });
        }
        else{
            final String title = StringResolver.getString(R.string.ensure_bind_this) + HostMethodUtils.get_app_name()+"?";
            final String toast =  StringResolver.getString(R.string.wait_for_config);
            final String verifyCode = bindQRInfo.getVerifycode();
            final String topic = bindQRInfo.getTopic();


            builder.setMessage(title);

            // The confirm text is placed on the negative button and cancel on the positive one;
            // the bind request is sent only from this negative button's handler.
            builder.setNegativeButton(StringResolver.getString(R.string.ensure), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    //记录要绑定的topic
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("bindTopic",topic);


                    // After storing the scanned topic under "bindTopic", this builds a request
                    // with the scanned verify code, this user's identity as the phone number,
                    // notify type 1007 and the current user's reply topic, and sends it to the
                    // scanned topic.
                    BindReqNotification bindReqNotification = new BindReqNotification();
                    bindReqNotification.setVerifycode(verifyCode);
                    bindReqNotification.setPhoneNum(PreferenceUtil.getInstance().getIdentity());
                    bindReqNotification.setNotify_type(1007);
                    bindReqNotification.setTopic(HostInterfaceManager.getHostApplicationItf().get_me().getTopic_tome());
                    //绑定
                    HostInterfaceManager.getHostNetItf().c2c_cmd_bytopic(topic, bindReqNotification );

                    Toast.makeText(getOwner(),toast, Toast.LENGTH_LONG).show();

                    dialog.dismiss();
                    GetQrFragment.this.goBack();

                }
            });
            builder.setPositiveButton(StringResolver.getString(R.string.cancel_), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    GetQrFragment.this.goBack();
                }
            });
        }
        // Every dialog button dismisses the dialog and goes back, so the scanner closes after one
        // decoded code.
        builder.create().show();

    }

    @Override
    public void goBack() {
        FragmentSwitcher.getInstance().chgFragment("back");
    }

    /**
     * Required override; no activity result is handled here.
     */
    @Override
    public void onActivityResult(int code, Intent result) {

    }

    /**
     * Builds the player only once and only when playBeep is set. It plays the raw beep at 10%
     * volume, and an IOException drops the player so that playBeepAndVibrate skips the sound.
     */
    private void initBeep() {
        if (playBeep && beepPlayer == null) {
            getOwner().setVolumeControlStream(AudioManager.STREAM_MUSIC);
            beepPlayer = new MediaPlayer();
            beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            beepPlayer.setOnCompletionListener(beepCompletionListener);
            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.beep);
            try {
                beepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                        file.getLength());
                file.close();
                beepPlayer.setVolume(0.10f, 0.10f);
                beepPlayer.prepare();
            } catch (IOException e) {
                beepPlayer = null;
            }
        }
    }

    /**
     * Vibration length in milliseconds for each decoded code.
     */
    private static final long VIBRATE_DURATION = 200L;

    /**
     * The sound needs both playBeep and a prepared player, while vibration depends only on the
     * vibrate flag.
     */
    private void playBeepAndVibrate() {
        if (playBeep && beepPlayer != null) {
            beepPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getOwner().getSystemService(
                    Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * Rewinds after each play so the same prepared player can start again on the next decode.
     */
    private final OnCompletionListener beepCompletionListener = new OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

}

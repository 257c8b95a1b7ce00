/*
 * Scans QR codes with the camera and, once the user confirms, submits the scanned text to
 * "/app/user/QRcodesubmit"; on success it updates the current user's binding fields, sends a
 * logout request and leaves. onResume opens the camera at once if the preview surface exists, and
 * otherwise registers as the surface callback and lets surfaceCreated open it. onPause stops the
 * CaptureHandler and closes the camera driver. openCamera creates the CaptureHandler with this
 * fragment, and decoded results come back through handleDecode. Separately, tapping the root view
 * three times opens a BindDialog and navigates back.
 */
package com.renbenix.plugin.substitute.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.renbenix.plugin.substitute.camera.CameraManager;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.bluetooth2.BindDialog;
import com.renbenix.plugin.substitute.entity.QRBindResult;
import com.renbenix.plugin.substitute.entity.QRSubmitInfo;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.decoding.CaptureHandler;
import com.renbenix.plugin.substitute.decoding.IdleTimer;
import com.renbenix.plugin.substitute.decoding.ScanCallback;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.view.ViewfinderView;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;

import java.io.IOException;
import java.util.Vector;

public class QrBindFragment extends BaseFragment implements SurfaceHolder.Callback, ScanCallback {

    private CaptureHandler captureHandler;
    View rootView;
    private ViewfinderView viewfinder;
    private boolean hasSurface;
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private IdleTimer idleTimer;
    private MediaPlayer beepPlayer;
    private boolean playBeep;
    private boolean vibrate;
    /**
     * Starts at 1: the first tap makes it 2, the second makes it 3, and the third finds 3, so it
     * resets the count, shows the dialog and goes back.
     */
    private int clickCount = 1;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        rootView = inflater.inflate(R.layout.fragment_master_sub_getqr, container, false);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickCount == 3) {
                    clickCount = 1;
                    BindDialog dialog = new BindDialog(FragmentSwitcher.getInstance().getOwner(), 1);
                    dialog.show();
                    FragmentSwitcher.getInstance().chgFragment("back");
                } else {
                    clickCount++;
                }
            }
        });

        // Must run before any CameraManager.get call in onResume, openCamera or onPause.
        CameraManager.init(getOwner().getApplication());
        viewfinder = (ViewfinderView) rootView.findViewById(R.id.viewfinder_view);
        // Stays false until surfaceCreated, which decides whether onResume opens the camera
        // directly or waits for the callback.
        hasSurface = false;
        idleTimer = new IdleTimer(getOwner());
        ((ImageView) rootView.findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        V.f(rootView, R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        return rootView;
    }

    /**
     * Reopens the driver on the existing preview surface and, if a handler exists, restarts its
     * preview; handleDecode uses this to keep scanning after rejecting short text.
     */
    private void restartCamera() {
        SurfaceView preview_view = (SurfaceView) rootView.findViewById(R.id.preview_view);

        SurfaceHolder surfaceHolder = preview_view.getHolder();
        openCamera(surfaceHolder);
        if (captureHandler != null) {
            captureHandler.restartPreview();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SurfaceView preview_view = (SurfaceView) rootView.findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = preview_view.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            openCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // These are handed to CaptureHandler when openCamera creates it. On the waiting path they
        // are already set by the time surfaceCreated calls openCamera.
        decodeFormats = null;
        characterSet = "ISO-8859-1";
        // playBeep ends false on every path through here, so initBeep builds no player and
        // playBeepAndVibrate only vibrates.
        playBeep = false;
        AudioManager audioService = (AudioManager) getOwner().getSystemService(Context.AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeep();
        vibrate = true;

    }

    @Override
    public void onPause() {
        super.onPause();
        // The handler is cleared so the next openCamera builds a fresh one for the reopened
        // camera.
        if (captureHandler != null) {
            captureHandler.stop();
            captureHandler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    public void onDestroy() {
        idleTimer.shutdown();
        super.onDestroy();
    }

    private void openCamera(SurfaceHolder surfaceHolder) {
        try {
            // If opening fails with an IOException or RuntimeException, the method returns before
            // creating a handler, so no decoding runs until a later open succeeds.
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        if (captureHandler == null) {
            captureHandler = new CaptureHandler(this, decodeFormats, characterSet);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag makes each surface open the camera once; surfaceDestroyed clears it so the next
        // surface opens it again.
        if (!hasSurface) {
            hasSurface = true;
            openCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public ViewfinderView getViewfinderView() {
        return viewfinder;
    }

    @Override
    public void drawViewfinder() {
        viewfinder.drawViewfinder();
    }

    @Override
    public void handleDecode(Result obj, Bitmap bitmap) {
        // Beep and vibration happen before the length check, so even rejected short codes give
        // feedback.
        idleTimer.onActivity();
        playBeepAndVibrate();

        AlertDialog.Builder builder = new AlertDialog.Builder(getOwner());
        if (bitmap == null) {
            builder.setIcon(null);
        } else {
            Bitmap pBitMap = null;
            double size = 0;
            // The icon is scaled to a square of the shorter side; for example, a 640×480 bitmap is
            // passed to zoomImage as 480×480.
            if (bitmap.getWidth() > bitmap.getHeight()) {
                size = bitmap.getHeight();
            } else {
                size = bitmap.getWidth();
            }
            pBitMap = CommonUtils.zoomImage(bitmap, size, size);
            BitmapDrawable pBitmapDrawable = new BitmapDrawable(pBitMap);
            builder.setIcon(pBitmapDrawable);
        }
        builder.setTitle(StringResolver.getString(R.string.scan_finish));
        Log.e("sub", "json:" + obj.getText());
        // Texts shorter than 10 characters restart the camera without showing the dialog, and the
        // builder prepared above is discarded.
        if (obj.getText().toString().length() < 10) {
            restartCamera();
            return;
        }
        final String text = obj.getText();
        if (text == null || text.equals("")) {
            builder.setMessage(StringResolver.getString(R.string.qr_code_not_legal));
            builder.setNegativeButton(StringResolver.getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    goBack();
                }
            });

        } else {
            // The "ensure" label sits on the negative button and submits, while "cancel" sits on
            // the positive button and goes back.
            String message = StringResolver.getString(R.string.ensure_bind_group);
            final String waitText=StringResolver.getString(R.string.wait_for_config);
            builder.setMessage(message);
            builder.setNegativeButton(StringResolver.getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    QRSubmitInfo qrSubmitInfo = new QRSubmitInfo();
                    // The request carries info type 1 and the raw scanned text; the loading
                    // indicator stays up until bindCallback dismisses it.
                    qrSubmitInfo.setInfoType(1);
                    qrSubmitInfo.setQRCodeContent(text);
                    LoadingHelper.show("");
                    HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/QRcodesubmit", "submitinfo", qrSubmitInfo, bindCallback);
                    Toast.makeText(getOwner(), waitText, Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(StringResolver.getString(R.string.cancel_), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    goBack();
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void goBack() {
        FragmentSwitcher.getInstance().chgFragment("back");
    }

    private void initBeep() {
        // The player is built only when beeping is wanted and no player exists yet, so repeated
        // resumes reuse one player.
        if (playBeep && beepPlayer == null) {
            getOwner().setVolumeControlStream(AudioManager.STREAM_MUSIC);
            beepPlayer = new MediaPlayer();
            beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            beepPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                beepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                // Plays the raw beep resource at 10% volume on the music stream; if setup throws
                // IOException, the player is dropped and later scans stay silent.
                beepPlayer.setVolume(0.10f, 0.10f);
                beepPlayer.prepare();
            } catch (IOException e) {
                beepPlayer = null;
            }
        }
    }

    private void playBeepAndVibrate() {
        if (playBeep && beepPlayer != null) {
            beepPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getOwner().getSystemService(Context.VIBRATOR_SERVICE);
            // Each successful decode vibrates for 200 ms.
            vibrator.vibrate(200L);
        }
    }

    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Rewinds the player after each beep so the next start plays from the beginning.
            mp.seekTo(0);
        }
    };
    /**
     * On success the response is parsed into QRBindResult, and its service code becomes both the
     * service provider flag and, as a string, the user's phone field. Bind type is set to 1, then
     * "/app/logout" is sent with no callback before leaving. On error a failure toast is shown and
     * the fragment also goes back.
     */
    ResultCallback bindCallback = new ResultCallback() {
        @Override
        public void processMessage(String obj) {
            LoadingHelper.dismiss();
            QRBindResult qrBindResult = JsonUtils.jsonToBean(obj, QRBindResult.class);
            HostInterfaceManager.getHostApplicationItf().get_me().setBind_type(1);
            HostInterfaceManager.getHostApplicationItf().get_me().setService_provider_flag(qrBindResult.getService_code());
            HostInterfaceManager.getHostApplicationItf().get_me().setUser_tel("" + qrBindResult.getService_code());
            HostInterfaceManager.getHostNetItf().c2s_cmd("/app/logout", null, null, null);
            goBack();
        }

        @Override
        public void onError(int error) {
            LoadingHelper.dismiss();
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.bind_fail));
            goBack();
        }
    };

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public String getRealName() {
        return "SubGetQr";
    }

    @Override
    public void onActivityResult(int index, Intent data) {

    }
}

/*
 * Scans a code with the camera, checks that the decoded text has the shape of a device address,
 * and after the user confirms stores a colon-separated Bluetooth MAC built from it in preferences.
 * Camera setup runs from onResume or, when the preview surface is not ready yet, from
 * surfaceCreated; either way initCamera opens the driver and then creates the CaptureHandler that
 * reports results back through handleDecode. onPause stops that handler and closes the driver, so
 * each resume starts the camera again. saveBluetoothMac also makes DeviceStateManager check or
 * drop the current connection once the new address is stored. Three taps on the page open a bind
 * dialog instead of scanning.
 */
package com.renbenix.plugin.substitute.settings;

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
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.renbenix.plugin.substitute.bluetooth.DeviceStateManager;
import com.renbenix.plugin.substitute.camera.CameraManager;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.decoding.CaptureHandler;
import com.renbenix.plugin.substitute.decoding.IdleTimer;
import com.renbenix.plugin.substitute.decoding.ScanCallback;
import com.renbenix.plugin.substitute.bluetooth2.BindDialog;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.view.ViewfinderView;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

import java.io.IOException;
import java.util.Vector;

public class BluetoothMacScanFragment extends BaseFragment implements SurfaceHolder.Callback, ScanCallback {
    View rootView;
    /**
     * Exists only after the camera driver has opened; it is null while paused or when opening
     * failed, and onPause clears it so initCamera builds a new one on the next resume.
     */
    private CaptureHandler captureHandler;
    private ViewfinderView viewfinder;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume reads it to choose between
     * opening the camera at once and waiting for the surface callback.
     */
    private boolean hasSurface;
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private IdleTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    private boolean playBeep;
    private boolean vibrate;
    /**
     * Tap counter for the root view; it starts at 1 and goes back to 1 when the third tap opens
     * the bind dialog.
     */
    int taptime = 1;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_master_sub_getqr, container, false);

        // Must run before any CameraManager.get() call, which initCamera and onPause both depend
        // on.
        CameraManager.init(getOwner().getApplication());

        viewfinder = rootView.findViewById(R.id.viewfinder_view);
        hasSurface = false;
        inactivityTimer = new IdleTimer(getOwner());

        ImageView ibBack = rootView.findViewById(R.id.iv_back);
        TextView tvBack = (TextView) V.f(rootView, R.id.tv_back);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        TextView titleTv = rootView.findViewById(R.id.tv_master_getqr_title);
        titleTv.setText(StringResolver.getString(R.string.scan_xjb_code));

        // tapping the page three times opens the bind dialog
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first two taps raise the count from 1 to 3, so the third tap reaches this
                // branch; the dialog is shown and then the fragment navigates back.
                if (taptime == 3) {
                    taptime = 1;
                    new BindDialog(FragmentSwitcher.getInstance().getOwner(), 0).show();
                    FragmentSwitcher.getInstance().chgFragment("back");
                } else {
                    taptime++;
                }
            }
        });
        return rootView;
    }

    @Override
    public String getRealName() {
        return "";
    }

    @Override
    public void onActivityResult(int requestCode, Intent data) {

    }

    @Override
    public void onResume() {

        super.onResume();
        SurfaceView surfaceView = rootView.findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // A surface that outlived the pause will not fire surfaceCreated again, so the camera is
        // opened here; otherwise this fragment registers itself and opens the camera from the
        // callback.
        if (hasSurface) {

            initCamera(surfaceHolder);
        } else {

            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // These values are handed to the CaptureHandler the next time initCamera creates one.
        decodeFormats = null;
        characterSet = "ISO-8859-1";
        playBeep = false;

        AudioManager audioService = (AudioManager) getOwner().getSystemService(Context.AUDIO_SERVICE);
        // A silent or vibrate ringer mode keeps the beep off.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeep();
        vibrate = true;

    }

    @Override
    public void onPause() {

        super.onPause();
        // The handler is stopped and discarded before the driver closes, so decoding ends before
        // the camera is released, and a fresh handler is built on resume.
        if (captureHandler != null) {
            captureHandler.stop();
            captureHandler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    public void onDestroy() {
        // The idle timer lives as long as the fragment: it is created in initView and shut down
        // only here.
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    /**
     * Any IOException or RuntimeException from opening the driver returns early with no
     * CaptureHandler, so no decode reaches handleDecode until a later resume opens the camera.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {

            CameraManager.get().openDriver(surfaceHolder);


        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        // Only one handler is kept; a repeated open reuses the existing one.
        if (captureHandler == null) {
            captureHandler = new CaptureHandler(this, decodeFormats,
                    characterSet);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps a repeated surfaceCreated from opening the driver a second time.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next onResume waits for a new surface instead of opening the camera on a
        // destroyed one.
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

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
    public void handleDecode(Result rawResult, Bitmap barcode) {
        inactivityTimer.onActivity();
        playBeepAndVibrate();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getOwner());
        if (barcode == null) {
            builder.setIcon(null);
        } else {
            // The icon is sized from the shorter side, e.g. a 300 by 200 bitmap is passed to
            // zoomImage with 200 as both width and height.
            double imageLen = barcode.getWidth() > barcode.getHeight()
                    ? barcode.getHeight() : barcode.getWidth();
            Bitmap dialogBitmap = CommonUtils.zoomImage(barcode, imageLen, imageLen);
            Drawable drawable = new BitmapDrawable(dialogBitmap);
            builder.setIcon(drawable);
        }
        builder.setTitle(StringResolver.getString(R.string.scan_finish));
        Log.e("sub", "" + rawResult.getText());
        final String str = rawResult.getText();
        try {
            // Accepted text is exactly 12 characters with digits at positions 4 to 7, e.g.
            // AB121234WXYZ; saveBluetoothMac parses those four digits as an integer. Anything
            // else, or any exception while building the dialog, ends in the not-legal dialog.
            if (str != null && !str.equals("") && str.length() == 12 && str.substring(4, 8).matches("[0-9]+")) {
                builder.setMessage(StringResolver.getString(R.string.confrim_add_w_d));
                builder.setNegativeButton(StringResolver.getString(R.string.ensure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming stores the address first, then closes the dialog and
                        // navigates back.
                        saveBluetoothMac(str);
                        dialog.dismiss();
                        goBack();
                    }

                });

                // Cancelling stores nothing and navigates back.
                builder.setPositiveButton(StringResolver.getString(R.string.cancel_), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        goBack();

                    }
                });
            } else {
                showNotLegalDialog(builder);
            }
            builder.create().show();
        } catch (Exception e) {
            showNotLegalDialog(builder);
            e.printStackTrace();
        }
    }

    /**
     * Reuses the builder from handleDecode, replacing its message while keeping its title and
     * icon, and offers a single button that closes the dialog and navigates back.
     */
    private void showNotLegalDialog(final AlertDialog.Builder builder) {
        builder.setMessage(StringResolver.getString(R.string.qr_code_not_legal));
        builder.setNegativeButton(StringResolver.getString(R.string.ensure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                goBack();
            }

        });
        builder.create().show();
    }

    @Override
    public void goBack() {
        FragmentSwitcher.getInstance().chgFragment("back");
    }


    private void initBeep() {
        // The player is built at most once and kept; if the raw sound cannot be loaded the player
        // is dropped, and playBeepAndVibrate then skips the sound.
        if (playBeep && mediaPlayer == null) {
            getOwner().setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                file.close();
                // Plays at a tenth of full volume on each channel.
                mediaPlayer.setVolume(0.10f, 0.10f);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    private static final long VIBRATE_DURATION = 200L;

    private void playBeepAndVibrate() {
        // Sound needs both the flag and a prepared player; vibration depends only on vibrate,
        // which onResume sets to true.
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getOwner().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }


    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinding after each playback lets the next start() play the sound from its
            // beginning.
            mediaPlayer.seekTo(0);
        }
    };

    /**
     * Builds the address from the first 8 characters, which must include digits at positions 4 to
     * 7. For AB121234WXYZ, AB121234 becomes AB:12:12:34 after colons at indexes 2, 5 and 8 (each
     * index counts the colons already inserted); 1234 is not above 2000, so the result is
     * 97:13:AB:12:12:34. For AB122345..., 2345 exceeds 2000, the second character becomes 9, and
     * the result is 97:13:A9:12:23:45.
     */
    public String saveBluetoothMac(String mac) {

        Log.e("sub", "" + mac);

        String mainmac = mac.substring(0, 8);

        StringBuilder mainmacbuilder = new StringBuilder(mainmac);
        mainmacbuilder.insert(2, ":");
        mainmacbuilder.insert(5, ":");
        mainmacbuilder.insert(8, ":");
        int mainmactorage = Integer.valueOf(mainmac.substring(4, 8));
        if (mainmactorage > 2000)
            mainmacbuilder.replace(1, 2, "9");
        String bmac = "97:13:" + mainmacbuilder.toString();
        PreferenceUtil.getInstance().setBluetoothMac(bmac);
        DeviceStateManager dsm = DeviceStateManager.getInstance();
        // A state of 0 triggers a connection check; any other state disconnects the current BLE
        // link.
        if (dsm.getState() == 0) {
            dsm.checkConnection();

        } else {
            DeviceStateManager.getInstance().ble.disconnect();
        }

        // Navigates back only while this fragment is the current one.
        if (FragmentSwitcher.getInstance().currentTag.equals(BluetoothMacScanFragment.class.getName()))
            FragmentSwitcher.getInstance().chgFragment("back");
        return bmac;
    }
}

/*
 * Lets the user pick an image from the gallery or the camera, optionally crops it to a square,
 * decodes it into a bitmap, and then either uploads it as the user's portrait or sends it as a
 * picture message to the current friend. The hosting activity starts the flow with
 * showPhotoChooser or openGallery and must forward its activity results to handleActivityResult or
 * handlePickResult. Both result paths put the image in selectedBitmap, probe the server with
 * "/app/testconnect", and continue in sendCallback. There, a null imageView selects sharing, while
 * a non-null one selects the portrait chain of uploadCallback and then saveUserPhoto.
 */
package com.renbenix.plugin.substitute.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.common.bean.MsgInfo;
import com.renbenix.common.bean.UserInfo;
import com.renbenix.common.c2s.UploadFileResult;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.plugincommon.VideoHistory;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;
import com.obtenix.qmsdk.QMCoreApi;
import com.obtenix.qmsdk.entity.MessageBean;
import com.obtenix.qmsdk.listener.Conversation;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Also serves as the click listener for a popup's cancel and share buttons, which reuse the same
 * send path as the result handlers.
 */
public class AvatarPicker implements View.OnClickListener {

    private Activity activity;
    private ImageView imageView;
    /**
     * Target of the crop step: a timestamped file created anew on each launchPhotoSource call,
     * whose existence tells handleActivityResult that a crop has already finished.
     */
    private Uri captureUri;
    private File captureFile;
    /**
     * Camera output and crop input; it points at a fixed "tmp.jpg", or at the picked image's URI
     * after an album pick.
     */
    private Uri tempUri;
    /**
     * Written by uploadCallback and read by saveUserPhoto; it stays null until an upload succeeds.
     */
    private String uploadedUrl;
    private PopupWindow popupWindow;
    AlertDialog photoDialog;
    /**
     * Filled by the result handlers and read by sendCallback; the share path recycles it and sets
     * it to null after a successful send.
     */
    Bitmap selectedBitmap;
    private String token;

    /**
     * The order matters: the dialog reports the tapped index as `which`, so index 0 must be the
     * album and index 1 the camera, matching albumOption and cameraOption.
     */
    private final String[] dialogItems = {
            StringResolver.getString(R.string.photo_album_),
            StringResolver.getString(R.string.take_photo)
    };

    private final int albumOption = 0;
    private final int cameraOption = 1;
    /**
     * Request code used by openGallery and checked by handlePickResult; it has the same value as
     * cameraOption, so the two kinds of result are told apart only by which handler the activity
     * calls.
     */
    private final int requestCode = 1;

    /**
     * Runs after the connectivity probe succeeds; with no imageView it sends selectedBitmap as a
     * message of type 3 to the friend stored under "curfriend", otherwise it uploads it as a
     * portrait.
     */
    ResultCallback sendCallback = new ResultCallback() {
        @Override
        public void processMessage(String responseBody) {
            Log.e("sub", selectedBitmap + "," + imageView);
            if (imageView == null) {
                // The global map entry is cast and unboxed to a long, so it must hold a Long.
                long curfriend = (long) HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("curfriend");
                MessageBean s = new MessageBean();
                s.setUid(curfriend);
                s.setMsg_type(3);
                s.setToken(token);
                s.setShare_pic(selectedBitmap);
                Log.e("sub", "sendpic");
                QMCoreApi.sendMessage(s, new Conversation.sendMsgListener() {
                    @Override
                    public void uploadComplete(MsgInfo msgInfo) {
                        LoadingHelper.hide();
                        HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.shared_photo_success));
                        try {
                            Log.e("sub", StringResolver.getString(R.string.shared_photo_success));
                        } catch (Exception ex) {
                            ThrowableExtension.printStackTrace(ex);
                        }
                        VideoHistory history = new VideoHistory();
                        history.setContactid(msgInfo.getReceiver_uid() + "");
                        history.setTime(msgInfo.getTime());
                        history.setDuration(0);
                        history.setVideomessagefile("");
                        // The server's content path becomes a flat file name, e.g. "a/b.jpg"
                        // becomes "a_b.jpg", which serves both as the local bitmap file name and
                        // as the history entry's content.
                        String filepath = msgInfo.getMsg_content().replace("/", "_");
                        BitmapSaver.save(selectedBitmap, filepath, false);
                        history.setMsg_content(filepath);
                        history.setMsg_type(9);
                        history.setIsvideomessage(0);
                        history.setReadflag(0);
                        // The history goes into a per-identity database named after the identity
                        // with ".db" appended.
                        HostInterfaceManager.getHostApplicationItf().addHistory(HostInterfaceManager.getHostApplicationItf().getApplication(), PreferenceUtil.getInstance().getIdentity() + ".db", history);
                        // The bitmap is freed only after it has been saved locally, so the save
                        // above must come first.
                        selectedBitmap.recycle();
                        selectedBitmap=null;
                    }

                    @Override
                    public void uploadStart() {

                    }

                    @Override
                    public void uploadFailure(int i) {
                        LoadingHelper.hide();
                        HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.send_photo_error));
                        HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.send_photo_error_));

                    }
                });
                return;
            }
            // 执行发送
            HostInterfaceManager.getHostNetItf().c2s_uploadFile(selectedBitmap,uploadCallback, "/app/user/uploadportrait");
        }

        @Override
        public void onError(int code) {
            LoadingHelper.hide();
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.send_photo_error));
            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.send_photo_error));
        }
    };

    ResultCallback uploadCallback = new ResultCallback() {
        @Override
        public void processMessage(String message) {
            // The upload response is JSON; its URL is kept so saveUserPhoto can write it into the
            // user record.
            UploadFileResult res = JsonUtils.jsonToBean(message, UploadFileResult.class);
            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.upload_photo_success));
            uploadedUrl = res.getUrl();
            saveUserPhoto();
        }

        @Override
        public void onError(int code) {
            LoadingHelper.hide();
            HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.send_photo_error));
            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.send_photo_error));
        }
    };

    public AvatarPicker(Activity activity, ImageView imageView) {
        this.activity = activity;
        this.imageView = imageView;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Shows the album/camera chooser; picking an item calls launchPhotoSource with the item's
     * index.
     */
    public void showPhotoChooser() {
        CommonUtils.hideAppBackBtn();
        photoDialog = new AlertDialog.Builder(activity)
                .setTitle(StringResolver.getString(R.string.set_icon))
                .setItems(dialogItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case albumOption:
                                //打开图库
                                launchPhotoSource(albumOption);
                                break;
                            case cameraOption:
                                //打开相机
                                launchPhotoSource(cameraOption);
                                break;
                        }
                    }
                })
                .setNegativeButton(StringResolver.getString(R.string.cancel_), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CommonUtils.showAppBackBtn();
                        CommonUtils.hideBottomUIMenu();
                    }
                }).show();
        CommonUtils.hideDialogUIMenu(photoDialog);
        // Restores the back button and bottom menu on every dismissal, including after an item is
        // picked, and not only on Cancel.
        photoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CommonUtils.showAppBackBtn();
                CommonUtils.hideBottomUIMenu();
            }
        });
    }

    public void dismissPhotoChooser() {
        if (photoDialog != null && photoDialog.isShowing()) {
            photoDialog.dismiss();
        }
    }

    /**
     * Results arrive with request code 1 and must be passed to handlePickResult, which queries the
     * picked URI for a file path.
     */
    public void openGallery(String str) {
        // 激活系统图库，选择一张图片
        CommonUtils.hideAppBackBtn();
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, requestCode);
    }


    /**
     * Prepares the work directory and file URIs, then starts either the album picker with request
     * code 0 or the camera with request code 1. External storage is used when it is mounted, and
     * the app files directory otherwise.
     */
    private void launchPhotoSource(int photoSource) {
        String state;
        File dir;
        try {
            state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                dir = new File(Environment.getExternalStorageDirectory(),
                        "/" + CommonUtils.getAppParentFileName() + "/temp");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            } else {
                dir = new File(
                        activity.getFilesDir().getAbsolutePath(),
                        "/" + CommonUtils.getAppParentFileName() + "/temp");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }

            // The name carries the time down to the millisecond (17 digits plus ".jpg"), so each
            // launch gets a fresh, not-yet-existing crop target.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            String filename = dateFormat.format(new Date()) + ".jpg";
            captureFile = new File(dir, filename);
            captureUri = Uri.fromFile(captureFile);
            // One fixed temp name per directory, overwritten by each camera capture.
            File tempFile = new File(dir, "tmp.jpg");
            tempUri = Uri.fromFile(tempFile);
            if (photoSource == albumOption) {
                Intent intent = createPickIntent();
                activity.startActivityForResult(intent,
                        photoSource);

            } else {
                Intent intent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full photo to tempUri, so its result intent is not needed;
                // startCrop reads from tempUri instead.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                activity.startActivityForResult(intent,
                        cameraOption);

            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public Intent createPickIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setType("image/*");
        return intent;
    }

    /**
     * Requests a 1:1 crop scaled to 320×320, with the JPEG written to captureUri.
     */
    private void applyCropExtras(Intent intent) {
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("noFaceDetection", true); // no face detection
        intent.putExtra("scale", true);
        // The crop is read back from captureFile and not from the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
    }

    /**
     * Stores the uploaded URL in the local user record and pushes the whole record to
     * "/app/user/update". If there is no current user, it only hides the loading indicator.
     */
    private void saveUserPhoto() {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void processMessage(String message) {
                if (uploadedUrl != null) {
                    // The URL is set again on the current user object on success, so the avatar
                    // reloaded below shows the new photo.
                    HostInterfaceManager.getHostApplicationItf().get_me().setUser_photo(uploadedUrl);
                }
                HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.update_own_info_success));
                AvatarLoader.loadAvatar(imageView, HostInterfaceManager.getHostApplicationItf().get_me());
                LoadingHelper.hide();
            }

            @Override
            public void onError(int code) {
                LoadingHelper.hide();
            }
        };
        UserInfo me = HostInterfaceManager.getHostApplicationItf().get_me();
        if (me != null) {
            if (uploadedUrl != null) {
                me.setUser_photo(uploadedUrl);
            }
            HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/update", "userinfo", me, callback);
        } else {
            LoadingHelper.hide();
        }
    }

    /**
     * Uses request code 0, the same as album picks, so crop results also return to case 0 of
     * handleActivityResult.
     */
    private void startCrop() {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(tempUri, "image/*");
        applyCropExtras(intent);
        activity.startActivityForResult(intent, 0);
    }

    // 处理activity result, data是返回来的数据
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {// 通过requestCode来识别是否同一个请求
        // Cancelled or failed results are ignored, leaving all fields unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 0:
                try {
                    // Case 0 receives both album picks and crop results. If the crop file does not
                    // exist yet, this is an album pick: its URI becomes the crop input. Otherwise
                    // the crop has finished and its output is decoded.
                    if (captureUri == null || !captureFile.exists()) {
                        tempUri = data.getData();
                        startCrop();
                        return;
                    }
                    // decodeUri returns null if the file cannot be opened; the send still proceeds
                    // with that value.
                    selectedBitmap = decodeUri(captureUri);
                    LoadingHelper.show(StringResolver.getString(R.string.update_icon_wait));
                    HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.update_icon_wait));
                    // The actual upload happens only in sendCallback once this probe succeeds.
                    HostInterfaceManager.getHostNetItf().c2s_cmd("/app/testconnect", null, null, sendCallback);

                } catch (Exception ex) {
                    ThrowableExtension.printStackTrace(ex);
                }
                break;
            // Camera result: the photo is already in tempUri, so it goes straight to cropping.
            case 1:
                try {
                    startCrop();
                } catch (Exception ex) {
                    ThrowableExtension.printStackTrace(ex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resolves the picked image to a file path through the media DATA column, decodes it at a size
     * chosen by file size and by CommonUtils.judgeFunction, then starts the send path. The back
     * button and bottom menu are restored on every call, before any check.
     */
    public void handlePickResult(int requestCode, int resultCode, Intent data) {
        Log.e("sub", "selpic=" + requestCode + "," + resultCode + "," + data);
        String[] proj = {MediaStore.Images.Media.DATA};

        CommonUtils.showAppBackBtn();
        CommonUtils.hideBottomUIMenu();

        if (requestCode == this.requestCode) {
            if ((resultCode != Activity.RESULT_OK || data == null)) {
                return;
            }

            Uri uri = data.getData();
            Cursor actualimagecursor = activity.managedQuery(uri, proj, null,
                    null, null);
            int actual_image_column_index = 0;
            try {
                actual_image_column_index = actualimagecursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            } catch (NullPointerException e) {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.choose_native_photo));
                return;
            } catch (Exception ex) {
                HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.re_choose_photo));
                return;
            }
            actualimagecursor.moveToFirst();
            String imgPath = actualimagecursor
                    .getString(actual_image_column_index);
            if (CommonUtils.judgeFunction("")) {
                long size = FileUtils.getFileSize(imgPath);
                // The threshold is 2 × 1024 × 1024 = 2,097,152 bytes; a 3 MB file is decoded by
                // decodeLarge, and a 1 MB file is decoded at full size.
                if (size > (1024 * 1024 * 2)) {
                    // 长边1920，短边1080
                    selectedBitmap = BitmapLoader.decodeLarge(imgPath);
                } else {
                    selectedBitmap = BitmapLoader.decodeFile(imgPath);
                }
            } else {
                // 短边720，长边1080
                selectedBitmap = BitmapLoader.decodeSmall(imgPath);
            }
            LoadingHelper.show(StringResolver.getString(R.string.sending_photo));
            HostInterfaceManager.getHostNetItf().c2s_cmd("/app/testconnect", null, null, sendCallback);
            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.send_photo_));
        }
    }

    /**
     * Cancel only closes the popup and restores the UI; share sends whatever selectedBitmap
     * currently holds, so an image must have been decoded first.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            if (popupWindow != null) popupWindow.dismiss();
            CommonUtils.showAppBackBtn();
            CommonUtils.hideBottomUIMenu();
        } else if (id == R.id.btn_share) {
            if (popupWindow != null) popupWindow.dismiss();
            LoadingHelper.show(StringResolver.getString(R.string.sending_photo));
            HostInterfaceManager.getHostNetItf().c2s_cmd("/app/testconnect", null, null, sendCallback);
            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.send_photo_));
        }
    }

    /**
     * Decodes the full image without sampling and returns null if the URI cannot be opened.
     */
    private Bitmap decodeUri(Uri selectedImage) {
        try {
            return BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(selectedImage));
        } catch (FileNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }
}

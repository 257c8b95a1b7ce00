/*
 * Lets the user pick a portrait from the photo album or the camera, crops it to a square JPEG and
 * uploads it. showPicker shows a choice dialog, and launchPicker sets up temp file URIs and starts
 * the album or camera activity. The owning activity must forward its results to
 * handleActivityResult, which sends images to the system crop and then decodes the cropped file.
 * Uploading takes two steps: a "/app/testconnect" command whose success callback uploads the
 * decoded bitmap, then a result callback that hands the returned URL to PayFragment when it is the
 * current screen. tempFile, tmpUri, outputUri and bitmap carry state between these steps, so a
 * picker instance must live across the activity round trips.
 */
package com.renbenix.plugin.substitute.bluetooth2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupWindow;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.common.c2s.UploadFileResult;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.fragment.PayFragment;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PortraitPicker implements View.OnClickListener{
    /**
     * Set by handleActivityResult before the connect command and read by connectCallback for the
     * upload, so those two steps must run in that order.
     */
    Bitmap bitmap;
    private Activity activity;

    /**
     * tempFile and outputUri name the crop's output file; tmpUri is the crop's input, either the
     * camera file or the URI the album returns.
     */
    private File tempFile;
    private Uri tmpUri;
    private Uri outputUri;
    /**
     * The order of these labels matches the dialog's switch: index 0 opens the album and index 1
     * opens the camera.
     */
    private final String[] itemLabels = new String[]{
            StringResolver.getString(R.string.photo_album_),
            StringResolver.getString(R.string.take_photo)
    };
    /**
     * Code 0 comes back for both the album and the crop; code 1 comes back for the camera.
     */
    private final int pickRequestCode = 0;
    private final int cameraRequestCode = 1;
    private final int cropRequestCode = 1;
    private String portraitUrl;
    private PopupWindow popupWindow;
    public PortraitPicker(Activity activity){
        this.activity = activity;
    }
    AlertDialog dialog;
    public void showPicker(){
        // The app back button stays hidden while the dialog is up; the cancel button and the
        // dismiss listener both bring it back.
        CommonUtils.hideAppBackBtn();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(StringResolver.getString(R.string.set_icon))
                .setItems(itemLabels,new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i){
                            case 0:
                                launchPicker(0);
                                break;
                            case 1:
                                launchPicker(1);
                                break;
                            default:
                                break;
                        }
                    }
                })
                .setNegativeButton( StringResolver.getString(R.string.cancel_), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        CommonUtils.showAppBackBtn();
                        CommonUtils.hideBottomUIMenu();
                    }
                })
                .show();
        // Called after show(), so it acts on the dialog that is already on screen.
        CommonUtils.hideDialogUIMenu(dialog);
        // Runs on every dismissal, including after an item is chosen; cancel runs the same restore
        // steps and then this listener again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                CommonUtils.showAppBackBtn();
                CommonUtils.hideBottomUIMenu();
            }
        });
    }

    private void launchPicker(int choice) {
        try {
            File tempDir = null;
            // Uses external storage when it is mounted, otherwise the app's internal files
            // directory, with the same relative temp path in both cases.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {// 如果SDCard存在则保存至SDCard
                tempDir = new File(Environment.getExternalStorageDirectory(), "/"+ CommonUtils.getAppParentFileName() + "/temp");
                if (!tempDir.exists())
                    tempDir.mkdirs();
            } else {// 如果SDCard不存在则保存至data/data/App_package_name目录下
                tempDir = new File(activity.getFilesDir().getAbsolutePath(),
                        "/"+ CommonUtils.getAppParentFileName() + "/temp");
                if (!tempDir.exists())
                    tempDir.mkdirs();
            }
            // 用日期作为文件名，确保同一文件夹下的文件名唯一
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            // The timestamp has one-second resolution, so two launches within the same second
            // produce the same crop file name.
            String jpegName = df.format(new Date()) + ".jpg";
            tempFile = new File(tempDir, jpegName);
            outputUri = Uri.fromFile(tempFile);

            // The fixed name "tmp.jpg" is overwritten on each launch; the camera writes to it and
            // the crop reads from it.
            tmpUri = Uri.fromFile(new File(tempDir,"tmp.jpg"));

            if (choice == 0) {
                Intent newIntent = createPickIntent();
                // The literal 0 equals pickRequestCode, so album results go to the first case of
                // handleActivityResult.
                activity.startActivityForResult(newIntent, 0);
            } else {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, tmpUri);
                activity.startActivityForResult(intent, cameraRequestCode);
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    public Intent createPickIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setType("image/*");
        return intent;
    }

    /**
     * Requests a 1:1 crop scaled to 320 by 320. With return-data false, the crop writes a JPEG to
     * outputUri instead of returning the bitmap inside the result intent.
     */
    private void setCropExtras(Intent intent) {
        // Crop
        intent.putExtra("crop", "true");
        // aspectX , aspectY :宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX , outputY : 裁剪图片宽高
        intent.putExtra("outputX", 320);// 输出图片大小
        intent.putExtra("outputY", 320);
        intent.putExtra("noFaceDetection", true);// 关闭人脸检测
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);// 设置为不返回数据

        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    }

    /**
     * Uses request code 0, the same code as the album, so handleActivityResult tells the two apart
     * by whether tempFile exists yet.
     */
    private void startCrop() {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(tmpUri, "image/*");
        // 设置裁剪
        setCropExtras(intent);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * Under request code 0, an existing tempFile means the crop has written its output, so the
     * result is decoded and uploaded. Otherwise this is an album result, and its URI is sent to
     * the crop. A RESULT_OK camera result goes straight to the crop.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-OK result, such as the user cancelling, ends the flow here and leaves the temp
        // URIs as they are.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case pickRequestCode:
                try {
                    // Example: the album returns code 0 before any crop, so tempFile does not
                    // exist yet and the else branch starts the crop; when the crop returns code 0,
                    // tempFile exists and is decoded.
                    if(outputUri!=null&&tempFile.exists()) {
                        bitmap = decodeUri(outputUri);
                        LoadingHelper.show("");
                        // The bitmap is decoded before the connect command because connectCallback
                        // uploads whatever is in bitmap.
                        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/testconnect", null, null,connectCallback);
                    }else{
                        // The album's content URI replaces the file URI, so the crop reads the
                        // picked image.
                        tmpUri = data.getData();
                        startCrop();
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                break;
            case cameraRequestCode:
                try {
                    // The camera has already written to tmpUri through EXTRA_OUTPUT, and startCrop
                    // reads from it.
                    startCrop();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Handles the share and cancel buttons; share starts the same connect-then-upload chain as
        // a finished crop.
        switch (view.getId()){
            case R.id.btn_share:
                popupWindow.dismiss();
                LoadingHelper.show("");
                HostInterfaceManager.getHostNetItf().c2s_cmd("/app/testconnect", null, null,connectCallback);
                break;
            case R.id.btn_cancel:
                popupWindow.dismiss();
                CommonUtils.showAppBackBtn();
                CommonUtils.hideBottomUIMenu();
                break;
        }
    }

    /**
     * Only after a successful connect command does it upload the stored bitmap to
     * "/app/user/uploadportrait", handing over uploadCallback for the result.
     */
    ResultCallback connectCallback = new ResultCallback() {
        @Override
        public void processMessage(String data) {
            //发送消息成功后继续上传头像文件
            HostInterfaceManager.getHostNetItf().c2s_uploadFile(bitmap, uploadCallback, "/app/user/uploadportrait");
        }

        @Override
        public void onError(int errorCode) {
            // Both callbacks handle errors the same way: hide the loading indicator, then show and
            // log the same localized message.
            LoadingHelper.hide();
            HostInterfaceManager.getHostApplicationItf().toast( StringResolver.getString(R.string.send_photo_error));
            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.send_photo_error));
        }
    };
    ResultCallback uploadCallback = new ResultCallback() {
        @Override
        public void processMessage(String data) {
            //更新portrait界面
            //等待对话框取消
            LoadingHelper.hide();
            // The upload response is parsed as JSON into UploadFileResult, whose URL becomes
            // portraitUrl.
            UploadFileResult bean = JsonUtils.jsonToBean(data, UploadFileResult.class);
            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.upload_photo_success));
			portraitUrl = bean.getUrl();
            // PayFragment gets the new URL only when its class name is FragmentSwitcher's current
            // tag; otherwise the URL is just kept in portraitUrl.
            if (FragmentSwitcher.getInstance().currentTag != null &&
                    FragmentSwitcher.getInstance().currentTag.equals(PayFragment.class.getName())) {
                PayFragment payFragment = (PayFragment) FragmentSwitcher.getInstance().getFragmentByTag(PayFragment.class.getName());
                payFragment.updatePortrait(portraitUrl);
            }
        }

        @Override
        public void onError(int errorCode) {
            LoadingHelper.hide();
            HostInterfaceManager.getHostApplicationItf().toast( StringResolver.getString(R.string.send_photo_error));
            HostInterfaceManager.getHostApplicationItf().addlog(StringResolver.getString(R.string.send_photo_error));
        }
    };

    /**
     * Returns null when the URI cannot be opened, after printing the stack trace.
     */
    private Bitmap decodeUri(Uri imageUri) {  //根据Uri解析Bitmap
        try {
            return BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(imageUri));
        } catch (FileNotFoundException ex) {
            ThrowableExtension.printStackTrace(ex);
            return null;
        }
    }
}

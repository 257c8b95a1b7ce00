/*
 * Lets staff finish a work order by showing the order's amount and note, an elapsed-service timer,
 * a photo, a voice clip and free text, then sending the order on for payment. The order and the
 * staff start record arrive as JSON strings in the arguments. loadArguments parses them into
 * orderInfo and staffOrderResult, which later steps change and serialize. Pressing pay checks that
 * a changed amount has a note and asks for confirmation. It then chains uploadImageThenSubmit,
 * uploadAudioThenSubmit and submitOrder, each upload storing its returned URL on orderInfo and
 * moving on whether it succeeds or fails. submitOrder either opens a payment-method dialog that
 * passes the order JSON through the host's global map, or calls payOrder to post it directly.
 */
package com.renbenix.plugin.substitute.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.compat.throwable.trace.internal.helper.util.ErrorLogger;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.bluetooth2.ConfirmDialog;
import com.renbenix.plugin.substitute.bluetooth2.PayMethodDialog;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.obtenix.qmsdk.entity.FileURLBean;
import com.renbenix.plugin.substitute.common.PayOrderInfo;
import com.renbenix.plugin.substitute.entity.OrderBasicInfoWeb;
import com.renbenix.plugin.substitute.entity.StaffUpdateOrderResult;
import com.renbenix.plugin.substitute.helper.AudioPathUtil;
import com.renbenix.plugin.substitute.helper.AudioPlayer;
import com.renbenix.plugin.substitute.helper.LoadingHelper;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.ResultCallback;
import com.renbenix.util.JsonUtils;
import com.renbenix.obtenix.R;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles every click itself and dispatches on the view id in onClick.
 */
public class ExecuteOrderFragment extends BaseFragment implements View.OnClickListener {

    private EditText amountEdit;
    private ImageView voiceView;
    private ImageView pictureView;
    private ImageView showPictureView;
    private ImageView backView;
    private Button payButton;
    private TextView titleView;
    private TextView voiceTextView;
    private ImageView playButton;
    private TextView wordCountView;
    private EditText wordEdit;
    private RelativeLayout picturePanel;
    private RelativeLayout voicePanel;
    private EditText notesEdit;
    /**
     * Copied from the order at load time; the value 2 hides the payment inputs and makes
     * submitOrder skip the method dialog.
     */
    private int payStatus;

/**
 * Parsed from the arguments, then filled with upload URLs, text and amount changes before being
 * serialized; stays null when the argument is absent.
 */
private OrderBasicInfoWeb orderInfo;

private LinearLayout payLayout;
/**
 * Only set when a start record was passed; its start time also feeds the elapsed timer and the
 * time-billed payment path.
 */
StaffUpdateOrderResult staffOrderResult;

    private final int  takePhotoCode= 1 ;
    private final int  payFinishedStatus=2;

    private final int  cameraSourceType=1;
    private TextView startTimeView;

    private TextView durationView;

/**
 * Started by startTimer and stopped only through the running flag.
 */
Thread timerThread;

/**
 * Written by the timer thread every second and read on the UI thread and in submitOrder for
 * time-billed orders.
 */
String durationText;

@Override
protected View initView (LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState){

    // Every view lookup below must happen before loadArguments, which writes into these views.
    final View v = inflater.inflate(R.layout.fragment_execute_order, container, false);
    payLayout=(LinearLayout) v.findViewById(R.id.ll_pay);

    pictureView=v.findViewById(R.id.iv_picture);
    showPictureView=v.findViewById(R.id.iv_show_picture);
    backView=v.findViewById(R.id.iv_back);
    voiceView=v.findViewById(R.id.iv_voice);
    payButton=v.findViewById(R.id.btn_pay);
    titleView=v.findViewById(R.id.tv_title);
    wordCountView=v.findViewById(R.id.tv_word_number);
    amountEdit=v.findViewById(R.id.tv_account);
    wordEdit=v.findViewById(R.id.et_input_word);
    picturePanel=v.findViewById(R.id.rl_picture);
    voicePanel=v.findViewById(R.id.rl_voice);
    voiceTextView=v.findViewById(R.id.tv_voice);
    playButton=v.findViewById(R.id.btn_play);
    notesEdit=v.findViewById(R.id.tv_notes);
    startTimeView=v.findViewById(R.id.tv_time);
    durationView=v.findViewById(R.id.tv_duration_time);
    titleView.setText("工单执行");

    backView.setOnClickListener(this);
    payButton.setOnClickListener(this);
    picturePanel.setOnClickListener(this);
    voiceView.setOnClickListener(this);
    voiceTextView.setOnClickListener(this);
    // 播放语音
    playButton.setOnClickListener(this);

    // Runs after the listeners are attached, so a failure while parsing arguments still leaves the
    // buttons working.
    loadArguments();

            wordEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Shows characters left against maxWordCount, e.g. 30 typed characters give
                    // "剩余70字". When the field is empty the label keeps its last text.
                    String str = wordEdit.getText().toString();
                    if (!TextUtils.isEmpty(str)) {
                        int length = str.length();
                        wordCountView.setText("剩余" + (maxWordCount - length) + "字");
                    }
                }
            });

    return v;
    }

    /**
     * Reads both optional JSON arguments. The literal "1" is the default for a missing key and
     * means "not provided". Any exception is logged, and whatever views were already set stay as
     * they are.
     */
    private void loadArguments(){
        Bundle bd=getArguments();

        //　处理参数
        if(bd==null){
            return;
        }

        try {
            orderJson = bd.getString("OrderBasicInfoWeb", "1");

            if(!orderJson.equals("1")){
                orderInfo= JsonUtils.jsonToBean(orderJson, OrderBasicInfoWeb.class);
            }

            try {
                // Has its own try so that a failure reading pay fields still lets the start-time
                // part below run.
                payStatus= orderInfo.getPay_status();

                // Already-settled orders hide the whole amount/note area; otherwise the fields are
                // prefilled, with the amount shown as two decimals, e.g. 12.5 shows as "12.50".
                if(payStatus == 2){
                    payLayout.setVisibility(View.GONE);
                }else{
                    notesEdit.setText(orderInfo.getOrder_note());
                    amountEdit.setText(orderInfo.getAmount() == null ? "" : ("" + amountFormat.format(orderInfo.getAmount())));
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            // With a start record the start and duration labels are shown and the timer starts;
            // without one both labels are hidden.
            String staffOrderResultJson = bd.getString("StaffUpdateOrderResult", "1");
            if( ! staffOrderResultJson.equals("1")){
                startTimeView.setVisibility(View.VISIBLE);
                durationView.setVisibility(View.VISIBLE);

                staffOrderResult= JsonUtils.jsonToBean(staffOrderResultJson, StaffUpdateOrderResult.class);
                startTimeView.setText("开始时间: " + staffOrderResult.getService_start_time());

                // Splits the start time on a space into a date part and a time part, which
                // calcDuration joins again.
                timeParts = staffOrderResult.getService_start_time().split(" ");
                startTimer();
            } else {
                startTimeView.setVisibility(View.GONE);
                durationView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Holds the two parts of the service start time; the timer exits at once if either is null.
     */
    String timeParts[] = new String[2];

    /**
     * Cleared in onDestroy to end the timer loop; the loop sees it within about one second, after
     * its current sleep.
     */
    boolean running = true;

    /**
     * Starts a background thread that recomputes the elapsed time once a second and posts the
     * label update to the UI thread, since views may only be touched there.
     */
    private void startTimer() {
        running = true;
        timerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while( running ){
                        if(timeParts[0] == null || timeParts[1] == null){
                            return;
                        }

                        durationText = calcDuration(timeParts[0], timeParts[1]);

                        // Only the text update is posted; the calculation stays on the background
                        // thread.
                        getOwner().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                durationView.setText("执行时间: " + durationText);
                            }
                        });

                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    ErrorLogger.log(e);
                }
            }
        });
        if( !timerThread.isAlive()) {
            timerThread.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Placed after super so the timer thread stops on its next loop check instead of writing
        // to a destroyed view.
        running = false;
    }

    /**
     * Returns the time from the start to now as days/hours/minutes/seconds. t2 must be "HH:mm"
     * because ":00" is appended before parsing. On any parse failure it returns the empty string.
     */
    private String calcDuration(String t1, String t2){
        DateFormat fmt =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String duration = "";
        try {
            Date d1=fmt.parse(t1 + " " + t2 + ":00");
            // Formatting and re-parsing now drops the milliseconds, so the difference is whole
            // seconds.
            Date d2 = fmt.parse(fmt.format(new Date()));
            long diff=d2.getTime()-d1.getTime();//相差的毫秒数
            // Each unit subtracts the larger ones already taken out. E.g. a start at 09:30 with
            // now 11:45:10 on the same day gives 8,110,000 ms, so 0 days, 2 hours, 15 minutes, 10
            // seconds.
            long days=diff/(1000*60*60*24);
            long hours=(diff-days*(1000*60*60*24))/(1000*60*60);
            long minutes=(diff-days*(1000*60*60*24)-hours*(1000*60*60))/(1000*60);
            long seconds  = (diff-days*(1000*60*60*24)-hours*(1000*60*60)-minutes*(1000*60))/(1000);
            // The day part is shown only when at least one full day has passed. E.g. 90,061,000 ms
            // gives "  1天1时1分1秒"; otherwise e.g. "  2时15分10秒".
            if(days > 0){
                duration = "  "+days+"天"+hours+"时"+minutes+"分"+seconds+"秒";
            } else {
                duration = "  "+hours+"时"+minutes+"分"+seconds+"秒";
            }
        } catch (Exception e) {
        }
        return duration;
    }

    /**
     * Shows the play button only while an audio path is stored under "audioPath" in the host's
     * global map.
     */
    public void refreshPlayButton(){
        Object audioPathObj = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("audioPath");

        if (audioPathObj != null) {
            playButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_pay://支付
                try {
                    // Enforces the rule that a changed amount needs a note. The check compares
                    // strings against the two-decimal form, so typing "12.5" for 12.50 also counts
                    // as a change. When it fails, the amount is reset and the toast is shown. The
                    // break then skips the confirm dialog entirely. An exception here is only
                    // logged, and the dialog still appears.
                    if(!amountEdit.getText().toString().equals("") && !amountEdit.getText().toString().equals(amountFormat.format(orderInfo.getAmount())) && notesEdit.getText().toString().equals("")){
                        amountEdit.setText("" + amountFormat.format(orderInfo.getAmount()));
                        HostInterfaceManager.getHostApplicationItf().toast("修改工单金额必须填写备注!");
                        break;
                    }
                }catch (Exception e){
                    ErrorLogger.log(e);
                }
                final ConfirmDialog dialog = new ConfirmDialog(getOwner());
                dialog.setOnConfirmListener(new ConfirmDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Starts the upload chain; the dialog is dismissed right after, while the
                        // uploads continue asynchronously.
                        uploadImageThenSubmit();

                dialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;

            case R.id.iv_back://返回
                FragmentSwitcher.getInstance().chgFragment("back");
                break;

            case R.id.iv_voice:
            case R.id.tv_voice:
                // The voice screen receives replyId "-2" as a serializable string.
                Bundle bd = new Bundle();
                bd.putSerializable("replyId", "-2");
                FragmentSwitcher.getInstance().chgFragment(SendVoiceFragment.class.getName(), bd);
                break;

            case R.id.btn_play://播放语音
                Object audioPathObj = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("audioPath");

                if (audioPathObj != null) {
                    String path = (String) audioPathObj;
                    // Plays the locally resolved copy of the stored audio path; does nothing when
                    // no path is stored.
                    audioPlayer.play(AudioPathUtil.getLocalPath(path));
                }
                break;

            //拍照
            case R.id.rl_picture:
                // Request code 1 is the only value openCamera acts on and the one onActivityResult
                // checks.
                openCamera(1);
                break;

            default:
                break;
        }
    }

    /**
     * Set by openCamera before the camera starts; read by the upload and the preview decode.
     */
    private String imagePath;
    private Uri imageUri;
    /**
     * First link of the upload chain. It uploads the photo if one was taken, stores the returned
     * URL on orderInfo, then always continues to the audio step. The loading indicator shown here
     * is hidden only in the audio step.
     */
    public void uploadImageThenSubmit() {
        Log.e("sub","upload=" + imagePath);

        ResultCallback resultCallback=new ResultCallback() {
            @Override
            public void processMessage(String msg) {
                Log.e("sub","upload suc");

                // The host returns JSON whose URL becomes the order's image file reference.
                FileURLBean fileURLBean = JsonUtils.jsonToBean(msg, FileURLBean.class);
                orderInfo.setOrder_images_file(fileURLBean.getUrl());
                uploadAudioThenSubmit();
            }

            @Override
            public void onError(int errCode) {
                Log.e("sub","upload fail");
                uploadAudioThenSubmit();
            }
        };
        // With no photo taken, the chain goes straight to the audio step without showing loading.
        if(!TextUtils.isEmpty(imagePath)) {
            LoadingHelper.showLoading("");
            HostInterfaceManager.getHostNetItf().c2s_uploadFile(new File(imagePath), resultCallback);
        }else{
            uploadAudioThenSubmit();
        }
    }

    /**
     * Second link. It uploads the audio stored under "audioPath" if present, then submits on
     * success or failure alike.
     */
    private void uploadAudioThenSubmit() {
        ResultCallback resultCallback=new ResultCallback() {
            @Override
            public void processMessage(String msg) {
                Log.e("sub","uploadAudio suc");
                FileURLBean fileURLBean = JsonUtils.jsonToBean(msg, FileURLBean.class);
                orderInfo.setOrder_audio_file(fileURLBean.getUrl());
                // On success the stored audio path is removed after submitting, so the next order
                // starts without it; on failure it is kept.
                submitOrder();
                LoadingHelper.hideLoading();

                HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("audioPath");
            }

            @Override
            public void onError(int errCode) {
                Log.e("sub","uploadAudio fail");
                HostInterfaceManager.getHostApplicationItf().addlog("send voice fail");
                submitOrder();
                LoadingHelper.hideLoading();
            }
        };

        Object audioPathObj = HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("audioPath");
        Log.e("sub","audioPath="+audioPathObj);
        if (audioPathObj != null) {
            LoadingHelper.showLoading("");
            String path = (String) audioPathObj;
            HostInterfaceManager.getHostNetItf().c2s_uploadFile(new File(path), resultCallback);
        }else {
            // Hides any loading left over from the image step before submitting.
            LoadingHelper.hideLoading();
            submitOrder();
        }
    }

    /**
     * Copies the typed text, any changed amount and the note into orderInfo. It then either opens
     * the payment-method choice or pays directly.
     */
    public void submitOrder(){
        orderInfo.setOrder_text(wordEdit.getText().toString());

        try {
            // Compares numerically, so "12.5" and "12.50" both match an amount of 12.5. E.g. "15"
            // against 12.5 sets changed_amount to 15.0. A non-numeric entry is only logged.
            if(!amountEdit.getText().toString().equals("") && !Double.valueOf(amountEdit.getText().toString()).equals(orderInfo.getAmount())){
                orderInfo.setChanged_amount(Double.valueOf(amountEdit.getText().toString()));
            }
        }catch (Exception e){
            ErrorLogger.log(e);
        }
        if(!notesEdit.getText().toString().equals("")){
            orderInfo.setChange_amount_reason(notesEdit.getText().toString());
        }

        // Serialized once here, so the JSON handed to the payment screens holds the fields set
        // above.
        final String json= JsonUtils.objectToJson(orderInfo);
        // The dialog appears only when the order is unsettled and its pay way is not 1; otherwise
        // payOrder posts it at once.
        if( payStatus != 2 &&  orderInfo.getPay_way()!=1) {
            final PayMethodDialog dialog = new PayMethodDialog(getOwner());
            dialog.show();
            // Passes the contact phone so the dialog can decide whether to offer the service-code
            // option.
            dialog.updateServiceCodeVisibility(orderInfo.getContact_phone());

            //跳转读取卡片fragment
            dialog.setNfcPayClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Bundle bd = new Bundle();

                    //如果是按时计费,则传时间给扣款
                    if(orderInfo.getOrder_type()== 4){
                        if( staffOrderResult != null){
                            bd.putString("startTime", staffOrderResult.getService_start_time());
                        }
                        if(durationText != null && !durationText.equals("")){
                            bd.putString("durationTime", durationText);
						}
					}

                    // Every dialog route stores the order under "OrdertoPay" before switching,
                    // where the next screen can read it from the global map.
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("OrdertoPay", json);
                    FragmentSwitcher.getInstance().chgFragment(ReadNfcFragment.class.getName(), bd);
                }
            });

            dialog.setScanClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Bundle data = new Bundle();
                    data.putString("orderID", "" + orderInfo.getId());
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("OrdertoPay", json);
                    FragmentSwitcher.getInstance().chgFragment(ScanPayFragment.class.getName(), data);
                }
            });

            dialog.setServiceCodeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Bundle data = new Bundle();
                    data.putString("orderID", "" + orderInfo.getId());
                    data.putString("userTel","" + orderInfo.getContact_phone());
                    HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("OrdertoPay", json);
                    FragmentSwitcher.getInstance().chgFragment(FuWuMaPayFragment.class.getName(), data);
                }
            });
        }else {
            payOrder();
        }
    }

    /**
     * Posts the payment directly, building a separate request object from orderInfo with isChanged
     * 0 by default.
     */
    private void payOrder(){
        LoadingHelper.showLoading("");

        PayOrderInfo orderInfo1 = new PayOrderInfo();
        orderInfo1.setOrderID(orderInfo.getId());
        orderInfo1.setIsChanged(0);
        orderInfo1.setOrder_audio_file(orderInfo.getOrder_audio_file());
        orderInfo1.setOrder_images_file(orderInfo.getOrder_images_file());
        orderInfo1.setOrder_text(orderInfo.getOrder_text());
        // The amount change is sent only when the pay way is not 3 and a note was given, and
        // isChanged is then set to 1.
        if(orderInfo.getPay_way()!=3 && orderInfo.getChange_amount_reason() !=null && !orderInfo.getChange_amount_reason().equals("")) {
            orderInfo1.setChangedAmount(orderInfo.getChanged_amount());
            orderInfo1.setChangedNote(orderInfo.getChange_amount_reason());
            orderInfo1.setIsChanged(1);
        }

        HostInterfaceManager.getHostNetItf().c2s_cmd("/app/user/payorder", "payInfo", orderInfo1, new ResultCallback() {
            @Override
            public void processMessage(String msg) {
                LoadingHelper.hideLoading();

                // Leaves this screen first. The checks below then look at the screen now on top
                // and refresh it.
                FragmentSwitcher.getInstance().chgFragment("back");

                //刷新
                if(FragmentSwitcher.getInstance().currentTag!=null && FragmentSwitcher.getInstance().currentTag.equals(WorkOrderInfoFragment.class.getName())){
                    FragmentSwitcher.getInstance().chgFragment("back");
                }
                if(FragmentSwitcher.getInstance().currentTag!=null && FragmentSwitcher.getInstance().currentTag.equals(WorkOrderFragment.class.getName())){
                    WorkOrderFragment orderFragment=(WorkOrderFragment) FragmentSwitcher.getInstance().getFragmentByTag(WorkOrderFragment.class.getName());
                    // Moves the order list to a fixed tab after payment.
                    orderFragment.switchTab(3);
                }
                if(FragmentSwitcher.getInstance().currentTag!=null && FragmentSwitcher.getInstance().currentTag.equals(ServiceStaffFragment.class.getName())){
                    ServiceStaffFragment orderFragment=(ServiceStaffFragment) FragmentSwitcher.getInstance().getFragmentByTag(ServiceStaffFragment.class.getName());
                    orderFragment.showFinishPayPage();
                }
                if(FragmentSwitcher.getInstance().currentTag!=null && FragmentSwitcher.getInstance().currentTag.equals(ContactMainFragment.class.getName())){
                    ContactMainFragment contactMainFragment=(ContactMainFragment) FragmentSwitcher.getInstance().getFragmentByTag(ContactMainFragment.class.getName());
                    contactMainFragment.showMessageFragment();
                }

                Toast.makeText(getOwner(), StringResolver.getString(R.string.nfc_tip4), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int code) {
                // Known error codes map to specific messages, 141 meaning the card password is not
                // set. Any other code shows the general failure message.
                if (code == 16){
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.pay_fail_1));
                }else if (code == 24) {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.pay_fail_3));
                } else if (code == 141) {
                    //卡密码未设置
                    HostInterfaceManager.getHostApplicationItf().toast("nfc卡密码未设置");
                } else if (code == 12){
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.rsp_invalid_pwd));
                } else {
                    HostInterfaceManager.getHostApplicationItf().toast(StringResolver.getString(R.string.pay_fail_2));
                }

                // Loading is hidden after the toast on every error path.
                LoadingHelper.hideLoading();
            }
        });
    }

    /**
     * Prepares a timestamped JPEG path and asks the camera app to write the full image there. It
     * uses external storage when mounted and the app's files directory otherwise.
     */
    private void openCamera(int code){
        try {
            File parentFile = Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState()) ? new File(
                    Environment.getExternalStorageDirectory(),
                    "/" + CommonUtils.getAppParentFileName()
                            + "/temp") : new File(getOwner().getFilesDir()
                    .getAbsolutePath(),
                    "/" + CommonUtils.getAppParentFileName()
                            + "/temp");
            // mkdirs creates the whole "<app folder>/temp" chain, because the camera cannot write
            // into a missing directory.
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            // Overwritten on every call, so only the latest photo is uploaded.
            imagePath=parentFile.getPath()+"/"+String.valueOf(System.currentTimeMillis()) + ".jpg";
            imageUri=Uri.fromFile(new File(imagePath));

            if(code==1){
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
                getOwner().startActivityForResult(intent, 1);
            }
        }catch (Exception ex){
            ErrorLogger.log(ex);
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("sub", "requestCode:" + requestCode);
        if (requestCode == 1) {
            try {
                // Decodes the saved file at inSampleSize 2, which halves width and height, e.g.
                // 4000×3000 becomes 2000×1500, a quarter of the pixels.
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath,decodeOptions(2));
                showPictureView.setImageBitmap(bitmap);
            }catch(Exception e2){
                ErrorLogger.log(e2);
            }
        }
    }

    /**
     * "#0.00" always keeps a leading digit and two decimals, e.g. 0.5 formats as "0.50".
     */
    private DecimalFormat amountFormat = new DecimalFormat("#0.00");


    /**
     * 生成按比例缩小的解码参数，减少图片占用的内存
     */
    private BitmapFactory.Options decodeOptions(int scale) {
        // Requests a collection before a large bitmap decode.
        System.gc();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inSampleSize = scale;
        return options;
    }

    /**
     * Replaced by the argument value or the "1" default in loadArguments.
     */
    private String orderJson = "-1";


    /**
     * Shared player for the play button.
     */
    AudioPlayer audioPlayer=new AudioPlayer();

//输入文字的字数上限
    private int maxWordCount = 100;


    /**
     * Fixed name for this screen.
     */
    @Override
    public String getRealName(){
        return "ExecuteOrder";
    }

}

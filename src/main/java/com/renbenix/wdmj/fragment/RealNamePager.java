/*
 * Builds and drives a real-name verification page whose widgets are static fields, so the most
 * recent layout from getView is the one every instance acts on. getView inflates the layout, then
 * initData picks one of three panels from the stored status and wires the buttons. setNameID fills
 * the name and ID fields from stored person info. The photo button opens a RealNamePicture dialog,
 * and its result comes back through onActivityResult. isCommit checks the input, uploads it,
 * decodes the HTML reply and moves to the waiting panel on success.
 */
package com.renbenix.wdmj.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.plugin.substitute.common.PeopleInfoApp;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.wdmj.common.FullwayEncrypter;
import com.renbenix.wdmj.common.HtmlUtils;
import com.renbenix.wdmj.common.RealNamePicture;
import com.renbenix.wdmj.net.InterfaceMethodManager;
import com.renbenix.wdmj.net.NetCallBack;
import com.renbenix.obtenix.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNamePager extends View {

    /**
     * These static widgets are shared by all instances and are rebound each time initView runs.
     */
    static TextView tv_real_name, tv_real_id_card;
    static LinearLayout ll_real_no;// 未实名认证
    static RelativeLayout ll_picture;
    static ImageView real_picture;
    static TextView btn_commit;
    static LinearLayout ll_wait;// 等待实名认证
    static LinearLayout ll_failure; // 实名认证失败
    static TextView btn_recertification;
    static TextView btn_back;
    static RealNamePicture picture;
    static TextView tv_real_hint;

    static TextView tv_reason; // 未通过原因

    /**
     * Context used for inflating, toasts and the RealNamePicture Activity cast; it is replaced
     * whenever getView gets a different context.
     */
    private static Context ctx;
    /**
     * Per-instance photo file; it keeps the file from an earlier isCommit if the image view later
     * has no drawable.
     */
    File file = null;

    public static RealNamePager instances = null;

    static int status = 0; //保存实名认证状态

    public static RealNamePager getInstances() {
        return instances;
    }

    public RealNamePager(Context context) {
        super(context);
    }

    public static View getView(Context context) {
        // The instance and ctx are set on the first call and replaced whenever a different
        // context is passed. Every call still inflates a fresh layout and rebinds the static widgets to it.
        if (instances == null || ctx != context) {
            instances = new RealNamePager(context);
            ctx = context;
        }
        // Returns the inflated layout, not the RealNamePager object itself.
        return initView();

    }

    public RealNamePager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RealNamePager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Inflates with a null parent, so layout params from the root of the XML are not applied.
     */
    private static View initView() {
        View mView = LayoutInflater.from(ctx).inflate(R.layout.fragment_unknown_real_name, null);
        ll_real_no = (LinearLayout) mView.findViewById(R.id.ll_real_no);
        tv_real_name = (TextView) mView.findViewById(R.id.tv_real_name);
        tv_real_id_card = (TextView) mView.findViewById(R.id.tv_real_id_card);
        tv_real_hint = (TextView) mView.findViewById(R.id.tv_real_hint);
        ll_picture = (RelativeLayout) mView.findViewById(R.id.ll_picture);
        real_picture = (ImageView) mView.findViewById(R.id.real_picture);
        btn_commit = (TextView) mView.findViewById(R.id.btn_commit);

        ll_wait = (LinearLayout) mView.findViewById(R.id.ll_wait);
        btn_back = (TextView) mView.findViewById(R.id.btn_back);

        ll_failure = (LinearLayout) mView.findViewById(R.id.ll_failure);
        tv_reason = (TextView) mView.findViewById(R.id.tv_reason);
        btn_recertification = (TextView) mView.findViewById(R.id.btn_recertification);

        return mView;
    }

    public void initData(){
        String info;
        // 实名认证状态，默认未实名认证
        status = 0;

       // Stored as a string; a non-empty value that is not an integer makes Integer.parseInt throw
       // NumberFormatException.
       info = PreferenceUtil.getInstance().getString("WDSTATUS","");
       if(info != null && !info.equals("")){
           status = Integer.parseInt(info);
       }

        SpannableStringBuilder builder = new SpannableStringBuilder("* 上传照片应无反光和水印，确保身份证文字清晰可见。");
        ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_red));
        // The span covers index 0 to 1, so only the leading asterisk turns red.
        builder.setSpan(redSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_real_hint.setText(builder);

       // Status 2 shows the waiting panel. Status 3 shows the failure panel with the reason stored
       // under "RNMSG". Any other value, such as 0 or 1, shows the entry form.
       if(status == 2){
           ll_real_no.setVisibility(GONE);
           ll_wait.setVisibility(VISIBLE);
           ll_failure.setVisibility(GONE);
       }else if (status == 3){
           ll_real_no.setVisibility(GONE);
           ll_wait.setVisibility(GONE);
           ll_failure.setVisibility(VISIBLE);
           String temp = PreferenceUtil.getInstance().getString("RNMSG","");
           tv_reason.setText(temp);
       }else{
           ll_real_no.setVisibility(VISIBLE);
           ll_wait.setVisibility(GONE);
           ll_failure.setVisibility(GONE);
       }
        ll_picture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new RealNamePicture is created on each tap; it fills real_picture and is the
                // object onActivityResult forwards to.
                picture = new RealNamePicture((Activity)ctx, real_picture);
                picture.showDialog();
            }
        });
        btn_commit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isCommit();
            }
        });
        // The back button on the waiting panel switches to the failure panel, not to the entry
        // form.
        btn_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_real_no.setVisibility(GONE);
                ll_wait.setVisibility(GONE);
                ll_failure.setVisibility(VISIBLE);
            }
        });
        btn_recertification.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_real_no.setVisibility(VISIBLE);
                ll_wait.setVisibility(GONE);
                ll_failure.setVisibility(GONE);
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode,
                                        Intent data) {
        // Any exception thrown while forwarding, including when no picture dialog was opened yet,
        // is caught and dropped.
        try {
            picture.onActivityResult(requestCode, resultCode, data);
        }catch (Exception e){
        }
    }

    /**
     * Checks run in this order: name, then ID number, then photo. The first one that fails shows a
     * toast and stops the submit.
     */
    public void isCommit(){
        String real_name = tv_real_name.getText().toString();
        String real_id_card = tv_real_id_card.getText().toString();
        // Assumes the drawable is a BitmapDrawable; the bitmap is saved to a file through the
        // current RealNamePicture.
        if (real_picture.getDrawable() != null){
            Bitmap bitmap1 = ((BitmapDrawable)real_picture.getDrawable()).getBitmap();
            file = picture.saveBitmapFile(bitmap1);
        }
        Log.d("filepicture",""+file);
        if (real_name==null || real_name.equals("")){
            Toast.makeText(ctx,"请输入姓名",Toast.LENGTH_SHORT).show();
            return;
        }
        if (real_id_card==null || real_id_card.equals("")){
            Toast.makeText(ctx,"请输入身份证号",Toast.LENGTH_SHORT).show();
            return;
        }
        if (file == null){
            Toast.makeText(ctx,"请选择照片",Toast.LENGTH_SHORT).show();
            return;
        }

        // The callback's status parameter hides the static status field, so the checks below use
        // the HTTP-level status, not the stored verification state.
        InterfaceMethodManager.certificate(real_name, real_id_card, file, new NetCallBack() {
            @Override
            public void processMessage(int status, String info) {
                // The reply is HTML. Its fullway:keywords and fullway:token meta values are
                // decoded into the JSON text before the status is checked.
                String keywords = HtmlUtils.getMetaFromHtmlByName(info,"fullway:keywords");
                String token = HtmlUtils.getMetaFromHtmlByName(info,"fullway:token");
                new FullwayEncrypter();
                info = FullwayEncrypter.decode(keywords, token);
                Log.e("sub","info="+info);
                if (status == 200){
                    try {
                        JSONObject json = new JSONObject(info);
                        // Code "223" means the submission was accepted, so the waiting panel is
                        // shown; any other code shows the server's msg as a toast.
                        if (json.get("code").toString().equals("223")){
                            ll_real_no.setVisibility(GONE);
                            ll_wait.setVisibility(VISIBLE);
                            ll_failure.setVisibility(GONE);
                        }else {
                            HostInterfaceManager.getHostApplicationItf().toast(json.get("msg").toString());
                        }
                    } catch (JSONException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }

            @Override
            public void onError(int errorcode) {

            }
        });
    }


    public void setNameID(){
        // Empty values and the literal string "null" are skipped. Otherwise the JSON becomes a
        // PeopleInfoApp, and string concatenation shows a null getter result as the text null.
        String oldMenInfo = PreferenceUtil.getInstance().getString("oldmenInfo","");
        if ( oldMenInfo !=null && !oldMenInfo.equals("") && !oldMenInfo.equals("null")){
            PeopleInfoApp people_info = JsonUtils.jsonToBean(oldMenInfo,PeopleInfoApp.class);
            tv_real_name.setText(""+people_info.getPpl_name());
            tv_real_id_card.setText(""+people_info.getPpl_IDnumber());
        }
    }

}

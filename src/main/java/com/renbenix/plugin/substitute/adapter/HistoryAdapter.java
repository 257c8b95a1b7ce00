/*
 * Shows one friend's records as plain TextViews made in code rather than inflated from a layout.
 * getView reuses the convertView when it is a TextView, pads it and picks the row kind by
 * msg_type. describe turns every other type into the text of the line.
 */
package com.renbenix.plugin.substitute.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renbenix.plugincommon.VideoHistory;

import java.util.List;

/**
 * 与一个好友的往来记录:msg_type 2 为日期分隔行,其余每行显示时间与记录内容
 */
public class HistoryAdapter extends BaseAdapter {
    private final Context context;
    private final List<VideoHistory> items;

    public HistoryAdapter(Context context, List<VideoHistory> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A convertView of any other class is dropped and a new TextView is made.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        VideoHistory h = items.get(position);
        // 8 dp converted to pixels and truncated: density 2.0 gives 16, and density 1.5 gives 12.
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        // Gravity and text are set on both branches, because a recycled view may still carry the
        // other row kind's values.
        if (h.getMsg_type() == 2) {
            view.setGravity(Gravity.CENTER);
            view.setText(h.getTime());
        } else {
            view.setGravity(Gravity.START);
            view.setText(h.getTime() + "  " + describe(h));
        }
        return view;
    }

    /**
     * 记录类型:0/1 视频通话(来/去),3/4 未接通(来/去),13/14 多人通话,5 文字,7/8 语音,9/10 图片
     */
    static String describe(VideoHistory h) {
        // A null content becomes empty, so text rows and group-call rows never print "null".
        String content = h.getMsg_content() == null ? "" : h.getMsg_content();
        switch (h.getMsg_type()) {
            case 0:
                return "视频来电 " + h.getDuration() + "秒";
            case 1:
                return "视频去电 " + h.getDuration() + "秒";
            case 3:
                return "未接来电";
            case 4:
                return "对方未接听";
            case 13:
            case 14:
                return "多人通话 " + content + " " + h.getDuration() + "秒";
            case 5:
                return content;
            case 7:
            case 8:
                return "语音消息";
            case 9:
            case 10:
                return "图片";
            // Unknown types, and type 2 when describe is called directly, fall back to the content
            // text.
            default:
                return content;
        }
    }
}

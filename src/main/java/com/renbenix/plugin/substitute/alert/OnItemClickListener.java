package com.renbenix.plugin.substitute.alert;

/**
 * 当条目被点击
 */
public interface OnItemClickListener {
    /**
     * @param position
     *            点击的条目位置
     */
    public void onItemClick(Object o, int position);
}

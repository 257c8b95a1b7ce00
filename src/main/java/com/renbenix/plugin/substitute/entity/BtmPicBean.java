/*
 * Immutable holder for one bottom-menu picture, an int fixed in the constructor.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 底部菜单的图片项
 */
public class BtmPicBean {
    private int pic;

    public BtmPicBean(int pic) {
        this.pic = pic;
    }

    public int getPic() {
        return pic;
    }
}

/*
 * Both overloads reduce their argument to a photo path and share load. load either sets the
 * default drawable at once, or asks Picasso to fetch the image from the signed-in user's image
 * server, with the default drawable as placeholder and error image.
 */
package com.renbenix.plugin.substitute.helper;

import android.widget.ImageView;

import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.UserInfo;
import com.renbenix.obtenix.R;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.squareup.picasso.Picasso;

/**
 * 从图片服务器加载头像,没有头像时显示默认图
 */
public class AvatarLoader {

    public static void loadAvatar(ImageView view, FriendInfo friend) {
        load(view, friend == null ? null : friend.getUser_photo());
    }

    public static void loadAvatar(ImageView view, UserInfo user) {
        load(view, user == null ? null : user.getUser_photo());
    }

    private static void load(ImageView view, String photo) {
        if (view == null) {
            return;
        }
        UserInfo me = HostInterfaceManager.getHostApplicationItf().get_me();
        // The server address comes from the current user, so with no signed-in user even a valid
        // photo path falls back to the default.
        if (photo == null || photo.isEmpty() || me == null) {
            view.setImageResource(R.drawable.pic_default_photo);
            return;
        }
        Picasso.with(view.getContext()).load("http://" + me.getImage_server_ip() + photo)
                .placeholder(R.drawable.pic_default_photo).error(R.drawable.pic_default_photo).into(view);
    }
}

/*
 * Serialises the friend list through JsonUtils' shared Gson; a null list gives the text null.
 */
package com.renbenix.util;

import com.renbenix.common.bean.FriendInfo;

import java.util.List;

public class Converter {

    /** The friend list as a JSON array, as it is saved in the preferences. */
    public static String ContactList2String(List<FriendInfo> list) {
        return JsonUtils.objectToJson(list);
    }
}

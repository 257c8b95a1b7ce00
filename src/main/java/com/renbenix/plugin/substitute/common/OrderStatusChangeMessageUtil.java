/*
 * Builds an order-status notification text: the product name wrapped in 《》, followed by a status
 * label chosen by status code and by who views it.
 */
package com.renbenix.plugin.substitute.common;

import com.renbenix.obtenix.R;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;

/**
 * 订单状态变化的提示文字:"《商品名》" + 状态名
 */
public class OrderStatusChangeMessageUtil {

    /**
     * @param who          接收者:4 = 服务人员(派单视角),其他 = 下单的用户或设备
     * @param status       订单状态 1-4
     * @param productName  商品名
     * @param receiverType 通知接收者类型(0 = 未指定);非 0 时按服务人员视角
     */
    public static String getNotificationMesage(int who, int status, String productName, int receiverType) {
        // Either condition selects the staff wording. It only matters for statuses 1 and 2,
        // because statuses 3 and 4 use one label for everyone.
        boolean staff = who == 4 || receiverType != 0;
        String state;
        switch (status) {
            case 1:
                state = StringResolver.getString(staff ? R.string.no_send_order : R.string.receive_no_order);
                break;
            case 2:
                state = StringResolver.getString(staff ? R.string.had_send_order : R.string.receive_order);
                break;
            case 3:
                state = StringResolver.getString(R.string.complete);
                break;
            case 4:
                state = StringResolver.getString(R.string.had_revocation);
                break;
            // An unknown status gives an empty label, so status 7 with product "Tea" yields just
            // "《Tea》", and a null product gives "《》".
            default:
                state = "";
        }
        return "《" + (productName == null ? "" : productName) + "》" + state;
    }
}

/*
 * Holds the fixed values the plugin shares with the platform: order status numbers, numeric
 * response codes, relative request paths and the parameter names paired with them, plus one push
 * address. Nothing is computed here; callers read the static fields directly. A path is usually
 * followed by a *_PARAMETER constant naming the field under which the request object is sent.
 * SendSmsUtils shows this pairing when it passes a path, a name and an object to the host's
 * c2s_cmd call.
 */
package com.renbenix.plugin.substitute.common;

/**
 * 平台通信c2s协议URL常量类
 * 
 */
public class PlugInC2SApi {
	/**
	 * 推送接口地址
	 */
	public static String PUSH_MSG_ANDROID = "http://velladex.messaging.example:8080/velladex?topic=";
	/**
	 * 订单相关常量(订单状态)
	 */
	public static final int ORDER_STATUS_NEW = 1;
	// 被接单状态
	public static final int ORDER_STATUS_ASSIGNED = 2;
	/**
	 * The four order statuses are the distinct values 1 through 4, so a status number read back
	 * can equal at most one of them in an equality test.
	 */
	public static final int ORDER_STATUS_COMPLETED = 3;
	public static final int ORDER_STATUS_CANCELLED = 4;
	/**
	 * Response codes are not contiguous (12, 16, 17, 111, 120, 141 to 147, 151), so a range check
	 * over them would also catch numbers that have no constant here.
	 */
	public static final int RESPONSE_PASSWORD_INVALID = 12;
	public static final int RESPONSE_CARDBALANCE_ERROR = 16;
	public static final int RESPONSE_ORDERSTATUS_CHANGE_ERROR = 17;
	public static final int RESPONSE_PARAM_CARD_NOT_EXIST = 111;
	/**
	 * Unlike its neighbours, 120 names a partial success rather than a failure, so it should not
	 * be grouped with the error codes when a reply is classified.
	 */
	public static final int RESPONSE_PORTION_SUCCESS = 120;
	/**
	 * Codes 141 to 147 form one consecutive block of NFC password, record, QR-code and
	 * payment-verification results, while 151 stands apart from that block.
	 */
	public static final int RESPONSE_NFC_PASSWORD_NOT_SET=141;
	public static final int RESPONSE_RECORD_ABNORMAL=142;
	public static final int RESPONSE_QRCODE_INVALID=143;
	public static final int RESPONSE_QRCODE_NOT_MATCH=144;
	public static final int RESPONSE_PAYMENT_VERI_CODE_NOT_MATCH=145;
	public static final int RESPONSE_PAYMENT_REQUEST_PHONE_NUM_NOT_MATCH=146;
	public static final int RESPONSE_PAYMENT_VERI_CONDE_ORDER_ID_NOT_MATCH=147;
	public static final int RESPONSE_NFC_PASSWORD_WRONG=151;
	/**
	 * 更新服务人员忙碌状态
	 */
	public static final String UPDATE_SERVICE_STAFFMEMBER_BUSY_STATUS_URL = "/app/user/updateStatus";
	/**
	 * Only the busy-status update has a parameter name; the status query below has none, as with
	 * every path here that has no *_PARAMETER partner.
	 */
	public static final String UPDATE_SERVICE_STAFFMEMBER_BUSY_STATUS_PARAMETER = "statusParam";
	/**
	 * 获取服务人员忙碌状态
	 */
	public static final String GET_SERVICE_STAFFMEMBER_BUSY_STATUS_URL = "/app/user/getStatus";
	/**
	 * 获取服务人员订单最新状态
	 */
	public static final String SERVICE_STAFF_QUERY_ORDER_CURRENT_STATUS_URL = "/app/user/queryeordercurrentstatus";
	/**
	 * Many requests share the parameter name "encodeInfo": the order status query, order update,
	 * NFC card query and bind, available staff list, long-care calls, VIP info and payment code
	 * request. The name alone therefore does not tell which request a body belongs to.
	 */
	public static final String SERVICE_STAFF_QUERY_ORDER_CURRENT_STATUS_URL_PARAMETER = "encodeInfo";

	/**
	 * 获取新订单列表接口
	 */
	public static final String GET_MERCHANT_USER_NEW_ORDER_LIST_URL = "/app/user/getneworderlist";

	/**
	 * 服务商或服务人员更新订单接口
	 */
	public static final String SERVICE_STAFF_UPDATE_ORDER_URL = "/app/user/updateorder";
	public static final String SERVICE_STAFF_UPDATE_ORDER_URL_PARAMETER = "encodeInfo";
	/**
	 * 获取用户自身UUID
	 */
	public static final String GET_USER_SELF_UUID_URL = "/app/user/getuuid";
	/**
	 * 更新好友标志接口
	 */
	public static final String UPDATE_USER_FRIEND_FLAG_URL = "/app/user/updateFlag";
	/**
	 * The friend flag update sends its body as "friendInfo", while the friend list path that
	 * follows has no parameter constant.
	 */
	public static final String UPDATE_USER_FRIEND_FLAG_PARAMETER = "friendInfo";

	/**
	 * 获取好友人员列表
	 */
	public static final String GET_FRIEND_PEOPLE_LIST_URL = "/app/user/getFriendPeopleList";

	/**
	 * NFC卡信息查询接口
	 */
	public static final String NFC_CARD_INFO_QUERY_URL = "/app/user/nfccardinfoquery";
	public static final String NFC_CARD_INFO_QUERY_URL_PARAMETER = "encodeInfo";

	/**
	 * NFC支付接口
	 */
	public static final String NFC_PAY_URL = "/app/user/nfcpay";
	/**
	 * NFC payment and order payment both send their body under "payInfo", so the two differ only
	 * in path.
	 */
	public static final String NFC_PAY_URL_PARAMETER = "payInfo";

	/**
	 * NFC卡绑定接口
	 */
	public static final String NFC_CARD_BIND_URL = "/app/user/nfccardbind";
	public static final String NFC_CARD_BIND_URL_PARAMETER = "encodeInfo";

	/**
	 * NFC刷卡后查询人员卡信息接口
	 */
	public static final String NFC_PEOPLE_CARD_QUERY_URL = "/app/user/nfcpeoplecardquery";
	/**
	 * The post-swipe card query uses its own name "nfccardInfo", unlike the card info query and
	 * card bind, which both use "encodeInfo".
	 */
	public static final String NFC_PEOPLE_CARD_QUERY_URL_PARAMETER = "nfccardInfo";

	/**
	 * 获取可接单服务人员列表接口
	 */
	public static final String GET_AVAILABLE_STAFF_LIST_URL = "/app/user/getavailablestafflist";
	public static final String GET_AVAILABLE_STAFF_LIST_URL_PARAMETER = "encodeInfo";

	/**
	 * 获取操作员列表接口
	 */
	public static final String GET_OPERATOR_LIST_URL = "/app/user/getoperatorlist";

	/**
	 * 订单支付接口
	 */
	public static final String PAY_ORDER_URL = "/app/user/payorder";
	public static final String PAY_ORDER_URL_PARAMETER = "payInfo";

	/**
	 * 产品记录列表接口
	 */
	public static final String GET_PRODUCT_RECORD_LIST_URL = "/app/user/getProductList";
	/**
	 * The product record list sends "productInfo", while the two order list paths after it take no
	 * parameter constant.
	 */
	public static final String GET_PRODUCT_RECORD_LIST_URL_PARAMETER = "productInfo";

	/**
	 * 获取订单列表接口
	 */
	public static final String GET_USER_ORDER_LIST_URL = "/app/user/getorderlist";

	/**
	 * 用户获取自己发布的订单接口
	 */
	public static final String GET_USER_SELF_ORDER_LIST_URL = "/app/user/getselforderlist";

	/************************************** 评价模块相关接口 ******************************************************************************/
	/**
	 * 评价订单接口
	 */
	public static final String EVALUATE_ORDER_URL = "/app/user/evaluateOrder";
	/**
	 * "orderInfo" is shared by order evaluation, add order, accept order, complete order and
	 * ORDER_URL_PARAMETER, so any of these constants yields the same field name.
	 */
	public static final String EVALUATE_ORDER_URL_PARAMETER = "orderInfo";

	/************************************** 长护服务相关接口 ******************************************************************************/
	/**
	 * 完成护理订单接口
	 */
	public static final String LONG_CARE_COMPLETE_NURSE_ORDER_URL = "/app/user/longcare/completenurseorder";
	/**
	 * All four long-care paths sit under a longcare segment; the three that carry a body use
	 * "encodeInfo", and the service item list has none.
	 */
	public static final String LONG_CARE_COMPLETE_NURSE_ORDER_URL_PARAMETER = "encodeInfo";
	/**
	 * 获取人员长护计划信息
	 */
	public static final String LONG_CARE_GET_PEOPLE_PLAN_INFO_URL = "/app/user/longcare/getpeoplelongcareplaninfot";
	public static final String LONG_CARE_GET_PEOPLE_PLAN_INFO_URL_URL_PARAMETER = "encodeInfo";
	/**
	 * 获取护工列表
	 */
	public static final String LONG_CARE_GET_AVAILABLE_CARE_WORKER_LIST_URL = "/app/user/longcare/getcareworkerlist";
	public static final String LONG_CARE_GET_AVAILABLE_CARE_WORKER_LIST_URL_PARAMETER = "encodeInfo";
	/**
	 * 获取服务项目列表
	 */
	public static final String LONG_CARE_GET_SERVICE_ITEM_LIST_URL = "/app/user/longcare/getserviceitemlist";

	/**
	 * 服务包购买列表
	 */
	public static final String GET_SERVICE_PACKAGE_PURCHASE_LIST_URL = "/app/user/getPurchaseList";
	/**
	 * The package purchase list and the package order list below both use "servicePackageInfo".
	 */
	public static final String GET_SERVICE_PACKAGE_PURCHASE_LIST_URL_PARAMETER = "servicePackageInfo";

	/**
	 * 服务包订单列表
	 */
	public static final String GET_SERVICE_PACKAGE_ORDER_LIST_URL = "/app/user/getServicePackageOrderList";
	public static final String GET_SERVICE_PACKAGE_ORDER_LIST_URL_PARAMETER = "servicePackageInfo";

	/************************************** 代客下单模块相关接口 ******************************************************************************/
	/**
	 * 服务人员代客下单接口
	 */
	public static final String SERVICE_PERSONNEL_ADD_ORDER_URL = "/app/user/addOrder";
	public static final String SERVICE_PERSONNEL_ADD_ORDER_URL_PARAMETER = "orderInfo";

	/************************************** 其他接口 ******************************************************************************/
	/**
	 * 上传无线设备记录列表
	 */
	public static final String UPLOAD_WIRELESSDEVICE_LIST_URL = "/app/user/uploadwdrecordlist";
	/**
	 * The wireless-device record upload ("wdrecordinfo") and the wireless-device list upload
	 * further down ("wdinfo") are separate paths with different names.
	 */
	public static final String UPLOAD_WIRELESSDEVICE_LIST_URL_PARAMETER = "wdrecordinfo";

	/**
	 * 获取人员VIP信息
	 */
	public static final String GET_PEOPLE_VIP_INFO_URL = "/app/user/getpeoplevipinfo";
	public static final String GET_PEOPLE_VIP_INFO_URL_PARAMETER = "encodeInfo";

	/**
	 * 上传设备报警列表接口
	 */
	public static final String UPLOAD_DEVICE_ALARM_RECORD_LIST_URL = "/app/user/uploadDeviceAlarms";
	/**
	 * Device alarms are sent as "alarmList", while the two medication paths that follow carry no
	 * parameter constant.
	 */
	public static final String UPLOAD_DEVICE_ALARM_RECORD_LIST_URL_PARAMETER = "alarmList";

	/**
	 * 获取用户服药提醒信息
	 */
	public static final String GET_MEDICATION_REMIND_URL = "/app/user/getMedication";

	/**
	 * 关闭用户服药提醒信息
	 */
	public static final String CLOSE_MEDICATION_REMIND_URL = "/app/user/closeMedication";

	/**
	 * 上传无线设备列表
	 */
	public static final String UPLOAD_WD_LIST_URL = "/app/user/uploadwdlist";
	public static final String UPLOAD_WD_LIST_PARAMETER = "wdinfo";
	/**
	 * 获取用户自身信息
	 */
	public static final String GET_PEOPLE_INFO_URL = "/app/user/getselfpeopleinfo";
	/**
	 * 获取用户卡信息
	 */
	public static final String GET_PEOPLE_CARD_URL = "/app/user/getPeopleCard";
	/**
	 * The card lookup sends "cardInfo", whereas the self-info path above it has no parameter.
	 */
	public static final String GET_PEOPLE_CARD_URL_PARAMETER = "cardInfo";

	/**
	 * 根据用户二维码信息获取用户信息
	 */
	public static final String GET_PEOPLE_INFO_BY_QR_URL = "/app/user/getPeopleInfoByQR";
	/**
	 * The QR lookup sends "submitQRInfo", while the QR submit path below sends "submitinfo".
	 */
	public static final String GET_PEOPLE_INFO_BY_QR_PARAMETER = "submitQRInfo";

	/**
	 * 获取支付宝签名信息
	 */
	public static final String GET_ALIPAY_SIGN_URL = "/app/user/alipaySign";
	public static final String GET_ALIPAY_SIGN_PARAMETER = "record";
	
	/**
	 * 二维码提交接口
	 */
	public static final String QR_CODE_SUBMIT_URL = "/app/user/QRcodesubmit";
	public static final String QR_CODE_SUBMIT_URL_PARAMETER  = "submitinfo";
	
	/**
	 * 请求支付验证码接口
	 */
	public static final String PAYMENT_VERI_CODE_REQUEST_URL = "/app/user/paymentvericoderequest";
	public static final String PAYMENT_VERI_CODE_REQUEST_URL_PARAMETER  = "encodeInfo";
	

	/**
	 * 上传定位信息接口
	 */
	public static final String UPLOAD_LOCATION_URL = "/app/user/uploadlocationinfo";
	/**
	 * Location upload sends "locationinfo", and the missed-call upload below sends "callInfo".
	 */
	public static final String UPLOAD_LOCATION_URL_PARAMETER = "locationinfo";

	/**
	 * 上传无法接通的呼叫列表
	 */
	public static final String UPLOAD_MISSED_CALL_RECORD_URL = "/app/user/uploadmissedcall";
	public static final String UPLOAD_MISSED_CALL_RECORD_URL_PARAMETER = "callInfo";
	/**
	 * 上传视频通话历史
	 */
	public static final String UPLOAD_VIDEO_HISTORY_LIST_URL = "/app/user/uploadvideohistory";
	public static final String UPLOAD_VIDEO_HISTORY_LIST_URL_PARAMETER = "videohistoryinfo";

	/**
	 * 上传视频呼叫列表
	 */
	public static final String UPLOAD_VIDEO_CALL_RECORD_LIST_URL = "/app/user/uploadVideoCallList";
	/**
	 * The list upload and the single video-call upload below differ only by the List suffix in
	 * both path and parameter name.
	 */
	public static final String UPLOAD_VIDEO_CALL_RECORD_LIST_URL_PARAMETER = "videoCallRecordInfoList";
	/**
	 * 上传单一视频呼叫记录
	 */
	public static final String UPLOAD_VIDEO_CALL_RECORD_URL = "/app/user/uploadVideoCall";
	public static final String UPLOAD_VIDEO_CALL_RECORD_URL_PARAMETER = "videoCallRecordInfo";

	/************************************** 订单处理相关接口 ******************************************************************************/
	/**
	 * 领取订单接口
	 */
	public static final String ACCEPT_ORDER_URL = "/app/user/acceptorder";
	/**
	 * Accept and complete both send "orderInfo", the same value as ORDER_URL_PARAMETER at the end
	 * of the class.
	 */
	public static final String ACCEPT_ORDER_URL_PARAMETER = "orderInfo";
	/**
	 * 完成订单接口
	 */
	public static final String COMPLETE_ORDER_URL = "/app/user/completeorder";
	public static final String COMPLETE_ORDER_URL_PARAMETER = "orderInfo";

	/**
	 * 根据订单号获取用户信息列表URL
	 */
	public static final String GET_USER_INFO_LIST_BY_ORDER_NO_URL = "/app/user/getuserlistbyorderno";
	/**
	 * 根据订单号获取用户信息列表URL   ----请求参数 
	 */
	public static final String GET_USER_INFO_LIST_BY_ORDER_NO_PARAMETER = "order";
	/**
	 * 公用请求参数
	 */
	public static final String ORDER_URL_PARAMETER = "orderInfo";

}

/*
 * Holds the server base and every endpoint as a String built from that base when the class is
 * initialized. BASE comes from the bld.server system property when it is set and otherwise from a
 * built-in local default, and each other field appends a page or endpoint name to it. BASE is read
 * through System.getProperty, so it is not a compile-time constant and none of these fields are
 * inlined into callers. Every use reads the value fixed when this class was first initialized, so
 * the property has to be set before that.
 */
package com.norvario.bld.model;

/**
 * Server addresses. Every endpoint is the base address plus its own name as the last path segment.
 */
public class UrlConstant {

    /**
     * 服务器地址，可用系统属性 bld.server 改写（须以 / 结尾）
     */
    public static final String BASE = System.getProperty("bld.server", "http://127.0.0.1:8765/");

    /**
     * 注册协议页面
     */
    public static final String sender_reg_protocol = BASE + "sender_reg_protocol.html";

    /**
     * 注册二维码图片地址前缀，后接用户 id
     */
    public static final String shareRegisterQRCodeUrl = BASE + "shareRegisterQRCode?userId=";

    /**
     * 邀请注册分享页面，后接邀请码
     */
    public static final String shareUrl = BASE + "h5/html/share.html?code=";

    // 接口
    public static final String ListAdvertImg = BASE + "ListAdvertImg";
    /**
     * Together with ListAdvertImg above, the names from here run in case-sensitive alphabetical
     * order, capitals first, which lets a reader find an endpoint by name. addAddress is posted by
     * EditAddressActivity.save for both new and existing entries; an existing entry also sends its
     * addressId.
     */
    public static final String addAddress = BASE + "addAddress";
    public static final String addOrderIncrease = BASE + "addOrderIncrease";
    public static final String addOrderIncreaseSecond = BASE + "addOrderIncreaseSecond";
    public static final String addOrderPriceByAli = BASE + "addOrderPriceByAli";
    public static final String addOrderPriceByWechat = BASE + "addOrderPriceByWechat";
    public static final String applyDiscount = BASE + "applyDiscount";
    public static final String batchPayTakeAwayOrder = BASE + "batchPayTakeAwayOrder";
    /**
     * OkHttp parses these strings only when HttpUtil builds a request, so a malformed bld.server
     * value fails at the first call, as an IllegalArgumentException from the request builder, not
     * when this class loads.
     */
    public static final String calPrice = BASE + "calPrice";
    public static final String calQuickPrice = BASE + "calQuickPrice";
    public static final String cancelDefaultAdd = BASE + "cancelDefaultAdd";
    public static final String cancelDiscountApply = BASE + "cancelDiscountApply";
    public static final String cancelHavePayOrder = BASE + "cancelHavePayOrder";
    public static final String cancelHavePayOrderQuick = BASE + "cancelHavePayOrderQuick";
    public static final String cancelNotPayOrder = BASE + "cancelNotPayOrder";
    public static final String cancelNotPayOrderQuick = BASE + "cancelNotPayOrderQuick";
    public static final String checkAccountPassword = BASE + "checkAccountPassword";
    public static final String checkAccountPasswordExist = BASE + "checkAccountPasswordExist";
    public static final String commonLogin = BASE + "commonLogin";
    public static final String commonLoginOut = BASE + "commonLoginOut";
    public static final String delAddress = BASE + "delAddress";
    public static final String deleteOrder = BASE + "deleteOrder";
    public static final String deleteOrderQuick = BASE + "deleteOrderQuick";
    public static final String exchangeCoupon = BASE + "exchangeCoupon";
    public static final String forgetPwd = BASE + "forgetPwd";
    public static final String getAppSTSCredential = BASE + "getAppSTSCredential";
    public static final String getAppVersion = BASE + "getAppVersion";
    public static final String getBase64ImgCaptcha = BASE + "getBase64ImgCaptcha";
    /**
     * LocationInformationActivity.confirm posts to getBaseWeight for the sender only, with
     * province, city and district as form fields. The reply's object is read as a Double and
     * becomes the order's base weight, or 0 when it is null.
     */
    public static final String getBaseWeight = BASE + "getBaseWeight";
    public static final String getCommonBalance = BASE + "getCommonBalance";
    public static final String getDefault = BASE + "getDefault";
    public static final String getDeliverLocation = BASE + "getDeliverLocation";
    public static final String getLocalManagerPhone = BASE + "getLocalManagerPhone";
    public static final String getManagerPhoneByOrder = BASE + "getManagerPhoneByOrder";
    public static final String getNearExpress = BASE + "getNearExpress";
    public static final String getSubPayBewteen = BASE + "getSubPayBewteen";
    public static final String getTeam = BASE + "getTeam";
    public static final String getUserInfo = BASE + "getUserInfo";
    public static final String getUserOrderDetail = BASE + "getUserOrderDetail";
    public static final String getUserOrderDetailQuick = BASE + "getUserOrderDetailQuick";
    /**
     * Each name is joined to BASE with no separator, so BASE has to end in /: a base ending in api
     * without it turns listCity into apilistCity within the same path segment.
     */
    public static final String listCity = BASE + "listCity";
    public static final String listCommonBill = BASE + "listCommonBill";
    public static final String listDiscount = BASE + "listDiscount";
    public static final String listDistrict = BASE + "listDistrict";
    public static final String listLabel = BASE + "listLabel";
    /**
     * listOften is posted with pageNo 1 and pageSize 20, and each returned entry becomes a place
     * through LocationInformationActivity.fromOften.
     */
    public static final String listOften = BASE + "listOften";
    public static final String listReason = BASE + "listReason";
    public static final String listUnusedCoupon = BASE + "listUnusedCoupon";
    public static final String listUsedCoupon = BASE + "listUsedCoupon";
    public static final String listUselessCoupon = BASE + "listUselessCoupon";
    public static final String listUserNews = BASE + "listUserNews";
    public static final String orderQuick = BASE + "orderQuick";
    public static final String payOrderByAli = BASE + "payOrderByAli";
    public static final String payOrderByAliQuick = BASE + "payOrderByAliQuick";
    public static final String payOrderByBalance = BASE + "payOrderByBalance";
    public static final String payOrderByBalanceQuick = BASE + "payOrderByBalanceQuick";
    public static final String payOrderByWx = BASE + "payOrderByWx";
    public static final String payOrderByWxQuick = BASE + "payOrderByWxQuick";
    public static final String queryAllOrder = BASE + "queryAllOrder";
    public static final String queryCanceledOrder = BASE + "queryCanceledOrder";
    public static final String queryDistributionMode = BASE + "queryDistributionMode";
    public static final String queryFinishOrder = BASE + "queryFinishOrder";
    public static final String queryHaveInHandOrder = BASE + "queryHaveInHandOrder";
    public static final String queryItemType = BASE + "queryItemType";
    public static final String queryOrderByRecevierMobile = BASE + "queryOrderByRecevierMobile";
    public static final String queryTakeAwayOrder = BASE + "queryTakeAwayOrder";
    public static final String receiveDeliverFeedback = BASE + "receiveDeliverFeedback";
    public static final String regPassport = BASE + "regPassport";
    public static final String saveEvaluation = BASE + "saveEvaluation";
    public static final String saveEvaluationQuick = BASE + "saveEvaluationQuick";
    public static final String saveFeedback = BASE + "saveFeedback";
    public static final String saveOrder = BASE + "saveOrder";
    public static final String selectDiscountApply = BASE + "selectDiscountApply";
    public static final String selectUserNewsDetails = BASE + "selectUserNewsDetails";
    public static final String sendCaptcha = BASE + "sendCaptcha";
    public static final String setAccountPassword = BASE + "setAccountPassword";
    public static final String setDefault = BASE + "setDefault";
    public static final String setDisType = BASE + "setDisType";
    public static final String subPayOrderByAliQuick = BASE + "subPayOrderByAliQuick";
    public static final String subPayOrderByBalance = BASE + "subPayOrderByBalance";
    public static final String subPayOrderByBalanceQuick = BASE + "subPayOrderByBalanceQuick";
    public static final String subPayOrderByWx = BASE + "subPayOrderByWx";
    public static final String toBeWalletRecharge = BASE + "toBeWalletRecharge";
    public static final String toBeWalletRechargeAli = BASE + "toBeWalletRechargeAli";
    public static final String updateAccountPassword = BASE + "updateAccountPassword";
    public static final String updateAccountPasswordBySms = BASE + "updateAccountPasswordBySms";
    public static final String updateDeviceId = BASE + "updateDeviceId";
    public static final String updateOrder = BASE + "updateOrder";
    public static final String updateOrderQuick = BASE + "updateOrderQuick";
    public static final String updatePosition = BASE + "updatePosition";
    public static final String updateUser = BASE + "updateUser";
    public static final String validateCaptcha = BASE + "validateCaptcha";
    /**
     * The endpoint names carry no query of their own; sendGet adds parameters to the query string
     * and sendPost sends them as a form body, in both cases dropping null values.
     */
    public static final String verifyImgCaptcha = BASE + "verifyImgCaptcha";
}

/*
 * Constants for OSS uploads: an endpoint taken from the app's base URL, bucket names, and key
 * prefixes (folders) for each kind of uploaded image. OSSManager implements this interface to use
 * them unqualified.
 */
package com.norvario.bld.oss;

interface BucketConstants {
    String END_POINT = com.norvario.bld.model.UrlConstant.BASE;//oss地址：本机替身服务器（IP 地址时 SDK 按 /bucket/key 上传）
    String USER_BUCKET_NAME_public = "demo-image-store";//上传头像地址
    String ORDER_BUCKET_NAME_public = "demo-image-store";//上传发单图片地址

    String userphotourl = "images/senderphotourl/";//用户头像文件
    String userfeedback = "images/feedback/";//用户反馈上传图片
    String orderfeedback = "images/orderfeedback/";//订单反馈图片地址
    String applydiscount = "images/applydiscount/";//红包申诉图片地址
    String receiveInvoice = "images/receiveInvoice/";

    String USER_BUCKET_NAME_test ="demo-image-store";//测试上传头像地址
    String ORDER_BUCKET_NAME_test = "demo-image-store";//测试上传发单图片地址

    boolean isDebug = true;

    /**
     * isDebug is true, so both resolved names take the _test values; setting it false switches to
     * the _public ones.
     */
    String USER_BUCKET_NAME = isDebug?USER_BUCKET_NAME_test:USER_BUCKET_NAME_public;
    String ORDER_BUCKET_NAME = isDebug?ORDER_BUCKET_NAME_test:ORDER_BUCKET_NAME_public;
}

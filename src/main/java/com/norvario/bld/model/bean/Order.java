/*
 * One delivery order as returned by the server. It covers sender and receiver contacts with
 * coordinates kept as strings, item and weight data, and the price with its parts: night and
 * weather surcharges, carry fee, discount and couponPrice. It also holds upstairs service details,
 * the assigned courier, proof photos, appointed teams and a nested evaluation. OrderDetail wraps a
 * single Order as its payload.
 */
package com.norvario.bld.model.bean;

import java.util.List;

public class Order {
    public int status;

    // 快递单号
    public int orderId;
    public String senderName;
    public String senderMobile;
    public String senderAddress;
    /**
     * Coordinates here are strings, unlike the double fields in PlaceOrderModel, so they need
     * parsing before any numeric use.
     */
    public String senderLongitude;
    public String senderLatitude;
    public String receiverName;
    public String receiverMobile;
    public String receiverAddress;
    public String receiverLongitude;
    public String receiverLatitude;
    public double goodsValue;

    //快递状态名称
    public String statusName;

    /**
     * 备注
     */
    public String remark;
    //总价格
    public double price;
    //预估距离
    public double distance;

    //接单员工id
    public int userId;
    //配送方式
    public String distributionModeName;
    //物品名称
    public String itemTypeName;
    //物品数量
    public int num;
    //下单时间
    public String createTime;
    /**
     * 派件失败状态标志
     */
    public int isFeedBack;

    /**
     * 反馈地址
     */
    public String feedBackAddress;

    public int feedBackNum;

    public String receiveRemark;

    public String photoUrl;

    public int deliverUserId;

    public String deliverUserName;
    public String deliverUserMobile;

    /**
     * couponPrice is text, while price and the surcharges are doubles.
     */
    public String couponPrice;
    /**
     * Nested rating with tag labels, text content and an integer score.
     */
    public EvaluationRecord evaluationRecord;
    //快递签收照片
    public String signImage;
    //快递收货回执
    public String receiveInvoiceImage;
    //快递收货照片
    public String receivedImage;

    /**
     * 城市类型
     */
    public int expressOrderType;

    /**
     * 搬运费
     */
    public double carryPrice;
    /**
     * 订单升重
     */
    public double orderIncrease;

    /**
     * 预约时间
     */
    public String appointServiceTime;

    /**
     * 水平距离
     */
    public double horizontalDistance;

    /**
     * 楼层数
     */
    public int floorNum;


    /**
     * 2表示需要升降梯，1表示需要爬楼梯
     */
    public int upstairsType;


    /**
     * 升降机长宽高（长*宽*高）
     */
    public String limitHeight;


    /**
     * 夜间加价
     */
    public double nightAddPrice;

    /**
     * 天气加价
     */
    public double weatherAddPrice;
    /**
     * 优惠折扣
     */
    public int discount;
    //时效名字
    public String orderTypeName;

    //订单时效类型
    //1:一点就送   2：极速尊享   3：急速达
    public int priceType;
    /**
     * 重量
     */
    public double weight;

    /**
     * 预约的配送团队信息
     */
    public List<TeamModel> appointTeamList;



    /**
     * 实时配送备注（用于显示）
     */
    public String realTimeRemark;

    /**
     * 订单评价信息
     */
    public static class EvaluationRecord {
        public String[] labels;
        public String content;
        public int score;
    }

}

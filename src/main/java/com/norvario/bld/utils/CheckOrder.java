/*
 * Validates a RequestData and flattens it into the string map of request parameters for an order.
 * Each check runs in a fixed order, and the first one that fails shows its message in a toast and
 * returns null, so callers treat null as "do not submit". The full-order check takes recipient
 * details from the data. The quick-order check takes the recipient from a phone/remark pair and
 * needs a VIP merchant. Both finish in setMommon, which adds the sender, team, item and fixed
 * fields.
 */
package com.norvario.bld.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;
import android.widget.Toast;

import com.norvario.bld.R;
import com.norvario.bld.model.bean.RequestData;
import com.norvario.bld.model.bean.UserInfoResult;

import java.text.DecimalFormat;
import java.util.Map;

public class CheckOrder {
    /**
     * Reused by showToast so that a new message replaces the text of the previous toast instead of
     * queuing another; it is created lazily on the first message.
     */
    private Toast mToast;

    /**
     * Full order: sender and recipient must each have a name, tel and address. On success the map
     * holds the recipient's name, mobile, combined address, coordinates and distance, plus
     * everything setMommon adds.
     */
    public Map<String, String> check(Context context, RequestData data){
        if(data == null){
            showToast(context, "未填写订单信息");
            return null;
        }
        if(data.sender == null || data.sender.name == null || data.sender.tel == null || data.sender.address == null){
            showToast(context, "发件人信息不能为空");
            return null;
        }
        if(data.recipients == null || data.recipients.name == null || data.recipients.tel == null
                || data.recipients.address == null){
            showToast(context, "收件人信息不能为空");
            return null;
        }
        if(data.weight<=0){
            showToast(context, "请选择物品重量");
            return null ;
        }
        // The team list is only needed when isAppointTeam is 2. This check runs before the range
        // check, so a value outside 1..2 is reported by the next check instead.
        if (data.isAppointTeam == 2 && ( data.teamIds == null|| data.teamIds.length==0)) {
            showToast(context, "请选择配送团队");
            return null ;
        }
        if (!(data.isAppointTeam >=1 && data.isAppointTeam <=2)) {
            showToast(context, "未能确认配送模式");
            return null ;
        }
        Map<String, String> params = new ArrayMap<>();
        params.put("receiverName", data.recipients.name);
        params.put("receiverMobile", data.recipients.tel);
        // Address parts are joined with no separator, in the order address, POI name, detail
        // address, and any null part is skipped.
        String address = data.recipients.address;
        if (data.recipients.poiName != null) {
            address += data.recipients.poiName;
        }
        if (data.recipients.detailAddress != null) {
            address += data.recipients.detailAddress;
        }
        params.put("receiverAddress", address);
        params.put("receiverLongitude", String.valueOf(data.recipients.longitude));
        params.put("receiverLatitude", String.valueOf(data.recipients.latitude));
        // Divided by 1000 and formatted with at most two decimals and no trailing zeros, e.g. 1500
        // gives "1.5" and 2000 gives "2".
        params.put("distance", new DecimalFormat("#.##").format(data.distance/1000f));
        setMommon(data, params);
        return params;
    }

    /**
     * Quick order: the merchant info comes from the activity's launching intent, stored under the
     * app_name string as the key, and only bizType 2 may continue. The recipient is the pair: its
     * first value must pass RegUtils.isPhoneNo and its second value is sent as the remark. A
     * destroyed activity returns null with no toast.
     */
    public Map<String, String> check(Activity activity, RequestData data, Pair<String, String> sender){
        if(Utils.isDestroyed(activity)){
            return null;
        }
        UserInfoResult result = activity.getIntent().getParcelableExtra(activity.getString(R.string.app_name));
        if(result == null){
            showToast(activity, "无法确认商户信息");
            return null;
        }
        if (result.bizType != 2) {
            showToast(activity, "您不是VIP商家，无法快捷下单");
            return null;
        }
        if(data.sender == null){
            showToast(activity, "发件人信息不能为空");
            return null;
        }
        if(sender == null || !RegUtils.isPhoneNo(sender.first)){
            showToast(activity, "请填写正确的收件人手机号码");
            return null;
        }
        if(data.weight <= 0){// 重量作为物品类型
            showToast(activity, "请选择物品类型");
            return null ;
        }
        if (data.isAppointTeam == 2 && ( data.teamIds == null|| data.teamIds.length==0)) {
            showToast(activity, "请选择配送团队");
            return null ;
        }
        if (!(data.isAppointTeam >=1 && data.isAppointTeam <=2)) {
            showToast(activity, "未能确认配送模式");
            return null ;
        }
        Map<String, String> params = new ArrayMap<>();
        params.put("receiverMobile", sender.first);
        params.put("receiveRemark", sender.second);
        setMommon(data, params);
        return params;
    }

    /**
     * Callers must have checked that sender is non-null and, when isAppointTeam is 2, that teamIds
     * is non-empty, because both are dereferenced here. couponId, guaranteedPrice and
     * orderIncrease are always sent as "0".
     */
    private void setMommon(RequestData data, Map<String, String> params){
        params.put("isAppointTeam", String.valueOf(data.isAppointTeam));
        if (data.isAppointTeam == 2) {
            // Ids are joined with commas and the trailing comma is removed, e.g. {3, 7, 9} becomes
            // "3,7,9". The length guard stops an empty array from failing.
            StringBuilder sb = new StringBuilder();
            for (int i: data.teamIds) {
                sb.append(i).append(",");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            params.put("teamIds", sb.toString());
        }
        params.put("couponId", "0");
        params.put("orderType", String.valueOf(data.orderType));
        params.put("pickUpTime", data.pickUpTime);
        params.put("appointServiceTime", data.appointServiceTime);
        params.put("senderName", data.sender.name);
        params.put("senderMobile", data.sender.tel);
        params.put("thirdDistrictName", data.sender.district);
        params.put("thirdCityName", data.sender.city);
        params.put("thirdProvinceName", data.sender.province);
        params.put("senderLongitude", String.valueOf(data.sender.longitude));
        params.put("senderLatitude", String.valueOf(data.sender.latitude));
        // Starts empty and skips null parts, because the quick-order check only requires sender
        // itself to be non-null.
        String address = "";
        if (data.sender.address != null) {
            address += data.sender.address;
        }

        if (data.sender.poiName != null) {
            address += data.sender.poiName;
        }

        if (data.sender.detailAddress != null) {
            address += data.sender.detailAddress;
        }
        params.put("senderAddress", address);
        params.put("itemTypeId", String.valueOf(data.itemTypeId));
        params.put("weight", String.valueOf(data.weight));
        params.put("goodsValue", new DecimalFormat("#.##").format(data.goodsValue));
        params.put("distributionMode", String.valueOf(data.distributionMode));
        params.put("guaranteedPrice", "0");
        params.put("orderIncrease", "0");
    }

    /**
     * On the first call the toast is built from the application context, so it does not keep the
     * activity. If the context is null, or is a destroyed activity, at that point, nothing is
     * shown. Later calls only swap the text and show it again.
     */
    private void showToast(Context context, String string) {
        if(mToast == null){
            if(context == null){
                return;
            }
            if(context instanceof Activity && Utils.isDestroyed((Activity) context)){
                return;
            }
            mToast = Toast.makeText(context.getApplicationContext(), string, Toast.LENGTH_SHORT);
        }else{
            mToast.setText(string);
        }
        mToast.show();
    }
}

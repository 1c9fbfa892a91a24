/*
 * Holds the choices made while building a new delivery order and turns them into a price quote
 * from the server. checkPrice validates sender, sender region, weight, volume and recipient in
 * that order. It then prices at once when distance is known, or first plans a driving route with
 * the AMap RouteSearch service to set distance in metres. calculatePrice and calQuickPrice post to
 * the server, store the reply in calPrice, write the amount into the TextView and notify the
 * listener. The TextView is held through a WeakReference, so callbacks drop their work once it is
 * gone. distance, calPrice, calPriceCall and mToast persist across calls.
 */
package com.norvario.bld.model.bean;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.UserInfo;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class RequestData implements Serializable {
    /**
     * Created on the first message and reused afterwards, so a new message replaces the text of
     * the one on screen instead of queueing another toast.
     */
    private Toast mToast;

    /**
     * 配送方式
     */
    public int distributionMode = 1;
    public String distributionModeName;

    /**
     * 预约时间
     */
    public String appointServiceTime;

    /**
     * 订单类型
     */
    public int orderType = 1;

    /**
     * 物品类型
     */
    public int itemTypeId = 1;
    public String itemTypeName;
    public String remark;

    /**
     * 计价类型：计重
     */
    public static final int PRICE_TYPE_WEIGHT = 1;
    /**
     * 计价类型：计体积
     */
    public static final int PRICE_TYPE_VOLUME = 2;

    /**
     * 计价方式：
     * 1 重量
     * 2 体积
     */
    public int priceType;

    /**
     * 基础重量
     */
    public double weight;

    /**
     * 基础体积
     */
    public double volume;

    /**
     * 楼梯间类型
     */
    public static final int STAIRS = 1;

    /**
     * 电梯间类型
     */
    public static final int LIFT = 2;

    /**
     * 是否需要上楼服务
     */
    public boolean isNeedUpstair;

    /**
     * 是否需要搬运服务
     */
    public boolean isNeedCarry;

    /**
     * 搬运服务：电梯间类型 ：1：楼梯间， 2：电梯间
     */
    public int upstairsType;

    /**
     * 上楼的楼层高度
     */
    public int floorNum;

    /**
     * 上楼的水平距离
     */
    public double horizontalDistance;

    /**
     * 升降机限制高度
     */
    public String limitHeight;

    /**
     * 选择的配送团队ID，按团队顺序排列
     */
    public int[] teamIds;

    public String[] teamNames;

    public int isAppointTeam;

    /**
     * 发件人地址
     */
    public PlaceOrderModel sender;
    /**
     * 收件人地址
     */
    public PlaceOrderModel recipients;

    /**
     * 基础距离
     */
    public double distance;

    /**
     * 提货时间
     */
    public String pickUpTime;

    /**
     * 计价对象
     */
    public CalPrice calPrice;

    /**
     * 物品估值
     */
    public double goodsValue;

    /**
     * 物品数量
     */
    public int num;

    /**
     * 计价请求订阅
     */
    public Call calPriceCall;

    /**
     * 检查价格必要条件
     *
     * @param tv_calPrice 显示计算的对象
     * @param listener    计价成功回调
     */
    public void checkPrice(WeakReference<TextView> tv_calPrice, OnCalPriceSuccessListener listener) {
        // A missing reference or a view that is already gone ends the check silently, since no
        // context is left to show a message with.
        if (null == tv_calPrice) {
            return;
        }
        TextView calView = tv_calPrice.get();
        if (null == calView) {
            return;
        }
        // Toasts use the application context rather than the view's own.
        Context context = calView.getContext().getApplicationContext();
        if (sender == null) {
            // Each failed check shows a toast only when a listener is given; with a null listener
            // the checks still stop the flow but show nothing.
            if (null != listener) {
                showToast(context, "请填写发件人信息");
            }
            return;
        }
        //判断发件人所属区域是否存在
        if (sender.province == null && sender.city == null && sender.district == null) {
            if (null != listener) {
                showToast(context, "发件人所属区域未能计算出来，请重填发件人信息");
            }
            return;
        }
        // Zero or negative weight stops here; calQuickPrice instead falls back to
        // sender.baseWeight.
        if (weight <= 0) {
            if (null != listener) {
                showToast(context, "基础重量未计算成功或物品重量未填写");
            }
            return;
        }
        if (volume <= 0) {
            if (null != listener) {
                showToast(context, "请完善配送需求，体积");
            }
            return;
        }
        // The recipient is checked after weight and volume, so a missing volume is reported before
        // a missing recipient.
        if (null == recipients) {
            if (null != listener) {
                showToast(context, "请填写收件人信息");
            }
            return;
        }
        // A positive distance is reused as is, so code that changes sender or recipients must
        // reset distance to 0 to get a fresh route; at 0 the route is planned first.
        if (distance > 0) {
            calculatePrice(tv_calPrice, listener);
        } else {
            calDistanceAndPrice(tv_calPrice, listener);
        }
    }


    /**
     * 计价请求
     *
     * @param tv_calPrice 显示计算的对象
     * @param callback    回调监听
     */
    private void calculatePrice(WeakReference<TextView> tv_calPrice,
                                OnCalPriceSuccessListener callback) {
        // Sender is not checked here; both callers have already checked it.
        if (null == tv_calPrice) {
            return;
        }
        Map<String, String> params = new ArrayMap<>();
        params.put("userId", String.valueOf(UserInfo.getUserId()));
        DecimalFormat format = new DecimalFormat("#.##");
        // distance is held in metres and sent in kilometres with at most two decimals: 2500 gives
        // "2.5", and 12340 gives "12.34".
        params.put("distance", format.format(distance / 1000));
        params.put("weight", String.valueOf(weight));
        //发件人地址信息
        params.put("province", sender.province);
        params.put("city", sender.city);
        params.put("district", sender.district);
        params.put("volume", volume + "");
        // upstairsType is sent as is, even when no upstairs service is chosen.
        params.put("upstairsType", upstairsType + "");
        // 不需要上楼时楼层为0；既不上楼也不搬运时水平距离为0
        if (!isNeedUpstair) {
            params.put("floorNum", "0");
        } else {
            params.put("floorNum", floorNum + "");
        }
        if (isNeedUpstair || isNeedCarry) {
            params.put("horizontalDistance", horizontalDistance + "");
        } else {
            params.put("horizontalDistance", "0.0");
        }
        // The previous request is handed to HttpUtil.cancelCall before calPriceCall is replaced,
        // so the field always refers to the latest request.
        HttpUtil.cancelCall(calPriceCall);
        calPriceCall = HttpUtil.sendPost(UrlConstant.calPrice, params, new HTTPCallback<BaseModel<CalPrice>>() {
            @Override
            protected void onFailure(final int code, @NonNull final String message) {
                // Failures show only when a callback was given; the price text is cleared so that
                // no old amount stays on screen.
                if (null != callback) {
                    TextView calView = tv_calPrice.get();
                    if (null != calView) {
                        Context context = calView.getContext().getApplicationContext();
                        calView.setText("");
                        showToast(context, message);
                    }
                }

            }

            @Override
            protected void onError(final int code, @NonNull final String message) {
                // Errors reuse the failure path with a fixed network-error message, so the text is
                // cleared and a toast is shown the same way.
                onFailure(code, "网络异常");
            }

            @Override
            protected void onSuccess(BaseModel<CalPrice> model) {
                TextView calView = tv_calPrice.get();
                // If the view is gone the reply is dropped entirely, and calPrice keeps its
                // earlier value.
                if (null == calView) {
                    return;
                }

                calPrice = model.object;

                // The 元 suffix is literal and trailing zeros are dropped: 23.5 shows as "23.5元",
                // and 20.0 as "20元".
                DecimalFormat decimalFormat = new DecimalFormat("#.##元");
                calView.setText(decimalFormat.format(calPrice.price));
                // The view's tag carries priceType, so other code can read the quoted type from
                // the view itself.
                calView.setTag(calPrice.priceType);
                if (null != callback) {
                    callback.onSuccess(calPrice);
                }
            }
        });
    }

    /**
     * 先规划路线，再计价
     */
    private void calDistanceAndPrice(final WeakReference<TextView> tv_calPrice,
                                     final OnCalPriceSuccessListener callback) {
        // Reached only from checkPrice, which has already checked sender and recipients; this
        // guard also covers the view reference.
        if (sender == null || recipients == null || tv_calPrice == null) {
            return;
        }
        TextView calView = tv_calPrice.get();
        if (null == calView) {
            return;
        }
        //如果发件人地址与收件人地址一致，则直接设置距离为0进行计价
        if (sender.latitude == recipients.latitude && sender.longitude == recipients.longitude) {
            distance = 0;
            calculatePrice(tv_calPrice, callback);
            return;
        }

        // LatLonPoint takes latitude first, then longitude.
        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
                new LatLonPoint(sender.latitude, sender.longitude),
                new LatLonPoint(recipients.latitude, recipients.longitude));
        // 驾车路线规划模式 2
        RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(
                fromAndTo, 2, null, null, "");
        // A new RouteSearch is built on every call, using the application context.
        RouteSearch search = new RouteSearch(calView.getContext().getApplicationContext());
        search.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
            @Override
            public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

            }

            @Override
            public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
                // 1000 为规划成功
                if (null != result && errorCode == 1000) {
                    final List<DrivePath> lines = result.getPaths();
                    // A null or empty path list stops here with a toast and leaves distance at 0.
                    if (null == lines || lines.isEmpty()) {
                        //无规划路线
                        if (null != callback) {
                            TextView calView = tv_calPrice.get();
                            if (null != calView) {
                                Context context = calView.getContext().getApplicationContext();
                                showToast(context, "无法规划收发地点线路");
                            }
                        }
                        return;
                    }
                    //取第一条距离有效的路线作为距离
                    for (DrivePath line : lines) {
                        float distance = line.getDistance();
                        if (distance > 0.0f) {
                            // The local float shadows the field, so the field is written through
                            // RequestData.this; paths of 0 m and then 2300 m store 2300.
                            RequestData.this.distance = distance;
                            break;
                        }
                    }

                    // The local is out of scope here, so distance is the field; if every path had
                    // length 0 it stays 0 and a distance-failure toast is shown.
                    if (distance > 0.0) {
                        calculatePrice(tv_calPrice, callback);
                    } else if (null != callback) {
                        TextView calView = tv_calPrice.get();
                        if (null != calView) {
                            Context context = calView.getContext().getApplicationContext();
                            showToast(context, "收发距离计算失败");
                        }
                    }
                } else {
                    //路线规划失败
                    if (null != callback) {
                        TextView calView = tv_calPrice.get();
                        if (null != calView) {
                            Context context = calView.getContext().getApplicationContext();
                            showToast(context, "路线规划失败");
                        }
                    }
                }
            }

            @Override
            public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {

            }

            @Override
            public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

            }
        });
        // The search runs asynchronously and its result arrives in the listener above; no handle
        // is kept, so unlike calPriceCall it cannot be cancelled.
        search.calculateDriveRouteAsyn(query);
    }


    /**
     * 快送简单计价请求
     *
     * @param tv_calPrice 显示计算的对象
     * @param callback    计价成功回调监听
     */
    public void calQuickPrice(WeakReference<TextView> tv_calPrice,
                              final OnCalPriceSuccessListener callback) {
        // tv_calPrice itself is dereferenced without a null check, so callers must pass a non-null
        // reference.
        TextView calView = tv_calPrice.get();
        if (null == calView) {
            return;
        }
        Context context = calView.getContext().getApplicationContext();
        if (sender == null) {
            if (null != callback) {
                showToast(context, "缺少发件人地址信息，请先设置默认地址");
            }
            return;
        }
        //判断发件人所属区域是否存在
        if (sender.province == null && sender.city == null && sender.district == null) {
            if (null != callback) {
                showToast(context, "缺少发件人所属区域信息，请设置默认地址");
            }
            return;
        }
        // A missing weight is taken from sender.baseWeight and written into weight, so later calls
        // reuse it; for example, weight 0 with baseWeight 3.0 sends "3.0".
        if (weight <= 0) {
            if (sender.baseWeight > 0) {
                weight = sender.baseWeight;
            } else {
                if (null != callback) {
                    showToast(context, "物品重量未填写");
                }
                return;
            }
        }
        // Only weight and the sender's region are sent; distance, volume and the upstairs fields
        // play no part in the quick price.
        Map<String, String> params = new ArrayMap<>();
        params.put("weight", String.valueOf(weight));
        //发件人地址信息
        params.put("province", sender.province);
        params.put("city", sender.city);
        params.put("district", sender.district);

        // This shares calPriceCall with calculatePrice, so starting either kind of request passes
        // the other's pending call to cancelCall.
        HttpUtil.cancelCall(calPriceCall);
        calPriceCall = HttpUtil.sendPost(UrlConstant.calQuickPrice, params, new HTTPCallback<BaseModel<CalPrice>>() {
            @Override
            protected void onFailure(int code, @NonNull String message) {
                // Neither failure path here clears the view text, unlike calculatePrice, so an
                // earlier price stays visible.
                if (null != callback) {
                    TextView calView = tv_calPrice.get();
                    if (null == calView) {
                        return;
                    }
                    Context context = calView.getContext().getApplicationContext();
                    showToast(context, message);
                }
            }

            @Override
            protected void onError(int code, @NonNull String message) {
                if (null != callback) {
                    TextView calView = tv_calPrice.get();
                    if (null == calView) {
                        return;
                    }
                    Context context = calView.getContext().getApplicationContext();
                    showToast(context, "网络异常");
                }
            }

            @Override
            protected void onSuccess(BaseModel<CalPrice> model) {
                TextView calView = tv_calPrice.get();
                if (null == calView) {
                    return;
                }
                // Unlike calculatePrice, no priceType tag is set on the view.
                calPrice = model.object;

                DecimalFormat decimalFormat = new DecimalFormat("#.##元");
                calView.setText(decimalFormat.format(calPrice.price));
                if (null != callback) {
                    callback.onSuccess(calPrice);
                }
            }
        });
    }

    /**
     * The context is used only when the Toast is first created; later calls just change its text
     * and show it again.
     */
    private void showToast(Context context, String text) {
        if (null == mToast) {
            mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(text);
        }
        mToast.show();
    }

    /**
     * Called only after a successful price reply; every failure is reported through toasts
     * instead.
     */
    public interface OnCalPriceSuccessListener {
        void onSuccess(CalPrice calPrice);
    }
}

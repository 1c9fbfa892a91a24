/*
 * Price quote for an order, with base price, distance and weight add-ons, night and weather
 * surcharges, discount and business type, that can travel between Android components as a Parcel.
 * writeToParcel and the Parcel constructor must list the fields in the same order and with
 * matching types, because a Parcel carries no field names. CREATOR sends unparcelling through that
 * constructor.
 */
package com.norvario.bld.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class CalPrice implements Parcelable {
    //计价类型
    public int priceType;

    //折扣
    public int discount;

    //是否有夜间加价 0无，1有
    public boolean nightAdd;

    //夜间加价
    public double nightAddPrice;

    //价格
    public double price;

    //是否有恶劣天气加价 0无 1有
    public boolean weatherAdd;

    //天气加价
    public double weatherAddPrice;

    //基础价格
    public double basePrice;

    // 每千米的加价
    public double addDistancePrice;

    /**
     * 按重量加价
     */
    public double addWeightPrice;

    /**
     * 订单类型：
     * 1：同城
     * 2：跨城
     */
    public int bizType;


    @Override
    public int describeContents() {
        // Zero means the Parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.priceType);
        dest.writeInt(this.discount);
        // Booleans go in as int 1 or 0, and the reader maps any value above 0 back to true.
        dest.writeInt(this.nightAdd ? 1 : 0);
        dest.writeDouble(this.nightAddPrice);
        dest.writeDouble(this.price);
        dest.writeInt(this.weatherAdd ? 1 : 0);
        dest.writeDouble(this.weatherAddPrice);
        dest.writeDouble(this.basePrice);
        dest.writeDouble(this.addDistancePrice);
        dest.writeDouble(this.addWeightPrice);
        dest.writeInt(this.bizType);
    }

    public CalPrice() {
    }

    protected CalPrice(Parcel in) {
        this.priceType = in.readInt();
        this.discount = in.readInt();
        this.nightAdd = in.readInt() > 0;
        this.nightAddPrice = in.readDouble();
        this.price = in.readDouble();
        this.weatherAdd = in.readInt() > 0;
        this.weatherAddPrice = in.readDouble();
        this.basePrice = in.readDouble();
        this.addDistancePrice = in.readDouble();
        this.addWeightPrice = in.readDouble();
        this.bizType = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances; newArray only
     * allocates an empty array.
     */
    public static final Creator<CalPrice> CREATOR = new Creator<CalPrice>() {
        @Override
        public CalPrice createFromParcel(Parcel source) {
            return new CalPrice(source);
        }

        @Override
        public CalPrice[] newArray(int size) {
            return new CalPrice[size];
        }
    };
}

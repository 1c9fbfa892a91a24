/*
 * One end of a delivery, either sender or recipient. It holds contact details, address text,
 * double coordinates, province, city and district, a POI name and a base weight. RequestData
 * prices from these region fields, compares the coordinates to spot identical endpoints, and falls
 * back to baseWeight when no weight is entered. It is Parcelable so it can pass between Android
 * components, which means writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.norvario.bld.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class PlaceOrderModel implements Parcelable {
    public String name;
    public String tel;
    public String address;
    public String detailAddress;
    public double latitude;
    public double longitude;
    public String province;
    public String city;
    public String district;
    public String poiName;
    public double baseWeight;//基础重量

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so unset text fields round-trip as null.
        dest.writeString(this.name);
        dest.writeString(this.tel);
        dest.writeString(this.address);
        dest.writeString(this.detailAddress);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.province);
        dest.writeString(this.city);
        dest.writeString(this.district);
        dest.writeString(this.poiName);
        dest.writeDouble(this.baseWeight);
    }

    public PlaceOrderModel() {
    }

    /**
     * Reads back in exactly the write order; any mismatch shifts every later field.
     */
    protected PlaceOrderModel(Parcel in) {
        this.name = in.readString();
        this.tel = in.readString();
        this.address = in.readString();
        this.detailAddress = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.province = in.readString();
        this.city = in.readString();
        this.district = in.readString();
        this.poiName = in.readString();
        this.baseWeight = in.readDouble();
    }

    public static final Creator<PlaceOrderModel> CREATOR = new Creator<PlaceOrderModel>() {
        @Override
        public PlaceOrderModel createFromParcel(Parcel source) {
            return new PlaceOrderModel(source);
        }

        @Override
        public PlaceOrderModel[] newArray(int size) {
            return new PlaceOrderModel[size];
        }
    };
}

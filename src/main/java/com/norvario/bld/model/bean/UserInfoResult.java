/*
 * Carries a user's profile, balance and counters, and lets Android pass it between components as a
 * Parcel. writeToParcel and CREATOR.createFromParcel form a pair that must keep one field order:
 * the reader consumes values in exactly the sequence the writer produced them, so adding or moving
 * a field means changing both methods in step.
 */
package com.norvario.bld.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfoResult implements Parcelable {
    public double balance;
    public String mobile;
    public String name;
    public String photoUrl;
    public boolean setPayPassword;
    public int sex;
    public int unusedCouponCount;
    public int totalMessage;
    public int cityId;
    public int userId;
    public int distributionType;
    public int bizType;

    public static final Creator<UserInfoResult> CREATOR = new Creator<UserInfoResult>() {
        @Override
        public UserInfoResult createFromParcel(Parcel in) {
            UserInfoResult result = new UserInfoResult();
            result.balance = in.readDouble();
            result.mobile = in.readString();
            result.name = in.readString();
            result.photoUrl = in.readString();
            // The boolean travels as an int: written as 1 or 0, read back as true for any value
            // above zero.
            result.setPayPassword = in.readInt() > 0;
            result.sex = in.readInt();
            result.unusedCouponCount = in.readInt();
            result.totalMessage = in.readInt();
            result.cityId = in.readInt();
            result.userId = in.readInt();
            result.distributionType = in.readInt();
            result.bizType = in.readInt();
            // Read last to match its write position, even though the field is declared after
            // CREATOR.
            result.takeAwayOrderCount = in.readInt();
            return result;
        }

        @Override
        public UserInfoResult[] newArray(int size) {
            return new UserInfoResult[size];
        }
    };

    public int takeAwayOrderCount;

    @Override
    public int describeContents() {
        // Zero signals that no file descriptors are packed into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(balance);
        dest.writeString(mobile);
        dest.writeString(name);
        dest.writeString(photoUrl);
        dest.writeInt(setPayPassword ? 1 : 0);
        dest.writeInt(sex);
        dest.writeInt(unusedCouponCount);
        dest.writeInt(totalMessage);
        dest.writeInt(cityId);
        dest.writeInt(userId);
        dest.writeInt(distributionType);
        dest.writeInt(bizType);
        dest.writeInt(takeAwayOrderCount);
    }
}

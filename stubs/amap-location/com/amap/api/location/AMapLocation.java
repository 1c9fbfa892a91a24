package com.amap.api.location;

/**
 * Stand-in for the AMap location SDK's fix. The values come from the system property
 * "stub.location" = "lat,lng,province,city,district,address,poiName", or a default in Shenzhen.
 */
public class AMapLocation {

    private static final String DEFAULT = "22.540503,113.934528,广东省,深圳市,南山区,"
            + "广东省深圳市南山区科技园科苑路15号,科兴科学园";

    private double latitude;
    private double longitude;
    private String province;
    private String city;
    private String district;
    private String address;
    private String poiName;

    /** Reads the setting; a missing or malformed one gives the default. */
    static AMapLocation fromSetting() {
        AMapLocation location = parse(System.getProperty("stub.location"));
        return location != null ? location : parse(DEFAULT);
    }

    private static AMapLocation parse(String value) {
        if (value == null) return null;
        String[] parts = value.split(",", 7);
        if (parts.length < 7) return null;
        AMapLocation location = new AMapLocation();
        try {
            location.latitude = Double.parseDouble(parts[0].trim());
            location.longitude = Double.parseDouble(parts[1].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        location.province = parts[2].trim();
        location.city = parts[3].trim();
        location.district = parts[4].trim();
        location.address = parts[5].trim();
        location.poiName = parts[6].trim();
        return location;
    }

    /**
     * Always 0, which is the SDK's success code. The real AMap SDK instead reports a nonzero code
     * when locating fails.
     */
    public int getErrorCode() {
        return 0;
    }

    /**
     * Fixed at 10 metres. The real SDK reports each fix's own accuracy.
     */
    public float getAccuracy() {
        return 10f;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getAddress() {
        return address;
    }

    public String getPoiName() {
        return poiName;
    }
}

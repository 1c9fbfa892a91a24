package com.norvario.bld.model.bean;

/**
 * Nearby couriers. Each location array holds latitude first, then longitude.
 */
public class NearExpress {
    public Courier[] contents;

    public static class Courier {
        public String address;

        /**
         * location: [纬度, 经度]
         */
        public double[] location;
    }
}

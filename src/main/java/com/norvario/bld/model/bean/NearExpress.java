package com.norvario.bld.model.bean;

/**
 * Nearby couriers. Each location array holds longitude first, then latitude.
 */
public class NearExpress {
    public Courier[] contents;

    public static class Courier {
        public String address;

        /**
         * location: [经度, 纬度]
         */
        public double[] location;
    }
}

package com.amap.api.services.route;

/**
 * Stand-in for the AMap search SDK's RideRouteResult: only a listener parameter type, never produced.
 */
public class RideRouteResult {
}

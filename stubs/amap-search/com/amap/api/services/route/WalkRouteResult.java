package com.amap.api.services.route;

/**
 * Stand-in for the AMap search SDK's WalkRouteResult: only a listener parameter type, never produced.
 */
public class WalkRouteResult {
}

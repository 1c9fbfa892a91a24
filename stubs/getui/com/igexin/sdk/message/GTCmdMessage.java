package com.igexin.sdk.message;

/**
 * Stand-in for the Getui push SDK's command result. The stand-in sends no commands, so none is
 * delivered.
 */
public class GTCmdMessage {

    private final String appid;

    public GTCmdMessage(String appid) {
        this.appid = appid;
    }

    public String getAppid() {
        return appid;
    }
}

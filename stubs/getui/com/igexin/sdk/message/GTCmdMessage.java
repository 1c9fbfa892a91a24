package com.igexin.sdk.message;

/**
 * Stand-in for the Getui push SDK's command result. The stand-in sends no commands, so none is
 * delivered.
 */
public class GTCmdMessage {

    public String getAppid() {
        return null;
    }
}

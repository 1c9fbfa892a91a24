package com.mob;

import android.content.Context;

/**
 * Stand-in for the Mob SDK entry point: the share service is not rebuilt, so init does nothing.
 */
public class MobSDK {

    public static void init(Context context) {
    }
}

package com.norvario.bld.model;

import android.content.res.Resources;

/**
 * Sizes from the design draft (750 px wide, drawn at 2x). _NN is a text size of NN draft pixels,
 * given in sp; Utils.pixel turns draft pixels into screen pixels with densityDpi / ppi.
 */
public interface DpOrSpConstant {

    /**
     * 屏幕密度
     */
    int densityDpi = Resources.getSystem().getDisplayMetrics().densityDpi;
    float density = Resources.getSystem().getDisplayMetrics().density;

    /**
     * 设计稿密度（2 倍图）
     */
    int ppi = 320;

    // 字号（sp）
    float _20 = 10F;
    float _22 = 11F;
    float _24 = 12F;
    float _26 = 13F;
    float _27 = 13.5F;
    float _28 = 14F;
    float _30 = 15F;
    float _32 = 16F;
    float _38 = 19F;
    float _40 = 20F;
    float _62 = 31F;
}

/*
 * Validates mainland mobile numbers with one precompiled pattern: a leading 1, a second digit from
 * 3 to 9, then nine more digits.
 */
package com.norvario.bld.utils;

import java.util.regex.Pattern;

/**
 * 正则校验
 */
public class RegUtils {
    private static final Pattern PHONE_NO = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 是否为大陆手机号（11 位）；null 或空串为 false
     */
    public static boolean isPhoneNo(String phone) {
        return phone != null && PHONE_NO.matcher(phone).matches();
    }
}

/*
 * Captcha payload: a lookup key plus the captcha image as Base64 text.
 */
package com.norvario.bld.model.bean;

public class Base64ImgCaptcha {
    public String captchaKey;
    public String base64Captcha;
}

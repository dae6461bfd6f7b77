/*
 * Gson fills both fields by their JSON names; there are no setters, so values come only from
 * parsing.
 */
package com.dorrara.fusiondataservice.model;

/**
 * 图片验证码：id 和图片（base64 的 data 地址）
 */
public class ImageCaptchaModel {

    private String captcha_id;
    private String image;

    public String getCaptcha_id() {
        return captcha_id;
    }

    public String getImage() {
        return image;
    }
}

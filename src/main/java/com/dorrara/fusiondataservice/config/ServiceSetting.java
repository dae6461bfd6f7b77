/*
 * Holds the module's settings in static fields with plain getters and setters; nothing is
 * validated or synchronized, and every value is null until set. ApiServiceFactory reads the base
 * URL once, when it first builds its service, and the token on each request; OSSService reads the
 * endpoint and key pair once, when its single instance is made, while the bucket is read on each
 * upload and by DataPreference.readOSSDomain.
 */
package com.dorrara.fusiondataservice.config;

/**
 * The module's settings: the account API's address, the OSS bucket and its key pair, and the
 * token that every request carries.
 */
public class ServiceSetting {

    private static String baseUrl;
    private static String ossEndpoint;
    private static String ossBucket;
    private static String ossAccessKeyId;
    private static String ossAccessKeySecret;
    /**
     * Kept only in memory; setting it to null makes the interceptor send requests with no token
     * header.
     */
    private static String token;

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String baseUrl) {
        ServiceSetting.baseUrl = baseUrl;
    }

    public static String getOssEndpoint() {
        return ossEndpoint;
    }

    public static void setOssEndpoint(String ossEndpoint) {
        ServiceSetting.ossEndpoint = ossEndpoint;
    }

    public static String getOssBucket() {
        return ossBucket;
    }

    public static void setOssBucket(String ossBucket) {
        ServiceSetting.ossBucket = ossBucket;
    }

    public static String getOssAccessKeyId() {
        return ossAccessKeyId;
    }

    public static String getOssAccessKeySecret() {
        return ossAccessKeySecret;
    }

    /**
     * Sets both halves of the key pair in one call; they must be set before OSSService.getInstance
     * is first called, since it reads them only then.
     */
    public static void setOssKey(String accessKeyId, String accessKeySecret) {
        ServiceSetting.ossAccessKeyId = accessKeyId;
        ServiceSetting.ossAccessKeySecret = accessKeySecret;
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        ServiceSetting.token = token;
    }
}

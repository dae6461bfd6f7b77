/*
 * Builds OSS paths and URLs: avatar file names go under avatar/, and getFullUrl puts the domain
 * DataPreference stores in front of a path.
 */
package com.dorrara.fusiondataservice.oss;

import com.dorrara.fusiondataservice.data.DataPreference;

public class UrlUtils {

    /**
     * 头像在OSS上的路径
     */
    public static String getAvatarPath(String fileName) {
        return "avatar/" + fileName;
    }

    /**
     * 带OSS域名的完整地址
     */
    public static String getFullUrl(String path) {
        return DataPreference.readOSSDomain() + path;
    }
}

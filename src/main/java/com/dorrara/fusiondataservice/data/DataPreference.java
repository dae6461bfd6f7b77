/*
 * Persists the logged-in user as JSON and the token as a string in a private SharedPreferences
 * file named data_preference, reached through BaseApplication's static context. Writes use apply,
 * so they reach disk asynchronously but are visible to reads in the same process at once.
 * readOSSDomain builds the public address prefix from ServiceSetting, not from stored data.
 */
package com.dorrara.fusiondataservice.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrara.fusiondataservice.config.ServiceSetting;
import com.dorrara.fusiondataservice.model.UserModel;
import com.dorrara.kbbaselib.lifecircle.BaseApplication;
import com.google.gson.Gson;

/**
 * 本地保存的用户信息和token
 */
public class DataPreference {

    private static final String USER_INFO = "user_info";
    private static final String TOKEN = "token";

    /**
     * Looked up on every call; BaseApplication.getContext is null until the Application's onCreate
     * has run, so these methods cannot be used before that.
     */
    private static SharedPreferences preferences() {
        return BaseApplication.getContext().getSharedPreferences("data_preference", Context.MODE_PRIVATE);
    }

    public static void saveUserInfo(UserModel user) {
        preferences().edit().putString(USER_INFO, new Gson().toJson(user)).apply();
    }

    public static UserModel readUserInfo() {
        // With nothing stored, getString gives null and Gson.fromJson returns null for it, so a
        // logged-out state reads as null.
        return new Gson().fromJson(preferences().getString(USER_INFO, null), UserModel.class);
    }

    public static void saveToken(String token) {
        preferences().edit().putString(TOKEN, token).apply();
    }

    public static void clearUserInfo() {
        // Both keys go in one edit, so the user and the token are removed together.
        preferences().edit().remove(USER_INFO).remove(TOKEN).apply();
    }

    /**
     * 上传文件的访问地址前缀，以'/'结尾
     */
    public static String readOSSDomain() {
        return ServiceSetting.getOssEndpoint() + "/" + ServiceSetting.getOssBucket() + "/";
    }
}

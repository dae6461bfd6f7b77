/*
 * Builds the Retrofit client for the account API once and hands the same UserService to every
 * caller. The OkHttp interceptor reads ServiceSetting's token on each request, so a token set
 * after the service is built still reaches later calls, while the base URL is fixed at the first
 * build. Callbacks are delivered through a main-looper Handler, so HttpCallback's methods run on
 * the main thread.
 */
package com.dorrara.fusiondataservice.api;

import android.os.Handler;
import android.os.Looper;

import com.dorrara.fusiondataservice.config.ServiceSetting;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiServiceFactory {

    private static UserService userService;

    /**
     * synchronized so that concurrent first calls build only one instance; a base URL changed
     * later is not picked up.
     */
    public static synchronized UserService getUserService() {
        if (userService == null) {
            userService = createRetrofit(ServiceSetting.getBaseUrl()).create(UserService.class);
        }
        return userService;
    }

    private static Retrofit createRetrofit(String baseUrl) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    // 登录后每个请求都带上token
                    Request request = chain.request();
                    String token = ServiceSetting.getToken();
                    // With no token the request goes out unchanged, with no token header at all
                    // rather than an empty one.
                    if (token != null) {
                        request = request.newBuilder().header("token", token).build();
                    }
                    return chain.proceed(request);
                })
                .build();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }
}

/*
 * Declares the account API's endpoints as Retrofit calls, each wrapped in HttpCallback.Result so
 * that one callback type can unwrap code, msg and data. Paths are relative and resolve against the
 * base URL given in ApiServiceFactory, which Retrofit requires to end in '/'. Form posts send
 * either fixed @Field names or a caller-built @FieldMap whose keys go out as the form's field
 * names.
 */
package com.dorrara.fusiondataservice.api;

import com.dorrara.fusiondataservice.model.ImageCaptchaModel;
import com.dorrara.fusiondataservice.model.UserModel;
import com.dorrara.kbnetworklib.network.HttpCallback.Result;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * 账号接口
 */
public interface UserService {

    @GET("captcha")
    Call<Result<ImageCaptchaModel>> getImageCaptcha();

    @FormUrlEncoded
    @POST("sms/code")
    Call<Result<Object>> getSmsCode(@FieldMap Map<String, Object> param);

    @FormUrlEncoded
    @POST("login/tel")
    Call<Result<UserModel>> loginWithCode(@FieldMap Map<String, Object> param);

    @FormUrlEncoded
    @POST("email/code")
    Call<Result<Object>> sendEmailCode(@Field("email") String email, @Field("type") String type);

    @FormUrlEncoded
    @POST("register/email")
    Call<Result<UserModel>> emailRegister(@Field("email") String email, @Field("password") String password,
                                          @Field("repeat_password") String repeatPassword, @Field("code") String code);

    @FormUrlEncoded
    @POST("login/email")
    Call<Result<UserModel>> emailLogin(@Field("email") String email, @Field("password") String password);

    @GET("user")
    Call<Result<UserModel>> getUserInfo();

    @FormUrlEncoded
    @POST("user")
    Call<Result<UserModel>> updateUserInfo(@FieldMap Map<String, Object> param);

    @FormUrlEncoded
    @POST("user/tel/bind")
    Call<Result<UserModel>> bindPhone(@FieldMap Map<String, Object> param);

    @FormUrlEncoded
    @POST("user/tel/rebind")
    Call<Result<UserModel>> rebindPhone(@FieldMap Map<String, Object> param);

    /**
     * Posts with no form; the token header added by ApiServiceFactory's interceptor is what tells
     * the server whose session this is.
     */
    @POST("logout")
    Call<Result<Object>> logout();

    /**
     * account posts to user/delete with no form, relying on the token header in the same way.
     */
    @POST("user/delete")
    Call<Result<Object>> account();
}

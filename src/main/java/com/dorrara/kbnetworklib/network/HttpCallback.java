package com.dorrara.kbnetworklib.network;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The callback of every request: it reads the server's envelope of a code, a message and the data.
 */
public abstract class HttpCallback<T> implements Callback<HttpCallback.Result<T>> {

    public static final int SUCCESS = 200;

    // every caller passes false; the flag changes nothing here
    public HttpCallback(boolean flag) {
    }

    public abstract void onSuccess(T data);

    public abstract void onFailMessage(String message, int code);

    @Override
    public void onResponse(Call<Result<T>> call, Response<Result<T>> response) {
        Result<T> result = response.body();
        if (result == null) {
            onFailMessage(response.message(), response.code());
        } else if (result.code == SUCCESS) {
            onSuccess(result.data);
        } else {
            onFailMessage(result.msg, result.code);
        }
    }

    @Override
    public void onFailure(Call<Result<T>> call, Throwable t) {
        onFailMessage(t.getMessage(), -1);
    }

    /**
     * 接口返回的外层: code, msg, data
     */
    public static class Result<T> {
        public int code;
        public String msg;
        public T data;
    }
}

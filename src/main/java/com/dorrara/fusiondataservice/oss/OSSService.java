/*
 * Wraps one OSSClient built from ServiceSetting's endpoint and key pair and uploads local files to
 * the configured bucket, reporting progress, success and failure to a listener on the main thread.
 * getInstance creates the client once per process, so the endpoint and keys must be set before its
 * first call, and later changes are ignored. A caller sets the listener and then calls
 * asyncPutImage; each upload keeps the listener that was set when it started.
 */
package com.dorrara.fusiondataservice.oss;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.dorrara.fusiondataservice.config.ServiceSetting;

/**
 * OSS上传，回调在主线程
 */
public class OSSService {

    private static OSSService instance;
    private final OSS oss;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only one listener is held; setting a new one affects uploads started afterwards, not ones
     * already running.
     */
    private OnUploadListener onUploadListener;

    private OSSService(Context context) {
        oss = new OSSClient(context, ServiceSetting.getOssEndpoint(), new OSSPlainTextAKSKCredentialProvider(
                ServiceSetting.getOssAccessKeyId(), ServiceSetting.getOssAccessKeySecret()));
    }

    public static synchronized OSSService getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so an Activity passed in is not held by the
            // process-wide instance.
            instance = new OSSService(context.getApplicationContext());
        }
        return instance;
    }

    public void setOnUploadListener(OnUploadListener onUploadListener) {
        this.onUploadListener = onUploadListener;
    }

    public void asyncPutImage(String ossPath, String localPath) {
        // Copied into a local so that all callbacks of this upload reach the listener set when it
        // started; a listener must be set before this call, since the posted callbacks call it
        // without a null check.
        OnUploadListener listener = onUploadListener;
        PutObjectRequest put = new PutObjectRequest(ServiceSetting.getOssBucket(), ossPath, localPath);
        // The SDK calls its callbacks off the main thread; each one is posted to the main looper
        // so that listeners can update LiveData and views.
        put.setProgressCallback((request, currentSize, totalSize) ->
                handler.post(() -> listener.onProgress(localPath, ossPath, currentSize, totalSize)));
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                handler.post(() -> listener.onSuccess(localPath, ossPath));
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // The SDK fills in either a client exception, such as a local file that cannot be
                // read, or a service exception for an error reply from OSS; the client one is used
                // when present.
                String message = clientException != null ? clientException.getMessage() : serviceException.getMessage();
                handler.post(() -> listener.onFailure(message));
            }
        });
    }

    /**
     * Each callback gets back the local path and OSS key given to asyncPutImage, so one listener
     * can tell concurrent uploads apart.
     */
    public interface OnUploadListener {
        void onSuccess(String local_path, String upload_path);

        void onFailure(String message);

        void onProgress(String local_path, String upload_path, long currentSize, long totalSize);
    }
}

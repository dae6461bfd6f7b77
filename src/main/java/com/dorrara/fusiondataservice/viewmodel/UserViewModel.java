/*
 * Holds the user account flows for the UI: image captcha, SMS and email codes, phone and email
 * login, email registration, profile edits, avatar upload, logout and account removal. Each public
 * method sends one request through the user service from ApiServiceFactory and reports back
 * through LiveData fields or the inherited alertMessage. After a login, registration or bind, the
 * returned user is saved with DataPreference, and its token is both persisted and set on
 * ServiceSetting. The later authenticated calls depend on that token. Logout clears that shared
 * state. The avatar flow chains an upload through OSSService into the profile-update request.
 */
package com.dorrara.fusiondataservice.viewmodel;

import androidx.lifecycle.MutableLiveData;

import com.dorrara.fusiondataservice.api.ApiServiceFactory;
import com.dorrara.fusiondataservice.config.ServiceSetting;
import com.dorrara.fusiondataservice.data.DataPreference;
import com.dorrara.fusiondataservice.model.ImageCaptchaModel;
import com.dorrara.fusiondataservice.model.UserModel;
import com.dorrara.fusiondataservice.oss.OSSService;
import com.dorrara.fusiondataservice.oss.UrlUtils;
import com.dorrara.kbbaselib.lifecircle.BaseApplication;
import com.dorrara.kbbaselib.util.FileUtil;
import com.dorrara.kbbaselib.util.StringUtil;
import com.dorrara.kbnetworklib.network.HttpCallback;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * login and userinfo
 */
public class UserViewModel extends BaseViewModel {

    /**
     * Filled only by getImageCaptcha, and only when the response body is non-null; the captcha the
     * user solves is then sent to getSMSCode along with its id.
     */
    public MutableLiveData<ImageCaptchaModel> imageCaptcha = new MutableLiveData<>();
    /**
     * Published after login, registration, bind, rebind and getUserInfo, and set to null by
     * logout, so observers see null once the local session is cleared; the profile-edit methods do
     * not publish here.
     */
    public MutableLiveData<UserModel> userInfo = new MutableLiveData<>();
    public MutableLiveData<String> token = new MutableLiveData<>();
    /**
     * Kept as a field only so onCleared can detach the upload listener that uploadAvatar
     * registers; it stays null until the first avatar upload.
     */
    public OSSService ossService;
    /**
     * Running counts of SMS send results for the lifetime of this view model; each result
     * increments its counter and publishes the new total, so the first success publishes 1 and the
     * second publishes 2.
     */
    public int smsSuccess = 0;
    public int smsFail = 0;
    //短信验证码发送成功
    public MutableLiveData<Integer> sendSMSSuccess = new MutableLiveData<>();//发送成功几次,每次+1
    //短信验证码发送失败
    public MutableLiveData<Integer> sendSMSFail = new MutableLiveData<>();

    //发送邮箱验证码成功
    public MutableLiveData<Boolean> sendEmail=new MutableLiveData<Boolean>();

    /**
     * Requests a new image captcha; on failure the server message is both logged and shown through
     * alertMessage, and imageCaptcha keeps its previous value.
     */
    public void getImageCaptcha() {
        ApiServiceFactory.getUserService().getImageCaptcha().enqueue(new HttpCallback<ImageCaptchaModel>(false) {
            @Override
            public void onSuccess(ImageCaptchaModel data) {
                // A successful response with an empty body is dropped silently, so observers are
                // not handed a null captcha.
                if (data != null) {
                    imageCaptcha.setValue(data);
                }
            }

            @Override
            public void onFailMessage(String message, int code) {
                Logger.e("获取验证图片 error:" + message);
                alertMessage.setValue(message);
            }
        });
    }

    /**
     * On success this chains straight into logout, so the local user, the stored token and
     * userInfo are cleared only after the server accepts the request; on failure local state is
     * left untouched and a fixed message is shown.
     */
    public void account() {
        ApiServiceFactory.getUserService().account().enqueue(new HttpCallback<Object>(false) {
            @Override
            public void onSuccess(Object data) {
                logout();
            }

            @Override
            public void onFailMessage(String msg, int code) {
                alertMessage.setValue("注销失败,请稍后再试");
            }
        });
    }

    /**
     * 获取短信验证码，需要带上图片验证码
     *
     * @param tel
     * @param type
     * @param captcha    图片验证
     * @param captchaId
     */
    public void getSMSCode(String tel, String type, String captcha, String captchaId) {
        // The image captcha answer and its id go in the same request as the phone number; no field
        // is checked for empty before sending, so validation is left to the server.
        Map<String, Object> map = new HashMap<>();
        map.put("tel", tel);
        map.put("type", type);
        map.put("captcha", captcha);
        map.put("captcha_id", captchaId);

        ApiServiceFactory.getUserService().getSmsCode(map).enqueue(new HttpCallback<Object>(false) {
            @Override
            public void onSuccess(Object data) {
                // Incrementing before publishing keeps the published value equal to the total
                // number of successful sends so far.
                smsSuccess++;
                sendSMSSuccess.setValue(smsSuccess);//发送验证码API调用成功
            }

            @Override
            public void onFailMessage(String message, int code) {
                Logger.e("sms code error is " + message);
                alertMessage.setValue(message);
                // The server message goes to alertMessage, and the failure count is then published
                // separately, so a screen can react to either.
                smsFail++;
                sendSMSFail.setValue(smsFail);//发送验证码API调用失败
            }
        });
    }

    /**
     * 手机号的方式登陆
     *
     * @param tel
     * @param code
     */
    public void loginWithCode(String tel, String code) {
        // Only the phone number and SMS code are sent; the code is expected to have come from an
        // earlier getSMSCode call.
        Map<String, Object> map = new HashMap<>();
        map.put("tel", tel);
        map.put("code", code);
        ApiServiceFactory.getUserService().loginWithCode(map).enqueue(new HttpCallback<UserModel>(false) {
            @Override
            public void onSuccess(UserModel data) {
                if (data != null) {
                    // The user, token and service token are all stored before userInfo is
                    // published, so an observer that reacts by making authenticated calls already
                    // finds the token in place.
                    DataPreference.saveUserInfo(data);
                    DataPreference.saveToken(data.getToken());
                    ServiceSetting.setToken(data.getToken());
                    userInfo.setValue(data);
                }
            }

            @Override
            public void onFailMessage(String message, int code) {
                Logger.e("login error is " + message);
                alertMessage.setValue(message);
            }
        });
    }
    /**
     * 邮箱的方式登陆
     *
     */
    public void emailLogin(String email, String password) {
        // The email and password are passed to the service as separate arguments rather than a
        // map; success handling matches phone login.
        ApiServiceFactory.getUserService().emailLogin(email,password).enqueue(new HttpCallback<UserModel>(false) {
            @Override
            public void onSuccess(UserModel data) {
                if (data != null) {
                    DataPreference.saveUserInfo(data);
                    DataPreference.saveToken(data.getToken());
                    ServiceSetting.setToken(data.getToken());
                    userInfo.setValue(data);
                }
            }

            @Override
            public void onFailMessage(String message, int code) {
                Logger.e("login error is " + message);
                alertMessage.setValue(message);
            }
        });
    }

    //邮箱的方式发送验证码
    public void sendEmailCode(String email){
        // The second argument is a fixed "1". postValue is used here, which LiveData allows from
        // any thread, while most other callbacks in this class use setValue, which must run on the
        // main thread.
        ApiServiceFactory.getUserService().sendEmailCode(email,"1").enqueue(new HttpCallback<Object>(false) {
            @Override
            public void onSuccess(Object data) {
                sendEmail.postValue(true);
            }

            @Override
            public void onFailMessage(String message, int code) {
                Logger.e("login error is " + message);
                sendEmail.postValue(false);
                alertMessage.postValue(message);
            }
        });
    }
    /**
     * 邮箱的方式注册账号
     *
     */
    public void emailRegister(String username, String password, String repeatPassword, String code) {
        // A successful registration signs the user in straight away with the same
        // save-token-then-publish sequence as the login methods.
        ApiServiceFactory.getUserService().emailRegister(username,password,repeatPassword,code).enqueue(new HttpCallback<UserModel>(false) {
            @Override
            public void onSuccess(UserModel data) {
                if (data != null) {
                    DataPreference.saveUserInfo(data);
                    DataPreference.saveToken(data.getToken());
                    ServiceSetting.setToken(data.getToken());
                    userInfo.setValue(data);
                }
            }

            @Override
            public void onFailMessage(String message, int code) {
                Logger.e("login error is " + message);
                alertMessage.setValue(message);
            }
        });
    }

    /**
     * The user is published before being cached here, unlike login. Failure is only logged: no
     * alert is raised, and userInfo keeps its last value.
     */
    public void getUserInfo() {
        ApiServiceFactory.getUserService().getUserInfo().enqueue(new HttpCallback<UserModel>(false) {
            @Override
            public void onSuccess(UserModel data) {
                if (data != null) {
                    userInfo.setValue(data);
                    DataPreference.saveUserInfo(data);
                }
            }

            @Override
            public void onFailMessage(String message, int code) {
                Logger.e(" get user info error is " + message);
            }
        });
    }

    /**
     * 退出登录，无论接口成功与否都清空本地用户信息和token
     */
    public void logout() {
        // Both callbacks run the same cleanup, so a network or server failure still signs the user
        // out locally.
        ApiServiceFactory.getUserService().logout().enqueue(new HttpCallback<Object>(false) {
            @Override
            public void onSuccess(Object data) {
                DataPreference.clearUserInfo();
                // A null token on ServiceSetting stops later requests from carrying the old
                // session.
                ServiceSetting.setToken(null);
                userInfo.setValue(null);
            }

            @Override
            public void onFailMessage(String message, int code) {
                DataPreference.clearUserInfo();
                ServiceSetting.setToken(null);
                userInfo.setValue(null);
                Logger.e("logout error is " + message);
            }
        });
    }

    /**
     * 绑定手机号码
     *
     * @param tel
     * @param code
     */
    public void bindPhone(String tel, String code) {
        // Empty input is rejected before any request is made, with a prompt through alertMessage
        // and an early return; the same pattern guards rebindPhone and the profile edits.
        if (StringUtil.isEmpty(tel)) {
            alertMessage.setValue("请输入手机号");
            return;
        }
        if (StringUtil.isEmpty(code)) {
            alertMessage.setValue("请输入短信验证码");
            return;
        }

        Map<String, Object> param = new HashMap<>();
        param.put("tel", tel);
        param.put("code", code);
        param.put("type", 4);//类型，4：手机号绑定
        ApiServiceFactory.getUserService().bindPhone(param).enqueue(new HttpCallback<UserModel>(false) {
            @Override
            public void onSuccess(UserModel data) {
                // A successful call with no user body is reported as an error, and nothing is
                // stored.
                if (data == null) {
                    alertMessage.setValue("绑定后用户信息为空");
                    return;
                }
                DataPreference.saveUserInfo(data);
                // The stored and service token are replaced only when the response carries a
                // non-empty token, so a bind that returns no token keeps the current session.
                if (!StringUtil.isEmpty(data.getToken())) {
                    DataPreference.saveToken(data.getToken());
                    DataPreference.saveUserInfo(data);
                    ServiceSetting.setToken(data.getToken());
                }
                // postValue is used here, so observers receive the user on a later main-thread
                // pass instead of synchronously.
                userInfo.postValue(data);
            }

            @Override
            public void onFailMessage(String msg, int code) {
                alertMessage.setValue("绑定失败，" + msg);
            }
        });

    }


    /**
     * 重新绑定手机号码
     *
     * @param tel
     * @param code
     */
    public void rebindPhone(String tel, String code) {
        if (StringUtil.isEmpty(tel)) {
            alertMessage.setValue("请输入手机号");
            return;
        }
        if (StringUtil.isEmpty(code)) {
            alertMessage.setValue("请输入短信验证码");
            return;
        }

        Map<String, Object> param = new HashMap<>();
        param.put("tel", tel);
        param.put("code", code);
        // Same flow as bindPhone except that no type field is sent.
        ApiServiceFactory.getUserService().rebindPhone(param).enqueue(new HttpCallback<UserModel>(false) {
            @Override
            public void onSuccess(UserModel data) {
                if (data == null) {
                    alertMessage.setValue("绑定后用户信息为空");
                    return;
                }
                DataPreference.saveUserInfo(data);
                if (!StringUtil.isEmpty(data.getToken())) {
                    DataPreference.saveUserInfo(data);
                    DataPreference.saveToken(data.getToken());
                    ServiceSetting.setToken(data.getToken());
                }
                userInfo.postValue(data);
            }

            @Override
            public void onFailMessage(String msg, int code) {
                alertMessage.setValue("绑定失败，" + msg);
            }
        });

    }

    /**
     * 修改用户昵称
     *
     * @param nickName
     */
    public void modifyNickName(String nickName) {
        if (StringUtil.isEmpty(nickName)) {
            alertMessage.setValue("请输入昵称");
            return;
        }

        Map<String, Object> param = new HashMap<>();
        param.put("nickname", nickName);

        // One update endpoint serves every profile field; each edit method sends a map holding
        // just the field it changes.
        ApiServiceFactory.getUserService().updateUserInfo(param).enqueue(new HttpCallback<UserModel>(false) {
            @Override
            public void onSuccess(UserModel data) {
                if (data == null) {
                    alertMessage.setValue("修改后用户信息为空");
                    return;
                }
                DataPreference.saveUserInfo(data);
                if (!StringUtil.isEmpty(data.getToken())) {
                    DataPreference.saveToken(data.getToken());
                    ServiceSetting.setToken(data.getToken());
                }
                // Only the DataPreference cache is updated; userInfo is not republished, so
                // screens observing it keep the old nickname until they read the cache or call
                // getUserInfo.
                alertMessage.setValue("修改用户信息成功");
            }

            @Override
            public void onFailMessage(String msg, int code) {
                alertMessage.setValue("修改用户信息失败，" + msg);
            }
        });

    }

    /**
     * 修改用户是否接受个性化推荐
     *
     */
    public void modifyRecommend(int  isRecommend) {

        // The value is sent exactly as given, with no empty-or-range check, unlike the
        // string-based edits.
        Map<String, Object> param = new HashMap<>();
        param.put("is_person_recommend", isRecommend);

        ApiServiceFactory.getUserService().updateUserInfo(param).enqueue(new HttpCallback<UserModel>(false) {
            @Override
            public void onSuccess(UserModel data) {
                // A null body still ends in the same success message, though nothing is cached in
                // that case.
                if (data == null) {
                    alertMessage.setValue("修改个性化推送成功");
                    return;
                }
                DataPreference.saveUserInfo(data);
                if (!StringUtil.isEmpty(data.getToken())) {
                    DataPreference.saveToken(data.getToken());
                    ServiceSetting.setToken(data.getToken());
                }
                alertMessage.setValue("修改个性化推送成功");
            }

            @Override
            public void onFailMessage(String msg, int code) {
                alertMessage.setValue("修改个性化推送失败，" + msg);
            }
        });

    }


    /**
     * 修改性别
     *
     * @param gender
     */
    public void modifyGender(String gender) {
        if (StringUtil.isEmpty(gender)) {
            alertMessage.setValue("请选择性别");
            return;
        }

        Map<String, Object> param = new HashMap<>();
        // The gender string goes to the server unchanged under the key "sex"; any string that is
        // not empty is accepted here.
        param.put("sex", gender);
        ApiServiceFactory.getUserService().updateUserInfo(param).enqueue(new HttpCallback<UserModel>(false) {
            @Override
            public void onSuccess(UserModel data) {
                if (data == null) {
                    alertMessage.setValue("修改后用户信息为空");
                    return;
                }
                DataPreference.saveUserInfo(data);
                if (!StringUtil.isEmpty(data.getToken())) {
                    DataPreference.saveToken(data.getToken());
                    ServiceSetting.setToken(data.getToken());
                }
                alertMessage.setValue("修改用户信息成功");
            }

            @Override
            public void onFailMessage(String msg, int code) {
                alertMessage.setValue("修改用户信息失败，" + msg);
            }
        });
    }

    /**
     * 修改生日
     *
     * @param birthday
     */
    public void modifyBirthday(String birthday) {

        if (StringUtil.isEmpty(birthday)) {
            alertMessage.setValue("请选择生日");
            return;
        }

        Map<String, Object> param = new HashMap<>();
        // The birthday string is sent as given, with no date parsing or format check on this side.
        param.put("birthday", birthday);
        ApiServiceFactory.getUserService().updateUserInfo(param).enqueue(new HttpCallback<UserModel>(false) {
            @Override
            public void onSuccess(UserModel data) {
                if (data == null) {
                    alertMessage.setValue("修改后用户信息为空");
                    return;
                }
                DataPreference.saveUserInfo(data);
                if (!StringUtil.isEmpty(data.getToken())) {
                    DataPreference.saveToken(data.getToken());
                    ServiceSetting.setToken(data.getToken());
                }
                alertMessage.setValue("修改用户信息成功");
            }

            @Override
            public void onFailMessage(String msg, int code) {
                alertMessage.setValue("修改用户信息失败，" + msg);
            }
        });

    }

    /**
     * 修改所在地区
     *
     * @param address
     */
    public void modifyAddress(String address) {

        if (StringUtil.isEmpty(address)) {
            alertMessage.setValue("请输入地址");
            return;
        }

        Map<String, Object> param = new HashMap<>();
        // The address is sent as free text under the key "address".
        param.put("address", address);

        ApiServiceFactory.getUserService().updateUserInfo(param).enqueue(new HttpCallback<UserModel>(false) {
            @Override
            public void onSuccess(UserModel data) {
                if (data == null) {
                    alertMessage.setValue("修改后用户信息为空");
                    return;
                }
                DataPreference.saveUserInfo(data);
                if (!StringUtil.isEmpty(data.getToken())) {
                    DataPreference.saveToken(data.getToken());
                    ServiceSetting.setToken(data.getToken());
                }
                alertMessage.setValue("修改用户信息成功");
            }

            @Override
            public void onFailMessage(String msg, int code) {
                alertMessage.setValue("修改用户信息失败，" + msg);
            }
        });

    }

    /**
     * 上传头像，上传成功后调用修改用户信息接口保存头像地址
     *
     * @param local_path
     */
    public void uploadAvatar(String local_path) {
        // The upload service is obtained from the application context, not from a screen, and its
        // listener is registered on each call, so a later call replaces the previous listener.
        ossService = OSSService.getInstance(BaseApplication.getContext());
        String file_name = FileUtil.getFileName(local_path);
        //获取头像的上传路径
        String oss_path = UrlUtils.getAvatarPath(file_name);
        // Upload results arrive through this listener; upload_path is the remote object path, and
        // it is checked for null before use.
        ossService.setOnUploadListener(new OSSService.OnUploadListener() {
            @Override
            public void onSuccess(String local_path, String upload_path) {
                // The cached user is updated with the new avatar before the server call, so the
                // local copy changes even if modifyAvatar later fails.
                UserModel user = DataPreference.readUserInfo();
                HashMap<String, Object> param = new HashMap<>();
                if (upload_path != null) {
                    //传给接口的是带OSS域名的完整地址
                    String avatar = DataPreference.readOSSDomain() + upload_path;
                    // The local copy stores the URL built by UrlUtils.getFullUrl, while the server
                    // receives the stored OSS domain joined directly to the path.
                    user.setAvatar(UrlUtils.getFullUrl(upload_path));
                    DataPreference.saveUserInfo(user);
                    param.put("avatar", avatar);
                    // The profile update runs only after a successful upload with a non-null path.
                    modifyAvatar(param);
                } else {
                    alertMessage.setValue("上传后的头像地址为空");
                }

            }

            @Override
            public void onFailure(String message) {
                alertMessage.setValue("上传失败，" + message);
            }

            // Progress is ignored, so the UI gets no updates while the upload runs.
            @Override
            public void onProgress(String local_path, String upload_path, long currentSize, long totalSize) {

            }
        });
        // The listener is set before the upload starts, so no callback can fire while the listener
        // is still unset.
        ossService.asyncPutImage(oss_path, local_path);
    }

    /**
     * 修改用户头像
     *
     * @param param
     */
    public void modifyAvatar(Map<String, Object> param) {
        // The returned user is ignored; only a success or failure message is shown, and the avatar
        // in the cache was already set by uploadAvatar.
        ApiServiceFactory.getUserService().updateUserInfo(param).enqueue(new HttpCallback<UserModel>(false) {
            @Override
            public void onSuccess(UserModel data) {
                alertMessage.setValue("修改用户信息成功");
            }

            @Override
            public void onFailMessage(String msg, int code) {
                alertMessage.setValue("修改用户信息失败，" + msg);
            }
        });
    }

    /**
     * The shared upload service would otherwise keep a listener that refers to this view model and
     * its LiveData after the screen is gone.
     */
    @Override
    protected void onCleared() {
        //共享的上传服务不再持有本页面的监听
        if (ossService != null) {
            ossService.setOnUploadListener(null);
        }
    }
}

/*
 * Tests UserViewModel against one StandInServer shared by the whole class, checking the LiveData
 * each call sets, what DataPreference stores, ServiceSetting's token and the users the server
 * holds. The server and settings are set once in startServer, and @Before clears the token so that
 * each test starts logged out, with a new view model from JUnit's new instance. Helpers chain the
 * account flow: sendSms answers a captcha and requests a code, loginByPhone logs in with it, and
 * await idles the main looper until a condition holds or ten seconds pass. Each helper call takes
 * a new tel from a static counter, so no two calls reuse one.
 */
package com.dorrara.fusiondataservice.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorrara.fusiondataservice.config.ServiceSetting;
import com.dorrara.fusiondataservice.data.DataPreference;
import com.dorrara.kbbaselib.lifecircle.BaseApplication;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class UserViewModelTest {

    private static StandInServer server;
    /**
     * Static so it keeps rising across the tests' separate instances; each ++ gives a tel, or an
     * email prefix, that no earlier call used.
     */
    private static long lastTel = 13900000000L;
    private final UserViewModel viewModel = new UserViewModel();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        ServiceSetting.setBaseUrl(server.apiUrl());
        ServiceSetting.setOssEndpoint(server.ossEndpoint());
        ServiceSetting.setOssBucket("avatars");
        // Must be set before any request, since ApiServiceFactory and OSSService each read their
        // settings once and keep the result for the rest of the run.
        ServiceSetting.setOssKey("test-key-id", "test-key-secret");
    }

    @Before
    public void loggedOut() {
        // Clears only the in-memory token; the interceptor then sends no token header, so each
        // test begins as a logged-out client.
        ServiceSetting.setToken(null);
    }

    @Test
    public void imageCaptchaHasAnIdAndAnImage() {
        viewModel.getImageCaptcha();
        await(() -> viewModel.imageCaptcha.getValue() != null);
        // The id must be one the server stored an answer for, which ties the view model's value to
        // the reply it received.
        assertNotNull(server.captchaAnswers.get(viewModel.imageCaptcha.getValue().getCaptcha_id()));
        assertTrue(viewModel.imageCaptcha.getValue().getImage().startsWith("data:image/png;base64,"));
    }

    @Test
    public void smsCodeCountsEachSendAndEachRefusal() {
        String tel = sendSms("2");
        // sendSMSSuccess holds a running count: 1 after the first send and 2 after the second from
        // the same view model.
        assertEquals(1, (int) viewModel.sendSMSSuccess.getValue());
        sendSms("2");
        assertEquals(2, (int) viewModel.sendSMSSuccess.getValue());

        viewModel.getImageCaptcha();
        await(() -> viewModel.imageCaptcha.getValue() != null);
        String id = viewModel.imageCaptcha.getValue().getCaptcha_id();
        // The answer is four digits, so appending 0 gives five and can never match; the server
        // also removes the captcha id on this try.
        assertEquals("图片验证码错误", alertAfter(() -> viewModel.getSMSCode(tel, "2", server.captchaAnswers.get(id) + "0", id)));
        // A refusal is counted separately, in sendSMSFail, which reaches 1 here.
        assertEquals(1, (int) viewModel.sendSMSFail.getValue());
    }

    @Test
    public void phoneLoginStoresUserAndToken() {
        String tel = sendSms("2");
        assertEquals("验证码错误", alertAfter(() -> viewModel.loginWithCode(tel, "x")));
        assertNull(ServiceSetting.getToken());

        // StandInServer's checkCode throws before it removes the code, so the code survives the
        // wrong try above and still logs in here.
        viewModel.loginWithCode(tel, server.sentCodes.get(tel));
        await(() -> viewModel.userInfo.getValue() != null);
        assertEquals(tel, DataPreference.readUserInfo().getTel());
        // The token must agree in three places: the user LiveData, ServiceSetting in memory, and
        // the token key in the preferences file.
        assertEquals(viewModel.userInfo.getValue().getToken(), ServiceSetting.getToken());
        assertEquals(ServiceSetting.getToken(), storedToken());
    }

    @Test
    public void userInfoComesFromTheServerForTheTokenSent() {
        String tel = loginByPhone();
        // Clearing both the stored user and the LiveData means the values checked next can only
        // come from the getUserInfo reply, which the server picks by the token header.
        DataPreference.clearUserInfo();
        viewModel.userInfo.setValue(null);
        viewModel.getUserInfo();
        await(() -> viewModel.userInfo.getValue() != null);
        assertEquals(tel, viewModel.userInfo.getValue().getTel());
        assertEquals(tel, DataPreference.readUserInfo().getTel());
    }

    @Test
    public void emailCodeGoesOnlyToAnAddress() {
        assertEquals("邮箱格式不正确", alertAfter(() -> viewModel.sendEmailCode("no-address")));
        // After a refused address, sendEmail is expected to be false, not null.
        assertFalse(viewModel.sendEmail.getValue());
        sendEmailCode("code@example.com");
        assertTrue(viewModel.sendEmail.getValue());
    }

    @Test
    public void emailRegisterAndLogin() {
        // Built from the tel counter, so each run registers an address the server has not seen; a
        // repeat would be refused as already registered.
        String email = ++lastTel + "@example.com";
        String code = sendEmailCode(email);
        // The server checks the two passwords before the code, so this refusal leaves the email
        // code unused for the next line.
        assertEquals("两次输入的密码不一致", alertAfter(() -> viewModel.emailRegister(email, "pw1", "pw2", code)));
        viewModel.emailRegister(email, "pw1", "pw1", code);
        await(() -> viewModel.userInfo.getValue() != null);
        String registered = ServiceSetting.getToken();
        assertNotNull(registered);

        // A wrong password must leave the token unchanged, which is what lets the wait below look
        // for a token different from the registration one.
        assertEquals("邮箱或密码错误", alertAfter(() -> viewModel.emailLogin(email, "pw2")));
        viewModel.emailLogin(email, "pw1");
        // Each login makes a new random token, so a changed token shows that emailLogin's reply
        // arrived.
        await(() -> !registered.equals(ServiceSetting.getToken()));
        assertEquals(ServiceSetting.getToken(), storedToken());
    }

    @Test
    public void profileEditsChangeServerAndStoredUser() {
        String tel = loginByPhone();
        // The edits run one at a time, each checked on its own alert, since alertAfter resets the
        // value and waits for a new one.
        for (Runnable edit : new Runnable[]{() -> viewModel.modifyNickName("小明"), () -> viewModel.modifyGender("1"),
                () -> viewModel.modifyBirthday("2000-01-01"), () -> viewModel.modifyAddress("杭州")}) {
            assertEquals("修改用户信息成功", alertAfter(edit));
        }
        Map<String, String> user = server.user(tel);
        // Joining the four fields checks them in one assertion; a missing field would show as null
        // in the string.
        assertEquals("小明 1 2000-01-01 杭州", String.join(" ", user.get("nickname"), user.get("sex"), user.get("birthday"), user.get("address")));
        assertEquals("小明", DataPreference.readUserInfo().getNickname());

        assertEquals("修改个性化推送成功", alertAfter(() -> viewModel.modifyRecommend(1)));
        // The server stores form values as strings, so the flag reads "1" there, while Gson turns
        // it into the int 1 in the stored user.
        assertEquals("1", server.user(tel).get("is_person_recommend"));
        assertEquals(1, DataPreference.readUserInfo().getIs_person_recommend());
    }

    @Test
    public void emptyInputGivesItsPromptAndSendsNothing() throws Exception {
        String tel = loginByPhone();
        List<String> prompts = new ArrayList<>();
        // An observer collects every alert, since the six prompts come in a row and getValue would
        // keep only the last.
        viewModel.alertMessage.observeForever(prompts::add);
        viewModel.modifyNickName("");
        viewModel.modifyGender(null);
        viewModel.modifyBirthday("");
        viewModel.modifyAddress("");
        viewModel.bindPhone("", "1");
        viewModel.rebindPhone(tel, "");
        // The pause and idle let any request that did go out reach the server before its user is
        // checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[请输入昵称, 请选择性别, 请选择生日, 请输入地址, 请输入手机号, 请输入短信验证码]", prompts.toString());
        // A user made by phone login holds only id and tel, so a size of 2 shows that no edit or
        // bind reached the server.
        assertEquals(2, server.user(tel).size());
    }

    @Test
    public void bindAndRebindPhoneSetTheTel() {
        loginByPhone();
        // The code is requested with type 4; the server records the type for each tel and compares
        // it only if the bind form carries a type field.
        String tel = sendSms("4");
        viewModel.bindPhone(tel, server.sentCodes.get(tel));
        // Waits on the tel rather than on non-null, since userInfo already holds the logged-in
        // user.
        await(() -> tel.equals(viewModel.userInfo.getValue().getTel()));
        assertEquals(tel, DataPreference.readUserInfo().getTel());

        String other = sendSms("2");
        assertEquals("绑定失败，验证码错误", alertAfter(() -> viewModel.rebindPhone(other, "x")));
        viewModel.rebindPhone(other, server.sentCodes.get(other));
        await(() -> other.equals(viewModel.userInfo.getValue().getTel()));
        assertEquals(other, DataPreference.readUserInfo().getTel());
        // After rebinding, the server finds the same account by its new tel.
        assertNotNull(server.user(other));
    }

    @Test
    public void avatarUploadStoresTheFileAndItsAddress() throws Exception {
        String tel = loginByPhone();
        File file = File.createTempFile("face", ".png");
        Files.writeString(file.toPath(), "face");
        assertEquals("修改用户信息成功", alertAfter(() -> viewModel.uploadAvatar(file.getPath())));
        String address = server.ossEndpoint() + "/avatars/avatar/" + file.getName();
        assertEquals(address, DataPreference.readUserInfo().getAvatar());
        assertEquals(address, server.user(tel).get("avatar"));
        // Fetching the address reads back the bytes the OSS SDK uploaded, which shows the file
        // itself went up, not only its address.
        assertEquals("face", new String(new URL(address).openStream().readAllBytes()));

        // A file that does not exist fails before any upload; the alert is expected to start with
        // the failure prefix and to carry the missing path.
        String failed = alertAfter(() -> viewModel.uploadAvatar(file.getPath() + ".missing"));
        assertTrue(failed, failed.startsWith("上传失败，") && failed.contains(".missing"));
    }

    @Test
    public void logoutForgetsUserAndToken() {
        loginByPhone();
        viewModel.logout();
        // The wait is for userInfo to return to null; after that the stored user, the stored token
        // and the in-memory token must all be gone.
        await(() -> viewModel.userInfo.getValue() == null);
        assertNull(DataPreference.readUserInfo());
        assertNull(storedToken());
        assertNull(ServiceSetting.getToken());
    }

    @Test
    public void accountDeletionForgetsTheUserThenLogsOut() {
        // With no token the server refuses user/delete; the view model is expected to show its own
        // fixed message, not the server's.
        assertEquals("注销失败,请稍后再试", alertAfter(viewModel::account));
        String tel = loginByPhone();
        viewModel.account();
        await(() -> viewModel.userInfo.getValue() == null);
        // user/delete removes the account itself, so its tel no longer finds a user.
        assertNull(server.user(tel));
        assertNull(DataPreference.readUserInfo());
        assertNull(ServiceSetting.getToken());
    }

    /**
     * Returns the tel of a newly created phone account that is now logged in; the new tel makes
     * login/tel create a fresh user.
     */
    private String loginByPhone() {
        String tel = sendSms("2");
        viewModel.loginWithCode(tel, server.sentCodes.get(tel));
        await(() -> viewModel.userInfo.getValue() != null);
        return tel;
    }

    private String sendSms(String type) {
        String tel = String.valueOf(++lastTel);
        // Nulling the captcha first lets the wait below tell the new captcha from one left by an
        // earlier call.
        viewModel.imageCaptcha.setValue(null);
        viewModel.getImageCaptcha();
        await(() -> viewModel.imageCaptcha.getValue() != null);
        String id = viewModel.imageCaptcha.getValue().getCaptcha_id();
        // The wait is for the counter to pass the value read here, so the helper works whatever
        // count the view model already had.
        int sent = viewModel.smsSuccess;
        viewModel.getSMSCode(tel, type, server.captchaAnswers.get(id), id);
        await(() -> viewModel.smsSuccess > sent);
        return tel;
    }

    private String sendEmailCode(String email) {
        // Set to null so the wait sees this reply, whether it is true or false.
        viewModel.sendEmail.setValue(null);
        viewModel.sendEmailCode(email);
        await(() -> viewModel.sendEmail.getValue() != null);
        // Gives null when the address was refused, since the server stores a code only for an
        // address containing @.
        return server.sentCodes.get(email);
    }

    private String alertAfter(Runnable action) {
        // Resetting first is what lets a repeat of the same message be seen as new.
        viewModel.alertMessage.setValue(null);
        action.run();
        await(() -> viewModel.alertMessage.getValue() != null);
        return viewModel.alertMessage.getValue();
    }

    private static String storedToken() {
        // Reads the same file and key that DataPreference writes, with 0 being MODE_PRIVATE, to
        // check what was stored and not only what is in memory.
        return BaseApplication.getContext().getSharedPreferences("data_preference", 0).getString("token", null);
    }

    private static void await(BooleanSupplier done) {
        // Loops until done holds, failing once ten seconds pass; each pass idles the main looper
        // so posted Retrofit and OSS callbacks run on this thread, then yields to the server's
        // threads.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("nothing came back in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }
}

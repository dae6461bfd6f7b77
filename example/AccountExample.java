/*
 * Runs one account session end to end under Robolectric: it points ServiceSetting at a local
 * StandInServer, observes the UserViewModel's LiveData, then runs captcha, SMS code, phone login,
 * nickname edit, user fetch, avatar upload and logout in that order. The captcha answer and the
 * SMS code are read from the server's maps, so each step takes its input from the reply to the one
 * before. step returns only once an observer has recorded a reply, or after about ten seconds, so
 * the steps run one after another on the shared main looper.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorrara.fusiondataservice.config.ServiceSetting;
import com.dorrara.fusiondataservice.data.DataPreference;
import com.dorrara.fusiondataservice.viewmodel.UserViewModel;
import com.dorrara.kbbaselib.lifecircle.BaseApplication;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stub.StandInServer;

/**
 * The example: a host app's account screens, under Robolectric, against the stand-in in stubs/.
 * Run it with: mvn -q test -Dtest=AccountExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class AccountExample {

    /**
     * Names of the LiveData that have fired, in order; step compares its size before and after an
     * action to know that a reply arrived.
     */
    private final List<String> seen = new ArrayList<>();

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer();
        // The base URL must be set before the first request, because ApiServiceFactory builds its
        // UserService once from whatever URL is set then and keeps it.
        ServiceSetting.setBaseUrl(server.apiUrl());
        ServiceSetting.setOssEndpoint(server.ossEndpoint());
        ServiceSetting.setOssBucket("avatars");
        ServiceSetting.setOssKey("example-key-id", "example-key-secret");

        UserViewModel viewModel = new UserViewModel();
        // observeForever is used because nothing here is a LifecycleOwner; every observer goes
        // through show, so any reply grows seen and ends the current step.
        viewModel.imageCaptcha.observeForever(captcha -> show("imageCaptcha", captcha.getCaptcha_id()
                + ", image " + captcha.getImage().substring(0, 30) + "..."));
        viewModel.sendSMSSuccess.observeForever(count -> show("sendSMSSuccess", count));
        viewModel.userInfo.observeForever(user -> show("userInfo", new Gson().toJson(user)));
        viewModel.alertMessage.observeForever(message -> show("alertMessage", message));

        String tel = "13800138000";
        step(viewModel::getImageCaptcha);
        // This needs step to have ended on the captcha reply; after a timeout the value would
        // still be null here.
        String captchaId = viewModel.imageCaptcha.getValue().getCaptcha_id();
        // The answer comes from the server's map, the value a person would read off the image.
        String answer = server.captchaAnswers.get(captchaId);
        step(() -> viewModel.getSMSCode(tel, "2", answer, captchaId));
        // The server keeps the SMS code in sentCodes; it is printed because no phone receives it.
        System.out.println("  (the phone gets code " + server.sentCodes.get(tel) + ")");
        // sentCodes is read when the lambda runs, which is after the SMS step has returned.
        step(() -> viewModel.loginWithCode(tel, server.sentCodes.get(tel)));
        step(() -> viewModel.modifyNickName("小明"));
        step(viewModel::getUserInfo);

        // The content is arbitrary; the stored avatar address is built from the temp file's name.
        File avatar = File.createTempFile("avatar", ".png");
        Files.write(avatar.toPath(), new byte[]{1, 2, 3});
        step(() -> viewModel.uploadAvatar(avatar.getPath()));
        // readUserInfo returns the user the view model saved after the upload, with the avatar as
        // a full OSS address.
        System.out.println("  (stored avatar: " + DataPreference.readUserInfo().getAvatar() + ")");

        step(viewModel::logout);
        server.stop();
    }

    private void show(String name, Object value) {
        seen.add(name);
        System.out.println(name + ": " + value);
    }

    /** Runs one action, then lets the main thread work until an observer sees what comes back. */
    private void step(Runnable action) throws InterruptedException {
        int before = seen.size();
        action.run();
        // Polls at most 1000 times with a 10 ms sleep, so about ten seconds; it stops as soon as
        // any observer records a name, and on timeout it returns without failing.
        for (int i = 0; i < 1000 && seen.size() == before; i++) {
            // Retrofit and OSSService post their callbacks to the main looper, and under
            // Robolectric those run on this thread only when the looper is idled, so without this
            // no observer would fire.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}

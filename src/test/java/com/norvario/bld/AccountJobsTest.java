/*
 * Drives the account screens end to end under Robolectric. Each test starts from Harness.fresh(),
 * types into fields and clicks, then checks field errors, toasts, UserInfo and the JSON kept by
 * Harness.server(). The helpers click and start carry one screen into the next: click reads the
 * intent the screen started, and start builds that activity from it. smsCode supplies the captcha
 * answer and fetches the issued code. Results between screens are handed back explicitly with
 * receiveResult.
 */
package com.norvario.bld;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norvario.bld.activity.MainActivity;
import com.norvario.bld.activity.common.LoginActivity;
import com.norvario.bld.activity.common.RegisterActivity;
import com.norvario.bld.activity.my.PersonalInformationActivity;
import com.norvario.bld.activity.my.setting.ModifyPswByPhoneActivity;
import com.norvario.bld.activity.my.setting.SetNewLoginPswActivity;
import com.norvario.bld.activity.my.setting.SetNewLoginPswSuccessActivity;
import com.norvario.bld.activity.my.setting.SettingActivity;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.http.OkHttp;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.UserInfo;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.UserInfoResult;
import com.norvario.bld.utils.CropImageActivity;
import com.norvario.bld.utils.MD5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, register, reset the login password, log out, edit personal info; expired login. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void setUp() {
        Harness.fresh();
    }

    /**
     * Returns the next started intent, or null when the click started nothing. The tests assert
     * null to show that a click was stopped by validation.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Harness.settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Fails the test if the intent targets another screen. It then builds the activity through its
     * lifecycle with setup() and settles before returning it.
     */
    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        Harness.settle();
        return activity;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the field has no error, so callers that call toString on it expect an
     * error to be set.
     */
    private static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    /** The login screen as the logged-out drawer opens it. */
    private static LoginActivity loginFromDrawer() {
        // Goes through the logged-out main screen's drawer button, so it assumes no user is logged
        // in.
        return start(LoginActivity.class, click(Harness.startMain(), R.id.btn_go_login));
    }

    /** Types the image captcha the stand-in drew, asks for the SMS code and returns it. */
    private static String smsCode(Activity activity, int sendId, String phone, int captchaType) {
        // The captcha view keeps its key in its tag, and Harness.server().captcha maps that key to
        // the answer to type. captchaType picks which SMS code to read back: 3 in the register
        // test, 4 in the password reset.
        String key = (String) activity.findViewById(R.id.auth_code_view).getTag();
        type(activity, R.id.et_v_img_code, Harness.server().captcha(key));
        click(activity, sendId);
        // This toast shows that the send request was accepted before the code is read back.
        assertEquals("验证码已下发", ShadowToast.getTextOfLatestToast());
        return Harness.server().sms(phone, captchaType);
    }

    /**
     * Linear search of the accounts array by mobile. When nothing matches it fails the test
     * instead of returning null.
     */
    private static JsonObject account(String mobile) {
        for (com.google.gson.JsonElement e : Harness.server().data.getAsJsonArray("accounts")) {
            if (mobile.equals(e.getAsJsonObject().get("mobile").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no account " + mobile);
    }

    /**
     * Any six digits that differ from code: 111111, or 222222 when the code itself is 111111.
     */
    private static String wrong(String code) {
        return "111111".equals(code) ? "222222" : "111111";
    }

    @Test
    public void loginChecksTheFieldsAndThePasswordThenOpensTheMainScreen() {
        LoginActivity login = loginFromDrawer();
        type(login, R.id.et_user, Harness.DEMO_MOBILE);
        // With only the user filled in, nothing starts and the password field carries the error.
        assertEquals(null, click(login, R.id.btn_login));
        assertEquals("请输入密码", error(login, R.id.et_psw).toString());

        type(login, R.id.et_psw, "654321");
        // A wrong password is refused: nothing starts and the user stays logged out.
        assertEquals(null, click(login, R.id.btn_login));
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(UserInfo.logged());

        type(login, R.id.et_psw, Harness.DEMO_PASSWORD);
        assertEquals(MainActivity.class.getName(), click(login, R.id.btn_login).getComponent().getClassName());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(UserInfo.logged());
        // The demo account is user 1, the same id that revokeTokens(1) targets in other tests.
        assertEquals(1, UserInfo.getUserId());
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerWithTheIssuedSmsCodeFillsTheLoginScreen() {
        String phone = "13900139001";
        LoginActivity login = loginFromDrawer();
        type(login, R.id.et_user, phone);
        // The phone typed on the login screen carries over into the register screen, as the next
        // check shows.
        Intent toRegister = click(login, R.id.btn_register);
        RegisterActivity register = start(RegisterActivity.class, toRegister);
        assertEquals(phone, ((TextView) register.findViewById(R.id.et_user)).getText().toString());
        register.findViewById(R.id.cb_agree).performClick();
        String code = smsCode(register, R.id.tv_get_vcode, phone, 3);
        type(register, R.id.et_psw, "abc123");

        // A wrong code is reported as an error on the code field.
        type(register, R.id.et_vcode, wrong(code));
        click(register, R.id.btn_register);
        assertEquals("验证码错误", error(register, R.id.et_vcode).toString());

        type(register, R.id.et_vcode, code);
        click(register, R.id.btn_register);
        assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        JsonObject account = account(phone);
        // The stored password is the lowercase form of MD5.encode of the typed text, not the text
        // itself.
        assertEquals(MD5.encode("abc123").toLowerCase(), account.get("password").getAsString());

        // The register result goes back to the login screen with the same intent that started
        // register. Login then fills both fields from it.
        shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        assertEquals(phone, ((TextView) login.findViewById(R.id.et_user)).getText().toString());
        assertEquals("abc123", ((TextView) login.findViewById(R.id.et_psw)).getText().toString());
    }

    @Test
    public void forgottenPasswordIsResetBySmsAndTheNewOneLogsIn() {
        LoginActivity login = loginFromDrawer();
        type(login, R.id.et_user, Harness.DEMO_MOBILE);
        ModifyPswByPhoneActivity byPhone = start(ModifyPswByPhoneActivity.class, click(login, R.id.btn_forgot));
        // Type 4 is the code for the password reset sent to the demo number.
        String code = smsCode(byPhone, R.id.verification_code, Harness.DEMO_MOBILE, 4);

        type(byPhone, R.id.et_vcode, wrong(code));
        assertEquals(null, click(byPhone, R.id.btn_next));
        assertEquals("验证码错误", error(byPhone, R.id.et_vcode).toString());

        type(byPhone, R.id.et_vcode, code);
        SetNewLoginPswActivity newPsw = start(SetNewLoginPswActivity.class, click(byPhone, R.id.btn_next));
        type(newPsw, R.id.new_psw, "654321");
        type(newPsw, R.id.et_confirm_psw, "654322");
        // Mismatched passwords start nothing and mark the confirm field.
        assertEquals(null, click(newPsw, R.id.btn_apply_confirm));
        assertEquals("2次密码不同", error(newPsw, R.id.et_confirm_psw).toString());

        type(newPsw, R.id.et_confirm_psw, "654321");
        SetNewLoginPswSuccessActivity done = start(SetNewLoginPswSuccessActivity.class, click(newPsw, R.id.btn_apply_confirm));
        assertEquals("修改成功", ((TextView) done.findViewById(R.id.tv_title)).getText().toString());
        // The success screen's button leads to a new login screen, where the new password logs in.
        LoginActivity again = start(LoginActivity.class, click(done, R.id.btn_come_back));

        type(again, R.id.et_user, Harness.DEMO_MOBILE);
        type(again, R.id.et_psw, "654321");
        assertEquals(MainActivity.class.getName(), click(again, R.id.btn_login).getComponent().getClassName());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutFromSettingsClearsTheLoginAndOpensTheLoginScreen() {
        // The user logs in before the main screen is built.
        Harness.loginDemo();
        MainActivity main = Harness.startMain();
        SettingActivity settings = start(SettingActivity.class, click(main, R.id.tv_setting));
        // Exit opens the login screen and finishes both settings and main, as checked below.
        assertEquals(LoginActivity.class.getName(), click(settings, R.id.exit_app).getComponent().getClassName());
        assertFalse(UserInfo.logged());
        // The user id reads 0 after logout.
        assertEquals(0, UserInfo.getUserId());
        assertTrue(settings.isFinishing());
        assertTrue(main.isFinishing());
    }

    /** Opens the drawer as its toolbar button does, settled at once (the slide animation does not run here). */
    private static void openDrawer(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Closing first without animation means the open that follows is a fresh open each call,
        // so the drawer's open event fires again on the second call.
        drawer.closeDrawer(Gravity.START, false);
        drawer.openDrawer(Gravity.START, false);
        Harness.settle();
    }

    @Test
    public void expiredLoginClearsTheUserAndShowsTheDrawerLoggedOut() {
        Harness.loginDemo();
        MainActivity main = Harness.startMain();
        View drawer = main.findViewById(R.id.slide_menu);
        openDrawer(main);
        assertEquals("张三", ((TextView) drawer.findViewById(R.id.tv_name)).getText().toString());

        // After user 1's tokens are revoked, reopening the drawer is what brings it to the
        // logged-out state checked below.
        Harness.server().revokeTokens(1);
        openDrawer(main);
        assertFalse(UserInfo.logged());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.btn_go_login).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.ll_info).getVisibility());
        assertEquals("", ((TextView) drawer.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void personalInfoChangesNameSexAndAvatarThroughOss() throws Exception {
        Harness.loginDemo();
        MainActivity main = Harness.startMain();
        // The drawer's personal info item opens the edit screen filled with the current name.
        PersonalInformationActivity info = start(PersonalInformationActivity.class, click(main, R.id.tv_modifyindividual));
        assertEquals("张三", ((TextView) info.findViewById(R.id.et_nick_name)).getText().toString());
        type(info, R.id.et_nick_name, "李四");
        info.findViewById(R.id.rb_sex_2).performClick();

        // the album holds one picture
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_1.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The inserted row's DATA column gives the file path. The file is then created there as a
        // real 120x80 PNG, so the picked and cropped image can be decoded.
        Uri media = info.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Cursor row = info.getContentResolver().query(media, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        assertTrue(row.moveToFirst());
        File picture = new File(row.getString(0));
        row.close();
        picture.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", picture);

        // Storage permission is granted before the avatar is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        info.findViewById(R.id.iv_profile_picture).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btn_album).performClick();
        Intent pick = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The album answer carries the inserted row's URI. The screen then starts the cropper,
        // whose intent is read next.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(media));

        Intent toCrop = shadowOf(info).getNextStartedActivity();
        CropImageActivity crop = start(CropImageActivity.class, toCrop);
        crop.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The crop result goes back to the info screen with the intent that started the crop.
        shadowOf(info).receiveResult(toCrop, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

        info.findViewById(R.id.btn_submit).performClick();
        // The test waits until the screen finishes, and only then reads the toast.
        Harness.until(info::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

        // An AtomicReference carries the callback's result into the test body, because anonymous
        // classes may only capture effectively final locals.
        AtomicReference<UserInfoResult> user = new AtomicReference<>();
        // A fresh profile read confirms what the server now stores: the new name, and sex 2 from
        // the second radio button.
        HttpUtil.sendPost(UrlConstant.getUserInfo, null, new HTTPCallback<BaseModel<UserInfoResult>>() {
            @Override
            protected void onSuccess(BaseModel<UserInfoResult> model) {
                user.set(model.object);
            }
        });
        Harness.until(() -> user.get() != null);
        assertEquals("李四", user.get().name);
        assertEquals(2, user.get().sex);
        // The photo URL is fetched directly. A 200 with a body ImageIO can decode (read returns
        // null otherwise) shows the avatar was stored.
        try (Response photo = OkHttp.httpClient().newCall(new Request.Builder().url(user.get().photoUrl).build()).execute()) {
            assertEquals(200, photo.code());
            assertNotNull(ImageIO.read(photo.body().byteStream()));
        }
    }
}

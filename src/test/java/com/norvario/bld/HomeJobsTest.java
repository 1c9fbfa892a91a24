/*
 * Drives the app under Robolectric against the shared stub server that Harness runs, one user path
 * per test. Each test first resets the stub's state, logs in the demo account when it needs a
 * logged-in user, and starts MainActivity from the launcher intent. It then clicks views and
 * checks the result through the intents the activity started, toasts, dialogs and the account JSON
 * the stub stores. Several tests edit Harness.server().data or the demo account between steps to
 * change what the stub replies to the app's next request.
 */
package com.norvario.bld;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norvario.bld.activity.MainActivity;
import com.norvario.bld.activity.common.LoginActivity;
import com.norvario.bld.activity.common.WebActivity;
import com.norvario.bld.activity.my.HelpAnFeedbackActivity;
import com.norvario.bld.activity.my.MyBalanceActivity;
import com.norvario.bld.activity.my.PersonalInformationActivity;
import com.norvario.bld.activity.my.PrivilegeActivity;
import com.norvario.bld.activity.my.RechargeActivity;
import com.norvario.bld.activity.my.TakeAwayActivity;
import com.norvario.bld.activity.my.address_records.AddressRecordsActivity;
import com.norvario.bld.activity.my.agreement_price.AgreementPriceActivity;
import com.norvario.bld.activity.my.coupon.CouponActivity;
import com.norvario.bld.activity.my.message.MyMessageActivity;
import com.norvario.bld.activity.my.setting.SettingActivity;
import com.norvario.bld.activity.common.DistributionTeamActivity;
import com.norvario.bld.activity.my_order.SearchOrderActivity;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.oss.DownloadApkService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Start, home tabs, the drawer, customer service, share, adverts and the app update. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @Before
    public void setUp() {
        // Runs before every test so edits a test makes to the stub's data, such as removed phones
        // or a raised app version, do not carry into the next one. On first use it also starts the
        // server and sets the bld.server property.
        Harness.fresh();
    }

    /**
     * Account id 1 is the same id that Harness.loginDemo logs in. Tests read it to see what the
     * app sent to the stub and write to it to shape later replies.
     */
    private static JsonObject demo() {
        return Harness.server().account(1);
    }

    private static String text(Activity activity, int id) {
        // The cast throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A text of the drawer (other pages reuse some of its ids). */
    private static String drawerText(Activity main, int id) {
        // Searching only under slide_menu matters because a plain main.findViewById could return a
        // same-id view from another page first.
        return ((TextView) main.findViewById(R.id.slide_menu).findViewById(id)).getText().toString();
    }

    /** Taps the toolbar's drawer button; the slide animation does not run here, so the drawer is then settled open. */
    private static void openDrawer(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Every ImageButton child of the toolbar is clicked, so the drawer toggle is hit without
        // knowing its index.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opening without animation sets the drawer's final open state directly, since the slide
        // does not play here.
        drawer.openDrawer(Gravity.START, false);
        Harness.settle();
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the message TextView of a platform AlertDialog. The dialog must
        // already be shown for this lookup to find it.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Intent click(Activity activity, int id) {
        // Settling after the click lets posted work and the app's HTTP replies finish before the
        // started intent is read.
        activity.findViewById(id).performClick();
        Harness.settle();
        // Takes the next started intent off the shadow's queue, or null if nothing was started.
        // The next call therefore never sees an intent an earlier click started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsTheCityAddressAndUserAndReportsThePositionOnce() {
        Harness.loginDemo();
        MainActivity main = Harness.startMain();

        assertEquals("深圳市", text(main, R.id.tv_city));
        assertTrue(drawerText(main, R.id.tv_address).contains("南山区"));
        assertEquals("张三", drawerText(main, R.id.tv_name));
        assertNull("no newer version: no update dialog", ShadowDialog.getLatestDialog());
        // The stub stored the city the app reported at start, and a cityId above zero.
        assertEquals("深圳市", demo().get("city").getAsString());
        assertTrue(demo().get("cityId").getAsInt() > 0);

        // later fixes do not report the position again
        demo().remove("city");
        // Moving the main looper clock 6 seconds ahead runs any delayed work queued by then. If
        // the app reported its position again, the city key would come back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Harness.settle();
        assertFalse(demo().has("city"));
    }

    @Test
    public void drawerShowsTheDemoUserAndTheLoginButtonWhenLoggedOut() {
        Harness.loginDemo();
        MainActivity main = Harness.startMain();
        openDrawer(main);
        assertEquals(Harness.DEMO_MOBILE, drawerText(main, R.id.tv_tel));
        assertEquals("500.0", drawerText(main, R.id.tv_balance));
        assertEquals("3", drawerText(main, R.id.tv_coupon));
        assertEquals("VIP商家", drawerText(main, R.id.tv_member_type));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_info).getVisibility());

        // After logout a second MainActivity is built, so the logged-out state is read on a fresh
        // start and not on the already running activity.
        com.norvario.bld.model.UserInfo.logout();
        MainActivity loggedOut = Harness.startMain();
        assertEquals(View.VISIBLE, loggedOut.findViewById(R.id.btn_go_login).getVisibility());
        assertEquals(View.GONE, loggedOut.findViewById(R.id.ll_info).getVisibility());
        assertEquals(LoginActivity.class.getName(),
                click(loggedOut, R.id.btn_go_login).getComponent().getClassName());
    }

    private static Map<Integer, Class<?>> drawerItems() {
        // LinkedHashMap keeps the listed order, so the two tests below click the items in the same
        // order each run.
        Map<Integer, Class<?>> items = new LinkedHashMap<>();
        items.put(R.id.ll_balance, MyBalanceActivity.class);
        items.put(R.id.ll_coupon, CouponActivity.class);
        items.put(R.id.ll_msg, MyMessageActivity.class);
        items.put(R.id.ll_take_away, TakeAwayActivity.class);
        items.put(R.id.tv_address_records, AddressRecordsActivity.class);
        items.put(R.id.tv_ask_help, HelpAnFeedbackActivity.class);
        items.put(R.id.tv_contract_price, AgreementPriceActivity.class);
        items.put(R.id.tv_recharge, RechargeActivity.class);
        items.put(R.id.tv_setting, SettingActivity.class);
        items.put(R.id.tv_modifyindividual, PersonalInformationActivity.class);
        items.put(R.id.tv_privilege, PrivilegeActivity.class);
        items.put(R.id.tv_distribution, DistributionTeamActivity.class);
        return items;
    }

    @Test
    public void everyDrawerItemOpensItsScreenWhenLoggedIn() {
        Harness.loginDemo();
        MainActivity main = Harness.startMain();
        for (Map.Entry<Integer, Class<?>> item : drawerItems().entrySet()) {
            // The drawer is never opened here, because performClick fires the listener whatever
            // the drawer's state.
            Intent next = click(main, item.getKey());
            assertEquals(item.getValue().getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void everyDrawerItemAsksForLoginWhenLoggedOut() {
        // No loginDemo here, so each item should go to LoginActivity along with a toast.
        MainActivity main = Harness.startMain();
        for (int id : drawerItems().keySet()) {
            // Cleared before each click so the asserted toast comes from this item only.
            ShadowToast.reset();
            Intent next = click(main, id);
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("账号尚未登录，请先登录", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void tabsSwitchTitlesAndTheQuickOrderTabChecksVip() {
        Harness.loginDemo();
        // Set before startMain so the account data the app loads already carries bizType 1. The
        // quick-order tab still shows its VIP-only dialog.
        demo().addProperty("bizType", 1);
        MainActivity main = Harness.startMain();

        main.findViewById(R.id.tv_order).performClick();
        assertEquals("我的订单", text(main, R.id.tv_title));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_search).getVisibility());
        // The orders tab is page 1 of vp_content, and the home tab is page 0.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.vp_content)).getCurrentItem());
        assertEquals(SearchOrderActivity.class.getName(), click(main, R.id.btn_search).getComponent().getClassName());

        // Uses click, not a bare performClick, so pending looper and HTTP work runs before the
        // dialog is read.
        click(main, R.id.tv_convinience_order);
        assertEquals("快捷下单", text(main, R.id.tv_title));
        assertEquals(View.GONE, main.findViewById(R.id.btn_search).getVisibility());
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("该功能仅对VIP客户开放"));

        main.findViewById(R.id.tv_home).performClick();
        assertEquals("搬老大", text(main, R.id.tv_title));
        assertEquals(0, ((ViewPager) main.findViewById(R.id.vp_content)).getCurrentItem());
    }

    @Test
    public void localCustomerServiceOpensTheDialerOrSaysThereIsNoPhone() {
        Harness.loginDemo();
        MainActivity main = Harness.startMain();
        Intent dial = click(main, R.id.tv_my_service);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0755-86001234", dial.getData().toString());

        // With the city's entry gone, the stub has no number for the next lookup. The click then
        // starts no dialer and returns null.
        Harness.server().data.getAsJsonObject("managerPhones").remove("深圳市");
        assertNull(click(main, R.id.tv_my_service));
        assertEquals("获取不到客服电话", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOpensTheChooserAndMyCodeOpensTheSharePage() throws Exception {
        Harness.loginDemo();
        MainActivity main = Harness.startMain();
        Intent chooser = click(main, R.id.tv_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // writing the shared picture leaves the app's launcher icon drawable
        assertFalse(((BitmapDrawable) main.getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap().isRecycled());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The invite code is the account id 1, and the QR URL is shareRegisterQRCodeUrl with that
        // id appended.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("code=1&imgUrl=" + UrlConstant.shareRegisterQRCodeUrl + "1"));

        Intent view = click(main, R.id.tv_view_my_code);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(send.getStringExtra(Intent.EXTRA_TEXT).split("\n")[2], view.getData().toString());
        // the page is on the configured server and shows the code and its QR picture
        assertTrue(view.getData().toString().startsWith(Harness.server().base() + "h5/html/share.html?code=1&"));
        // Fetches the page with the app's own OkHttp client, synchronously, so it reaches the stub
        // at the configured base. body().string() reads the whole body.
        String page = com.norvario.bld.http.OkHttp.httpClient().newCall(new okhttp3.Request.Builder()
                .url(view.getData().toString()).build()).execute().body().string();
        assertTrue(page, page.contains("我的邀请码：1") && page.contains("<img src=\"" + UrlConstant.shareRegisterQRCodeUrl + "1\""));
    }

    @Test
    public void advertOpensTheWebPageOfItsJumpUrl() {
        MainActivity main = Harness.startMain();
        ViewPager carousel = main.findViewById(R.id.vp_carousel_figure);
        // Clicks the first page child of the advert carousel.
        View page = carousel.getChildAt(0);
        page.performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        String jumpUrl = Harness.server().data.getAsJsonArray("adverts").get(0).getAsJsonObject().get("jumpUrl").getAsString();
        // The advert's jumpUrl is stored relative, and the app prefixes UrlConstant.BASE to it.
        assertEquals(UrlConstant.BASE + jumpUrl, web.getStringExtra("url"));
        // Building and setting up WebActivity with that intent shows the page starts without
        // throwing.
        Robolectric.buildActivity(WebActivity.class, web).setup();
    }

    private static AlertDialog updateDialogFromSettings(MainActivity main) {
        Intent settings = click(main, R.id.tv_setting);
        // Robolectric does not launch the settings screen from the intent, so it is built from the
        // intent here.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        setting.findViewById(R.id.check_apk_update).performClick();
        Harness.settle();
        // Returns the latest AlertDialog after the version reply has settled, or null if none was
        // shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void settingsUpdateDownloadsTheNewVersionAndStartsTheInstaller() {
        Harness.loginDemo();
        MainActivity main = Harness.startMain();
        // Raised only after startMain, so the startup check saw no newer version and only the
        // settings check offers the update.
        Harness.server().data.getAsJsonObject("appVersion").addProperty("version", "24");
        AlertDialog dialog = updateDialogFromSettings(main);
        assertEquals("1. 修复已知问题", message(dialog));

        Application app = RuntimeEnvironment.getApplication();
        // Storage permission and a mounted external storage are set before the positive click, so
        // the app goes ahead with the download.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.settle();
        Intent service = shadowOf(app).getNextStartedService();
        // Skips any services the app started earlier until the DownloadApkService start is found.
        while (!service.getComponent().getClassName().endsWith("DownloadApkService")) {
            service = shadowOf(app).getNextStartedService();
        }
        assertEquals(DownloadApkService.class.getName(), service.getComponent().getClassName());
        assertEquals(UrlConstant.BASE + "download/app.apk", service.getStringExtra("downloadUrl"));

        // Runs the service by hand with flags 0 and start id 1. Its start command should queue one
        // request with the DownloadManager.
        Robolectric.buildService(DownloadApkService.class, service).create().startCommand(0, 1);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor download = manager.query(new DownloadManager.Query());
        // If no download row exists, the latest toast text becomes the failure message and shows
        // why.
        assertTrue(ShadowToast.getTextOfLatestToast(), download.moveToFirst());
        assertEquals(UrlConstant.BASE + "download/app.apk", download.getString(download.getColumnIndex(DownloadManager.COLUMN_URI)));
        long id = download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID));
        finishDownload(manager, id, DownloadManager.STATUS_SUCCESSFUL);
        // A successful completion must open the package installer: ACTION_VIEW with the APK MIME
        // type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // a failed download starts no installer
        Robolectric.buildService(DownloadApkService.class, service).create().startCommand(0, 2);
        // The second run's request is expected to get the next id, id + 1. A failed status must
        // start no activity.
        finishDownload(manager, id + 1, DownloadManager.STATUS_FAILED);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The download manager ends the download with this status and says so. */
    private static void finishDownload(DownloadManager manager, long id, int status) {
        // Sets the final status on the shadow request, then sends the completion broadcast with
        // that id for the app's receiver to handle.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(status);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Harness.settle();
    }

    @Test
    public void declinedForcedUpdateExits() {
        Harness.loginDemo();
        MainActivity main = Harness.startMain();
        JsonObject version = Harness.server().data.getAsJsonObject("appVersion");
        version.addProperty("version", "24");
        // forced 1 turns the offered update into one that cannot be declined without leaving.
        version.addProperty("forced", 1);
        AlertDialog dialog = updateDialogFromSettings(main);

        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, but checkExit throws. The app's System.exit then
        // surfaces as a SecurityException that carries the status instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Harness.settle();
            // Reached only if the negative button did not call System.exit.
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 1", e.getMessage());
        } finally {
            // Restored in finally so later tests run without the exit trap.
            System.setSecurityManager(before);
        }
        // The activity was also finished before the exit call.
        assertTrue(main.isFinishing());
    }
}

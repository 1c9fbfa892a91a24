/*
 * Runs the address book, agreement price and feedback screens under Robolectric as the logged-in
 * demo user. It checks the visible texts and the JSON that Harness.server() keeps after each
 * action. Screens are chained explicitly: started and next read the intent a caller just started
 * and build that activity, and giveBack delivers a finished screen's result to its caller. holder,
 * swipeUp and footer scroll and touch RecyclerViews, idling the main looper so posted work runs.
 * Album images come from pickFromAlbum through the registered Media provider, and uploads are
 * checked as files under target/stub-oss.
 */
package com.norvario.bld;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norvario.bld.activity.MainActivity;
import com.norvario.bld.activity.common.ChooseCityActivity;
import com.norvario.bld.activity.common.ChooseDistrictActivity;
import com.norvario.bld.activity.my.HelpAnFeedbackActivity;
import com.norvario.bld.activity.my.address_records.AddressRecordsActivity;
import com.norvario.bld.activity.my.address_records.EditAddressActivity;
import com.norvario.bld.activity.my.agreement_price.AgreementPriceActivity;
import com.norvario.bld.activity.my.agreement_price.AgreementPriceApplySuccessActivity;
import com.norvario.bld.activity.my.agreement_price.ApplyAgreetPriceActivity;
import com.norvario.bld.activity.my_order.TakingOrderActivity;
import com.norvario.bld.activity.my_order.UnTakeOrderActivity;
import com.norvario.bld.activity.my_order.UpdateOrderActivity;
import com.norvario.bld.model.SortModel;
import com.norvario.bld.widget.SideBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Address book, agreement price (with the city/district choice), help and feedback. */
@RunWith(RobolectricTestRunner.class)
public class AddressAndHelpJobsTest {

    /**
     * Per-test folder for the PNGs that pickFromAlbum writes; JUnit removes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        Harness.fresh();
        Harness.loginDemo();
    }

    /** The city choice's rule: hot cities first under their own header, then one header per letter; the SideBar jumps; the box filters. */
    @Test
    public void cityListIsGroupedByLetterWithHotCitiesFirst() {
        // The form is built with no intent here, unlike applyForAnAgreementPrice, which uses the
        // one the price screen started.
        Activity apply = Robolectric.buildActivity(ApplyAgreetPriceActivity.class).setup().get();
        apply.findViewById(R.id.tv_city).performClick();
        Activity city = next(apply, ChooseCityActivity.class);
        Harness.settle();

        ListView list = city.findViewById(R.id.country_lvcountry);
        assertEquals(View.GONE, city.findViewById(R.id.progress_bar).getVisibility());
        // The string is in the format rows() produces. A city can appear twice, as 深圳市 does under
        // the hot header and under S, and the S section holds two rows.
        assertEquals("热门城市:深圳市 广州市 北京市 上海市 B:北京市 D:东莞市 G:广州市 S:上海市 深圳市", rows(list));

        SideBar bar = city.findViewById(R.id.sidrbar);
        // B is position 4: the hot header's four rows take positions 0 to 3. The overlay shows the
        // letter at once, and the list scroll is checked after the looper idles.
        touch(bar, "B");
        assertEquals("B", ((TextView) city.findViewById(R.id.dialog)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, list.getFirstVisiblePosition());

        ((EditText) city.findViewById(R.id.filter_edit)).setText("东");
        // Filtering keeps the one matching city, still with its D header.
        assertEquals("D:东莞市", rows(list));
    }

    /** The agreement prices with their discount and validity, and the button's label from the server. */
    @Test
    public void agreementPricesShowDiscountAndValidity() {
        AgreementPriceActivity prices = fromDrawer(R.id.tv_contract_price, AgreementPriceActivity.class);
        RecyclerView list = prices.findViewById(R.id.recycler_view);
        // Two discount rows plus the footer row.
        assertEquals(3, list.getAdapter().getItemCount());
        View first = holder(list, 0).itemView;
        assertEquals("8.5折", ((TextView) first.findViewById(R.id.tv_discount)).getText().toString());
        assertEquals("有效期:2024-01-01至2030-12-31", ((TextView) first.findViewById(R.id.tv_active_time)).getText().toString());
        assertEquals("9折", ((TextView) holder(list, 1).itemView.findViewById(R.id.tv_discount)).getText().toString());
        assertEquals(View.GONE, prices.findViewById(R.id.is_empty).getVisibility());
        assertEquals("申请协议价", text(prices, R.id.btn_apply_agreetment_price));
    }

    /** A failed pull-to-refresh keeps the rows shown, and the next page after them comes once. */
    @Test
    public void aFailedRefreshKeepsThePageOfTheRowsShown() {
        // With two discounts in the data, ten copies make twelve, more than the first page shows,
        // so the footer offers more.
        JsonArray all = Harness.server().data.getAsJsonArray("discounts");
        for (int i = 0; i < 10; i++) {
            all.add(all.get(0).deepCopy());
        }
        AgreementPriceActivity prices = fromDrawer(R.id.tv_contract_price, AgreementPriceActivity.class);
        RecyclerView list = prices.findViewById(R.id.recycler_view);
        assertEquals("上拉加载更多", footer(list));
        swipeUp(list);
        // Twelve rows plus the footer.
        assertEquals(12 + 1, list.getAdapter().getItemCount());
        Harness.server().revokeTokens(1);
        // holder(list, 0) scrolls back to the top. RefreshLayout only starts a pull down while the
        // list cannot scroll up.
        holder(list, 0);
        Harness.drag(prices.findViewById(R.id.refresh_layout), 400);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        Harness.loginDemo();
        footer(list);
        swipeUp(list);
        // The count stays at 13 after the next pull for more.
        assertEquals(12 + 1, list.getAdapter().getItemCount());
    }

    /** A pending application: the button shows it, and cancelling it brings back "申请协议价". */
    @Test
    public void viewAndCancelTheApplication() {
        // A status 0 application for user 1 is what turns the button to 查看申请结果. updateTime is
        // checked below only by its day prefix.
        JsonObject pending = new JsonObject();
        pending.addProperty("id", 650);
        pending.addProperty("userId", 1);
        pending.addProperty("status", 0);
        pending.addProperty("examineBiz", "审核中");
        pending.addProperty("updateTime", 1715515200000L);
        Harness.server().data.getAsJsonArray("discountApplies").add(pending);
        AgreementPriceActivity prices = fromDrawer(R.id.tv_contract_price, AgreementPriceActivity.class);
        assertEquals("查看申请结果", text(prices, R.id.btn_apply_agreetment_price));

        prices.findViewById(R.id.btn_apply_agreetment_price).performClick();
        Harness.settle();
        Intent toResult = started(prices, AgreementPriceApplySuccessActivity.class);
        Activity result = Robolectric.buildActivity(AgreementPriceApplySuccessActivity.class, toResult).setup().get();
        assertEquals("650", text(result, R.id.tv_order_id));
        assertEquals("审核中", text(result, R.id.tv_reviewer));
        assertTrue(text(result, R.id.tv_apply_date).startsWith("2024-05-12"));
        result.findViewById(R.id.btn_apply_cancel).performClick();
        Harness.settle();
        // Cancelling returns RESULT_OK. Once that result reaches the price screen, its button
        // reads 申请协议价 again, and the server's application moves to status 3.
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        giveBack(result, prices, toResult);
        Harness.settle();
        assertEquals("申请协议价", text(prices, R.id.btn_apply_agreetment_price));
        assertEquals(3, pending.get("status").getAsInt());
    }

    /** Apply from the agreement screen: city → district, the form, four images to OSS, applyDiscount → the success screen. */
    @Test
    public void applyForAnAgreementPrice() throws IOException {
        String[] images = {"identityCardKeep", "identityCardFront", "identityCardBack", "businessLicenceUrl"};
        for (String key : images) {
            // the keys are fixed per user: drop what an earlier run left in the stand-in's store
            Files.deleteIfExists(stored("images/applydiscount/1-" + key + ".png"));
        }
        AgreementPriceActivity prices = fromDrawer(R.id.tv_contract_price, AgreementPriceActivity.class);
        assertEquals("申请协议价", text(prices, R.id.btn_apply_agreetment_price));
        prices.findViewById(R.id.btn_apply_agreetment_price).performClick();
        Harness.settle();
        Intent toForm = started(prices, ApplyAgreetPriceActivity.class);
        Activity form = Robolectric.buildActivity(ApplyAgreetPriceActivity.class, toForm).setup().get();

        // chooseCity walks city, then district, and hands both results back. The row then shows
        // both names separated by three spaces.
        chooseCity(form, "深圳市", "南山区");
        assertEquals("深圳市   南山区", text(form, R.id.tv_city));
        input(form, R.id.ll_address).setText("科技园科苑路15号");
        input(form, R.id.ll_real_name).setText("张三");
        input(form, R.id.ll_id_card).setText("440305199001011234");
        input(form, R.id.ll_main_business).setText("电商");
        input(form, R.id.ll_order_amounts).setText("30");
        input(form, R.id.ll_enterprise_name).setText("深圳某某科技有限公司");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each of the four image rows opens the photo sheet, takes the album, and gets its own PNG
        // named after the row's id.
        for (int row : new int[]{R.id.ll_keep, R.id.ll_front, R.id.ll_reverse_side, R.id.ll_business_licence}) {
            form.findViewById(row).findViewById(R.id.btn_get_img).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_album).performClick();
            pickFromAlbum(form, row + ".png");
        }

        form.findViewById(R.id.btn_submit).performClick();
        // The test waits for the form to finish before reading what was saved.
        Harness.until(form::isFinishing);
        JsonObject applied = last("discountApplies");
        assertEquals(440300, applied.get("cityId").getAsInt());
        assertEquals(440305, applied.get("districtId").getAsInt());
        assertEquals("30", applied.get("orderQuantity").getAsString());
        // Image keys are built from user id 1 and the field name, the same keys deleted at the
        // start of the test.
        assertEquals("images/applydiscount/1-identityCardKeep.png", applied.get("identityCardKeep").getAsString());
        for (String key : images) {
            assertTrue(key, uploaded("images/applydiscount/1-" + key + ".png"));
        }
        // The form itself starts the success screen, which shows the new application's id.
        Activity success = next(form, AgreementPriceApplySuccessActivity.class);
        assertEquals(applied.get("id").getAsString(), text(success, R.id.tv_order_id));
        // The form's result goes back to the price screen, whose button then reads 查看申请结果.
        giveBack(form, prices, toForm);
        Harness.settle();
        assertEquals("查看申请结果", text(prices, R.id.btn_apply_agreetment_price));
    }

    /** The address book from the side menu, ten to a page, the default first with its flag. */
    @Test
    public void addressBookShowsPagesWithTheDefaultFlag() {
        // Nine copies of the third entry, with ids 411 to 419 and names 客户1 to 客户9, make twelve
        // addresses with the three already there. That is more than the ten on a page.
        JsonArray all = Harness.server().data.getAsJsonArray("addresses");
        for (int i = 1; i <= 9; i++) {
            JsonObject more = all.get(2).getAsJsonObject().deepCopy();
            more.addProperty("addressId", 410 + i);
            more.addProperty("name", "客户" + i);
            all.add(more);
        }
        AddressRecordsActivity book = fromDrawer(R.id.tv_address_records, AddressRecordsActivity.class);
        RecyclerView list = book.findViewById(R.id.recycler_view);
        // The first page's ten rows plus the footer.
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals("张三 13800138000 广东省深圳市南山区科技园科苑路15号A栋101 默认地址 取消默认", row(list, 0));
        // After the default, rows in this data come by descending addressId: 客户9 (419) is row 1,
        // and the original third entry's successor 李四 ends at row 11. The empty flag leaves two
        // spaces.
        assertEquals("客户9 13600136000 广东省深圳市宝安区新安街道宝安大道88号  设为默认", row(list, 1));
        assertEquals("上拉加载更多", footer(list));

        swipeUp(list);
        // All twelve addresses plus the footer.
        assertEquals(13, list.getAdapter().getItemCount());
        assertEquals("李四 13700137000 广东省深圳市福田区深南大道6008号3楼  设为默认", row(list, 11));
        assertEquals("没有更多了", footer(list));

        // a failed pull-to-refresh keeps the page of the rows shown: the next pull for more adds nothing twice
        Harness.server().revokeTokens(1);
        // Scrolling back to the top lets the pull down start.
        holder(list, 0);
        Harness.drag(book.findViewById(R.id.refresh_layout), 400);
        Harness.loginDemo();
        footer(list);
        swipeUp(list);
        // Still twelve rows and the footer after the failed refresh and another pull for more.
        assertEquals(13, list.getAdapter().getItemCount());
    }

    /** Add an address at the located place, then edit one; the list shows both. */
    @Test
    public void addAndEditAnAddress() {
        AddressRecordsActivity book = fromDrawer(R.id.tv_address_records, AddressRecordsActivity.class);
        RecyclerView list = book.findViewById(R.id.recycler_view);
        book.findViewById(R.id.btn_add_address_records).performClick();
        Intent toEdit = started(book, EditAddressActivity.class);
        Activity edit = Robolectric.buildActivity(EditAddressActivity.class, toEdit).setup().get();
        Harness.settle();
        assertEquals("新增地址", text(edit, R.id.tv_title));
        ((EditText) edit.findViewById(R.id.et_name)).setText("赵六");
        ((EditText) edit.findViewById(R.id.et_mobile)).setText("13500135000");
        ((EditText) edit.findViewById(R.id.et_detail)).setText("B座8楼");
        ListView places = edit.findViewById(R.id.lv_address);
        // The place list holds one located place. Tapping it fills the address, and the saved text
        // joins the place with the typed detail.
        assertEquals(1, places.getAdapter().getCount());
        places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
        edit.findViewById(R.id.btn_confirm).performClick();
        Harness.settle();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        giveBack(edit, book, toEdit);
        Harness.settle();
        // The new address sits right after the default, in line with the descending id order.
        assertEquals("赵六 13500135000 广东省深圳市南山区科技园科苑路15号科兴科学园B座8楼  设为默认", row(list, 1));
        JsonObject added = last("addresses");
        // Latitude and district are stored from the chosen place.
        assertEquals("22.540503", added.get("latitude").getAsString());
        assertEquals("南山区", added.get("district").getAsString());

        // Row 3 is 李四 after the added address pushed it down one.
        holder(list, 3).itemView.findViewById(R.id.ib_edit).performClick();
        toEdit = started(book, EditAddressActivity.class);
        edit = Robolectric.buildActivity(EditAddressActivity.class, toEdit).setup().get();
        Harness.settle();
        assertEquals("编辑地址", text(edit, R.id.tv_title));
        EditText name = edit.findViewById(R.id.et_name);
        assertEquals("李四", name.getText().toString());
        name.setText("李小四");
        edit.findViewById(R.id.btn_confirm).performClick();
        Harness.settle();
        giveBack(edit, book, toEdit);
        Harness.settle();
        assertEquals("李小四 13700137000 广东省深圳市福田区深南大道6008号3楼  设为默认", row(list, 3));
        // Three addresses from the data plus the one added; the edit changed one in place.
        assertEquals(4, Harness.server().data.getAsJsonArray("addresses").size());
    }

    /** Delete an address after the confirm dialog. */
    @Test
    public void deleteAnAddressAfterConfirming() {
        AddressRecordsActivity book = fromDrawer(R.id.tv_address_records, AddressRecordsActivity.class);
        RecyclerView list = book.findViewById(R.id.recycler_view);
        assertTrue(row(list, 1).startsWith("王五"));
        // Row 1 is 王五, addressId 403, which is gone from the data afterwards.
        holder(list, 1).itemView.findViewById(R.id.ib_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认删除该常用地址吗？", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.settle();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Two addresses plus the footer.
        assertEquals(3, list.getAdapter().getItemCount());
        assertNull(Util.find(Harness.server().data.getAsJsonArray("addresses"), "addressId", 403));
    }

    /** Make another address the default, then unset it. */
    @Test
    public void setAndUnsetTheDefaultAddress() {
        AddressRecordsActivity book = fromDrawer(R.id.tv_address_records, AddressRecordsActivity.class);
        RecyclerView list = book.findViewById(R.id.recycler_view);
        assertTrue(row(list, 2).startsWith("李四"));
        // After 李四 becomes the default, the former default 401 is stored with isDefault 2, the
        // value the second half checks for 402.
        holder(list, 2).itemView.findViewById(R.id.tv_setting).performClick();
        Harness.settle();
        assertEquals("设置默认地址成功", ShadowToast.getTextOfLatestToast());
        assertEquals("李四 13700137000 广东省深圳市福田区深南大道6008号3楼 默认地址 取消默认", row(list, 0));
        assertTrue(row(list, 1).endsWith("  设为默认"));
        JsonArray addresses = Harness.server().data.getAsJsonArray("addresses");
        assertEquals(2, Util.find(addresses, "addressId", 401).get("isDefault").getAsInt());

        // Unsetting the current default leaves every row offering 设为默认.
        holder(list, 0).itemView.findViewById(R.id.tv_setting).performClick();
        Harness.settle();
        assertEquals(2, Util.find(addresses, "addressId", 402).get("isDefault").getAsInt());
        for (int i = 0; i < 3; i++) {
            assertTrue(row(list, i).endsWith("  设为默认"));
        }
    }

    /** General feedback from the drawer: reasons from the server, text with its counter, a photo, the phone → "反馈成功". */
    @Test
    public void generalFeedbackWithAPhotoIsSaved() throws IOException {
        HelpAnFeedbackActivity help = fromDrawer(R.id.tv_ask_help, HelpAnFeedbackActivity.class);
        RadioGroup reasons = help.findViewById(R.id.rg_feedback_reson);
        // The server's four general reasons appear in order, with the first one checked.
        assertEquals("[功能建议, 使用问题, 账户问题, 其他]", reasonTexts(reasons, false).toString());
        assertEquals("[功能建议]", reasonTexts(reasons, true).toString());
        radio(reasons, "使用问题").performClick();
        assertEquals("[使用问题]", reasonTexts(reasons, true).toString());
        ((EditText) help.findViewById(R.id.et_resion)).setText("下单页面打不开");
        // The counter is characters typed over 200: the text has seven characters.
        assertEquals("7/200", text(help, R.id.tv_text_count));
        assertEquals(Harness.DEMO_MOBILE, text(help, R.id.et_phone));

        GridView grid = help.findViewById(R.id.gv_picture);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The last grid cell is the add-picture cell. There is one cell before a pick and two
        // after.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_album).performClick();
        pickFromAlbum(help, "broken.png");
        assertEquals(2, grid.getAdapter().getCount());

        help.findViewById(R.id.btn_sure).performClick();
        Harness.until(help::isFinishing);
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
        JsonObject saved = last("feedbacks");
        assertEquals("使用问题", saved.get("reason").getAsString());
        assertEquals("下单页面打不开", saved.get("content").getAsString());
        assertEquals(Harness.DEMO_MOBILE, saved.get("contact").getAsString());
        String key = saved.get("imageUrl").getAsString();
        // The feedback key carries user id 1 and ends in the PNG extension.
        assertTrue(key, key.startsWith("images/feedback/1-") && key.endsWith(".png"));
        assertTrue(uploaded(key));
    }

    /** Feedback on a taken order from its detail screen (phone optional); an untaken order's does not allow it. */
    @Test
    public void feedbackOnAnOrderFromItsDetailScreen() {
        MainActivity main = main();
        // The detail screen is started directly for order 105, and its intent is then built by
        // next.
        TakingOrderActivity.startActivity(main, 105, 1);
        Activity detail = next(main, TakingOrderActivity.class);
        Harness.settle();
        detail.findViewById(R.id.ib_feedback).performClick();
        HelpAnFeedbackActivity help = next(detail, HelpAnFeedbackActivity.class);
        Harness.settle();
        RadioGroup reasons = help.findViewById(R.id.rg_feedback_reson);
        // Order feedback offers its own reasons, unlike the general list.
        assertEquals("[其他, 配送员未按时取件, 配送员服务态度差]", reasonTexts(reasons, false).toString());
        radio(reasons, "配送员未按时取件").performClick();
        ((EditText) help.findViewById(R.id.et_resion)).setText("等了一个小时");
        ((EditText) help.findViewById(R.id.et_phone)).setText("");
        help.findViewById(R.id.btn_sure).performClick();
        Harness.until(help::isFinishing);
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
        JsonObject saved = last("feedbacks");
        assertEquals("order", saved.get("kind").getAsString());
        assertEquals(105, saved.get("orderId").getAsInt());
        assertEquals(3, saved.get("feedbackOrderStatus").getAsInt());
        assertEquals("配送员未按时取件", saved.get("feedbackReason").getAsString());
        // With the phone field cleared, no mobile field is sent.
        assertFalse(saved.has("mobile"));

        UnTakeOrderActivity.startActivity(main, 103, 1);
        detail = next(main, UnTakeOrderActivity.class);
        Harness.settle();
        detail.findViewById(R.id.tv_modify).performClick();
        Activity update = next(detail, UpdateOrderActivity.class);
        update.findViewById(R.id.ib_feedback).performClick();
        assertEquals("该订单不支持反馈", ShadowToast.getTextOfLatestToast());
        // Reads every intent the update screen started and checks that none opens feedback. An
        // implicit intent has a null component, hence the guard.
        for (Intent i; (i = shadowOf(update).getNextStartedActivity()) != null; ) {
            assertNotEquals(HelpAnFeedbackActivity.class.getName(), i.getComponent() == null ? null : i.getComponent().getClassName());
        }
    }

    /** On the agreement form and in feedback, a storage permission request that is interrupted, answered with empty arrays, reads as refused. */
    @Test
    public void anInterruptedPermissionRequestReadsAsRefused() {
        HelpAnFeedbackActivity help = fromDrawer(R.id.tv_ask_help, HelpAnFeedbackActivity.class);
        GridView grid = help.findViewById(R.id.gv_picture);
        // Storage permission is not granted in this test, so each click here asks for it.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        Activity apply = Robolectric.buildActivity(ApplyAgreetPriceActivity.class).setup().get();
        apply.findViewById(R.id.ll_keep).findViewById(R.id.btn_get_img).performClick();
        for (Activity screen : new Activity[]{help, apply}) {
            // The request code is taken from the screen's own last request, so the screen's
            // handler recognises it.
            screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, new String[0], new int[0]);
            assertEquals("缺少读写权限，请往系统设置界面授权权限", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Phone checks: required and valid for general feedback, optional but valid on an order, valid for an address. */
    @Test
    public void phoneNumbersAreChecked() {
        HelpAnFeedbackActivity help = fromDrawer(R.id.tv_ask_help, HelpAnFeedbackActivity.class);
        EditText phone = help.findViewById(R.id.et_phone);
        // An empty number, ten digits, and eleven digits starting with 12 are each refused for
        // general feedback.
        for (String wrong : new String[]{"", "1380013800", "12800138000"}) {
            phone.setText(wrong);
            help.findViewById(R.id.btn_sure).performClick();
            assertEquals(wrong, "联系方式为手机号", String.valueOf(phone.getError()));
        }

        MainActivity main = main();
        // Started directly with two arguments rather than from the drawer. This form accepts an
        // empty phone but still checks a filled one.
        HelpAnFeedbackActivity.startActivity(main, 3, 7);
        help = next(main, HelpAnFeedbackActivity.class);
        Harness.settle();
        phone = help.findViewById(R.id.et_phone);
        phone.setText("1380013800");
        help.findViewById(R.id.btn_sure).performClick();
        assertEquals("手机号码不合法", String.valueOf(phone.getError()));
        Harness.settle();
        // The refused submit leaves the screen open even after settling.
        assertFalse(help.isFinishing());

        Activity edit = Robolectric.buildActivity(EditAddressActivity.class).setup().get();
        Harness.settle();
        ((EditText) edit.findViewById(R.id.et_name)).setText("李四");
        ((EditText) edit.findViewById(R.id.et_mobile)).setText("1380013800");
        edit.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请填写正确的手机号码", ShadowToast.getTextOfLatestToast());
        // None of the refused submits in this test saved feedback.
        assertEquals(0, Util.arr(Harness.server().data, "feedbacks").size());
    }

    /** Required fields: the agreement form's daily volume and city, the address's name and place. */
    @Test
    public void requiredFieldsStopTheForms() {
        Activity apply = Robolectric.buildActivity(ApplyAgreetPriceActivity.class).setup().get();
        EditText amount = input(apply, R.id.ll_order_amounts);
        apply.findViewById(R.id.btn_submit).performClick();
        assertEquals("请填写日均发单量", String.valueOf(amount.getError()));
        amount.setText("30");
        apply.findViewById(R.id.btn_submit).performClick();
        assertEquals("请选择城市", ShadowToast.getTextOfLatestToast());
        // No dialog opened: the form stops at the city check.
        assertNull(ShadowDialog.getLatestDialog());

        Activity edit = Robolectric.buildActivity(EditAddressActivity.class).setup().get();
        Harness.settle();
        edit.findViewById(R.id.btn_confirm).performClick();
        // The name is checked before the phone and the place.
        assertEquals("请填写姓名", ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.et_name)).setText("李四");
        ((EditText) edit.findViewById(R.id.et_mobile)).setText("13900139000");
        edit.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请选择地址", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    private static MainActivity main() {
        // Built after setUp has logged in, so the main screen shows the demo user.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.settle();
        return main;
    }

    /** Opens the screen from the home screen's side menu, as a logged-in user. */
    private static <T extends Activity> T fromDrawer(int item, Class<T> type) {
        MainActivity main = main();
        main.findViewById(item).performClick();
        T screen = next(main, type);
        Harness.settle();
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static EditText input(Activity screen, int row) {
        // Form rows share the inner id et_input, so the field is looked up within its row.
        return screen.findViewById(row).findViewById(R.id.et_input);
    }

    private static List<String> reasonTexts(RadioGroup group, boolean checkedOnly) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof RadioButton && (!checkedOnly || ((RadioButton) v).isChecked())) {
                out.add(((RadioButton) v).getText().toString());
            }
        }
        return out;
    }

    private static RadioButton radio(RadioGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof RadioButton && ((RadioButton) v).getText().toString().equals(label)) {
                return (RadioButton) v;
            }
        }
        throw new AssertionError("no reason " + label);
    }

    /** Answers the album the screen has just opened with a real small PNG, as the gallery would. */
    private void pickFromAlbum(Activity screen, String name) throws IOException {
        File image = new File(tmp.getRoot(), name);
        BufferedImage pixels = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        pixels.setRGB(3, 4, 0xFF7A1A);
        ImageIO.write(pixels, "png", image);
        // The name's hashCode gives each file a different URI within a test.
        Uri uri = Uri.parse("content://media/external/images/media/" + name.hashCode());
        // Media.picked is set to the new PNG's path before Media is registered as the provider for
        // MediaStore.AUTHORITY, and the album answer then carries a URI under that authority.
        Media.picked = image.getAbsolutePath();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Idling lets work the result handler posted run before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last object the stand-in keeps under key. */
    private static JsonObject last(String key) {
        JsonArray all = Util.arr(Harness.server().data, key);
        // Fails with the key in the message instead of an index error on an empty array.
        assertTrue("nothing under " + key, all.size() > 0);
        return all.get(all.size() - 1).getAsJsonObject();
    }

    /** Whether the stand-in's OSS holds an object with this key. */
    private static boolean uploaded(String key) {
        return Files.isRegularFile(stored(key));
    }

    private static Path stored(String key) {
        // A path relative to the working directory the tests run in.
        return Paths.get("target/stub-oss", key);
    }

    /** The texts of a row of the address book, as laid out on the screen. */
    private static String row(RecyclerView list, int position) {
        View row = holder(list, position).itemView;
        List<String> out = new ArrayList<>();
        // The texts are joined with single spaces, so an empty flag leaves two spaces, as in
        // "...101号  设为默认".
        for (int id : new int[]{R.id.tv_name, R.id.tv_tel, R.id.tv_address, R.id.tv_address_flag, R.id.tv_setting}) {
            out.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return String.join(" ", out);
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // A RecyclerView only has holders for rows that are laid out, so it scrolls first and then
        // gives the looper 100ms for the layout.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder;
    }

    /** A finger drawn up the list to its end, as a user pulls for more. */
    private static void swipeUp(View list) {
        float x = list.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // Four points from near the bottom to near the top, sent as a down, two moves and an up,
        // 300ms apart. For example, an 800px list gets 790, 533, 266 and 10.
        int[] ys = {list.getHeight() - 10, list.getHeight() * 2 / 3, list.getHeight() / 3, 10};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 300, action, x, ys[i], 0);
            list.dispatchTouchEvent(e);
            e.recycle();
        }
        // Two seconds of looper time lets the fling and the page load finish before settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Harness.settle();
    }

    private static String footer(RecyclerView list) {
        // The footer is always the adapter's last item.
        View footer = holder(list, list.getAdapter().getItemCount() - 1).itemView;
        return ((TextView) footer.findViewById(R.id.tv_normal_refresh_header_status)).getText().toString();
    }

    /** Row texts, with a section header written before the first row of its section. */
    private static String rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView catalog = row.findViewById(R.id.catalog);
            String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
            // A section's header is visible only on its first row, so that row is written as
            // header:title.
            out.add(catalog.getVisibility() == View.VISIBLE ? catalog.getText() + ":" + title : title);
        }
        return String.join(" ", out);
    }

    /** A finger put down on the letter of the SideBar. */
    private static void touch(SideBar bar, String letter) {
        int index = java.util.Arrays.asList(SideBar.LETTERS).indexOf(letter);
        // Aims at the centre of the letter's band, the bar being split into LETTERS.length equal
        // bands. For example, index 2 of 30 letters on a 300px bar gives (2.5) * 300 / 30 = 25.
        float y = (index + 0.5f) * bar.getHeight() / SideBar.LETTERS.length;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0);
        // Only a down is sent.
        bar.dispatchTouchEvent(down);
        down.recycle();
    }

    /** Starts the activity the caller has just asked for, as the system would. */
    private static <T extends Activity> T next(Activity caller, Class<T> type) {
        return Robolectric.buildActivity(type, started(caller, type)).setup().get();
    }

    private static Intent started(Activity caller, Class<?> type) {
        // getNextStartedActivity consumes the intent, so each started screen can be read only
        // once.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Hands the finished screen's result back to the screen that started it with this intent. */
    private static void giveBack(Activity done, Activity caller, Intent intent) {
        assertTrue(done.isFinishing());
        // Passes on the finished screen's own result code and data, then idles so the caller's
        // handling runs.
        shadowOf(caller).receiveResult(intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first row of the city or district list with this name. */
    private static void tapRow(Activity screen, String name) {
        ListView list = screen.findViewById(R.id.country_lvcountry);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SortModel) list.getAdapter().getItem(i)).getName().equals(name)) {
                // The click gets a freshly made row view for that position.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The form's city row → the city list → the district list → back to the form. */
    private static void chooseCity(Activity form, String cityName, String districtName) {
        form.findViewById(R.id.tv_city).performClick();
        Intent toCity = started(form, ChooseCityActivity.class);
        Activity city = Robolectric.buildActivity(ChooseCityActivity.class, toCity).setup().get();
        Harness.settle();
        tapRow(city, cityName);
        Intent toDistrict = started(city, ChooseDistrictActivity.class);
        Activity district = Robolectric.buildActivity(ChooseDistrictActivity.class, toDistrict).setup().get();
        Harness.settle();
        tapRow(district, districtName);
        // The district result must go back to the city screen first, because the city screen
        // finishes only after receiving it, and giveBack checks that it is finishing.
        giveBack(district, city, toDistrict);
        giveBack(city, form, toCity);
    }
}

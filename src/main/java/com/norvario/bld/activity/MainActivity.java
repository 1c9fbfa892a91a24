/*
 * Runs the app's main screen: a three-page ViewPager (home, my orders, quick order) under a
 * toolbar, plus a start-side drawer that shows the user's profile, counters and links to other
 * screens. The bottom tabs call toHome, toOrderUI or toQuickOrder. Each restyles the tabs and
 * toolbar through setUI and then switches the pager page. User info is fetched over HTTP on
 * create, on restart and whenever the drawer opens, and it fills the SlideMenu. The result is also
 * stored as an extra on this activity's own Intent, keyed by the app_name string, so click
 * handlers can read it later. A missing login or server code 20003 sends ACTION_LOGOUT, and the
 * receiver then rebuilds the pager and resets the drawer. The AMap client delivers fixes between
 * onResume and onPause; they keep the province, city and district fields current.
 */
package com.norvario.bld.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bumptech.glide.request.RequestOptions;
import com.norvario.bld.R;
import com.norvario.bld.activity.common.BaseActivity;
import com.norvario.bld.activity.common.DistributionTeamActivity;
import com.norvario.bld.activity.common.LoginActivity;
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
import com.norvario.bld.activity.my_order.SearchOrderActivity;
import com.norvario.bld.fragment.home_page.HomePageFragment;
import com.norvario.bld.fragment.my_orders.MyOrdersFragment;
import com.norvario.bld.fragment.place_order.PlaceOrderFragment;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.DpOrSpConstant;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.UserInfo;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.model.bean.RequestData;
import com.norvario.bld.model.bean.UserInfoResult;
import com.norvario.bld.utils.CheckUpdateApk;
import com.norvario.bld.utils.GlideAPP;
import com.norvario.bld.utils.MPermission;
import com.norvario.bld.utils.Utils;
import com.norvario.bld.utils.YLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import okhttp3.Call;

public class MainActivity extends BaseActivity implements View.OnClickListener, DpOrSpConstant {

    /**
     * Sent by getUserInfo when no user is logged in or the server answers code 20003. It is
     * handled only by the receiver that registerLogoutReceiver installs.
     */
    public static final String ACTION_LOGOUT = "yhky168.intent.action.logout";


    private Toolbar mToolbar;
    private TextView tv_title;
    private SlideMenu mSlideMenu;
    private ViewPager vp_content;
    private TextView tv_home, tv_order, tv_convinience_order, tv_city, tv_view_my_code, tv_share;

    private View btn_search;

    private BroadcastReceiver mLogoutReceiver;
    private AMapLocationClient mLocationClient;
    private AMapLocationListener mLocationListener;

    /**
     * Kept so that a newer request can cancel a pending one of the same kind, and so that
     * onDestroy can release both. getUserInfo and toQuickOrder share getUserInfoCall, so each
     * cancels the other's request.
     */
    private Call getUserInfoCall, getLocalManagerPhoneCall;

    /**
     * Both fragment references are set by MainAdapter and stay null until the pager has built
     * pages 1 and 2. With an offscreen limit of 3 and only three pages, all pages are built once
     * the pager lays out.
     */
    private PlaceOrderFragment placeOrderFragment;

    private MyOrdersFragment ordersFragment;

    /**
     * Written only by the location listener and null until the first successful fix. They are
     * passed on unchanged to getLocalManagerPhone, DistributionTeamActivity and PrivilegeActivity.
     */
    private String provinceName, cityName, districtName;

    /**
     * 注册退出应用登录用户的广播
     */
    private void registerLogoutReceiver() {
        // Unregistering first means repeated calls, from onCreate and then onNewIntent, never
        // leave an older receiver registered.
        unregisterLogoutReceiver();
        mLogoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A new adapter drops the old fragments, so the home, orders and quick-order pages
                // are rebuilt without the previous user's data. The toolbar is then reset to the
                // home tab and the drawer to its logged-out layout.
                if (ACTION_LOGOUT.equals(intent.getAction())) {
                    if (vp_content != null) {
                        vp_content.setAdapter(new MainAdapter(getSupportFragmentManager()));
                        toHome();
                        if (mSlideMenu != null) {
                            mSlideMenu.setUnLogin();
                        }
                    }
                    // The receiver removes itself after one logout, so it handles at most one
                    // logout until onNewIntent registers it again.
                    unregisterLogoutReceiver();
                }
            }
        };
        registerReceiver(mLogoutReceiver, new IntentFilter(ACTION_LOGOUT));
    }

    /**
     * 取消注册应用退出登录用户的广播
     */
    private void unregisterLogoutReceiver() {
        if (mLogoutReceiver != null) {
            // unregisterReceiver throws if the receiver is no longer registered; the catch keeps
            // that from crashing. The finally clears the field in every case, so the null check
            // above stays the only guard.
            try {
                unregisterReceiver(mLogoutReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mLogoutReceiver = null;
            }
        }
    }

    /**
     * Set by the update check and cleared right after downloadApk. Of the permission grant
     * listener and the storage branch of onRequestPermissionsResult, whichever runs first starts
     * the download, and the other then finds null.
     */
    private CheckUpdateApk mApkUpdateChecker;

    /**
     * Request codes returned by the MPermission helpers and matched in onRequestPermissionsResult.
     * Both are 0 until assigned; if the two values are equal, the location branch is tested first
     * and wins.
     */
    private int WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION;

    private DrawerLayout drawer;
    private DrawerLayout.SimpleDrawerListener mDrawerListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mToolbar = findCommonToolbar(null);

        // 创建和设置 返回Toolbar和侧滑菜单的显示状态
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle's own drawer indicator is turned off and replaced by the btn_side icon.
        // Because of that, the navigation click listener below opens or closes the drawer by hand.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setHomeAsUpIndicator(R.mipmap.btn_side);
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer.isDrawerOpen(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);
                } else {
                    drawer.openDrawer(Gravity.START);
                }
            }
        });
        // Syncs the toggle's indicator with the drawer's current state.
        toggle.syncState();

        // Each opening first switches the drawer between its logged-in and logged-out layouts,
        // then reloads user info so the counters and balance are fresh.
        mDrawerListener = new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                mSlideMenu.changeLoginState();
                getUserInfo();
            }
        };
        drawer.addDrawerListener(mDrawerListener);

        btn_search = findViewById(R.id.btn_search);
        btn_search.setOnClickListener(this);
        // The _28, _32 and similar arguments are constants inherited from DpOrSpConstant.
        tv_city = Utils.getTextView(this, R.id.tv_city, _28);
        tv_title = Utils.getTextView(this, R.id.tv_title, _32);
        // Shows the city cached from an earlier fix until this session gets its first location.
        String city = UserInfo.getCity();
        if (city != null) {
            tv_city.setText(city);
        }

        // 创建首页中的viewPagerAdapter
        vp_content = findView(R.id.vp_content);
        // A limit of 3 keeps all three pages alive, so switching tabs does not recreate them and
        // ordersFragment and placeOrderFragment keep pointing at live pages.
        vp_content.setOffscreenPageLimit(3);
        vp_content.setAdapter(new MainAdapter(getSupportFragmentManager()));

        // 创建底部的3个选项卡
        tv_home = Utils.getTextView(this, R.id.tv_home, _24);
        tv_order = Utils.getTextView(this, R.id.tv_order, _24);
        tv_convinience_order = Utils.getTextView(this, R.id.tv_convinience_order, _24);
        tv_home.setOnClickListener(this);
        tv_order.setOnClickListener(this);
        tv_convinience_order.setOnClickListener(this);

        tv_share = (TextView) findViewById(R.id.tv_share);
        tv_share.setOnClickListener(this);

        findViewById(R.id.tv_view_my_code).setOnClickListener(this);

        // The activity is the click listener for every clickable view in the drawer, so all drawer
        // taps end up in onClick below.
        mSlideMenu = new SlideMenu(findView(R.id.slide_menu), this);

        // Must run before onResume, which uses mLocationClient and mLocationListener.
        initMap();

        registerLogoutReceiver();

        // When the checker is about to download, it asks for storage permission. The grant
        // listener starts the download and nulls the checker; if the system dialog is needed
        // instead, onRequestPermissionsResult does the same on grant.
        mApkUpdateChecker = new CheckUpdateApk().checkUpdateApk(false, new CheckUpdateApk.OnPreDownloadListener() {
            @Override
            public void onPreDownload() {
                WRITE_EXTERNAL_STORAGE = MPermission.WRITE_EXTERNAL_STORAGE(MainActivity.this, new MPermission.OnGrantedListener() {
                    @Override
                    public void onGranted(int requestCode, String[] permissions) {
                        if (mApkUpdateChecker != null) {
                            mApkUpdateChecker.downloadApk();
                            mApkUpdateChecker = null;
                        }
                    }
                });
            }
        });

        // Styles the tabs for the home page. getUserInfo then either loads the drawer data or
        // broadcasts a logout when nobody is logged in.
        toHome();
        getUserInfo();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-arms the one-shot logout receiver, then resets the pager and drawer the same way the
        // logout broadcast does.
        registerLogoutReceiver();

        if (vp_content != null) {
            vp_content.setAdapter(new MainAdapter(getSupportFragmentManager()));
            toHome();
            if (mSlideMenu != null) {
                mSlideMenu.setUnLogin();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ACCESS_FINE_LOCATION) {
            // A denied location permission shows a dialog that cannot be dismissed by tapping
            // outside it. The positive button opens the system settings through
            // MPermission.startSeetting, and both buttons close the dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                DialogInterface.OnClickListener dialogOnclicListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                MPermission.startSeetting(MainActivity.this);
                                break;
                        }
                        dialog.cancel();
                    }
                };
                new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle("权限").setMessage(
                        "请求定位权限，用于经纬度计算配送距离").setPositiveButton(
                        "设置", dialogOnclicListener).setNegativeButton(
                        "取消", dialogOnclicListener).setCancelable(false).show();
            }
        } else if (requestCode == WRITE_EXTERNAL_STORAGE) {
            // On grant, starts the download that is waiting, unless the grant listener has already
            // started it; otherwise tells the user the permission is needed.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mApkUpdateChecker != null) {
                    mApkUpdateChecker.downloadApk();
                    mApkUpdateChecker = null;
                }
            } else {
                showToast("下载apk需要磁盘读写权限来存放安装包，请前往系统设置权限");
            }
        }
    }

    private void initMap() {
        // The grant callback is empty. The location client below is created whether or not the
        // permission is granted, and without it fixes carry an error code or an empty address.
        ACCESS_FINE_LOCATION = MPermission.ACCESS_FINE_LOCATION(MainActivity.this, new MPermission.OnGrantedListener() {
            @Override
            public void onGranted(int requestCode, String[] permissions) {

            }
        });
        mLocationClient = new AMapLocationClient(getApplicationContext());
        AMapLocationClientOption option = new AMapLocationClientOption();
        // Requests a fix every 5000 ms while location is running.
        option.setInterval(5000l);
        mLocationClient.setLocationOption(option);
        mLocationListener = new AMapLocationListener() {
            /**
             * 是否已上报用户所在地区
             */
            private boolean updatePosition;

            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                YLog.e("onLocationChanged", amapLocation.getPoiName() + "=====" + amapLocation.getAccuracy());
                // A nonzero error code means the fix failed. The previously stored region names
                // and labels are left unchanged.
                if (amapLocation.getErrorCode() != 0) {
                    return;
                }
                provinceName = amapLocation.getProvince();
                cityName = amapLocation.getCity();
                districtName = amapLocation.getDistrict();
                // The region is reported only for a logged-in user (id > 0) who has no stored city
                // id. For example, for user 7 with getCityId(7) == 0, every 5 s fix posts
                // province, city and district until one post succeeds. If setUserInfo has
                // meanwhile stored a positive city id, the next fix marks the report done without
                // posting.
                if (!updatePosition) {
                    int userId = UserInfo.getUserId();
                    if (userId > 0) {
                        if (UserInfo.getCityId(userId) > 0) {
                            updatePosition = true;
                        } else {
                            Map<String, String> params = new ArrayMap<>(4);
                            params.put("province", provinceName);
                            params.put("city", cityName);
                            params.put("district", districtName);
                            HttpUtil.sendPost(UrlConstant.updatePosition, params, new HTTPCallback<BaseModel>() {
                                @Override
                                protected void onSuccess(BaseModel baseModel) {
                                    updatePosition = true;
                                }
                            });
                        }
                    }
                }
                // Each fix with a non-empty city updates the toolbar label and the cache that
                // onCreate reads on the next start.
                String city = amapLocation.getCity();
                if (!TextUtils.isEmpty(city)) {
                    tv_city.setText(city);
                    UserInfo.setCity(city);
                }
                String address = amapLocation.getAddress();
                // An empty address usually comes with a missing permission, so the drawer shows a
                // hint instead of a blank line.
                if (TextUtils.isEmpty(address)) {
                    mSlideMenu.tv_address.setText("获取位置失败，确认是否缺少定位权限");
                } else {
                    mSlideMenu.tv_address.setText(address);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is attached here and detached in onPause, so no location work runs while
        // the activity is in the background.
        mLocationClient.setLocationListener(mLocationListener);
        mLocationClient.startLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLocationClient.unRegisterLocationListener(mLocationListener);
        mLocationClient.stopLocation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        getUserInfo();
    }

    /**
     * 侧滑菜单内容
     */
    private static class SlideMenu {
        private ImageView iv_profile_picture;
        private View btn_go_login, ll_info, tv_modifyindividual, tv_setting;
        private TextView tv_name, tv_tel, tv_address, tv_member_type, tv_coupon, tv_balance, tv_count, tv_take_away_count;

        private SlideMenu(View slideMenuLayout, View.OnClickListener onClickListener) {
            iv_profile_picture = (ImageView) slideMenuLayout.findViewById(R.id.iv_profile_picture);
            ViewGroup.LayoutParams params = iv_profile_picture.getLayoutParams();
            // Makes the avatar a square of Utils.pixel(141.5f). setUserInfo uses the same value as
            // the minimum size for the Glide request.
            params.height = params.width = Utils.pixel(141.5f);
            iv_profile_picture.setLayoutParams(params);
            iv_profile_picture.requestLayout();

            btn_go_login = Utils.getTextView(slideMenuLayout, R.id.btn_go_login, _28);
            // Views behind a null check are treated as optional. Views used without a check, such
            // as ll_info, ll_msg and ll_coupon, must exist in the layout or construction throws.
            if (btn_go_login != null) {
                btn_go_login.setOnClickListener(onClickListener);
            }

            ll_info = slideMenuLayout.findViewById(R.id.ll_info);
            tv_name = Utils.getTextView(ll_info, R.id.tv_name, _28);
            Utils.getTextView(ll_info, R.id.tv_member_type, _22);
            tv_modifyindividual = ll_info.findViewById(R.id.tv_modifyindividual);
            tv_modifyindividual.setOnClickListener(onClickListener);
            tv_tel = Utils.getTextView(ll_info, R.id.tv_tel, _26);

            tv_address = Utils.getTextView(slideMenuLayout, R.id.tv_address, _20);

            Utils.getTextView(slideMenuLayout, R.id.fuck_caifan, _28);
            tv_coupon = Utils.getTextView(slideMenuLayout, R.id.tv_coupon, _32);

            Utils.getTextView(slideMenuLayout, R.id.fuck_caifan_1, _28);
            tv_balance = Utils.getTextView(slideMenuLayout, R.id.tv_balance, _32);

            slideMenuLayout.findViewById(R.id.ll_balance).setOnClickListener(onClickListener);

            View tv_temp = Utils.getTextView(slideMenuLayout, R.id.tv_recharge, _22);
            if (tv_temp != null) {
                tv_temp.setOnClickListener(onClickListener);
            }

            tv_temp = Utils.getTextView(slideMenuLayout, R.id.tv_contract_price, _28);
            if (tv_temp != null) {
                tv_temp.setOnClickListener(onClickListener);
            }

            tv_temp = Utils.getTextView(slideMenuLayout, R.id.tv_address_records, _28);
            if (tv_temp != null) {
                tv_temp.setOnClickListener(onClickListener);
            }

            View ll_msg = slideMenuLayout.findViewById(R.id.ll_msg);
            ll_msg.setOnClickListener(onClickListener);
            Utils.getTextView(slideMenuLayout, R.id.tv_msg, _28);
            tv_count = Utils.getTextView(slideMenuLayout, R.id.tv_count, _24);

            tv_take_away_count = Utils.getTextView(slideMenuLayout, R.id.tv_take_away_count, _24);
            slideMenuLayout.findViewById(R.id.ll_take_away).setOnClickListener(onClickListener);
            Utils.getTextView(slideMenuLayout, R.id.tv_take_away, _28);

            tv_temp = Utils.getTextView(slideMenuLayout, R.id.tv_ask_help, _28);
            if (tv_temp != null) {
                tv_temp.setOnClickListener(onClickListener);
            }
            tv_temp = Utils.getTextView(slideMenuLayout, R.id.tv_my_service, _28);
            if (tv_temp != null) {
                tv_temp.setOnClickListener(onClickListener);
            }
            tv_setting = Utils.getTextView(slideMenuLayout, R.id.tv_setting, _28);
            if (tv_setting != null) {
                tv_setting.setOnClickListener(onClickListener);
            }
            tv_temp = Utils.getTextView(slideMenuLayout, R.id.tv_distribution, _24);
            if (tv_temp != null) {
                tv_temp.setOnClickListener(onClickListener);
            }
            tv_temp = Utils.getTextView(slideMenuLayout, R.id.tv_privilege, _24);
            if (tv_temp != null) {
                tv_temp.setOnClickListener(onClickListener);
            }

            View ll_coupon = slideMenuLayout.findViewById(R.id.ll_coupon);
            ll_coupon.setOnClickListener(onClickListener);

            // Looks up tv_member_type again in the whole layout and keeps it for setUserInfo.
            tv_member_type = Utils.getTextView(slideMenuLayout, R.id.tv_member_type, _22);
        }

        /**
         * When logged in and ll_info is still hidden, it swaps in ll_info and shows the cached
         * phone number. If ll_info is already visible nothing changes, so values set earlier by
         * setUserInfo stay in place.
         */
        private void changeLoginState() {
            if (UserInfo.logged()) {
                if (ll_info.getVisibility() != View.VISIBLE) {
                    ll_info.setVisibility(View.VISIBLE);
                    btn_go_login.setVisibility(View.GONE);
                    String mobile = UserInfo.getMobile();
                    if (mobile != null) {
                        tv_tel.setText(mobile);
                    }
                }
            } else {
                setUnLogin();
            }
        }

        /**
         * Restores the default avatar, clears name and phone, shows "0" for coupons and balance
         * and hides both badges. The layouts are swapped only when the login button is not already
         * visible.
         */
        private void setUnLogin() {
            GlideAPP.load(R.mipmap.img_head_portrait, iv_profile_picture);
            tv_name.setText("");
            tv_tel.setText("");
            tv_coupon.setText("0");
            tv_balance.setText("0");
            tv_take_away_count.setVisibility(View.GONE);
            tv_count.setVisibility(View.GONE);
            if (btn_go_login.getVisibility() != View.VISIBLE) {
                ll_info.setVisibility(View.GONE);
                btn_go_login.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Built on the first photo and reused afterwards, so its size is fixed by the avatar's
         * size at that moment.
         */
        private RequestOptions options;

        private void setUserInfo(UserInfoResult userInfo) {
            if (userInfo == null) return;

            // Storing the city id here lets the location listener skip its region report on a
            // later fix. The tag carries the whole result to the profile-edit click, and the
            // selected state carries setPayPassword to SettingActivity.
            UserInfo.putCityId(userInfo.userId, userInfo.cityId);
            UserInfo.putName(userInfo.name);
            tv_modifyindividual.setTag(userInfo);
            tv_setting.setSelected(userInfo.setPayPassword);

            if (userInfo.photoUrl != null) {
                if (options == null) {
                    int px = Utils.pixel(141.5f);
                    // Before layout the view's width and height are 0, so the request falls back
                    // to the Utils.pixel(141.5f) minimum.
                    int width = Math.max(iv_profile_picture.getWidth(), px);
                    int height = Math.max(iv_profile_picture.getHeight(), px);
                    options = new RequestOptions().override(width, height).circleCrop().placeholder(R.mipmap.img_head_portrait).
                            error(R.mipmap.img_head_portrait);
                }
                GlideAPP.load(userInfo.photoUrl, options, iv_profile_picture);
            }
            tv_name.setText(userInfo.name == null ? "" : userInfo.name);
            tv_tel.setText(userInfo.mobile == null ? "" : userInfo.mobile);
            tv_coupon.setText(String.valueOf(userInfo.unusedCouponCount));
            tv_balance.setText(String.valueOf(userInfo.balance));

            // Badges appear only for positive counts. For example, totalMessage 3 shows "3", and 0
            // hides the badge.
            if (userInfo.totalMessage > 0) {
                tv_count.setVisibility(View.VISIBLE);
                tv_count.setText(String.valueOf(userInfo.totalMessage));
            } else {
                tv_count.setVisibility(View.GONE);
            }

            if (userInfo.takeAwayOrderCount > 0) {
                tv_take_away_count.setVisibility(View.VISIBLE);
                tv_take_away_count.setText(String.valueOf(userInfo.takeAwayOrderCount));
            } else {
                tv_take_away_count.setVisibility(View.GONE);
            }
            // bizType 2 gets the VIP label, orange text and the member icon; any other value gets
            // the ordinary label, grey text and the ordinary icon. Both drawables are loaded once
            // and cached in the fields below.
            if (userInfo.bizType == 2) {
                tv_member_type.setText("VIP商家");
                if (vip == null) {
                    vip = ContextCompat.getDrawable(tv_member_type.getContext(), R.mipmap.icon_member);
                }
                tv_member_type.setCompoundDrawablesWithIntrinsicBounds(vip, null, null, null);
                tv_member_type.setTextColor(Color.parseColor("#F9841D"));
            } else {
                tv_member_type.setText("普通商家");
                if (normal == null) {
                    normal = ContextCompat.getDrawable(tv_member_type.getContext(), R.mipmap.icon_ordinarymember);
                }
                tv_member_type.setCompoundDrawablesWithIntrinsicBounds(normal, null, null, null);
                tv_member_type.setTextColor(Color.parseColor("#8C8C8C"));
            }
        }

        private Drawable vip, normal;
    }

    /**
     * 获取app用户信息
     */
    private void getUserInfo() {
        if (!UserInfo.logged()) {
            sendBroadcast(new Intent(ACTION_LOGOUT));
            return;
        }
        HttpUtil.cancelCall(getUserInfoCall);
        getUserInfoCall = HttpUtil.sendPost(UrlConstant.getUserInfo, null, new HTTPCallback<BaseModel<UserInfoResult>>() {
            @Override
            protected void onSuccess(BaseModel<UserInfoResult> userInfoResultBaseModel) {
                // Success and failure callbacks check destroyed() first, so a reply that arrives
                // after the activity is gone does not touch its views.
                if (!destroyed() && userInfoResultBaseModel != null) {
                    mSlideMenu.setUserInfo(userInfoResultBaseModel.object);
                    getIntent().putExtra(getString(R.string.app_name), userInfoResultBaseModel.object);
                }
            }

            @Override
            protected void onFailure(int code, @NonNull String message) {
                if (destroyed()) {
                    return;
                }
                if (20003 == code) {
                    sendBroadcast(new Intent(ACTION_LOGOUT));
                } else {
                    showToast(message);
                }
            }

            @Override
            protected void onError(int code, @NonNull String message) {
                YLog.e("getUserInfo", code + ":" + message);
                showToast("网络异常");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_go_login:
                drawer.closeDrawer(Gravity.START);
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.btn_search:
                if (UserInfo.logged()) {
                    startActivity(new Intent(this, SearchOrderActivity.class));
                } else {
                    showToast("账号尚未登录，请先登录");
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.ll_balance:
                drawer.closeDrawer(Gravity.START);
                if (getLoginUI()) {
                    break;
                }
                startActivity(new Intent(this, MyBalanceActivity.class));
                break;
            case R.id.ll_coupon:
                drawer.closeDrawer(Gravity.START);
                if (getLoginUI()) {
                    break;
                }
                startActivity(new Intent(this, CouponActivity.class));
                break;
            case R.id.ll_msg:
                drawer.closeDrawer(Gravity.START);
                if (getLoginUI()) {
                    break;
                }
                startActivity(new Intent(this, MyMessageActivity.class));
                // The unread badge is hidden as soon as the message screen opens; the next
                // setUserInfo sets it again from the server count.
                mSlideMenu.tv_count.setVisibility(View.GONE);
                break;
            case R.id.ll_take_away:
                drawer.closeDrawer(Gravity.START);
                if (getLoginUI()) {
                    break;
                }
                // Request code 12345 is handled in onActivityResult, which refreshes the orders
                // page and passes any returned REQUEST_DATA to the place-order page.
                startActivityForResult(new Intent(this, TakeAwayActivity.class), 12345);
                break;
            case R.id.tv_address_records:
                drawer.closeDrawer(Gravity.START);
                if (getLoginUI()) {
                    break;
                }
                startActivity(new Intent(this, AddressRecordsActivity.class));
                break;
            case R.id.tv_ask_help:
                drawer.closeDrawer(Gravity.START);
                if (getLoginUI()) {
                    break;
                }
                HelpAnFeedbackActivity.startActivity(this);
                break;
            case R.id.tv_contract_price:
                drawer.closeDrawer(Gravity.START);
                if (getLoginUI()) {
                    break;
                }
                startActivity(new Intent(this, AgreementPriceActivity.class));
                break;
            case R.id.tv_convinience_order:
                toQuickOrder();
                break;
            case R.id.tv_distribution:
                drawer.closeDrawer(Gravity.START);
                if (getLoginUI()) {
                    break;
                }
                UserInfoResult userInfo = getIntent().getParcelableExtra(getString(R.string.app_name));
                // Falls back to -1 when user info has not loaded yet or toQuickOrder removed it
                // after code 20003.
                int distributionType = userInfo == null ? -1 : userInfo.distributionType;
                DistributionTeamActivity.startActivity(this, provinceName, cityName, districtName, distributionType);
                break;
            case R.id.tv_home:
                toHome();
                break;
            case R.id.tv_modifyindividual:
                drawer.closeDrawer(Gravity.START);
                if (getLoginUI()) {
                    break;
                }
                // The tag is set by setUserInfo. Before the first successful load it is null, and
                // the profile screen opens with no extras.
                Object tag = v.getTag();
                Intent intent = new Intent(this, PersonalInformationActivity.class);
                if (tag instanceof UserInfoResult) {
                    UserInfoResult info = (UserInfoResult) tag;
                    intent.putExtra("photoUrl", info.photoUrl);
                    intent.putExtra("name", info.name);
                    intent.putExtra("mobile", info.mobile);
                    intent.putExtra("sex", info.sex);
                }
                startActivity(intent);
                break;
            case R.id.tv_my_service:
                drawer.closeDrawer(Gravity.START);
                if (getLoginUI()) {
                    break;
                }
                getLocalManagerPhone();
                break;
            case R.id.tv_order:
                toOrderUI();
                break;
            case R.id.tv_privilege:
                // Unlike the other drawer entries, this one does not close the drawer before its
                // login check.
                if (getLoginUI()) {
                    break;
                }
                PrivilegeActivity.startActivity(MainActivity.this, provinceName, cityName, districtName);
                break;
            case R.id.tv_recharge:
                drawer.closeDrawer(Gravity.START);
                if (getLoginUI()) {
                    break;
                }
                startActivity(new Intent(this, RechargeActivity.class));
                break;
            case R.id.tv_setting:
                drawer.closeDrawer(Gravity.START);
                if (getLoginUI()) {
                    break;
                }
                SettingActivity.startActivity(this, v.isSelected());
                break;
            case R.id.tv_share:
                showShare();
                break;
            case R.id.tv_view_my_code:
                // Uses the same URL as showShare: shareUrl plus the user id, then an imgUrl
                // parameter made of the QR-code URL plus the user id again. It is opened with
                // ACTION_VIEW.
                Uri uri1 = Uri.parse(UrlConstant.shareUrl +
                        UserInfo.getUserId() + "&imgUrl=" +
                        UrlConstant.shareRegisterQRCodeUrl + UserInfo.getUserId());
                startActivity(new Intent(Intent.ACTION_VIEW, uri1));
                break;
            default:
                // An id this switch does not handle has its listener removed, so later taps on
                // that view do nothing.
                v.setOnClickListener(null);
                break;
        }
    }

    /**
     * Builds a share sheet with a fixed title and text and the referral URL. The image is a cached
     * copy of the launcher icon, which getImagePath writes on the first share; if writing fails,
     * the share goes out without an image.
     */
    private void showShare() {
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        String url = UrlConstant.shareUrl + UserInfo.getUserId() + "&imgUrl=" + UrlConstant.shareRegisterQRCodeUrl + UserInfo.getUserId();
        oks.setTitle("推荐应用“小搬配下单端”给你");
        oks.setText("一起使用小搬下单吧");
        oks.setUrl(url);
        // Stops before touching the cache directory or showing UI once the activity is being
        // destroyed.
        if (Utils.isDestroyed(this)) {
            return;
        }
        File imageFile = new File(getCacheDir(), "imageUrl.png");
        if (imageFile.exists() && imageFile.isFile()) {
            oks.setImagePath(imageFile.getAbsolutePath());
        } else {
            String imagePath = getImagePath(imageFile.getAbsolutePath());
            if (imagePath != null && new File(imagePath).isFile()) {
                oks.setImagePath(imagePath);
            }
        }

        // 启动分享GUI
        oks.show(this);
    }

    private String getImagePath(String savePath) {
        // The cast assumes ic_launcher is a bitmap drawable. For PNG the quality value of 100 is
        // ignored, because the format is lossless.
        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(savePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
            // Returning null lets showShare go on without an image instead of failing.
            return null;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return savePath;
    }

    /**
     * Returns true when the caller should stop. In that case it has already shown a toast and
     * opened the login screen.
     */
    private boolean getLoginUI() {
        if (UserInfo.logged()) {
            return false;
        }
        showToast("账号尚未登录，请先登录");
        startActivity(new Intent(this, LoginActivity.class));
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored. Code 45678 rebuilds every page and shows the
        // orders tab. Code 12345 refreshes the orders page and may pass an order template to the
        // quick-order page.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case 45678:
                vp_content.setAdapter(new MainAdapter(getSupportFragmentManager()));
                toOrderUI();
                break;
            case 12345:
                if (ordersFragment != null) {
                    ordersFragment.refreshUI();
                    toOrderUI();
                }
                if (data == null) {
                    break;
                }
                RequestData requestData = (RequestData) data.getSerializableExtra("REQUEST_DATA");
                if (requestData != null) {
                    placeOrderFragment.setRequestData(requestData);
                }
                break;
        }
    }

    private Drawable getDrawableById(@DrawableRes int id) {
        return ContextCompat.getDrawable(this, id);
    }

    /**
     * 切换到我的订单
     */
    private void toOrderUI() {
        // The orders tab passes Color.WHITE in slot 6. As an int that is -1, so setUI removes the
        // navigation icon, and slot 3 locks the drawer closed.
        setUI(new int[]{Color.BLACK, Color.parseColor("#4985FB"), Color.BLACK, DrawerLayout.LOCK_MODE_LOCKED_CLOSED, View.VISIBLE, View.GONE, Color.WHITE},
                "我的订单", new Drawable[]{getDrawableById(R.mipmap.btn_home), getDrawableById(R.mipmap.icon_form_light),
                        getDrawableById(R.mipmap.btn_quick_order)});
        vp_content.setCurrentItem(1);
    }

    /**
     * 切换到首页
     */
    private void toHome() {
        // On the home tab the drawer is unlocked, the search button hidden, the city label shown
        // and btn_side set as the navigation icon.
        setUI(new int[]{Color.parseColor("#4985FB"), Color.BLACK, Color.BLACK, DrawerLayout.LOCK_MODE_UNLOCKED, View.GONE, View.VISIBLE, R.mipmap.btn_side},
                "搬老大", new Drawable[]{getDrawableById(R.mipmap.icon_home_light), getDrawableById(R.mipmap.icon_form),
                        getDrawableById(R.mipmap.btn_quick_order)});
        vp_content.setCurrentItem(0);
    }

    /**
     * 切换到快捷下单UI
     */
    private void toQuickOrder() {
        setUI(new int[]{Color.BLACK, Color.BLACK, Color.parseColor("#4985FB"), DrawerLayout.LOCK_MODE_UNLOCKED, View.GONE, View.GONE, R.mipmap.btn_side},
                "快捷下单", new Drawable[]{getDrawableById(R.mipmap.btn_home), getDrawableById(R.mipmap.icon_form),
                        getDrawableById(R.mipmap.btn_quick_order_light)});
        // Besides switching pages, it refetches user info so the place-order page knows whether
        // user data is available. Code 20003 here removes the stored extra and calls
        // setUserInfo(false) instead of broadcasting a logout.
        vp_content.setCurrentItem(2);

        HttpUtil.cancelCall(getUserInfoCall);
        getUserInfoCall = HttpUtil.sendPost(UrlConstant.getUserInfo, null, new HTTPCallback<BaseModel<UserInfoResult>>() {
            @Override
            protected void onSuccess(BaseModel<UserInfoResult> userInfoResultBaseModel) {
                if (!destroyed() && userInfoResultBaseModel != null) {
                    getIntent().putExtra(getString(R.string.app_name), userInfoResultBaseModel.object);
                    if (placeOrderFragment != null) {
                        placeOrderFragment.setUserInfo(true);
                    }
                }
            }

            @Override
            protected void onFailure(int code, @NonNull String message) {
                if (destroyed()) {
                    return;
                }
                if (20003 == code) {
                    getIntent().removeExtra(getString(R.string.app_name));
                    if (placeOrderFragment != null) {
                        placeOrderFragment.setUserInfo(false);
                    }
                } else {
                    showToast(message);
                }
            }

            @Override
            protected void onError(int code, @NonNull String message) {
                YLog.e("getUserInfo", code + ":" + message);
                showToast("网络异常");
            }
        });
    }

    /**
     * The int array mixes value kinds by position: 0–2 are the text colours for home, orders and
     * quick order, 3 is a DrawerLayout lock mode, 4 and 5 are the visibilities of the search
     * button and city label, and 6 is the navigation icon's resource id. The drawable array gives
     * the top icons of the three tabs in the same order.
     */
    private void setUI(int[] colors, String title, Drawable[] drawableResources) {
        tv_home.setTextColor(colors[0]);
        tv_order.setTextColor(colors[1]);
        tv_convinience_order.setTextColor(colors[2]);
        tv_home.setCompoundDrawablesWithIntrinsicBounds(null, drawableResources[0], null, null);
        tv_order.setCompoundDrawablesWithIntrinsicBounds(null, drawableResources[1], null, null);
        tv_convinience_order.setCompoundDrawablesWithIntrinsicBounds(null, drawableResources[2], null, null);

        drawer.setDrawerLockMode(colors[3]);

        btn_search.setVisibility(colors[4]);

        tv_city.setVisibility(colors[5]);

        // Only a positive value counts as a resource id. A value that is zero or negative, such as
        // Color.WHITE (-1), clears the icon.
        if (colors[6] > 0) {
            mToolbar.setNavigationIcon(colors[6]);
        } else {
            mToolbar.setNavigationIcon(null);
        }

        tv_title.setText(title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        // Saves the pager page so it can be restored below.
        outState.putInt("CurrentItem", vp_content.getCurrentItem());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Falls back to page 0 when no page was saved.
        vp_content.setCurrentItem(savedInstanceState.getInt("CurrentItem", 0));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open drawer. Otherwise it sends the user to the home screen instead of
        // finishing, so this activity and its pages stay alive.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            } else {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Releases everything that outlives a view: the logout receiver, the location client, both
        // pending HTTP calls and the drawer listener.
        unregisterLogoutReceiver();
        mLocationClient.onDestroy();
        HttpUtil.destoryCall(getUserInfoCall);
        HttpUtil.destoryCall(getLocalManagerPhoneCall);
        drawer.removeDrawerListener(mDrawerListener);
        super.onDestroy();
    }

    /**
     * Supplies the three pages. getItem builds new fragments and records the orders and
     * place-order pages. instantiateItem also records fragments the FragmentManager hands back
     * from saved state, since those skip getItem.
     */
    private class MainAdapter extends FragmentStatePagerAdapter {

        private MainAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new HomePageFragment();
                case 1:
                    // Fragments that the FragmentManager restores from saved state do not pass
                    // through here; instantiateItem assigns those. Each new MainAdapter replaces
                    // both references.
                    ordersFragment = new MyOrdersFragment();
                    return ordersFragment;
                case 2:
                    placeOrderFragment = new PlaceOrderFragment();
                    return placeOrderFragment;
            }
            // Not reached while getCount returns 3.
            return new Fragment();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (item instanceof MyOrdersFragment) ordersFragment = (MyOrdersFragment) item;
            if (item instanceof PlaceOrderFragment) placeOrderFragment = (PlaceOrderFragment) item;
            return item;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * Sends the current region names, which are null before the first fix, and asks for a phone
     * number. A non-null number opens the dialer prefilled through a tel: URI, and ACTION_DIAL
     * does not place the call by itself. A null number shows a toast instead.
     */
    private void getLocalManagerPhone() {
        Map<String, String> params = new ArrayMap<>(4);
        params.put("provinceName", provinceName);
        params.put("cityName", cityName);
        params.put("districtName", districtName);
        HttpUtil.cancelCall(getLocalManagerPhoneCall);
        getLocalManagerPhoneCall = HttpUtil.sendGet(UrlConstant.getLocalManagerPhone, params, new HTTPCallback<BaseModel<String>>() {
            @Override
            protected void onError(int code, @NonNull String msg) {
                YLog.e("getLocalManagerPhone", code + ":" + msg);
                if (destroyed()) {
                    return;
                }
                showToast("网络异常");
            }

            @Override
            protected void onFailure(int code, @NonNull String msg) {
                if (destroyed()) {
                    return;
                }
                showToast(msg);
            }

            @Override
            protected void onSuccess(BaseModel<String> stringBaseModel) {
                if (destroyed()) {
                    return;
                }
                if (stringBaseModel.object == null) {
                    showToast("获取不到客服电话");
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + stringBaseModel.object));
                startActivity(intent);
            }
        });
    }
}

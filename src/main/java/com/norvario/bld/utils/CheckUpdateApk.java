/*
 * Asks the server for the latest app version and offers an update dialog when that version is
 * newer than the installed one. checkUpdateApk starts an asynchronous GET. On success it passes
 * the result to showUpdateDialog, which compares integer version codes and shows the dialog on the
 * current activity. The positive button leads to downloadApk, or to a caller-supplied listener.
 * The version stored in appVersion is the state shared between the dialog and downloadApk. The
 * isCheck flag decides whether the non-update outcomes show toasts.
 */
package com.norvario.bld.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.widget.Toast;

import com.norvario.bld.R;
import com.norvario.bld.YHAPP;
import com.norvario.bld.http.HTTPCallback;
import com.norvario.bld.http.HttpUtil;
import com.norvario.bld.model.UrlConstant;
import com.norvario.bld.model.UserInfo;
import com.norvario.bld.model.bean.AppVersion;
import com.norvario.bld.model.bean.BaseModel;
import com.norvario.bld.oss.DownloadApkService;

import java.io.File;
import java.util.Map;

public class CheckUpdateApk {
    /**
     * Set only once showUpdateDialog finds a newer version; downloadApk does nothing while it is
     * null and clears it after starting a download.
     */
    private AppVersion appVersion;
    public CheckUpdateApk() {
    }

    /**
     * Sends appId and appPlatform 1, then returns this right away, before any response arrives.
     * With isCheck false, every outcome other than a newer version stays silent; with isCheck
     * true, each failure or up-to-date result shows a toast.
     */
    public CheckUpdateApk checkUpdateApk(final boolean isCheck, final OnPreDownloadListener preDownloadListener) {
        Map<String, String> map = new ArrayMap<>(3);
        map.put("appId", String.valueOf(UserInfo.getAppId()));
        map.put("appPlatform", String.valueOf(1));

        HttpUtil.sendGet(UrlConstant.getAppVersion, map, new HTTPCallback<BaseModel<AppVersion>>() {
            @Override
            protected void onSuccess(BaseModel<AppVersion> model) {
                if (model == null) {
                    if (isCheck) {
                        Toast.makeText(YHAPP.getApp(), "获取apk最新版本失败", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                showUpdateDialog(model.object, isCheck, preDownloadListener);
            }

            @Override
            protected void onFailure(int code, @NonNull String message) {
                if (isCheck) {
                    Toast.makeText(YHAPP.getApp(), message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onError(int code, @NonNull String message) {
                if (isCheck) {
                    Toast.makeText(YHAPP.getApp(), "网络错误", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return this;
    }

    /**
     * Returns null whenever no dialog is shown. The server version must parse as an integer
     * greater than the installed versionCode, e.g. installed 12 with server "13" shows the dialog,
     * while "12" or "11" does not.
     */
    private AlertDialog showUpdateDialog(final AppVersion appVersion, final boolean isCheck, final OnPreDownloadListener preDownloadListener) {
        if (appVersion == null) {
            if (isCheck) {
                Toast.makeText(YHAPP.getApp(), "无最新版本信息", Toast.LENGTH_SHORT).show();
            }
            return null;
        }

        PackageInfo packageInfo = getPackageInfo(YHAPP.getApp());
        if (packageInfo == null) {
            if (isCheck) {
                Toast.makeText(YHAPP.getApp(), "获取app版本号失败", Toast.LENGTH_SHORT).show();
            }
            return null;
        }

        int apkVersion;
        try{
            apkVersion = Integer.parseInt(appVersion.version);
        }catch (NullPointerException | NumberFormatException e){
            if (isCheck) {
                Toast.makeText(YHAPP.getApp(), "无法解析版本号", Toast.LENGTH_SHORT).show();
            }
            return null;
        }

        if (packageInfo.versionCode >= apkVersion) {
            if (isCheck) {
                Toast.makeText(YHAPP.getApp(), "当前版本已是最新", Toast.LENGTH_SHORT).show();
            }
            return null;
        }

        this.appVersion = appVersion;

        // One listener serves both buttons. The positive button downloads directly or, when a
        // listener was given, hands control to that listener instead. The negative button exits
        // the app when forced is 1; that dialog also cannot be cancelled, so the user must either
        // update or leave.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (preDownloadListener == null){
                        downloadApk();
                    }else {
                        preDownloadListener.onPreDownload();
                    }
                }else if(appVersion.forced == 1){
                    YHAPP.getApp().exit();
                }
            }
        };

        // An AlertDialog needs a live activity as its context, so a destroyed current activity
        // ends the check without a dialog.
        Activity activity = YHAPP.getApp().getCurrentActivity();
        if(Utils.isDestroyed(activity)){
            return null;
        }

        return new AlertDialog.Builder(activity)
                .setTitle("发现新版本：" + appVersion.name)
                .setMessage(appVersion.versionLog)
                .setIcon(R.drawable.push)
                .setCancelable(appVersion.forced != 1)
                .setPositiveButton("马上更新", onClickListener)
                .setNegativeButton("下次再说", onClickListener)
                .show();
    }

    /**
     * Reuses a matching APK already in the public Downloads folder; otherwise it asks
     * DownloadApkService to fetch the APK under a file name that includes the version.
     */
    public void downloadApk() {
        if(appVersion == null){
            return;
        }

        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            Toast.makeText(YHAPP.getApp(),"sdcard空间不足",Toast.LENGTH_SHORT).show();
            return;
        }

        int apkVersion;
        try {
            apkVersion = Integer.parseInt(appVersion.version);
        }catch (NullPointerException | NumberFormatException e){
            Toast.makeText(YHAPP.getApp(),"版本号错误："+appVersion.version,Toast.LENGTH_SHORT).show();
            return;
        }

        // Version 13 gives yh_sender_v13.apk, so a file saved for another version has a different
        // name.
        File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "yh_sender_v"+apkVersion+".apk");

        if(apkFile.exists() && apkFile.isFile()){
            PackageInfo info = YHAPP.getApp().getPackageManager().
                    getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
            // An existing file is installed only if it is an archive of this same package with
            // exactly the expected versionCode. Install starts through an ACTION_VIEW intent with
            // the APK MIME type, and if starting it fails, the file is deleted.
            if(info != null && info.packageName != null && info.packageName.equals(YHAPP.getApp().getPackageName())){
                if (info.versionCode == apkVersion) {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                    try {
                        YHAPP.getApp().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(YHAPP.getApp(), "安装失败." + apkFile.delete(), Toast.LENGTH_SHORT).show();
                        try {
                            apkFile.delete();
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                    return;
                }
            }
            // A file that does not match is deleted, and control falls through to a fresh
            // download.
            try {
                apkFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            // No file exists yet, so the Downloads directory is created if needed before the
            // service writes into it.
            File apkDir = apkFile.getParentFile();
            if(!apkDir.exists()){
                try{
                    if(!apkDir.mkdirs()){
                        Toast.makeText(YHAPP.getApp(),"无法创建文件夹，请检查权限配置",Toast.LENGTH_SHORT).show();
                        return;
                    }
                }catch (Exception e){
                    Toast.makeText(YHAPP.getApp(),"没有文件读写权限",Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        if (appVersion.downloadUrl != null) {
            Intent intent = new Intent(YHAPP.getApp(), DownloadApkService.class);
            intent.putExtra("downloadUrl",appVersion.downloadUrl);
            intent.putExtra("name",apkFile.getName());
            YHAPP.getApp().startService(intent);
            Toast.makeText(YHAPP.getApp(), "开始下载安装包", Toast.LENGTH_SHORT).show();
            // Clearing the version turns later calls into no-ops until a new check shows the
            // dialog again, so a second tap does not start a second download.
            appVersion = null;
        } else {
            Toast.makeText(YHAPP.getApp(), "下载路径不存在." + apkFile.delete(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null instead of throwing when the package lookup fails.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Lets the caller run its own step in place of the built-in download on the positive button;
     * the caller can later call downloadApk on the same instance.
     */
    public interface OnPreDownloadListener{
        void onPreDownload();
    }
}

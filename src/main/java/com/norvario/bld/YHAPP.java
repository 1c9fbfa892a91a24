/*
 * Application subclass that keeps a static reference to itself and a list of live activities, and
 * starts crash reporting, analytics and MobSDK off the main thread. Lifecycle callbacks registered
 * in onCreate add each activity when it is created and remove it when it is destroyed, so the list
 * stays in creation order. getCurrentActivity, logout and exit all read that list. Crash-report
 * setup is posted back to the main looper, while the analytics and MobSDK calls run on the worker
 * thread, so their order relative to crash-report setup is not fixed.
 */
package com.norvario.bld;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.norvario.bld.activity.common.LoginActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class YHAPP extends Application {

    /**
     * Assigned in onCreate, so getApp() returns null until the application has been created.
     */
    private static YHAPP mAPP;

    @Override
    public void onCreate() {
        super.onCreate();
        mAPP = this;
        initBuglyAndUM();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activityList.remove(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activityList.add(activity);
            }
        });
    }

    /**
     * Initialised at construction, before onCreate registers the callbacks that fill it.
     */
    private final List<Activity> activityList = new ArrayList<>();

    public static YHAPP getApp() {
        return mAPP;
    }

    /**
     * Returns the most recently created activity that is not yet destroyed, which need not be the
     * visible one. For example, after A and B are created and B is destroyed, it returns A. It
     * returns null when the list is empty.
     */
    public Activity getCurrentActivity() {
        if (activityList.size() > 0) {
            return activityList.get(activityList.size() - 1);
        }
        return null;
    }

    public void logout() {
        // Finishes every tracked activity except LoginActivity instances, so a login screen that
        // is already open stays.
        for (Activity activity : activityList) {
            if (activity instanceof LoginActivity) {
                continue;
            }
            activity.finish();
        }
    }

    public void exit() {
        for (Activity activity : activityList) {
            activity.finish();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    private void initBuglyAndUM() {
        // Both values are read on the calling thread and captured as finals for the worker thread
        // below.
        final String packageName = getPackageName();
        final int myPid = android.os.Process.myPid();
        new Thread() {
            @Override
            public void run() {
                String processName = getProcessName(myPid);
                // crash reports are uploaded only from the main process
                final boolean loadProcess = (processName == null || processName.equals(packageName));
                // Crash-report setup runs later on the main thread, while the rest of run()
                // continues on the worker thread without waiting for it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(mAPP);
                        strategy.setUploadProcess(loadProcess);
                        strategy.setAppChannel("全渠道");
                        strategy.setAppVersion("2.3");
                        strategy.setAppPackageName("com.ytky168.yh_test");
                        CrashReport.initCrashReport(mAPP, "YOUR_BUGLY_APP_ID", true, strategy);
                    }
                });

                MobclickAgent.startWithConfigure(
                        new MobclickAgent.UMAnalyticsConfig(mAPP, "YOUR_UMENG_APP_KEY", "全渠道", MobclickAgent.EScenarioType.E_UM_NORMAL));
                MobclickAgent.enableEncrypt(true);

                MobSDK.init(mAPP);
            }
        }.start();
    }

    /**
     * cmdline is NUL-padded, and trim() strips those characters, so "com.norvario.bld\0" becomes
     * "com.norvario.bld". Returns null on any read failure.
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            // Only the first line of cmdline is read; a null or empty line is returned as-is
            // without trimming.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }
}

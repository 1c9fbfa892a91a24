package com.norvario.bld;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.norvario.bld.activity.MainActivity;

import com.norvario.bld.http.OkHttp;
import com.norvario.bld.model.UserInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the stand-in server (one per test JVM), the demo login, and waiting for the app's replies. */
public final class Harness {
    public static final String DEMO_MOBILE = "13800138000";
    public static final String DEMO_PASSWORD = "123456";

    private static StubServer server;

    private Harness() {
    }

    /** Starts the stand-in once and points the app's UrlConstant at it (before that class loads). */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("bld.server", server.base());
        }
        return server;
    }

    /** The stand-in with its state put back to the data file's: call first in each test's setup. */
    public static StubServer fresh() {
        try {
            server().reset();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return server;
    }

    /** Logs the demo user in as commonLogin would: a token from the stand-in, stored through UserInfo. */
    public static void loginDemo() {
        String token = server().issueToken(1);
        UserInfo.login(1, token, 1, 101, DEMO_MOBILE);
    }

    /** Starts the app as the launcher does, with the location permission granted, and waits for its first replies. */
    public static MainActivity startMain() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        settle();
        return main;
    }

    /** Runs main-looper work and waits for the app's HTTP calls until none is left. */
    public static void settle() {
        Dispatcher dispatcher = OkHttp.httpClient().dispatcher();
        int quiet = 0;
        for (int i = 0; i < 1000 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0) {
                quiet++;
            } else {
                quiet = 0;
                pause();
            }
        }
    }

    /** Settles until the condition holds (at most about ten seconds). */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            settle();
            pause();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    /** A finger drag of dy pixels (down when positive), slow enough not to fling; then settles. */
    public static void drag(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = 100, y = dy > 0 ? 100 : 700;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y + dy, 0));
        settle();
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

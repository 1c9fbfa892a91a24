/*
 * Boots the app under Robolectric as a one-shot program with no assertions, so the run fails only
 * on an exception. It can first sign in through the login screen. It then builds whichever
 * activity the package manager reports as the launcher and drives Harness and the main looper for
 * about three seconds. Finally it dumps the screen twice over: print walks the decor view for ids
 * and texts, and the same view tree is drawn into a bitmap saved as a PNG.
 */
package com.norvario.bld;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norvario.bld.activity.common.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs the app in its host, as a program: `mvn -q test -Dtest=Launcher [-Ddemo.login=mobile:password]`.
 * Starts the stand-in server, lets Robolectric create the manifest's Application and launcher activity,
 * waits for the first replies, prints each visible text and view id, and writes target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server at " + Harness.server().base());
        Context app = RuntimeEnvironment.getApplication();
        // Expected as user:password and split at the first colon, so "u:p:q" gives user "u" and
        // password "p:q"; a value with no colon makes substring(0, -1) throw.
        String login = System.getProperty("demo.login");
        if (login != null) {
            Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.et_user)).setText(login.substring(0, login.indexOf(':')));
            ((EditText) activity.findViewById(R.id.et_psw)).setText(login.substring(login.indexOf(':') + 1));
            activity.findViewById(R.id.btn_login).performClick();
            Harness.settle();
        }
        // The manifest must declare a launcher activity, otherwise this intent is null and
        // getComponent throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // the location fix, the first replies and the carousel's pictures (loaded off the main thread)
        for (int i = 0; i < 30; i++) {
            // Thirty rounds, each of settle, 100 ms of main-looper time and 100 ms of real sleep,
            // add up to about three seconds on both clocks; the sleep gives work on other threads
            // real time to finish.
            Harness.settle();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        Harness.settle();
        View root = activity.getWindow().getDecorView();
        print(root);
        // Uses the decor view's laid-out size: 360x640 dp at xhdpi (density 2) is 720x1280 pixels.
        // A zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // Returns before recursing, so a hidden or fully clipped view suppresses its whole
        // subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Only ids whose top byte is 0x7f, the app's own resource package, are printed; framework
        // ids such as android.R.id.content (0x01...) have no entry name worth showing here.
        if (view.getId() != View.NO_ID && (view.getId() >>> 24) == 0x7f) {
            System.out.println("id: " + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}

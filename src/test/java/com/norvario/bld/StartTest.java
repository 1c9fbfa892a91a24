/*
 * Boots the app as the launcher would and checks the home screen. The app object must be YHAPP,
 * and the manifest's launch intent must resolve to MainActivity. The test builds MainActivity from
 * that intent and settles it, then reads the home title and the carousel's page count.
 */
package com.norvario.bld;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.norvario.bld.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Harness.fresh();
    }

    @Test
    public void appStartsFromTheManifestOnTheHomeTabWithTheServersAdverts() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof YHAPP);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Setup alone does not wait for the screen's pending work, so settling here lets the
        // carousel be filled before it is counted.
        Harness.settle();

        assertEquals("搬老大", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
        ViewPager carousel = main.findViewById(R.id.vp_carousel_figure);
        // The expected count is read from the server's own adverts array rather than fixed, so
        // adding or removing adverts keeps this passing.
        assertEquals(Harness.server().data.getAsJsonArray("adverts").size(), carousel.getAdapter().getCount());
    }
}

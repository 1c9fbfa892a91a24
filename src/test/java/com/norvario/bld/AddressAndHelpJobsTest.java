package com.norvario.bld;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvario.bld.activity.common.ChooseCityActivity;
import com.norvario.bld.activity.common.ChooseDistrictActivity;
import com.norvario.bld.activity.my.agreement_price.ApplyAgreetPriceActivity;
import com.norvario.bld.widget.SideBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J46–J54: address book, agreement price (with the city/district choice), help and feedback. */
@RunWith(RobolectricTestRunner.class)
public class AddressAndHelpJobsTest {

    @Before
    public void setUp() {
        Harness.fresh();
        Harness.loginDemo();
    }

    /** Rule of J51: hot cities first under their own header, then one header per letter; the SideBar jumps; the box filters. */
    @Test
    public void cityListIsGroupedByLetterWithHotCitiesFirst() {
        Activity apply = Robolectric.buildActivity(ApplyAgreetPriceActivity.class).setup().get();
        apply.findViewById(R.id.tv_city).performClick();
        Activity city = next(apply, ChooseCityActivity.class);
        Harness.settle();

        ListView list = city.findViewById(R.id.country_lvcountry);
        assertEquals(View.GONE, city.findViewById(R.id.progress_bar).getVisibility());
        assertEquals("热门城市:深圳市 广州市 北京市 上海市 B:北京市 D:东莞市 G:广州市 S:上海市 深圳市", rows(list));

        SideBar bar = city.findViewById(R.id.sidrbar);
        touch(bar, "B");
        assertEquals("B", ((TextView) city.findViewById(R.id.dialog)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, list.getFirstVisiblePosition());

        ((EditText) city.findViewById(R.id.filter_edit)).setText("东");
        assertEquals("D:东莞市", rows(list));
    }

    /** Row texts, with a section header written before the first row of its section. */
    private static String rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView catalog = row.findViewById(R.id.catalog);
            String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
            out.add(catalog.getVisibility() == View.VISIBLE ? catalog.getText() + ":" + title : title);
        }
        return String.join(" ", out);
    }

    /** A finger put down on the letter of the SideBar. */
    private static void touch(SideBar bar, String letter) {
        int index = java.util.Arrays.asList(SideBar.LETTERS).indexOf(letter);
        float y = (index + 0.5f) * bar.getHeight() / SideBar.LETTERS.length;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0);
        bar.dispatchTouchEvent(down);
        down.recycle();
    }

    /** Starts the activity the caller has just asked for, as the system would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity caller, Class<T> type) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return (T) Robolectric.buildActivity(type, intent).setup().get();
    }
}

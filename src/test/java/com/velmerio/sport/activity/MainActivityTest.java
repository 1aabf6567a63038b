/*
 * Tests the main activity's tabs and back key. The first test taps the tabs from 3 down to 0. For
 * each tab it waits until the fragment's data views are filled, then checks the fragment class,
 * the tab selection and the last analytics event logged under the MobclickAgent tag. The second
 * test shows that back first closes the board's image preview, then needs two more presses to
 * finish the activity, with a toast between them.
 */
package com.velmerio.sport.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.velmerio.sport.AppTest;
import com.velmerio.sport.R;
import com.velmerio.sport.fragment.BBSFragment;
import com.velmerio.sport.fragment.CourseFragment_;
import com.velmerio.sport.fragment.ProfileFragment_;
import com.velmerio.sport.fragment.TutorialFragment_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class MainActivityTest extends AppTest {
    private MainActivity_ open() {
        return Robolectric.buildActivity(MainActivity_.class).setup().get();
    }

    @Test
    public void opensOnTheBoardAndEachTabShowsItsFragment() throws Exception {
        MainActivity_ activity = open();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment) instanceof BBSFragment);
        assertTrue(activity.findViewById(R.id.tabBtn_0).isSelected());

        // The four arrays are parallel: index i pairs a tab with its fragment class, its logged
        // event name and the views that its replies fill.
        int[] tabs = {R.id.tabBtn_3, R.id.tabBtn_2, R.id.tabBtn_1, R.id.tabBtn_0};
        Class<?>[] fragments = {ProfileFragment_.class, CourseFragment_.class, TutorialFragment_.class, BBSFragment.class};
        String[] events = {"d_wode", "c_kebiao", "b_jiaocheng", "a_shequ"};
        // Each tab's replies are let in before the next tab: a reply to a fragment that is no
        // longer shown finds its views gone.
        int[][] loaded = {{R.id.nameView}, {R.id.listView}, {R.id.gridView, R.id.listView}, {R.id.mListView}};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            for (int id : loaded[i]) {
                // A TextView counts as loaded once it has text, and a list or grid once it has a
                // row. A missing view fails instanceof and then hits the null check, so waitFor
                // keeps polling until the fragment's view exists.
                waitFor(() -> activity.findViewById(id) instanceof TextView
                        ? ((TextView) activity.findViewById(id)).length() > 0
                        : activity.findViewById(id) != null && ((AbsListView) activity.findViewById(id)).getCount() > 0);
            }
            assertEquals(fragments[i], activity.getFragmentManager().findFragmentById(R.id.fragment).getClass());
            assertTrue(activity.findViewById(tabs[i]).isSelected());
            List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("MobclickAgent");
            // Only the latest entry is compared, so each tap must log exactly its own event last.
            assertEquals(events[i], logged.get(logged.size() - 1).msg);
        }
        // The loop ends on tab 0, so tab 3 must have been deselected: only one tab stays selected.
        assertFalse(activity.findViewById(R.id.tabBtn_3).isSelected());
    }

    @Test
    public void backClosesTheBoardsImageThenExitsOnTheSecondPress() throws Exception {
        MainActivity_ activity = open();
        ListView list = activity.findViewById(R.id.mListView);
        // The board starts with the two messages in the test data.
        waitFor(() -> list.getChildCount() == 2);
        BBSFragment board = (BBSFragment) activity.getFragmentManager().findFragmentById(R.id.fragment);
        list.getChildAt(1).findViewById(R.id.image).performClick();
        assertNotNull(board.layout);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back only closes the preview: it is consumed, no toast appears and the
        // activity keeps running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertNull(board.layout);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());

        // The next press only warns with a toast, and the press after it finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}

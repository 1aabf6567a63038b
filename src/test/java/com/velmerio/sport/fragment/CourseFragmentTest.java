/*
 * Tests the course tab and its date label. The first test opens the tab, checks that today's date
 * and courses show, and steps one day forward and two back. Each step waits for the course list
 * that matches the day being tracked. It then books from the first row through OrderWebActivity,
 * whose WebViewClient loads course pages in place and finishes on the site's root. The second test
 * sets the fragment's timestamp across seven days and reads the label from getdate.
 */
package com.velmerio.sport.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.velmerio.sport.AppTest;
import com.velmerio.sport.R;
import com.velmerio.sport.activity.MainActivity_;
import com.velmerio.sport.activity.OrderWebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

public class CourseFragmentTest extends AppTest {
    /** The test data's course names by Calendar.DAY_OF_WEEK; Sunday's first course starts earliest. */
    private static final String[] COURSES = {"", "日课", "一课", "二课", "三课", "四课", "五课", "六课"};

    private static String firstCourse(ListView list) {
        return ((CourseFragment.Course) list.getAdapter().getItem(0)).CourseName;
    }

    @Test
    public void showsTodayStepsDaysAndBooksOnline() throws Exception {
        MainActivity_ main = openMain();
        main.findViewById(R.id.tabBtn_2).performClick();
        settle();
        ListView list = main.findViewById(R.id.listView);
        waitFor(() -> list.getCount() > 0);
        Calendar day = Calendar.getInstance();
        // Calendar.MONTH starts at 0, so December is 11 + 1 = 12 in the label.
        String date = (day.get(Calendar.MONTH) + 1) + "月" + day.get(Calendar.DAY_OF_MONTH) + "日";
        assertTrue(((TextView) main.findViewById(R.id.dateView)).getText().toString().endsWith(date));
        assertEquals(COURSES[day.get(Calendar.DAY_OF_WEEK)], firstCourse(list));

        // One day at a time: the replies to quick taps may come back in another order.
        int[] steps = {R.id.nextView, R.id.previousView, R.id.previousView};
        for (int step : steps) {
            main.findViewById(step).performClick();
            // day follows each tap, +1 for next and -1 for previous, so the last wait expects
            // yesterday's courses.
            day.add(Calendar.DAY_OF_MONTH, step == R.id.nextView ? 1 : -1);
            waitFor(() -> list.getCount() > 0 && firstCourse(list).equals(COURSES[day.get(Calendar.DAY_OF_WEEK)]));
        }

        list.getChildAt(0).findViewById(R.id.orderBtn).performClick();
        Intent order = shadowOf(main).getNextStartedActivity();
        OrderWebActivity booking = Robolectric.buildActivity(OrderWebActivity.class, order).setup().get();
        // The booking WebView is the first child of the activity's content view.
        WebView page = (WebView) ((ViewGroup) booking.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.fitness-app.example/Course/BookCourseOnLine", shadowOf(page).getLastLoadedUrl());
        // A course page link loads in the same WebView.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.fitness-app.example/Course/Pay");
        assertEquals("https://www.fitness-app.example/Course/Pay", shadowOf(page).getLastLoadedUrl());
        // The site's root finishes the booking screen.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.fitness-app.example/");
        assertTrue(booking.isFinishing());
    }

    @Test
    public void datesReadAsWeekdayMonthAndDayAcrossAWeek() {
        CourseFragment course = new CourseFragment_();
        Calendar monday = Calendar.getInstance();
        // A Monday at noon whose week crosses a year end. Adding whole 24-hour steps to noon keeps
        // each result inside its own calendar day even if the clock shifts an hour.
        monday.set(2026, Calendar.DECEMBER, 28, 12, 0);
        String[] expected = {"周一 12月28日", "周二 12月29日", "周三 12月30日", "周四 12月31日", "周五 1月1日", "周六 1月2日", "周日 1月3日"};
        for (int i = 0; i < expected.length; i++) {
            // 24L makes the product long, so the millisecond count cannot overflow int.
            course.timestamp = monday.getTimeInMillis() + i * 24L * 60 * 60 * 1000;
            assertEquals(expected[i], course.getdate());
        }
    }
}

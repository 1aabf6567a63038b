package com.velmerio.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmerio.sport.util.BaseHttpClient;
import com.velmerio.sport.util.Util;
import com.velmerio.sport.view.FlowLayout;
import com.velmerio.sport.view.OnMoreScrollListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RulesTest extends AppTest {
    @Test
    public void theWireHandsEachAnswerToItsCallback() throws Exception {
        List<Object> answers = new ArrayList<>();
        // Records whichever overload receives ReturnData, so the order of entries matches the
        // order of successful replies.
        BaseHttpClient.CustomJsonResponseHander collect = new BaseHttpClient.CustomJsonResponseHander() {
            @Override
            public void onReturnSuccess(JSONObject returnData) {
                answers.add(returnData);
            }

            @Override
            public void onReturnSuccess(JSONArray returnData) {
                answers.add(returnData);
            }
        };
        BaseHttpClient.post("Home/Index", new JSONObject().put("GYMId", "1"), collect);
        waitFor(() -> answers.size() == 1);
        // Home/Index's ReturnData is an object, so the object overload receives it.
        assertEquals(2, ((JSONObject) answers.get(0)).getJSONArray("Details").length());
        BaseHttpClient.post("Course/GetCourseList", new JSONObject().put("GYMId", "1")
                .put("Year", 2026).put("Month", 12).put("day", 13), collect);
        waitFor(() -> answers.size() == 2);
        assertEquals(2, ((JSONArray) answers.get(1)).length());

        // Gym 9 is unknown, so the non-zero Code's Message is toasted and no callback records
        // anything.
        BaseHttpClient.post("Home/Index", new JSONObject().put("GYMId", "9"), collect);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("健身房不存在", ShadowToast.getTextOfLatestToast());
        // Port 1 is not expected to be listening; getServer reads the property per call, so this
        // request fails to connect. The next test's signIn sets the property again.
        System.setProperty("sport.server", "http://127.0.0.1:1/");
        BaseHttpClient.post("Home/Index", new JSONObject().put("GYMId", "1"), collect);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("网络错误，请稍后再试", ShadowToast.getTextOfLatestToast());
        // Neither failure reached onReturnSuccess.
        assertEquals(2, answers.size());
    }

    @Test
    public void lastTimeSaysHowLongAgo() {
        // Each case is offset by 10 extra seconds, so it stays inside its band even if a second
        // passes.
        long now = System.currentTimeMillis() / 1000;
        assertEquals("刚刚", Util.lastTime("" + (now - 10)));
        // 310 seconds ago gives 310 / 60, which is 5 minutes.
        assertEquals("5分钟前", Util.lastTime("" + (now - 5 * 60 - 10)));
        assertEquals("3小时前", Util.lastTime("" + (now - 3 * 3600 - 10)));
        assertEquals("2天前", Util.lastTime("" + (now - 2 * 86400 - 10)));
        // 40 days is past the 30-day limit, so the date is returned instead.
        long old = now - 40 * 86400;
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(old * 1000)), Util.lastTime("" + old));
        // An empty string fails to parse and is returned unchanged.
        assertEquals("", Util.lastTime(""));
    }

    @Test
    public void flowLayoutWrapsAtItsWidth() {
        Context context = MyApp.getContext();
        FlowLayout flow = new FlowLayout(context, null);
        for (int i = 0; i < 3; i++) {
            TextView tag = new TextView(context);
            flow.addView(tag, new ViewGroup.LayoutParams(40, 10));
        }
        int gap = (int) (4 * context.getResources().getDisplayMetrics().density);
        // Two tags fit in the 100px row, since 40 + gap + 40 stays within it; the third would end
        // at 120 + 2·gap, so it wraps.
        flow.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        flow.layout(0, 0, 100, flow.getMeasuredHeight());
        assertEquals(10 + gap + 10, flow.getMeasuredHeight());
        assertEquals(40 + gap, flow.getChildAt(1).getLeft());
        assertEquals(0, flow.getChildAt(1).getTop());
        assertEquals(0, flow.getChildAt(2).getLeft());
        assertEquals(10 + gap, flow.getChildAt(2).getTop());
    }

    @Test
    public void moreIsAskedForOnlyAtRestOnTheLastRow() {
        int[] asked = {0};
        OnMoreScrollListener listener = new OnMoreScrollListener() {
            @Override
            public void onLastItemPosition() {
                asked[0]++;
            }
        };
        ListView list = new ListView(MyApp.getContext());
        // 0 rows never call the listener; 3 rows all fit, so the last row is visible; 60 rows
        // overflow 1000px.
        for (int rows : new int[]{0, 3, 60}) {
            String[] items = new String[rows];
            java.util.Arrays.fill(items, "row");
            list.setAdapter(new ArrayAdapter<>(MyApp.getContext(), android.R.layout.simple_list_item_1, items));
            list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 300, 1000);
            // A fling alone never counts; only coming to rest is checked.
            listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
            listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            assertEquals(rows == 3 ? 1 : 0, asked[0]);
            asked[0] = 0;
        }
        // Confirms the 60-row list really left its last row out of view.
        assertTrue(list.getLastVisiblePosition() < 59);
    }
}

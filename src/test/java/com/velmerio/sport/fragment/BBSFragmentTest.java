/*
 * Tests the board fragment: paging 10 messages at a time, loading more when the list rests on its
 * end, a pull-to-refresh that resets paging, a silent empty first page, the row popup, the image
 * preview, and parsing a Message from JSON. publish stores messages as user 2 for gym "1" before
 * the board opens, while scrollToEnd and drag imitate the gestures that trigger loading. The list
 * is newest first, so the latest publish is row 0.
 */
package com.velmerio.sport.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.velmerio.sport.AppTest;
import com.velmerio.sport.R;
import com.velmerio.sport.activity.CommentActivity;
import com.velmerio.sport.activity.MainActivity_;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BBSFragmentTest extends AppTest {
    private static BBSFragment board(Activity activity) {
        return (BBSFragment) activity.getFragmentManager().findFragmentById(R.id.fragment);
    }

    private void publish(String content) throws Exception {
        server.answer("Message/PublishMessage", new JSONObject().put("GYMId", "1").put("UserId", 2).put("Content", content));
    }

    /** Brings the list to rest on its last row, as a member's fling does. */
    private static void scrollToEnd(ListView list) {
        // setSelection does not scroll the way a finger does, so after settle lays the list out,
        // the idle state is sent straight to the fragment's scroll listener, which decides whether
        // to load the next page.
        list.setSelection(list.getCount() - 1);
        settle();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static void drag(View view, float fromY, float toY) {
        // A downward drag at x 50: down at fromY, a move to toY 50 ms later, and up at 100 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    @Test
    public void pagesTenAtATimeRefreshesOnAPullAndSaysWhenThereIsNoMore() throws Exception {
        // 11 new messages plus the test data's 2 give 13 in all: the first page shows 10, newest
        // first, led by the 11th.
        for (int i = 1; i <= 11; i++) {
            publish("第" + i + "条");
        }
        MainActivity_ activity = openMain();
        ListView list = activity.findViewById(R.id.mListView);
        BBSFragment board = board(activity);
        assertEquals(10, list.getCount());
        assertEquals("第11条", board.listData.get(0).Content);
        assertEquals("测试馆", ((TextView) activity.findViewById(R.id.titleView)).getText().toString());

        scrollToEnd(list);
        // The second page brings the last 3, so 13 rows; index 11 is one of the test data's
        // messages.
        waitFor(() -> list.getCount() == 13);
        assertEquals("我的动态", board.listData.get(11).Content);
        assertNull(ShadowToast.getLatestToast());

        // A third rest on the end gets an empty page. That clears hasMore and shows the toast, and
        // no rows are added.
        scrollToEnd(list);
        waitFor(() -> !board.hasMore);
        assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());
        assertEquals(13, list.getCount());

        publish("新的一条");
        list.setSelection(0);
        settle();
        // Dragged from y 10 to 400 with the list at its top, which starts a refresh.
        drag(activity.findViewById(R.id.mRefreshLayout), 10, 400);
        assertTrue(board.mRefreshLayout.isRefreshing());
        waitFor(() -> !board.mRefreshLayout.isRefreshing());
        assertEquals("新的一条", board.listData.get(0).Content);
        // A refresh goes back to page 1 with hasMore set and keeps only the first 10 of the 14
        // messages.
        assertEquals(1, board.page);
        assertTrue(board.hasMore);
        assertEquals(10, list.getCount());
    }

    @Test
    public void anEmptyFirstPageIsSilent() throws Exception {
        // Deleting both test messages leaves the first page empty.
        server.answer("Message/MessageDelete", new JSONObject().put("MessageId", 1).put("UserId", 2));
        server.answer("Message/MessageDelete", new JSONObject().put("MessageId", 2).put("UserId", 1));
        BBSFragment board = board(Robolectric.buildActivity(MainActivity_.class).setup().get());
        waitFor(() -> !board.hasMore);
        // An empty first page clears hasMore without a toast, so the toast appears only when a
        // later page comes back empty.
        assertEquals(1, board.page);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void rowPopupLikesAndOpensTheMessage() throws Exception {
        MainActivity_ activity = openMain();
        ListView list = activity.findViewById(R.id.mListView);
        list.getChildAt(0).findViewById(R.id.comment).performClick();
        settle();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.favour_comment_view).getVisibility());
        // Opening row 1's popup closes row 0's, so at most one popup is open.
        list.getChildAt(1).findViewById(R.id.comment).performClick();
        settle();
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.favour_comment_view).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.favour_comment_view).getVisibility());

        list.getChildAt(1).findViewById(R.id.favourActionView).performClick();
        waitFor(() -> board(activity).listData.get(1).IsSupport);
        settle();
        // The like updates the row's count, selects the like action and closes the popup.
        assertEquals("0评论  1赞", ((TextView) list.getChildAt(1).findViewById(R.id.commentCount)).getText().toString());
        assertTrue(list.getChildAt(1).findViewById(R.id.favourActionView).isSelected());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.favour_comment_view).getVisibility());
        JSONObject message = server.answer("Message/ContentListByMessageId",
                new JSONObject().put("MessageId", 1).put("UserId", 1)).getJSONObject("ReturnData");
        assertTrue(message.getBoolean("IsSupport"));

        list.getChildAt(0).findViewById(R.id.commentActionView).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CommentActivity.class.getName(), opened.getComponent().getClassName());
        // Row 0 holds message 2, the newest, which goes to the message screen as the Serializable
        // "item" extra.
        assertEquals(2, ((BBSFragment.Message) opened.getSerializableExtra("item")).MessageId);
    }

    @Test
    public void imagePreviewClosesOnATap() throws Exception {
        MainActivity_ activity = openMain();
        ListView list = activity.findViewById(R.id.mListView);
        // The preview is added as a new child of the window's decor view, so counting those
        // children shows it open and closed.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int views = decor.getChildCount();
        list.getChildAt(1).findViewById(R.id.image).performClick();
        BBSFragment board = board(activity);
        assertEquals(views + 1, decor.getChildCount());
        board.layout.performClick();
        assertNull(board.layout);
        assertEquals(views, decor.getChildCount());
    }

    @Test
    public void messageFromJson() throws Exception {
        // Imgs holds a JSON string, a string that is not JSON and a JSON object. The parser keeps
        // 2 of them, so the string that is not JSON is the one dropped. With no CommentCount the
        // count falls back to the 2 comments; the explicit 7 replaces it.
        JSONObject json = new JSONObject().put("MessageId", 5).put("Content", "x")
                .put("Imgs", new JSONArray().put("{\"Img\":\"a\",\"Img_small\":\"b\"}").put("not json")
                        .put(new JSONObject().put("Img", "c")))
                .put("Comment", new JSONArray().put(new JSONObject().put("CommentContent", "1"))
                        .put(new JSONObject().put("CommentContent", "2")));
        BBSFragment.Message message = new BBSFragment.Message(json);
        assertEquals(2, message.Imgs.size());
        assertEquals("b", message.Imgs.get(0).Img_small);
        assertEquals("c", message.Imgs.get(1).Img);
        assertEquals(2, message.CommentCount);
        assertFalse(message.IsSupport);
        assertEquals(7, new BBSFragment.Message(json.put("CommentCount", 7)).CommentCount);
    }
}

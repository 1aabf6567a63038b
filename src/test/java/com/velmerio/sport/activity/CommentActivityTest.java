/*
 * Robolectric tests for the message screen, which opens either from a board row or from a message
 * id and a user id in an Intent, and for what the board does with the result the screen hands
 * back. openFromBoard builds the screen from the request the board started, and returnToBoard
 * feeds the screen's result code and Intent back through receiveResult, so a
 * board-to-screen-to-board round trip is always these two calls in that order. The tests share
 * AppTest's server: answer posts to an endpoint and returns its JSON reply. Some calls come before
 * openMain so the board's first load already carries them, and stored reads a message back to
 * confirm a write reached the server.
 */
package com.velmerio.sport.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmerio.sport.AppTest;
import com.velmerio.sport.R;
import com.velmerio.sport.fragment.BBSFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class CommentActivityTest extends AppTest {
    /**
     * One key-down event shared by the tests that call onKeyDown directly instead of going through
     * the window.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    /** Taps the board's row and opens the message screen that the tap asks for. */
    private static CommentActivity openFromBoard(MainActivity_ main, int row) {
        ListView list = main.findViewById(R.id.mListView);
        // Clicks the row at position row with id 0; the board answers by starting the message
        // screen for a result.
        list.performItemClick(list.getChildAt(row), row, 0);
        // peek leaves the request queued, so returnToBoard can later take the same request and
        // pair the screen's result with it.
        return Robolectric.buildActivity(CommentActivity.class,
                shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
    }

    /** Hands the message screen's result back to the board, as the system does. */
    private static void returnToBoard(MainActivity_ main, CommentActivity screen) {
        // getNextStartedActivityForResult removes the queued request, so each opened screen can be
        // returned only once.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static Adapter board(MainActivity_ main) {
        return ((ListView) main.findViewById(R.id.mListView)).getAdapter();
    }

    private JSONObject stored(int messageId) throws Exception {
        // Reads the message as user 1 sees it, so IsSupport reports user 1's like.
        return server.answer("Message/ContentListByMessageId", new JSONObject().put("MessageId", messageId).put("UserId", 1));
    }

    private static String counts(CommentActivity screen) {
        // The header count reads comments, two spaces, then likes, for example "1评论  1赞" for one
        // comment and one like.
        return ((TextView) screen.header.findViewById(R.id.commentCount)).getText().toString();
    }

    @Test
    public void opensWithTheMessageOrItsIdsAndHandsItBackToTheBoard() throws Exception {
        // User 1's like is stored before the board loads, so row 1 already arrives liked.
        server.answer("Message/SupportMessage", new JSONObject().put("MessageId", 1).put("UserId", 1));
        MainActivity_ main = openMain();
        // User 2's comment is stored after the board loaded, so the board's row lacks it and only
        // the screen's own fetch can bring it in.
        server.answer("Message/PublishContent", new JSONObject().put("MessageId", 1).put("UserId", 2).put("Content", "沙发"));
        CommentActivity screen = openFromBoard(main, 1);
        // Asserted before any wait: the header is filled at once from the message passed in the
        // Intent.
        assertEquals("他的动态", ((TextView) screen.header.findViewById(R.id.content)).getText().toString());
        waitFor(() -> screen.msg.Comments.size() == 1);
        assertEquals("1评论  1赞", counts(screen));
        assertTrue(screen.favourActionView.isSelected());

        // Back finishes the screen with its current message as the result, which returnToBoard
        // then delivers.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        returnToBoard(main, screen);
        // Row 1 now holds what the screen fetched: 1 comment, the comment's text and the like.
        BBSFragment.Message merged = (BBSFragment.Message) board(main).getItem(1);
        assertEquals(1, merged.CommentCount);
        assertEquals("沙发", merged.Comments.get(0).CommentContent);
        assertTrue(merged.IsSupport);

        // Opened with ids only, the screen has no message to show until its fetch of message 2
        // returns.
        CommentActivity byIds = Robolectric.buildActivity(CommentActivity.class, new Intent()
                .putExtra("MessageId", 2).putExtra("UserId", 1)).setup().get();
        waitFor(() -> "我的动态".equals(byIds.msg.Content));
        assertEquals("我的动态", ((TextView) byIds.header.findViewById(R.id.content)).getText().toString());
        assertEquals("0评论  1赞", counts(byIds));
    }

    @Test
    public void commentsAndSendsNothingEmpty() throws Exception {
        CommentActivity screen = Robolectric.buildActivity(CommentActivity.class, new Intent()
                .putExtra("MessageId", 1).putExtra("UserId", 2)).setup().get();
        waitFor(() -> screen.msg.MessageId == 1 && screen.msg.Content.length() > 0);
        // A tap with an empty field must send nothing; settle runs anything that tap queued, so a
        // stray comment would show up in the count checked below.
        screen.findViewById(R.id.commentBtn).performClick();
        settle();
        screen.editView.setText("加油");
        screen.findViewById(R.id.commentBtn).performClick();
        waitFor(() -> screen.msg.Comments.size() == 1);
        // A comment that was sent clears the input field.
        assertEquals("", screen.editView.getText().toString());
        assertEquals("我", screen.msg.Comments.get(0).UserName);
        assertEquals("1评论  0赞", counts(screen));
        // The list's adapter holds the header as one extra row, so one comment gives a count of 2.
        assertEquals(1, screen.mListView.getAdapter().getCount() - 1);
        assertEquals("加油", stored(1).getJSONObject("ReturnData").getJSONArray("Comment").getJSONObject(0).getString("CommentContent"));
        assertEquals(1, stored(1).getJSONObject("ReturnData").getInt("CommentCount"));
    }

    @Test
    public void likesTheMessage() throws Exception {
        MainActivity_ main = openMain();
        CommentActivity screen = openFromBoard(main, 1);
        // Tapping the header's comment button opens the popup that holds the like action.
        screen.header.findViewById(R.id.comment).performClick();
        assertEquals(View.VISIBLE, screen.favour_comment_view.getVisibility());
        screen.favourActionView.performClick();
        waitFor(() -> screen.msg.IsSupport);
        assertEquals("0评论  1赞", counts(screen));
        assertTrue(screen.favourActionView.isSelected());
        // Liking closes the popup.
        assertEquals(View.GONE, screen.favour_comment_view.getVisibility());
        assertTrue(stored(1).getJSONObject("ReturnData").getBoolean("IsSupport"));
    }

    @Test
    public void deletesOnlyOnesOwnMessageAndTheBoardDropsIt() throws Exception {
        MainActivity_ main = openMain();
        CommentActivity others = openFromBoard(main, 1);
        // Message 1 belongs to user 2, so the viewer gets no delete button.
        assertEquals(View.GONE, others.findViewById(R.id.rightBtn).getVisibility());
        // A new Intent switches the screen to message 2 of user 1, and the button appears, so the
        // owner check is rerun on each new Intent.
        others.onNewIntent(new Intent().putExtra("MessageId", 2).putExtra("UserId", 1));
        assertEquals(View.VISIBLE, others.findViewById(R.id.rightBtn).getVisibility());
        // Drops the request left by the first open, so the next returnToBoard pairs with row 0's
        // screen.
        shadowOf(main).getNextStartedActivityForResult();

        CommentActivity mine = openFromBoard(main, 0);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.rightBtn).getVisibility());
        mine.findViewById(R.id.rightBtn).performClick();
        // Delete asks first; the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(mine::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(mine).getResultCode());
        // After deletion the server's lookup of message 2 answers with Code 1.
        assertEquals(1, stored(2).getInt("Code"));

        // A like still on its way lands on its own message, not on the row that moved up.
        BBSFragment.Message liked = (BBSFragment.Message) board(main).getItem(1);
        ((ListView) main.findViewById(R.id.mListView)).getChildAt(1).findViewById(R.id.favourActionView).performClick();
        // The result reaches the board while the like for the message in row 1 is still pending.
        // Removing row 0 then moves that message to index 0.
        returnToBoard(main, mine);
        waitFor(() -> liked.IsSupport);
        assertEquals(1, board(main).getCount());
        assertEquals(1, ((BBSFragment.Message) board(main).getItem(0)).MessageId);
    }

    @Test
    public void imagePreviewClosesOnBack() throws Exception {
        CommentActivity screen = openFromBoard(openMain(), 1);
        // The image tap opens a preview held in layout.
        screen.header.findViewById(R.id.image).performClick();
        assertTrue(screen.layout != null);
        // Back is consumed by closing the preview, so it returns true and the screen keeps
        // running.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertNull(screen.layout);
        assertFalse(screen.isFinishing());
    }
}

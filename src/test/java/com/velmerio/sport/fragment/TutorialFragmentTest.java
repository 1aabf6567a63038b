/*
 * Tests the tutorial tab: asking for, downloading and playing a video, a download that fails, the
 * intensity labels with the completion marker, and the coach list. openTutorials opens the main
 * screen, switches to the tab and waits for 2 videos and 1 coach, and it keeps the activity in
 * main for the tests that check Intents. Holding the server's lock keeps a download's reply back,
 * so the test can check a download in progress before letting it finish.
 */
package com.velmerio.sport.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.velmerio.sport.AppTest;
import com.velmerio.sport.R;
import com.velmerio.sport.activity.MainActivity_;
import com.velmerio.sport.view.FlowLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class TutorialFragmentTest extends AppTest {
    /**
     * Set by openTutorials.
     */
    private MainActivity_ main;

    private TutorialFragment_ openTutorials() throws Exception {
        main = openMain();
        main.findViewById(R.id.tabBtn_1).performClick();
        settle();
        TutorialFragment_ tutorials = (TutorialFragment_) main.getFragmentManager().findFragmentById(R.id.fragment);
        waitFor(() -> tutorials.videoList.size() == 2 && tutorials.coachList.size() == 1);
        return tutorials;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Confirms the download and runs what that queued; hold the server to keep its reply back. */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper until idle lets the confirmed download start and show its first
        // progress.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsAVideoOnceAskedThenPlaysIt() throws Exception {
        TutorialFragment_ tutorials = openTutorials();
        GridView grid = tutorials.gridView;
        assertEquals("热身", text(grid.getChildAt(0), R.id.nameView));
        assertEquals("中低", text(grid.getChildAt(0), R.id.powerView));
        assertEquals("垫", text(grid.getChildAt(0), R.id.equipmentView));

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("立即下载视频？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // While the lock is held no reply arrives: the row shows 0% and a second tap only says the
        // download is under way.
        synchronized (server) {
            confirm();
            assertEquals("0%", text(grid.getChildAt(0), R.id.progress));
            grid.performItemClick(grid.getChildAt(0), 0, 0);
            assertEquals("下载中，请稍候……", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        }

        // Releasing the lock lets the download finish. The row then reads as complete, a
        // completion flag file exists beside the video, and the video file holds the server's 8
        // bytes.
        waitFor(() -> tutorials.videoList.get(0).complete);
        assertEquals("下载完成", text(grid.getChildAt(0), R.id.progress));
        String url = tutorials.videoList.get(0).VideoUrl;
        assertTrue(new File(TutorialFragment.getFilePathCompleteFlag(url)).exists());
        assertEquals(8, new File(TutorialFragment.getFilePathFromUrl(url)).length());

        // A downloaded video opens with ACTION_VIEW as video/mp4 from its local file instead of
        // asking again.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals(TutorialFragment.getFilePathFromUrl(url), play.getData().getPath());
    }

    @Test
    public void aFailedDownloadCanBeAskedForAgain() throws Exception {
        TutorialFragment_ tutorials = openTutorials();
        GridView grid = tutorials.gridView;
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        synchronized (server) {
            confirm();
            // start is true while the download of video 1 is in progress; that download then
            // fails.
            assertTrue(tutorials.videoList.get(1).start);
        }
        // On failure start goes back to false, the progress label is empty and no video file
        // stays, so a tap asks to download again.
        waitFor(() -> !tutorials.videoList.get(1).start);
        assertEquals("", text(grid.getChildAt(1), R.id.progress));
        assertFalse(new File(TutorialFragment.getFilePathFromUrl(tutorials.videoList.get(1).VideoUrl)).exists());
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        assertEquals("立即下载视频？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void intensityLabelsAndTheCompletionMarker() throws Exception {
        TutorialFragment_ tutorials = openTutorials();
        // The flag file is made before the rows are built, so the row whose URL matches reads as
        // complete.
        new File(TutorialFragment.getFilePathCompleteFlag("http://x/done.mp4")).createNewFile();
        // Indexed by PowerType 0 to 6; types 0 and 1 share the same label.
        String[] labels = {"低", "低", "中低", "中", "中高", "高", "超高"};
        tutorials.videoList.clear();
        for (int power = 0; power < labels.length; power++) {
            tutorials.videoList.add(new TutorialFragment.VideoData(new JSONObject().put("PowerType", power)
                    .put("VideoUrl", power == 3 ? "http://x/done.mp4" : "http://x/" + power + ".mp4")));
        }
        for (int i = 0; i < labels.length; i++) {
            // A null convertView makes getView build each row from scratch, reading the video data
            // and the flag file directly.
            View row = tutorials.adapterVideo.getView(i, null, tutorials.gridView);
            assertEquals(labels[i], text(row, R.id.powerView));
            assertEquals(i == 3 ? "下载完成" : "", text(row, R.id.progress));
        }
    }

    @Test
    public void coachesShowTagsAreLikedOnceAndCalled() throws Exception {
        TutorialFragment_ tutorials = openTutorials();
        main.findViewById(R.id.coachBtn).performClick();
        settle();
        // The coach button hides the video grid and selects itself.
        assertEquals(View.GONE, tutorials.gridView.getVisibility());
        assertTrue(main.findViewById(R.id.coachBtn).isSelected());
        ListView list = tutorials.listView;
        View row = list.getChildAt(0);
        assertEquals("姓名：王", text(row, R.id.nameView));
        FlowLayout tags = row.findViewById(R.id.tags);
        // The row's FlowLayout holds two tag views.
        assertEquals(2, tags.getChildCount());
        assertEquals("减脂", ((TextView) tags.getChildAt(1)).getText().toString());

        row.findViewById(R.id.goodView).performClick();
        waitFor(() -> tutorials.coachList.get(0).IsSupport);
        settle();
        // The row is fetched again after the like, since the list may have rebuilt it.
        row = list.getChildAt(0);
        assertEquals("1", text(row, R.id.goodView));
        assertTrue(row.findViewById(R.id.goodView).isSelected());
        JSONObject coach = server.answer("Coach/GetCoachList", new JSONObject().put("GYMId", "1").put("UserId", 1))
                .getJSONArray("ReturnData").getJSONObject(0);
        assertTrue(coach.getBoolean("IsSupport"));
        // A second like is ignored: no toast appears, so the coach is liked only once.
        row.findViewById(R.id.goodView).performClick();
        settle();
        assertNull(ShadowToast.getLatestToast());

        row.findViewById(R.id.callView).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        // Calling opens the dialer with the coach's number rather than dialing straight away.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:123", call.getDataString());
    }
}

package com.velmerio.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.TextView;

import com.velmerio.sport.Api.Profile;
import com.velmerio.sport.Model.User;
import com.velmerio.sport.activity.CommentActivity;
import com.velmerio.sport.activity.EditProfileActivity_;
import com.velmerio.sport.activity.MainActivity_;
import com.velmerio.sport.activity.ProfileInfoActivity_;
import com.velmerio.sport.activity.PublishActivity_;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

public class ProfileTest extends AppTest {
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Publishes straight through the server, not the app, so the next profile load sees one more
     * image message.
     */
    private void publishPhoto(int userId) throws Exception {
        String jpeg = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("src/test/data/img.jpg")));
        server.answer("Message/PublishMessage", new JSONObject().put("GYMId", "1").put("UserId", userId)
                .put("Imgs", new JSONArray().put(jpeg)));
    }

    @Test
    public void anotherMembersProfileShowsTheirImagesWhichOpenTheirMessages() throws Exception {
        // Member 2's profile is opened by passing UserId in the intent.
        ProfileInfoActivity_ screen = Robolectric.buildActivity(ProfileInfoActivity_.class,
                new Intent().putExtra("UserId", 2)).setup().get();
        // Images arrive asynchronously, so the test waits for member 2's single image before
        // checking anything.
        waitFor(() -> screen.imgInfos.size() == 1);
        assertEquals("他", text(screen, R.id.nameView));
        assertEquals("这是一个空的签名，很个性", text(screen, R.id.declareView));
        GridView grid = screen.findViewById(R.id.gridView);
        // Tapping the image opens that image's message, MessageId 1, owned by member 2.
        grid.getChildAt(0).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("MessageId", 0));
        assertEquals(2, opened.getIntExtra("UserId", 0));
    }

    @Test
    public void ownProfilePublishesOpensImagesAndShowsEditsOnReturn() throws Exception {
        // Published before the main screen opens, so the first load already includes it.
        publishPhoto(1);
        MainActivity_ main = openMain();
        main.findViewById(R.id.tabBtn_3).performClick();
        waitFor(() -> text(main, R.id.nameView).length() > 0);
        assertEquals("我", text(main, R.id.nameView));
        assertEquals("加油", text(main, R.id.declareView));
        GridView grid = main.findViewById(R.id.gridView);
        // The 2 cells are the publish entry at position 0 and the one image just published.
        assertEquals(2, grid.getCount());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent publish = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PublishActivity_.class.getName(), publish.getComponent().getClassName());
        // Stands in for what the publish screen would send, so that RESULT_OK makes the profile
        // reload and show 3 cells.
        publishPhoto(1);
        shadowOf(main).receiveResult(publish, Activity.RESULT_OK, null);
        waitFor(() -> grid.getCount() == 3);

        grid.performItemClick(grid.getChildAt(2), 2, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        // Messages 2 and 3 were both published in this test, and cell 2 is the newer one.
        assertEquals(3, opened.getIntExtra("MessageId", 0));
        assertEquals(1, opened.getIntExtra("UserId", 0));

        main.findViewById(R.id.editBtn).performClick();
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(EditProfileActivity_.class.getName(), edit.getComponent().getClassName());
        // Mimics a successful save in the edit screen, which changes only the shared User before
        // returning RESULT_OK.
        User.instanse().Name = "新名字";
        User.instanse().mProfile = "";
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals("新名字", text(main, R.id.nameView));
        // An empty signature is shown as the default signature text.
        assertEquals("这是一个空的签名，很个性", text(main, R.id.declareView));
    }

    @Test
    public void editingSavesNameAndSignatureThroughTheServer() throws Exception {
        // With no extras, the screen fills in from the User that signIn loaded.
        EditProfileActivity_ screen = Robolectric.buildActivity(EditProfileActivity_.class).setup().get();
        assertEquals("我", text(screen, R.id.nameView));
        assertEquals("加油", text(screen, R.id.declareView));

        ((TextView) screen.findViewById(R.id.nameView)).setText("");
        screen.findViewById(R.id.rightBtn).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        ((TextView) screen.findViewById(R.id.nameView)).setText("新名字");
        ((TextView) screen.findViewById(R.id.declareView)).setText("新签名");
        screen.findViewById(R.id.rightBtn).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("新名字", User.instanse().Name);
        assertEquals("新签名", User.instanse().mProfile);
        // The server is asked again, to confirm the edit was stored there and not only in User.
        assertEquals("新名字", member(1).getString("Name"));
        assertEquals("新签名", member(1).getString("Profile"));
    }

    @Test
    public void gymAndMemberAreKeptInTheDefaultPreferences() throws Exception {
        Profile.setGYMId("7");
        Profile.setGYMName("七号馆");
        User.instanse().setMyUserId(9);
        // Clearing the static fields forces each getter to read back from the default
        // SharedPreferences.
        forget();
        assertEquals("7", PreferenceManager.getDefaultSharedPreferences(MyApp.getContext()).getString("GYMId", null));
        assertEquals("7", Profile.getGYMId());
        assertEquals("七号馆", Profile.getGYMName());
        assertEquals(9, User.instanse().getMyUserId());
    }
}

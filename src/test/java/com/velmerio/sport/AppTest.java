package com.velmerio.sport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.velmerio.sport.activity.MainActivity_;

import com.velmerio.sport.Api.Profile;
import com.velmerio.sport.Model.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import gymserver.GymServer;

/**
 * Runs the app against the server stand-in with the given data, signed in as its first member.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected GymServer server;

    protected String data() {
        return "src/test/data/data.json";
    }

    @Before
    public void signIn() throws Exception {
        // Cleared before the server starts, so no state from the previous test's sign-in carries
        // over.
        forget();
        server = GymServer.start(new File(data()));
        // BaseHttpClient reads this on every request, so every app call from here on reaches this
        // server.
        System.setProperty("sport.server", server.url());
        // The sign-in, which this part of the program leaves out: the data's gym and first member.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(data())), "UTF-8"));
        Profile.setGYMId(data.getJSONObject("Gym").getString("GYMId"));
        Profile.setGYMName(data.getJSONObject("Gym").getString("GYMName"));
        int userId = data.getJSONArray("Members").getJSONObject(0).getInt("UserId");
        User.instanse().setMyUserId(userId);
        // The User comes from the server's own answer, so screens show the data file's member.
        User.instanse().setUser(member(userId));
    }

    /** The server's Person/GetPersonInfo answer for that member. */
    protected JSONObject member(int userId) throws Exception {
        // Asked of the server directly, not through the app's client, so it reflects the server's
        // current state after edits.
        return server.answer("Person/GetPersonInfo", new JSONObject().put("UserId", userId)).getJSONObject("ReturnData");
    }

    /** Drops what Profile and User keep in memory; Robolectric keeps static fields between tests. */
    protected static void forget() throws ReflectiveOperationException {
        // mPerferences is cleared too, so the preferences are read again and must persist on their
        // own.
        for (Field field : new Field[]{Profile.class.getDeclaredField("mPerferences"),
                Profile.class.getDeclaredField("GYMId"), Profile.class.getDeclaredField("GYMName"),
                User.class.getDeclaredField("user")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the main screen and lets the board's first page in. */
    protected static MainActivity_ openMain() throws InterruptedException {
        // setup runs create, start and resume, so the first page request is already sent.
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ListView list = activity.findViewById(R.id.mListView);
        waitFor(() -> list.getCount() > 0);
        return activity;
    }

    /** Lets the main thread run until the replies make done true, for at most ten seconds, then lays out. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Wall-clock time, because replies arrive on network threads while the main looper is only
        // run by hand.
        long end = System.currentTimeMillis() + 10000;
        settle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no reply in time");
            }
            // Gives the network threads time to post their replies.
            Thread.sleep(20);
            settle();
        }
        // One more pass, so the views bound by the final reply are laid out.
        settle();
    }

    /** Runs what the main thread has queued, with the frames that lay the views out again. */
    protected static void settle() {
        // 50 ms of the paused looper's time also runs the frame callbacks that redo layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}

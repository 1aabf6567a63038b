/*
 * Tests publishing a message with text and three photos, one from the camera and two from the
 * album, then the board's reload. NATIVE graphics lets Bitmap and ExifInterface write real JPEG
 * files. MediaScanner stands in for the "media" content provider and answers call with a file Uri
 * for the path it is given. The test registers one app for the camera and album Intents, rejects
 * an empty publish, and adds the photos through the chooser dialog. It then checks what the server
 * stored, including that the camera photo was turned upright, and finally returns the result to
 * the board.
 */
package com.velmerio.sport.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.velmerio.sport.AppTest;
import com.velmerio.sport.R;
import com.velmerio.sport.fragment.BBSFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishActivityTest extends AppTest {
    /** A 40 x 20 JPEG; with orientation 6 its EXIF asks for a quarter turn. */
    private static void photo(String path, int orientation) throws Exception {
        // Wider than tall, so a quarter turn is visible: 40 x 20 becomes 20 x 40 after rotation,
        // as checked after publishing.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(path);
        // ExifInterface attributes are strings, so the orientation number is written as text
        // before saveAttributes stores it in the file.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
        exif.saveAttributes();
    }

    /** The system's media scanner: Android hands it the camera's file address before the camera starts. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Turns the path in arg into a file Uri under EXTRA_STREAM. The other overrides return
            // null or 0, since the test only needs call.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void publishesTextAndThreePhotosAndTheBoardReloads() throws Exception {
        MainActivity_ main = openMain();
        main.findViewById(R.id.rightBtn).performClick();
        Intent publish = shadowOf(main).getNextStartedActivityForResult().intent;
        // Registered under the "media" authority before the publish screen is built, so the camera
        // path request finds it.
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        PublishActivity_ screen = Robolectric.buildActivity(PublishActivity_.class, publish).setup().get();
        // Delivers the window-focus callback that a shown window would get, which setup alone does
        // not send.
        screen.onWindowFocusChanged(true);
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "photos";
        app.activityInfo.name = "photos.Pick";
        // With one app registered for both the camera and the album Intents, the package manager
        // resolves each, so the screen can start them for a result.
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app);
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), app);

        screen.findViewById(R.id.rightBtn).performClick();
        // Publishing with no text and no photos only shows a toast and sends nothing.
        assertEquals("发布内容为空", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.addPhotoView).performClick();
        // Item 0 of the chooser starts the camera; item 1, used below, starts the album.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Writes the photo to the EXTRA_OUTPUT path the screen chose, then returns RESULT_OK with
        // null data. The screen has to read the photo from its own path.
        photo(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 6);
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        for (int i = 0; i < 2; i++) {
            File picked = new File(screen.getCacheDir(), "picked" + i + ".jpg");
            // Orientation 1 needs no turn, so these two photos keep 40 x 20.
            photo(picked.getPath(), 1);
            screen.findViewById(R.id.addPhotoView).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            Intent album = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, album.getAction());
            shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        }
        // With three photos the add button is hidden, while photosLayout holds four children.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.addPhotoView).getVisibility());
        assertEquals(4, screen.photosLayout.getChildCount());

        screen.inputView.setText("三张照片");
        screen.findViewById(R.id.rightBtn).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The new message gets id 3, after the test data's messages 1 and 2.
        JSONObject stored = server.answer("Message/ContentListByMessageId",
                new JSONObject().put("MessageId", 3).put("UserId", 1)).getJSONObject("ReturnData");
        assertEquals("三张照片", stored.getString("Content"));
        assertEquals(3, stored.getJSONArray("Imgs").length());
        BufferedImage turned = ImageIO.read(new URL(stored.getJSONArray("Imgs").getJSONObject(0).getString("Img")));
        // The camera photo is stored as 20 x 40, so the screen applied the EXIF quarter turn
        // before uploading.
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());

        // Hands RESULT_OK back to the board with the original publish request; the board then
        // reloads and shows the new message first among 3.
        shadowOf(main).receiveResult(publish, Activity.RESULT_OK, null);
        ListView list = main.findViewById(R.id.mListView);
        waitFor(() -> list.getCount() == 3);
        assertEquals("三张照片", ((BBSFragment.Message) list.getAdapter().getItem(0)).Content);
    }
}

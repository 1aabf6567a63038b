/*
 * Composes a post of text and up to three photos, taken with the camera or picked from the
 * gallery, and sends it to Message/PublishMessage. Chosen photos are kept only as Uris in
 * uriArrayList and are previewed as decoded bitmaps in photosLayout. On send, each Uri is decoded
 * again, turned upright from its EXIF orientation and re-encoded as JPEG and then Base64 text. A
 * successful send returns RESULT_OK to the caller and closes the screen, while a failure
 * re-enables the send button. The add-photo tile is made square once its width is known, and
 * preview heights are derived from that width.
 */
package com.velmerio.sport.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velmerio.sport.Api.Profile;
import com.velmerio.sport.Model.ToastException;
import com.velmerio.sport.Model.User;
import com.velmerio.sport.R;
import com.velmerio.sport.util.BaseHttpClient;
import com.velmerio.sport.util.ExifUtils;
import com.velmerio.sport.util.FolderUtil;
import com.velmerio.sport.util.Util;
import com.velmerio.sport.view.CustomProgressDialog;
import com.velmerio.sport.view.MyToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_publish)
public class PublishActivity extends MyBasicActivity {

    /**
     * These codes let onActivityResult tell camera results from gallery results.
     */
    static final int ReqCodeCamera = 2448;
    static final int ReqCodeAlbum = 2449;

    @Click
    void backBtn(){
        finish();
    }

    @Click
    void rightBtn(){

        // Nothing is sent unless there is at least one photo or the text contains a character
        // other than a space.
        if(uriArrayList.size() == 0 && inputView.getText().toString().replace(" ","").length() == 0){
            MyToast.makeText("发布内容为空");
            return;
        }

        // The button stays disabled until a failure, so repeated taps cannot post twice during an
        // upload.
        rightBtn.setEnabled(false);

        final CustomProgressDialog dialog = new CustomProgressDialog(this,"请稍候...");
        dialog.show();

        JSONArray array = new JSONArray();
        for(int i = 0;i<uriArrayList.size();i++){

            Bitmap bitmap = null;
            try {
                // A photo that cannot be read is skipped, and the post is still sent with the
                // others.
                bitmap = degreeBitmap(uriArrayList.get(i));
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(bitmap != null){

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 100 keeps all the detail of the downsampled image. Base64.DEFAULT
                // inserts line breaks into the encoded text.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] images = baos.toByteArray();
                bitmap.recycle();

                try {
                    String encoded = new String(Base64.encode(images, Base64.DEFAULT),"utf-8");
                    array.put(encoded);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("GYMId", Profile.getGYMId());
            jsonObject.put("UserId", User.instanse().getMyUserId());
            // Imgs and Content are included only when non-empty. The text is sent exactly as
            // typed, with any leading or trailing spaces.
            if(array.length() > 0){
                jsonObject.put("Imgs",array);
            }

            if(inputView.getText().toString().length() > 0)
            {
                jsonObject.put("Content",inputView.getText().toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        BaseHttpClient.post("Message/PublishMessage", jsonObject, new BaseHttpClient.CustomJsonResponseHander() {
            @Override
            public void onReturnSuccess(JSONObject returnData) {
                dialog.dismiss();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onReturnFailure() {
                dialog.dismiss();
                // After the dialog closes, the parent handler runs its own failure handling, and
                // then the button is enabled again so the user can retry.
                super.onReturnFailure();
                rightBtn.setEnabled(true);

            }
        });

    }

    @ViewById
    EditText inputView;

    @ViewById
    LinearLayout photosLayout;

    @ViewById
    View addPhotoView;

    /**
     * Zero means the add-photo tile has not been measured yet. The value is set once from the
     * tile's width and then reused for preview heights.
     */
    int pthotoWidth = 0;

    /**
     * Holds photos in the order they were added. Its size is also the index used for the next
     * camera file name.
     */
    ArrayList<Uri> uriArrayList = new ArrayList<Uri>();

    @Click
    void addPhotoView(){
        pictureSelect();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The width is known only after layout, so it is read on the first focus gain; setting the
        // height to the same value makes the tile square.
        if (hasFocus && pthotoWidth == 0) {
            pthotoWidth = addPhotoView.getWidth();
            addPhotoView.getLayoutParams().height = pthotoWidth;
            addPhotoView.requestLayout();
        }
    }


    @ViewById
    View backBtn;

    @ViewById
    View rightBtn;

    /** 图片选取 */
    private void pictureSelect() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(new String[]{"拍照", "相册"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    try {
                                        // The camera writes to publish{n}.jpg, where n is the
                                        // current photo count, for example publish0.jpg for the
                                        // first photo, so each capture gets its own file.
                                        Uri uri = getOutImgUri(uriArrayList.size());
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                        if (intent.resolveActivity(getPackageManager()) != null) {
                                            startActivityForResult(intent, ReqCodeCamera);
                                        } else {
                                            MyToast.makeText("找不到拍照程序");
                                        }
                                    } catch (ToastException e) {
                                        e.printStackTrace();
                                        MyToast.makeText(e.getMessage());
                                    }
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    if (intent.resolveActivity(getPackageManager()) != null) {
                                        startActivityForResult(intent, ReqCodeAlbum);
                                    } else {
                                        MyToast.makeText("找不到相册程序");
                                    }
                                }
                            }
                        }
        );
        builder.setTitle("上传图片");
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case ReqCodeCamera:
                    Log.e("PublishLog", "data=" + data);
                    try {
                        // The path is rebuilt from the photo count instead of being read from
                        // data. It matches the Uri given to the camera because uriArrayList has
                        // not changed since the camera was launched.
                        addPhoto(getOutImgUri(uriArrayList.size()));
                    } catch (ToastException e) {
                        e.printStackTrace();
                        MyToast.makeText(e.getMessage());
                    }
                    break;

                case ReqCodeAlbum:
                    Log.e("PublishLog", "data=" + data);
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        addPhoto(selectedImage);
                    }
                    break;
            }
        }
    }

    private void addPhoto(Uri uri){

        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int padding = Util.dip2px(5);
        // Zero width with weight 1 splits the row equally among previews. The height is the tile
        // width minus both paddings, so a 300 px tile with 5dp = 15 px padding gives 270 px.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, pthotoWidth-padding*2,1);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        imageView.setPadding(padding,0,padding,0);

        try {
            Bitmap bitmap = degreeBitmap(uri);
            imageView.setImageBitmap(bitmap);
            // Index 0 places the newest preview before every view already in photosLayout.
            photosLayout.addView(imageView,0,layoutParams);
            // The Uri is recorded only after decoding succeeds, so the list stays in step with the
            // shown previews.
            uriArrayList.add(uri);
            // The add tile is hidden after the third photo. INVISIBLE keeps its space, so the
            // previews do not widen.
            if(uriArrayList.size() ==3)
                addPhotoView.setVisibility(View.INVISIBLE);

        } catch (IOException e) {
            MyToast.makeText("图片路径错误");
        }

    }

    private Bitmap degreeBitmap(Uri uri) throws IOException {

        // The orientation is read from the source first; a nonzero value then rotates the
        // downsampled bitmap by that many degrees, with filtering.
        int degree  = ExifUtils.getExifOrientation(this,uri);
        Bitmap bitmap = decodeUri(uri);

        if (degree != 0) {

            // 旋转图片
            Matrix m = new Matrix();
            m.postRotate(degree);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), m, true);

        }

        return bitmap;

    }

    private Bitmap decodeUri(Uri selectedImage) throws IOException {

        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        InputStream in = getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(in, null, o);

        // The new size we want to scale to
        final int REQUIRED_SIZE = 800;

        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        // The size is halved while both halves stay at least 800, so the shorter side never drops
        // below 800 unless the source is already smaller. For 4000x3000, one step gives 2000x1500
        // with scale 2; the next half, 750, is below 800, so sampling by 2 gives about 2000x1500.
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        in.close();

        // A second stream is opened because the bounds pass has already read the first one.
        InputStream in2 = getContentResolver().openInputStream(selectedImage);

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;

        Bitmap bitmap = BitmapFactory.decodeStream(in2, null, o2);
        in2.close();

        return bitmap;
    }

    private Uri getOutImgUri(int index) throws ToastException {
        // FolderUtil.getPath can throw ToastException, and callers show its message to the user.
        String path = FolderUtil.getPath("photo") + "publish"+index+".jpg";
        File file = new File(path);

        Uri uri = Uri.fromFile(file);

        return uri;
    }

}

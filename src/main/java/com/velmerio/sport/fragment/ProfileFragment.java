/*
 * Shows the signed-in user's profile header and a grid of the images they have posted. Once views
 * are bound, start attaches the adapter and click listener and then calls request. request posts
 * the user id, stores the reply in the User singleton, rebuilds imgInfos, and redraws both the
 * grid and the header. Grid position 0 is a fixed camera tile that opens the publish screen. Every
 * other position maps to imgInfos shifted by one and opens the comment screen. A successful
 * publish result (990) reloads everything, while a successful edit result (222) only redraws the
 * header from User.
 */
package com.velmerio.sport.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmerio.sport.Api.Profile;
import com.velmerio.sport.Model.User;
import com.velmerio.sport.MyApp;
import com.velmerio.sport.R;
import com.velmerio.sport.activity.CommentActivity;
import com.velmerio.sport.activity.EditProfileActivity_;
import com.velmerio.sport.activity.PublishActivity_;
import com.velmerio.sport.util.BaseHttpClient;
import com.velmerio.sport.util.Screen;
import com.velmerio.sport.view.MyGridView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.fragment_profile)
public class ProfileFragment extends Fragment implements AdapterView.OnItemClickListener {

    @ViewById
    ImageView avatorView;
    @ViewById
    TextView nameView;
    @ViewById
    TextView declareView;
    @ViewById
    MyGridView gridView;
    @ViewById
    TextView editBtn;

    @Click
    void editBtn() {
        // Request code 222 is matched in onActivityResult, where an OK result re-renders the
        // header from User without a network call.
        EditProfileActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).startForResult(222);
    }

    /**
     * Backing list for the grid: the entry at index i is drawn at grid position i + 1, because
     * position 0 is reserved for the camera tile.
     */
    public ArrayList<Profile.ImgInfo> imgInfos = new ArrayList<>();

    @AfterViews
    void start() {
        // The adapter must be attached before request runs, since the success callback calls
        // notifyDataSetChanged on it.
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        request();
    }

    void request() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A JSONException here is swallowed, and the request is posted with whatever body was
            // built.
            jsonObject.put("UserId", User.instanse().getMyUserId());
        } catch (JSONException e) {
        }
        BaseHttpClient.post("Person/GetPersonInfo", jsonObject, new BaseHttpClient.CustomJsonResponseHander() {
            @Override
            public void onReturnSuccess(JSONObject returnData) {
                // User is updated first so that setProfile, called at the end of this callback,
                // reads the fresh name, avatar and profile text.
                User.instanse().setUser(returnData);
                JSONArray jsonArray = returnData.optJSONArray("ImgInfos");
                // Clearing before refilling makes a repeated request, such as the one after a
                // publish, replace the list instead of appending to it; if ImgInfos is missing,
                // the grid shows only the camera tile.
                imgInfos.clear();
                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                    imgInfos.add(new Profile.ImgInfo(jsonArray.optJSONObject(i)));
                }
                adapter.notifyDataSetChanged();
                setProfile();
            }
        });
    }

    void setProfile() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(User.instanse().Avatar_small, avatorView, MyApp.options);
        nameView.setText(User.instanse().Name);
        // An empty or null profile text falls back to a fixed placeholder line.
        if (TextUtils.isEmpty(User.instanse().mProfile)) {
            declareView.setText("这是一个空的签名，很个性");
        } else {
            declareView.setText(User.instanse().mProfile);
        }
    }

    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // One extra cell for the camera tile: with 3 images the count is 4, and positions 1..3
            // read imgInfos 0..2.
            return imgInfos.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? null : imgInfos.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            // The camera tile gets id 0; image cells use their MessageId.
            return position == 0 ? 0 : imgInfos.get(position - 1).MessageId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                holder.imageView = new ImageView(getActivity());
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Square cells three per row: on a 1080 px screen where dip2px(40) returns 120,
                // each side is (1080 - 120) / 3 = 320 px.
                int width = (Screen._screenWidth() - Screen.dip2px(40)) / 3;
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(width, width);
                holder.imageView.setLayoutParams(layoutParams);
                convertView = holder.imageView;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Recycled cells may hold an earlier image, so each branch sets the image again every
            // time.
            if (position == 0) {
                holder.imageView.setImageResource(R.mipmap.camera);
            } else {
                Profile.ImgInfo item = imgInfos.get(position - 1);
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(item.ImgUrl_small, holder.imageView, MyApp.options);
            }

            return convertView;
        }

        class ViewHolder {
            public ImageView imageView;
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            // Request code 990 is matched in onActivityResult, which reloads the profile and image
            // list on RESULT_OK.
            PublishActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).startForResult(990);
        } else {
            Profile.ImgInfo imgInfo = imgInfos.get(position - 1);
            Intent intent = new Intent(getActivity(), CommentActivity.class);
            // CommentActivity receives the current user's id and the clicked post's MessageId.
            intent.putExtra("UserId", User.instanse().getMyUserId());
            intent.putExtra("MessageId", imgInfo.MessageId);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches require RESULT_OK, so a cancelled publish or edit leaves the screen as it
        // was.
        if (Activity.RESULT_OK == resultCode && requestCode == 990) {
            request();
        }
        if (Activity.RESULT_OK == resultCode && requestCode == 222) {
            setProfile();
        }
    }
}

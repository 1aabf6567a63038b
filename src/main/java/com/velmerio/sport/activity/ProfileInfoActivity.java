/*
 * Shows another user's profile: avatar, name, signature and a grid of image thumbnails. A UserId
 * extra is read when the views are ready and again on each new intent, and it triggers a post to
 * Person/GetPersonInfo. The reply fills the other-user model, refills imgInfos, redraws the grid
 * and then sets the header views. Tapping a thumbnail opens CommentActivity for that message.
 */
package com.velmerio.sport.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmerio.sport.Api.Profile;
import com.velmerio.sport.Model.User;
import com.velmerio.sport.MyApp;
import com.velmerio.sport.R;
import com.velmerio.sport.util.BaseHttpClient;
import com.velmerio.sport.util.Screen;
import com.velmerio.sport.view.MyGridView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_profile_info)
public class ProfileInfoActivity extends MyBasicActivity {

    @ViewById
    MyGridView gridView;

    @ViewById
    ImageView avatorView;

    @ViewById
    TextView nameView;

    @ViewById
    TextView declareView;

    @ViewById
    ImageView backBtn;

    @Click
    void backBtn(){
        finish();
    }

    /**
     * Only a successful request fills this, and setProfile reads it, so setProfile must not run
     * before a reply arrives.
     */
    User user;

    @AfterViews
    void start(){

        gridView.setAdapter(adapter);

        Intent intent = getIntent();

        if(intent!=null){
            if(intent.hasExtra("UserId")){
                // A zero id leaves UserId at 0, which request treats as nothing to load, since 0
                // is also the default when the extra is missing.
                UserId = intent.getIntExtra("UserId",0);
                request(UserId);
            }
        }

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent makes later getIntent calls return this newest intent instead of the one that
        // started the activity.
        setIntent(intent);

        if(intent!=null){
            if(intent.hasExtra("UserId")){
                UserId = intent.getIntExtra("UserId",0);
                request(UserId);
            }
        }
    }


    /**
     * Backs the grid adapter and is refilled in place on every successful reply; its order sets
     * the grid positions.
     */
    public ArrayList<Profile.ImgInfo> imgInfos = new ArrayList<Profile.ImgInfo>();
    int UserId = 0;

    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return imgInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return imgInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The message id serves as the item id, so the position and the id come from the same
            // ImgInfo.
            return imgInfos.get(position).MessageId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null){
                holder = new ViewHolder();
                holder.imageView = new ImageView(ProfileInfoActivity.this);
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Cells are square, and three fit across the screen width minus 40dp. On a
                // 1080-pixel screen at density 3, 40dp is 120 px, so each side is (1080-120)/3 =
                // 320 px.
                int width = (Screen._screenWidth() -Screen.dip2px(40))/3;
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(width, width);
                holder.imageView.setLayoutParams(layoutParams);

                convertView = holder.imageView;
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            Profile.ImgInfo item = imgInfos.get(position);

            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(item.ImgUrl_small,holder.imageView,MyApp.options);

            // The shared listener gets no position, so the message id and current UserId are
            // stored as view tags. They are set again on every bind because recycled views still
            // carry the previous item's tags.
            holder.imageView.setTag(R.string.tag1,item.MessageId);
            holder.imageView.setTag(R.string.tag2, UserId);
            holder.imageView.setOnClickListener(listener);

            return convertView;
        }

        class ViewHolder{
            public ImageView imageView;
        }
    };

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ProfileInfoActivity.this,CommentActivity.class);
            intent.putExtra("UserId", (int)v.getTag(R.string.tag2));
            intent.putExtra("MessageId",(int)v.getTag(R.string.tag1));
            // REORDER_TO_FRONT brings an existing CommentActivity forward instead of stacking a
            // new one, and the new ids are delivered to it as a new intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    };


    void request(int userid){

        if(userid == 0){
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("UserId",userid);
        } catch (JSONException e) {}

        BaseHttpClient.post("Person/GetPersonInfo",jsonObject,new BaseHttpClient.CustomJsonResponseHander(){

            @Override
            public void onReturnSuccess(JSONObject returnData) {

                user = User.otherInstanse();
                user.setUser(returnData);
                user.setOtherUserId(userid);

                JSONArray jsonArray = returnData.optJSONArray("ImgInfos");

                // Clearing first keeps a previously shown user's thumbnails out of the grid; a
                // missing ImgInfos array leaves the grid empty.
                imgInfos.clear();
                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                    imgInfos.add(new Profile.ImgInfo(jsonArray.optJSONObject(i)));
                }
                adapter.notifyDataSetChanged();

                setProfile();
            }

        });
    }

    void setProfile(){
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The avatar is loaded only when the URL is non-null and contains something other than
        // spaces; otherwise the view keeps whatever image it already shows.
        if(user.Avatar_small!=null && !user.Avatar_small.replace(" ","").equals("")){
            imageLoader.displayImage(user.Avatar_small,avatorView);
        }
        nameView.setText(user.Name);

        // A null or empty signature is replaced by a fixed default text.
        if(TextUtils.isEmpty(user.mProfile)) {
            declareView.setText("这是一个空的签名，很个性");
        } else {
            declareView.setText(user.mProfile);
        }
    }

}

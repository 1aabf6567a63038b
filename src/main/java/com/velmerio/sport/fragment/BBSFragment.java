/*
 * Shows a paged feed of gym messages loaded from "Home/Index", with pull-to-refresh and loading of
 * further pages when the list end is reached. request() asks for page + 1. Its success handler
 * increments page, clears listData only when that makes page 1, and appends one Message per entry
 * of "Details". An empty reply sets hasMore to false, so later calls return at once until
 * refresh() resets both counters. Rows route every tappable view to onClick through view tags
 * (user id, full image URL or row position). Results from the publish screen (990) reload the
 * feed, and results from CommentActivity (909) are merged back by MessageId.
 */
package com.velmerio.sport.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velmerio.sport.Api.Profile;
import com.velmerio.sport.Model.User;
import com.velmerio.sport.MyApp;
import com.velmerio.sport.R;
import com.velmerio.sport.activity.CommentActivity;
import com.velmerio.sport.activity.ProfileInfoActivity_;
import com.velmerio.sport.activity.PublishActivity_;
import com.velmerio.sport.util.BaseHttpClient;
import com.velmerio.sport.util.Util;
import com.velmerio.sport.view.CustomImageView;
import com.velmerio.sport.view.CustomListView;
import com.velmerio.sport.view.MyToast;
import com.velmerio.sport.view.OnMoreScrollListener;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the title-bar button and for every tappable view inside a row,
 * telling them apart by view id in onClick; taps on a whole row arrive through onItemClick
 * instead.
 */
public class BBSFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    TextView titleView;
    View rightBtn;
    CustomListView mListView;
    SwipeRefreshLayout mRefreshLayout;

    /**
     * Set to false when a page comes back empty; while false, request() returns without posting,
     * and only refresh() sets it back to true.
     */
    boolean hasMore = true;
    /**
     * Number of pages loaded so far, with 0 meaning none; request() sends page + 1, and the
     * success handler increments it before choosing whether to clear the list.
     */
    int page = 0;
    /**
     * Shared by the adapter, the scroll listener, onClick and onActivityResult; the row positions
     * stored as view tags index straight into this list.
     */
    List<Message> listData = new ArrayList<>();
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row is inflated once and its view lookups are cached in a ViewHolder kept as
            // the row's tag; recycled rows read the holder back instead of searching the hierarchy
            // again.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.adapter_bbs, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.commentCount = (TextView) convertView.findViewById(R.id.commentCount);
                holder.comment = convertView.findViewById(R.id.comment);

                holder.imageViews = convertView.findViewById(R.id.imageViews);
                holder.threeImgs = convertView.findViewById(R.id.threeImgs);
                holder.oneImgs = convertView.findViewById(R.id.oneImgs);

                holder.avator = (RoundedImageView) convertView.findViewById(R.id.avator);
                holder.image_0 = (ImageView) convertView.findViewById(R.id.image_0);
                holder.image_1 = (ImageView) convertView.findViewById(R.id.image_1);
                holder.image_2 = (ImageView) convertView.findViewById(R.id.image_2);
                holder.image = (ImageView) convertView.findViewById(R.id.image);

                holder.favourActionView = convertView.findViewById(R.id.favourActionView);
                holder.commentActionView = convertView.findViewById(R.id.commentActionView);

                holder.favour_comment_view = convertView.findViewById(R.id.favour_comment_view);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Skip binding while the list is only measuring its rows
            if (!mListView.isOnMeasure()) {
                Message data = listData.get(position);
                holder.name.setText(data.UserName);
                // Hides the text block for posts with no text, such as a post that only has
                // images.
                if (!TextUtils.isEmpty(data.Content)) {
                    holder.content.setVisibility(View.VISIBLE);
                    holder.content.setText(data.Content);
                } else {
                    holder.content.setVisibility(View.GONE);
                }
                // Shows the comment count and the like count with their labels, e.g. CommentCount
                // 3 and Support 5 give "3评论  5赞".
                holder.commentCount.setText(data.CommentCount + "评论  " + data.Support + "赞");
                holder.time.setText(Util.lastTime(data.CreateTime));

                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(data.UserAvatar_small, holder.avator, MyApp.options);

                // The UserId tag lets onClick cast it back to int and open that user's profile
                // from either the name or the avatar.
                holder.name.setTag(data.UserId);
                holder.name.setOnClickListener(BBSFragment.this);
                holder.avator.setTag(data.UserId);
                holder.avator.setOnClickListener(BBSFragment.this);

                // Picks the image layout: no images hides the block, one image uses the single
                // large view, and two or more use the three-slot strip.
                if (data.Imgs.size() == 0) {
                    holder.imageViews.setVisibility(View.GONE);
                } else {
                    holder.imageViews.setVisibility(View.VISIBLE);
                    if (data.Imgs.size() == 1) {
                        holder.threeImgs.setVisibility(View.GONE);
                        holder.oneImgs.setVisibility(View.VISIBLE);

                        // The thumbnail is displayed, but the full-size URL is stored as the tag
                        // so that onClick can show the larger image in the overlay.
                        holder.image.setTag(data.Imgs.get(0).Img);
                        holder.image.setOnClickListener(BBSFragment.this);

                        imageLoader.displayImage(data.Imgs.get(0).Img_small, holder.image, MyApp.options);

                    } else {
                        holder.oneImgs.setVisibility(View.GONE);
                        holder.threeImgs.setVisibility(View.VISIBLE);

                        imageLoader.displayImage(data.Imgs.get(0).Img_small, holder.image_0, MyApp.options);
                        imageLoader.displayImage(data.Imgs.get(1).Img_small, holder.image_1, MyApp.options);

                        holder.image_0.setTag(data.Imgs.get(0).Img);
                        holder.image_0.setOnClickListener(BBSFragment.this);
                        holder.image_1.setTag(data.Imgs.get(1).Img);
                        holder.image_1.setOnClickListener(BBSFragment.this);

                        // With exactly two images the third slot is hidden; with three or more it
                        // shows Imgs.get(2), and any images past the third are not displayed.
                        if (data.Imgs.size() == 2) {
                            holder.image_2.setVisibility(View.GONE);
                        } else {
                            holder.image_2.setVisibility(View.VISIBLE);
                            imageLoader.displayImage(data.Imgs.get(2).Img_small, holder.image_2, MyApp.options);

                            holder.image_2.setTag(data.Imgs.get(2).Img);
                            holder.image_2.setOnClickListener(BBSFragment.this);
                        }
                    }
                }
                // Recycled views are re-tagged on every bind, so a tag always holds the position
                // the view currently shows, not the position it was created for.
                holder.comment.setTag(position);
                holder.comment.setOnClickListener(BBSFragment.this);

                // isOpen controls whether this row's like/comment action panel is visible; onClick
                // and the scroll listener change it.
                if (data.isOpen) {
                    holder.favour_comment_view.setVisibility(View.VISIBLE);
                } else {
                    holder.favour_comment_view.setVisibility(View.GONE);
                }

                // The selected state mirrors IsSupport, and onClick reads isSelected() to decide
                // whether a tap should send a like or only close the panel.
                if (data.IsSupport) {
                    holder.favourActionView.setSelected(true);
                } else {
                    holder.favourActionView.setSelected(false);
                }
                holder.favourActionView.setTag(position);
                holder.favourActionView.setOnClickListener(BBSFragment.this);

                holder.commentActionView.setTag(position);
                holder.commentActionView.setOnClickListener(BBSFragment.this);
            }
            return convertView;
        }

        class ViewHolder {
            public TextView name;
            public TextView time;
            public TextView content;
            public TextView commentCount;
            public View imageViews;
            public View threeImgs;
            public View oneImgs;
            public View comment;

            public RoundedImageView avator;
            public ImageView image_0;
            public ImageView image_1;
            public ImageView image_2;
            public ImageView image;

            public View favourActionView;
            public View commentActionView;
            public View favour_comment_view;
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bbs, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setViews must run before any field below is used; getView() is already available because
        // onCreateView has returned the inflated layout.
        setViews();

        titleView.setText(Profile.getGYMName());

        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(BBSFragment.this);
        // The onLastItemPosition override asks for the next page, and request() itself ignores the
        // call once hasMore is false.
        mListView.setOnScrollListener(new OnMoreScrollListener() {
            @Override
            public void onLastItemPosition() {
                super.onLastItemPosition();
                request();
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
                // Any change of scroll state closes an open action panel; because onClick keeps at
                // most one message open, this normally redraws the list once.
                for (Message message : listData) {
                    if (message.isOpen) {
                        message.isOpen = false;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // Loads the first page when the fragment is first set up.
        refresh();
    }

    /**
     * The list is not cleared here, so the old rows stay visible until a non-empty first page
     * arrives and replaces them.
     */
    void refresh() {
        page = 0;
        hasMore = true;
        request();
    }

    void setViews() {
        rightBtn = getView().findViewById(R.id.rightBtn);
        rightBtn.setOnClickListener(BBSFragment.this);
        titleView = (TextView) getView().findViewById(R.id.titleView);
        mListView = (CustomListView) getView().findViewById(R.id.mListView);
        mRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.mRefreshLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 990 is the request code used when opening the publish screen from rightBtn; any OK
        // result reloads the feed from page 1.
        if (resultCode == Activity.RESULT_OK && requestCode == 990) {
            refresh();
        }

        // 909 is the request code for CommentActivity; the returned item is a deserialized copy,
        // so it is matched by MessageId rather than by reference.
        if (resultCode == Activity.RESULT_OK && requestCode == 909 && data.hasExtra("item")) {
            Message msg = (Message) data.getSerializableExtra("item");
            boolean remove = data.getBooleanExtra("remove", false);

            // An explicit Iterator is used so that a matching entry can be removed during the loop
            // without a ConcurrentModificationException.
            Iterator<Message> iterator = listData.iterator();
            while (iterator.hasNext()) {
                Message item = iterator.next();
                // Only the first entry with the same MessageId is removed or updated; its counts,
                // like state and comment list are copied from the returned item.
                if (item.MessageId == msg.MessageId) {
                    if (remove) {
                        iterator.remove();
                    } else {
                        item.CommentCount = msg.CommentCount;
                        item.IsSupport = msg.IsSupport;
                        item.Support = msg.Support;
                        item.Comments.clear();
                        item.Comments.addAll(msg.Comments);
                    }
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    void request() {
        if (!hasMore) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("GYMId", Profile.getGYMId());
            jsonObject.put("UserId", User.instanse().getMyUserId());
            // Pages hold 10 messages and PageIndex is 1-based, so page 0 asks for PageIndex 1 and
            // page 2 asks for PageIndex 3.
            jsonObject.put("PageSige", 10);
            jsonObject.put("PageIndex", page + 1);
        } catch (JSONException e) {
        }
        String url = "Home/Index";
        BaseHttpClient.post(url, jsonObject, new BaseHttpClient.CustomJsonResponseHander() {
            @Override
            public void onReturnSuccess(JSONObject returnData) {
                // The spinner is stopped whether this load came from a pull-to-refresh or from
                // reaching the end of the list.
                if (mRefreshLayout.isRefreshing()) {
                    mRefreshLayout.setRefreshing(false);
                }
                // page is incremented even when the reply is empty. For example, with 2 pages
                // loaded, PageIndex 3 is requested; an empty answer makes page 3, clears hasMore
                // and shows the end-of-list toast. An empty first page shows no toast.
                page++;
                JSONArray array = returnData.optJSONArray("Details");
                if (array == null || array.length() == 0) {
                    hasMore = false;
                    if (page > 1) {
                        MyToast.makeText("已经是最后一页了");
                    }
                } else {
                    // Only the first page after refresh() replaces the list; later pages are
                    // appended to it.
                    if (page == 1) {
                        listData.clear();
                    }
                    for (int i = 0; i < array.length(); i++) {
                        listData.add(new Message(array.optJSONObject(i)));
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onReturnFailure() {
                super.onReturnFailure();
                if (mRefreshLayout.isRefreshing()) {
                    mRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Implements Serializable so that it can travel as the "item" extra to CommentActivity and
     * come back in onActivityResult; isOpen is per-row UI state carried alongside the server
     * fields.
     */
    public static class Message implements Serializable {
        public int UserId;
        public String UserAvatar_small;
        public String UserName;
        public String Content;
        public int MessageId;
        public String CreateTime;
        public int Support;
        public boolean IsSupport;
        public int CommentCount;

        public ArrayList<Photo> Imgs = new ArrayList<>();
        public ArrayList<CommentActivity.Comment> Comments = new ArrayList<>();

        public boolean isOpen = false;

        public Message() {

        }

        /**
         * Uses opt* getters throughout, so missing keys leave 0, false or an empty string instead
         * of throwing.
         */
        public Message(JSONObject jsonObject) {
            UserId = jsonObject.optInt("UserId");
            UserAvatar_small = jsonObject.optString("UserAvatar_small");
            UserName = jsonObject.optString("UserName");
            Content = jsonObject.optString("Content");
            MessageId = jsonObject.optInt("MessageId");
            CreateTime = jsonObject.optString("CreateTime");
            Support = jsonObject.optInt("Support");
            IsSupport = jsonObject.optBoolean("IsSupport");

            JSONArray array = jsonObject.optJSONArray("Imgs");
            for (int i = 0; array != null && i < array.length(); i++) {
                try {
                    // Each image entry is read as text and parsed into a JSONObject again; an
                    // entry that fails to parse is logged and skipped.
                    Imgs.add(new Photo(new JSONObject(array.optString(i))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JSONArray array2 = jsonObject.optJSONArray("Comment");
            for (int i = 0; array2 != null && i < array2.length(); i++) {
                Comments.add(new CommentActivity.Comment(array2.optJSONObject(i)));
            }
            // When "CommentCount" is absent, the count falls back to the number of embedded
            // comments; for example, two entries under "Comment" give 2.
            if (jsonObject.has("CommentCount")) {
                CommentCount = jsonObject.optInt("CommentCount");
            } else {
                CommentCount = Comments.size();
            }
        }
    }

    /**
     * Img_small is used for list thumbnails, and Img is the full-size URL shown in the tap-to-view
     * overlay.
     */
    public static class Photo implements Serializable {
        public String Img_small;
        public String Img;

        public Photo(JSONObject jsonObject) {
            Img_small = jsonObject.optString("Img_small");
            Img = jsonObject.optString("Img");
        }
    }

    /**
     * Returns the window's decor view, so an overlay added to it covers the whole window,
     * including the title bar.
     */
    private ViewGroup getRootView() {
        return (ViewGroup) getActivity().getWindow().getDecorView();
    }

    /**
     * Holds the image overlay currently shown, or null when there is none; the listener below
     * removes it.
     */
    public RelativeLayout layout = null;

    @Override
    public void onClick(View v) {
        int i;
        switch (v.getId()) {
            case R.id.image:
            case R.id.image_0:
            case R.id.image_1:
            case R.id.image_2:
                String url = (String) v.getTag();
                Log.e("heteng", "" + url);

                // Builds a black full-window container with the image filling the width and
                // centred vertically, attaches it to the decor view, and makes a tap on it close
                // it.
                layout = new RelativeLayout(getActivity());
                layout.setBackgroundColor(Color.BLACK);
                CustomImageView imageView = new CustomImageView(getActivity());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

                layout.addView(imageView, layoutParams);
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(url, imageView, MyApp.options_null);
                ViewGroup.LayoutParams layoutParams1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                getRootView().addView(layout, layoutParams1);
                layout.setOnClickListener(listener);

                break;

            case R.id.rightBtn:
                // Opened with 990 so that a successful publish triggers refresh() in
                // onActivityResult.
                PublishActivity_.intent(BBSFragment.this).flags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).startForResult(990);
                break;

            case R.id.name:
            case R.id.avator:
                ProfileInfoActivity_.intent(BBSFragment.this).extra("UserId", (int) v.getTag()).flags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).start();
                break;
            case R.id.comment:
                // Toggles this row's action panel and then closes every other row's panel, so at
                // most one panel is open at a time.
                i = (int) v.getTag();
                if (listData.get(i).isOpen) {
                    listData.get(i).isOpen = false;
                } else {
                    listData.get(i).isOpen = true;
                }
                for (int k = 0; k < listData.size(); k++) {
                    if (k != i) {
                        listData.get(k).isOpen = false;
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.favourActionView:
                i = (int) v.getTag();
                // Not yet liked: a like request is sent. Already liked: the panel is only closed,
                // and no request is made.
                if (!v.isSelected()) {
                    requestFavour(i);
                } else {
                    listData.get(i).isOpen = false;
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.commentActionView:
                i = (int) v.getTag();
                Message msg = listData.get(i);
                // Closes the panel before leaving, then passes the message with 909 so that the
                // copy returned by CommentActivity can be merged back.
                msg.isOpen = false;
                adapter.notifyDataSetChanged();

                Intent intent = new Intent(getActivity(), CommentActivity.class);
                intent.putExtra("item", msg);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(intent, 909);
                break;
        }
    }

    void requestFavour(final int position) {
        // The message itself is kept, since listData may be reloaded or shortened before the reply.
        final Message item = listData.get(position);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MessageId", item.MessageId);
            jsonObject.put("UserId", User.instanse().getMyUserId());
        } catch (JSONException e) {
        }
        String url = "Message/SupportMessage";
        BaseHttpClient.post(url, jsonObject, new BaseHttpClient.CustomJsonResponseHander() {
            @Override
            public void onReturnSuccess(JSONObject returnData) {
                // After a successful reply, the message is marked as liked and its count is raised
                // by one locally, without reloading the page.
                item.IsSupport = true;
                item.Support = item.Support + 1;
                item.isOpen = false;
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a whole row opens the same comment screen as the comment action, under the same
        // request code 909.
        Intent intent = new Intent(getActivity(), CommentActivity.class);
        intent.putExtra("item", listData.get(position));
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 909);
    }

    /**
     * Detaches the current overlay from the decor view and clears the reference, so the next image
     * tap builds a new one.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getRootView().removeView(layout);
            layout = null;
        }
    };
}

/*
 * Two-tab screen that lists training videos in a grid and coaches in a list. Both lists are loaded
 * in requestVideoList after views are bound, using one request body that carries the gym id and
 * user id. A video can be downloaded to a local file whose name is derived from its URL's hash.
 * Download state lives on each VideoData (start, progress, complete), and an "_complete" marker
 * file records a finished download across reloads; the VideoData constructor reads that marker.
 * Download callbacks update whichever view holder currently shows the video's position. Coach rows
 * offer a one-way like through requestFavour and a dial action, both routed through onClick by way
 * of view tags.
 */
package com.velmerio.sport.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.velmerio.sport.Api.Profile;
import com.velmerio.sport.Model.User;
import com.velmerio.sport.MyApp;
import com.velmerio.sport.R;
import com.velmerio.sport.util.BaseHttpClient;
import com.velmerio.sport.util.FileUtil;
import com.velmerio.sport.util.Screen;
import com.velmerio.sport.view.CustomGridView;
import com.velmerio.sport.view.CustomListView;
import com.velmerio.sport.view.FlowLayout;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.fragment_tutorial)
public class TutorialFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final int START = 1;

    @ViewById
    TextView videoBtn;
    @ViewById
    TextView coachBtn;
    @ViewById
    TabWidget tabWidget;
    @ViewById
    CustomGridView gridView;
    @ViewById
    CustomListView listView;

    /**
     * Backing lists for the two adapters; each is cleared and refilled by its own response
     * callback.
     */
    ArrayList<VideoData> videoList = new ArrayList<>();
    ArrayList<CoachData> coachList = new ArrayList<>();

    static public class VideoData {
        public String ImgUrl;
        public String VideoUrl;
        public String Name;
        public int DurationTime;
        public int PowerType;
        public String Equipment;
        public String Part;

        /**
         * Runtime-only download state that does not come from JSON: progress is a percentage, and
         * start is set once a download has been requested.
         */
        public int progress = 0;
        public boolean start = false;
        public boolean complete = false;

        public VideoData(JSONObject jsonObject) {
            ImgUrl = jsonObject.optString("ImgUrl");
            VideoUrl = jsonObject.optString("VideoUrl");
            Name = jsonObject.optString("Name");
            DurationTime = jsonObject.optInt("DurationTime");
            PowerType = jsonObject.optInt("PowerType");
            Equipment = jsonObject.optString("Equipment");
            Part = jsonObject.optString("Part");

            // complete depends only on whether the marker file exists, so a video finished in an
            // earlier session shows as downloaded when the list reloads; the video file itself is
            // not checked here.
            String filePath = getFilePathCompleteFlag(VideoUrl);
            File completeFile = new File(filePath);
            if (completeFile.exists()) {
                complete = true;
            }else {
                complete = false;
            }
        }
    }

    static public class CoachData {
        public int Id;
        public int Sex;
        public String Name;
        public String Avatar;
        public int Experience;
        public String Profile;
        public ArrayList<String> Tags = new ArrayList<>();

        public int Support;
        public boolean IsSupport;
        public String Phone;

        public CoachData(JSONObject jsonObject) {
            Id = jsonObject.optInt("Id");
            Sex = jsonObject.optInt("Sex");
            Name = jsonObject.optString("Name");
            Avatar = jsonObject.optString("Avatar");
            Experience = jsonObject.optInt("Experience");
            Profile = jsonObject.optString("Profile");
            Support = jsonObject.optInt("Support");
            IsSupport = jsonObject.optBoolean("IsSupport");
            Phone = jsonObject.optString("Phone");
            JSONArray jsonArray = jsonObject.optJSONArray("Tags");
            // A missing Tags array leaves Tags empty, and the row then shows no tag chips.
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                Tags.add(jsonArray.optString(i));
            }
        }
    }

    @Click
    void videoBtn() {
        // Tab 0 is the video grid; only one of the two views is visible at a time.
        tabWidget.setCurrentTab(0);
        listView.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
    }

    @Click
    void coachBtn() {
        // Tab 1 is the coach list.
        tabWidget.setCurrentTab(1);
        gridView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }


    @AfterViews
    void requestVideoList() {
        // performClick runs videoBtn, so the video tab is the one shown first.
        videoBtn.performClick();

        JSONObject jsonObject = new JSONObject();
        try {
            // The same body is reused for both posts below.
            jsonObject.put("GYMId", Profile.getGYMId());
            jsonObject.put("UserId", User.instanse().getMyUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The adapters are attached before the posts so their callbacks can call
        // notifyDataSetChanged.
        gridView.setAdapter(adapterVideo);
        gridView.setOnItemClickListener(this);
        BaseHttpClient.post("VideoCourse/GetVideoList", jsonObject, new BaseHttpClient.CustomJsonResponseHander() {
            @Override
            public void onReturnSuccess(JSONArray array) {
                // Clearing first makes a reload replace the list rather than append to it.
                videoList.clear();
                for (int i = 0; array != null && i < array.length(); i++) {
                    videoList.add(new VideoData(array.optJSONObject(i)));
                }
                adapterVideo.notifyDataSetChanged();
            }
        });
        listView.setAdapter(adapterCoach);
        BaseHttpClient.post("Coach/GetCoachList", jsonObject, new BaseHttpClient.CustomJsonResponseHander() {
            @Override
            public void onReturnSuccess(JSONArray array) {
                coachList.clear();
                for (int i = 0; array != null && i < array.length(); i++) {
                    coachList.add(new CoachData(array.optJSONObject(i)));
                }
                adapterCoach.notifyDataSetChanged();
            }
        });
    }

    /**
     * position records the last list position bound into this holder; download callbacks compare
     * it to find the row now showing their video.
     */
    class VideoViewHolder {
        public ImageView photoView;
        public TextView nameView;
        public TextView duringView;
        public TextView powerView;
        public TextView equipmentView;
        public TextView progress;
        public int position;
    }

    /**
     * Collects every video holder ever created, so a download callback can find the current row
     * when its captured holder has been recycled to another position.
     */
    ArrayList<VideoViewHolder> holderList = new ArrayList<>();

    BaseAdapter adapterVideo = new BaseAdapter() {
        @Override
        public int getCount() {
            return videoList.size();
        }

        @Override
        public Object getItem(int position) {
            return videoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VideoViewHolder holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.adapter_video, parent, false);
                holder = new VideoViewHolder();
                holder.photoView = (ImageView) convertView.findViewById(R.id.photoView);
                holder.nameView = (TextView) convertView.findViewById(R.id.nameView);
                holder.duringView = (TextView) convertView.findViewById(R.id.duringView);
                holder.powerView = (TextView) convertView.findViewById(R.id.powerView);
                holder.equipmentView = (TextView) convertView.findViewById(R.id.equipmentView);
                holder.progress = (TextView) convertView.findViewById(R.id.progress);
                convertView.setTag(holder);

                // Added only when a row is inflated, so each holder appears once.
                holderList.add(holder);
            } else {
                holder = (VideoViewHolder) convertView.getTag();
            }

            // All binding, including the holder's position, is skipped while the grid reports
            // isOnMeasure.
            if (!gridView.isOnMeasure()) {
                holder.position = position;
                // Two columns at a 290:168 image ratio: on a 1080 px screen where dip2px(30)
                // returns 90, w = 495 and the height = 495 * 168 / 290 = 286.
                int w = (Screen._screenWidth() - Screen.dip2px(30)) / 2;
                holder.photoView.getLayoutParams().height = w * 168 / 290;
                holder.photoView.setLayoutParams(holder.photoView.getLayoutParams());
                VideoData item = videoList.get(position);

                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(item.ImgUrl, holder.photoView, MyApp.options_290_168);
                holder.nameView.setText(item.Name);
                holder.duringView.setText(item.DurationTime + "min");
                // PowerType ladder: 1 or less gets the lowest label, 2 to 5 step upward, and
                // anything above 5 gets the top label; for example, 0 shows the same label as 1.
                if (item.PowerType <= 1) {
                    holder.powerView.setText("低");
                } else if (item.PowerType == 2) {
                    holder.powerView.setText("中低");
                } else if (item.PowerType == 3) {
                    holder.powerView.setText("中");
                } else if (item.PowerType == 4) {
                    holder.powerView.setText("中高");
                } else if (item.PowerType == 5) {
                    holder.powerView.setText("高");
                } else {
                    holder.powerView.setText("超高");
                }

                holder.equipmentView.setText(item.Equipment);
                // A finished download takes priority; a started download shows its percentage;
                // otherwise the text is cleared so a recycled row does not keep another item's
                // status.
                if (item.complete){
                    holder.progress.setText("下载完成");
                }else {
                    if (item.start) {
                        holder.progress.setText(item.progress + "%");
                    } else {
                        holder.progress.setText("");
                    }
                }
            }
            return convertView;
        }
    };

    private BaseAdapter adapterCoach = new BaseAdapter() {
        @Override
        public int getCount() {
            return coachList.size();
        }

        @Override
        public Object getItem(int position) {
            return coachList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.adapter_coach, parent, false);
                holder = new ViewHolder();
                holder.photoView = (RoundedImageView) convertView.findViewById(R.id.photoView);
                holder.nameView = (TextView) convertView.findViewById(R.id.nameView);
                holder.sexView = (TextView) convertView.findViewById(R.id.sexView);
                holder.yearView = (TextView) convertView.findViewById(R.id.yearView);
                holder.declarationView = (TextView) convertView.findViewById(R.id.declarationView);
                holder.goodView = (TextView) convertView.findViewById(R.id.goodView);
                holder.callView = convertView.findViewById(R.id.callView);
                holder.tags = (FlowLayout) convertView.findViewById(R.id.tags);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Coach rows are bound only while the list does not report isOnMeasure, matching the
            // video grid.
            if (!listView.isOnMeasure()) {
                CoachData item = coachList.get(position);
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(item.Avatar, holder.photoView, MyApp.options);
                holder.nameView.setText("姓名：" + item.Name);

                // Sex 1 gets one label; every other value, including a missing 0, gets the other.
                if (item.Sex == 1) {
                    holder.sexView.setText("性别：男");
                } else {
                    holder.sexView.setText("性别：女");
                }
                holder.yearView.setText("资历：" + item.Experience + "年");
                holder.declarationView.setText("宣言：" + item.Profile);

                // A recycled row's FlowLayout still holds the previous coach's chips, so it is
                // emptied before the new tags are added.
                holder.tags.removeAllViews();
                for (int i = 0; i < item.Tags.size(); i++) {
                    TextView tag = new TextView(getActivity());
                    tag.setPadding(10, 4, 10, 4);
                    tag.setTextColor(Color.WHITE);
                    tag.setBackgroundResource(R.drawable.corner_yellow);
                    tag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    tag.setText(item.Tags.get(i));

                    holder.tags.addView(tag);
                }
                if (item.IsSupport) {
                    holder.goodView.setSelected(true);
                } else {
                    holder.goodView.setSelected(false);
                }
                // The row position travels in the tag so onClick can pass it to requestFavour;
                // callView carries the phone string in the same way.
                holder.goodView.setTag(position);
                holder.goodView.setOnClickListener(TutorialFragment.this);
                holder.goodView.setText("" + item.Support);

                holder.callView.setTag(item.Phone);
                holder.callView.setOnClickListener(TutorialFragment.this);
            }
            return convertView;
        }

        class ViewHolder {
            public RoundedImageView photoView;
            public TextView nameView;
            public TextView sexView;
            public TextView yearView;
            public TextView declarationView;
            public TextView goodView;
            public View callView;
            public FlowLayout tags;
        }
    };

    /**
     * Posts the like for one coach; only on success does it mark IsSupport and add one to the
     * local count, redrawing instead of re-fetching. The now-selected goodView then makes onClick
     * ignore further taps.
     */
    void requestFavour(final int position) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("CoachId", coachList.get(position).Id);
            jsonObject.put("GYMId", Profile.getGYMId());
            jsonObject.put("UserId", User.instanse().getMyUserId());
        } catch (JSONException e) {
        }
        BaseHttpClient.post("Coach/SupportCoach", jsonObject, new BaseHttpClient.CustomJsonResponseHander() {
            @Override
            public void onReturnSuccess(JSONObject returnData) {
                coachList.get(position).IsSupport = true;
                coachList.get(position).Support += 1;
                adapterCoach.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goodView:
                // A selected goodView means the coach is already supported, so no second request
                // is sent.
                if (!v.isSelected()) {
                    int i = (int) v.getTag();
                    requestFavour(i);
                }
                break;
            case R.id.callView:
                Object object = v.getTag();
                // ACTION_DIAL opens the dialer with the number filled in; the user still places
                // the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + object));
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // Three states: neither started nor complete asks to confirm a download, complete plays
        // the local file, and started-but-unfinished shows a waiting notice.
        if (!videoList.get(position).start && !videoList.get(position).complete) {
            // This holder is captured for the callbacks but may later be rebound to another
            // position, which is why each callback compares holder.position.
            final VideoViewHolder holder = (VideoViewHolder) view.getTag();

            new AlertDialog.Builder(getActivity()).setTitle("立即下载视频？").setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Any earlier file at this path is removed and an empty one created, so the
                    // download writes into a fresh file.
                    String filePath = getFilePathFromUrl(videoList.get(position).VideoUrl);
                    File file = new File(filePath);
                    if (file.exists()) {
                        file.delete();
                    }
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // start is set before the request so that tapping the item again shows the
                    // waiting dialog instead of starting a second download.
                    videoList.get(position).start = true;
                    holder.progress.setText(0 + "%");
                    BaseHttpClient.get(videoList.get(position).VideoUrl, new FileAsyncHttpResponseHandler(file) {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                            // Failure resets the model so the item can be offered for download
                            // again, and the partial file is deleted.
                            videoList.get(position).progress = 0;
                            videoList.get(position).start = false;
                            // Update the captured holder if it still shows this position, else the
                            // first holder in holderList with that position; if none matches, only
                            // the model changes and the next getView displays it.
                            if (holder.position == position) {
                                holder.progress.setText("");
                            } else {
                                for (VideoViewHolder mHolder : holderList) {
                                    if (mHolder != null && mHolder.position == position) {
                                        mHolder.progress.setText("");
                                        break;
                                    }
                                }
                            }
                            file.delete();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, File file) {
                            // complete is set on the model first, so later binds of this row show
                            // the finished state even if no holder matches below.
                            videoList.get(position).complete = true;
                            if (holder.position == position) {
                                holder.progress.setText("下载完成");
                            } else {
                                for (VideoViewHolder mHolder : holderList) {
                                    if (mHolder != null && mHolder.position == position) {
                                        mHolder.progress.setText("下载完成");
                                        break;
                                    }
                                }
                            }

                            // Creating the marker makes a later VideoData for the same URL start
                            // out as complete.
                            String filePath = getFilePathCompleteFlag(videoList.get(position).VideoUrl);
                            File completeFile = new File(filePath);
                            if (!completeFile.exists()){
                                try {
                                    completeFile.createNewFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onProgress(long bytesWritten, long totalSize) {
                            super.onProgress(bytesWritten, totalSize);
                            // Percentage from bytes received: 2,500,000 of 10,000,000 gives 25;
                            // the multiply happens in long arithmetic before the cast.
                            videoList.get(position).progress = (int) (100 * bytesWritten / totalSize);

                            if (holder.position == position) {
                                holder.progress.setText(videoList.get(position).progress + "%");
                            } else {
                                for (VideoViewHolder mHolder : holderList) {
                                    if (mHolder != null && mHolder.position == position) {
                                        mHolder.progress.setText(videoList.get(position).progress + "%");
                                        break;
                                    }
                                }
                            }
                        }
                    });
                }
            }).show();
        } else if (videoList.get(position).complete) {
            // Plays the same path the download wrote to, passing video/mp4 as the type.
            String filePath = getFilePathFromUrl(videoList.get(position).VideoUrl);
            File file = new File(filePath);
            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/mp4");
            startActivity(intent);
        } else {
            new AlertDialog.Builder(getActivity()).setTitle("下载中，请稍候……").setPositiveButton("确定", null).show();
        }
    }

    /**
     * Both paths are the "video" directory from FileUtil plus a key made from the URL, so the
     * video and its marker sit side by side.
     */
    public static String getFilePathFromUrl(String url) {
        return FileUtil.getPath("video") + makeUrlKey(url);
    }

    // marker file whose existence means the video download finished
    public static String getFilePathCompleteFlag(String url) {
        return FileUtil.getPath("video") + makeUrlKey(url) + "_complete";
    }

    /**
     * The key is "hashCode_" followed by the URL's signed String.hashCode, so it can contain a
     * minus sign.
     */
    private static String makeUrlKey(String url) {
        return "hashCode_" + url.hashCode();
    }

}

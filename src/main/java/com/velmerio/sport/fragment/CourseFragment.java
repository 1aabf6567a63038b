/*
 * Shows the gym's course timetable one day at a time, with buttons that step a day back or
 * forward. timestamp holds the selected day in milliseconds. start(), previousView() and
 * nextView() each refresh the date label through getdate() and then call request(). request()
 * posts the year, month and day to "Course/GetCourseList" and replaces the list with the returned
 * courses. AndroidAnnotations binds the views, wires the click methods and runs start() once the
 * views exist.
 */
package com.velmerio.sport.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmerio.sport.Api.Profile;
import com.velmerio.sport.R;
import com.velmerio.sport.activity.OrderWebActivity;
import com.velmerio.sport.util.BaseHttpClient;

import java.util.ArrayList;
import java.util.Calendar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.fragment_course)
public class CourseFragment extends Fragment implements View.OnClickListener {
    @ViewById
    TextView previousView;
    @ViewById
    TextView nextView;
    @ViewById
    TextView dateView;
    @ViewById
    ListView listView;

    @Click
    void previousView() {
        // One day is 24 * 60 * 60 * 1000 = 86,400,000 ms; only the calendar date of timestamp is
        // read later, so the time of day from start() simply carries along.
        timestamp = timestamp - 24 * 60 * 60 * 1000;
        dateView.setText(getdate());
        request();
    }

    @Click
    void nextView() {
        timestamp = timestamp + 24 * 60 * 60 * 1000;
        dateView.setText(getdate());
        request();
    }

    /**
     * Selected day in epoch milliseconds, shared by getdate() and request(); it is first set in
     * start().
     */
    long timestamp;

    @AfterViews
    void start() {
        // The timetable opens on the current day.
        timestamp = System.currentTimeMillis();
        dateView.setText(getdate());

        listView.setAdapter(adapter);
        request();
    }

    ArrayList<Course> list = new ArrayList<>();
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.adapter_course, parent, false);
                holder = new ViewHolder();
                holder.orderBtn = convertView.findViewById(R.id.orderBtn);
                holder.startTimeView = (TextView) convertView.findViewById(R.id.startTimeView);
                holder.courseNameView = (TextView) convertView.findViewById(R.id.courseNameView);
                holder.duringTimeView = (TextView) convertView.findViewById(R.id.duringTimeView);
                holder.coachNameAndAddressView = (TextView) convertView.findViewById(R.id.coachNameAndAddressView);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The order button's listener is set on each bind, but onClick does not read which row
            // was tapped, so every row's button opens the same page.
            Course item = list.get(position);
            holder.orderBtn.setOnClickListener(CourseFragment.this);

            holder.startTimeView.setText(item.StartTime);
            holder.courseNameView.setText(item.CourseName);
            // DuringTime is shown as text followed by the minutes suffix, e.g. "60" becomes
            // "60分钟".
            holder.duringTimeView.setText(item.DuringTime + "分钟");
            // Coach name and address share one line, separated by three spaces.
            holder.coachNameAndAddressView.setText(item.CoachName + "   " + item.Address);
            return convertView;
        }

        class ViewHolder {
            public TextView startTimeView;
            public TextView courseNameView;
            public TextView duringTimeView;
            public TextView coachNameAndAddressView;
            public View orderBtn;
        }
    };

    /**
     * Builds a label such as "周三 5月7日" from timestamp. Calendar months are zero-based, hence the +
     * 1.
     */
    String getdate() {
        StringBuilder chineseDate = new StringBuilder();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);

        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);

        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 maps Sunday to 0 and
        // Monday to 1. For example, a Wednesday gives 4 - 1 = 3.
        int week = c.get(Calendar.DAY_OF_WEEK) - 1;
        switch (week) {
            case 1:
                chineseDate.append("周一");
                break;
            case 2:
                chineseDate.append("周二");
                break;
            case 3:
                chineseDate.append("周三");
                break;
            case 4:
                chineseDate.append("周四");
                break;
            case 5:
                chineseDate.append("周五");
                break;
            case 6:
                chineseDate.append("周六");
                break;
            case 0:
                chineseDate.append("周日");
                break;
        }
        chineseDate.append(" " + month + "月" + day + "日");
        return chineseDate.toString();
    }

    void request() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("GYMId", Profile.getGYMId());
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timestamp);
            jsonObject.put("Year", c.get(Calendar.YEAR));
            // The month is sent as 1 to 12, matching the label, rather than Calendar's zero-based
            // value.
            jsonObject.put("Month", c.get(Calendar.MONTH) + 1);
            jsonObject.put("day", c.get(Calendar.DAY_OF_MONTH));
        } catch (JSONException e) {
        }
        String url = "Course/GetCourseList";
        BaseHttpClient.post(url, jsonObject, new BaseHttpClient.CustomJsonResponseHander() {
            @Override
            public void onReturnSuccess(JSONArray array) {
                // Every successful reply replaces the whole list, so switching days never mixes
                // courses from two dates; a null array leaves it empty.
                list.clear();
                for (int i = 0; array != null && i < array.length(); i++) {
                    list.add(new Course(array.optJSONObject(i)));
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.orderBtn:
                Intent intent = new Intent(getActivity(), OrderWebActivity.class);
                // Opens OrderWebActivity with no extras, so the same page opens whichever course
                // was tapped.
                startActivity(intent);
                break;
        }
    }

    /**
     * Fields are kept as the raw text of the reply; keys missing from an entry become empty
     * strings through optString.
     */
    public static class Course {
        public String StartTime;
        public String CourseName;
        public String DuringTime;
        public String CoachName;
        public String Address;

        public Course(JSONObject jsonObject) {
            StartTime = jsonObject.optString("StartTime");
            CourseName = jsonObject.optString("CourseName");
            DuringTime = jsonObject.optString("DuringTime");
            CoachName = jsonObject.optString("CoachName");
            Address = jsonObject.optString("Address");
        }
    }
}

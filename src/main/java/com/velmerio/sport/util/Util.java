package com.velmerio.sport.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {
    /**
     * Turns a time in seconds since the epoch, as a string, into how long ago it was: "刚刚",
     * "5分钟前", "3小时前", "2天前", or the date once it is a month old. Text that is not a number
     * is returned as it is.
     */
    public static String lastTime(String time) {
        long seconds;
        try {
            seconds = Long.parseLong(time);
        } catch (NumberFormatException e) {
            return time;
        }
        // A time in the future gives a negative value and reads as "刚刚".
        long ago = System.currentTimeMillis() / 1000 - seconds;
        if (ago < 60) {
            return "刚刚";
        } else if (ago < 60 * 60) {
            // Integer division truncates: 119 seconds gives "1分钟前".
            return ago / 60 + "分钟前";
        } else if (ago < 24 * 60 * 60) {
            return ago / (60 * 60) + "小时前";
        } else if (ago < 30 * 24 * 60 * 60) {
            // The cutoff is a fixed 30 days, not a calendar month.
            return ago / (24 * 60 * 60) + "天前";
        }
        // Formatted in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000));
    }

    public static int dip2px(int dp) {
        return Screen.dip2px(dp);
    }
}

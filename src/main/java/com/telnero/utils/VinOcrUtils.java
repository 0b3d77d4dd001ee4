/*
 * Small helpers around the recognition core: a process-wide click throttle, a log line describing
 * the core's state and the device, and a message built from a licence end date. Only the throttle
 * keeps state, in one static field guarded by the class lock.
 */
package com.telnero.utils;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.telnero.vin.VINAPI;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VinOcrUtils {
    private static final String TAG = "VinOcrUtils";
    /** 两次点击的最短间隔（毫秒） */
    private static final long MIN_CLICK_DELAY_TIME = 500;
    /** 上一次有效点击的时间，0 表示还没有点击过 */
    private static long lastClickTime = 0;

    /**
     * 是否为快速重复点击：距上一次有效点击不足 MIN_CLICK_DELAY_TIME 时返回 true
     */
    public static synchronized boolean isFastClick() {
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes.
        long clickTime = SystemClock.elapsedRealtime();
        // Only accepted clicks update lastClickTime; clicks at 1000, 1300 and 1600 ms give false,
        // true and false, because 1600 is measured from 1000, not from the rejected 1300.
        if (lastClickTime != 0 && clickTime - lastClickTime < MIN_CLICK_DELAY_TIME) {
            return true;
        }
        lastClickTime = clickTime;
        return false;
    }

    /**
     * 把识别核心的状态（初始化返回码、授权到期时间）和设备信息写入日志
     */
    public static void getOcrInfo(Context context, VINAPI vinApi) {
        int initCode = vinApi.getInitCode();
        String info = "package:" + context.getPackageName()
                + " model:" + Build.MODEL
                + " sdk:" + Build.VERSION.SDK_INT
                + " initCode:" + initCode + "(" + VinConfig.getErrorInfo(initCode) + ")"
                + " endTime:" + vinApi.VinGetEndTime();
        Log.e(TAG, info);
    }

    /**
     * 授权到期提示
     *
     * @param endTime 授权到期日（当天仍有效），格式 yyyy-MM-dd
     * @param days    剩余天数少于此值时提示即将到期
     */
    public static String getLicStopDate(String endTime, int days) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling them
        // over.
        format.setLenient(false);
        Date endDate;
        try {
            endDate = format.parse(endTime);
        } catch (ParseException e) {
            return "授权到期时间未知";
        }
        // Both sides are midnight in the default time zone, since the parsed date has no time
        // part.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Rounded, so a day that is 23 or 25 hours long across a clock change still counts as one.
        long leftDays = Math.round((endDate.getTime() - today.getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1));
        // With days = 30, an end date ten days ahead gives 10 and the expiring-soon message, today
        // gives 0 and the same message, and yesterday gives -1 and the expired message; with days
        // at 0 or below, the soon message never appears.
        if (leftDays < 0) {
            return "授权已于" + endTime + "到期，请更新授权";
        } else if (leftDays < days) {
            return "授权将于" + endTime + "到期，剩余" + leftDays + "天，请及时更新";
        }
        return "授权有效期至" + endTime;
    }
}

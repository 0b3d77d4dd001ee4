/*
 * Checks two parts of VinOcrUtils. One is the licence tip, chosen by the number of days left to a
 * yyyy-MM-dd end date measured against a threshold. The other is the fast-click guard, which times
 * each click from the last click it accepted.
 */
package com.telnero.utils;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class VinOcrUtilsTest {

    /**
     * Today shifted by the given number of days, in the yyyy-MM-dd form that getLicStopDate reads;
     * negative days give past dates.
     */
    private static String inDays(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    @Test
    public void licenceTipByDaysLeft() {
        // With a threshold of 30, 30 days left shows only the end date. From 29 days down to 0 the
        // tip warns and gives the count, a past date reads as expired, and an empty date as
        // unknown.
        assertEquals("授权有效期至" + inDays(30), VinOcrUtils.getLicStopDate(inDays(30), 30));
        assertEquals("授权将于" + inDays(29) + "到期，剩余29天，请及时更新", VinOcrUtils.getLicStopDate(inDays(29), 30));
        assertEquals("授权将于" + inDays(0) + "到期，剩余0天，请及时更新", VinOcrUtils.getLicStopDate(inDays(0), 30));
        assertEquals("授权已于" + inDays(-1) + "到期，请更新授权", VinOcrUtils.getLicStopDate(inDays(-1), 30));
        assertEquals("授权到期时间未知", VinOcrUtils.getLicStopDate("", 30));
    }

    @Test
    public void clickWithinHalfASecondOfTheLastTakenOneIsFast() {
        // Resets the static last-click time so a click from an earlier run can't make the first
        // click here look fast.
        ReflectionHelpers.setStaticField(VinOcrUtils.class, "lastClickTime", 0L);
        assertFalse(VinOcrUtils.isFastClick());
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        assertTrue(VinOcrUtils.isFastClick());
        // The rejected click did not move the reference time, so 300 + 300 = 600 ms have passed
        // since the accepted click and this one is taken. The call right after it is fast again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        assertFalse(VinOcrUtils.isFastClick());
        assertTrue(VinOcrUtils.isFastClick());
    }
}

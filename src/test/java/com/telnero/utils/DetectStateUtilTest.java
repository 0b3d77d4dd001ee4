package com.telnero.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class DetectStateUtilTest {
    /** A 20x10 4:2:0 frame of one luma. */
    private static byte[] frame(int luma) {
        byte[] frame = new byte[300];
        Arrays.fill(frame, (byte) luma);
        return frame;
    }

    @Test
    public void judgesDarkDimAndBrightFramesAndTheSixthDarkInARow() {
        DetectStateUtil util = new DetectStateUtil();
        assertEquals(-200, util.detectExposureLight(frame(80), 20, 10));
        assertEquals(-1, util.detectExposureLight(frame(200), 20, 10));
        for (int i = 0; i < 5; i++) {
            assertEquals(0, util.detectExposureLight(frame(30), 20, 10));
        }
        assertEquals(3, util.detectExposureLight(frame(30), 20, 10));
        // Any frame that is not dark starts the count again: dark frames with others between
        // them never make six in a row.
        for (int luma : new int[]{50, 80, 200}) {
            util.detectExposureLight(frame(luma), 20, 10);
            for (int i = 0; i < 5; i++) {
                assertEquals(0, util.detectExposureLight(frame(30), 20, 10));
            }
        }
        // Not a 4:2:0 frame of that size.
        assertEquals(0, util.detectExposureLight(new byte[200], 20, 10));
    }
}

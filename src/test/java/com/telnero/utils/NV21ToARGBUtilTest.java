package com.telnero.utils;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NV21ToARGBUtilTest {
    private static final byte Y = (byte) 128, U = (byte) 168, V = (byte) 178; // u = 40, v = 50

    @Test
    public void knownColoursComeOutRight() {
        // Full range: r = 128 + 1.37 * 50, g = 128 - (0.344 * 40 + 0.714 * 50), b = 128 + 1.73 * 40.
        // A 4x2 frame: the left 2x2 block takes that colour, the right one grey.
        int c = 0xFF000000 | 196 << 16 | 79 << 8 | 197, g = 0xFF808080;
        byte grey = (byte) 128;
        assertArrayEquals(new int[]{c, c, g, g, c, c, g, g}, new NV21ToARGBUtil().convertYUV420_NV21toARGB8888(
                new byte[]{Y, Y, Y, Y, Y, Y, Y, Y, V, U, grey, grey}, 4, 2));
        // I420, limited range: Y = 1.164 * 112, r = Y + 1.596 * 50, g = Y - 0.813 * 50 - 0.391 * 40, b = Y + 2.018 * 40.
        int limited = 0xFF000000 | 210 << 16 | 74 << 8 | 211;
        assertEquals(limited, new NV21ToARGBUtil().YUV420ToRGB(new byte[]{Y, Y, Y, Y, U, V}, 2, 2).getPixel(1, 1));
    }
}

/*
 * Checks, under Robolectric, that ImageTools packs a padded YUV_420_888 image into tightly laid
 * I420 bytes, returns a JPEG image's bytes unchanged, and gives null for a null image.
 */
package com.telnero.camera2;

import static org.junit.Assert.*;

import android.media.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageToolsTest {
    @Test
    public void packsYuvPlanesToI420AndCopiesJpegBytes() {
        ImageTools tools = new ImageTools();
        // 4x2 luma with two padding bytes a row; U and V interleaved (pixel stride 2) in shared memory.
        Image yuv = CameraStandIns.image(4, 2, new int[]{6, 1, 4, 2, 4, 2},
                new byte[]{1, 2, 3, 4, 0, 0, 5, 6, 7, 8}, new byte[]{10, 20, 11}, new byte[]{20, 11, 21});
        // The luma rows of stride 6 lose their two padding bytes. Each chroma plane is read every
        // second byte, so U gives 10 and 11 and V gives 20 and 21. The output is Y, then U, then
        // V.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 20, 21}, tools.convertYUV420888ToByteArray(yuv));
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9};
        assertArrayEquals(jpeg, tools.convertJpegImageToByteArray(CameraStandIns.image(2, 2, new int[]{0, 0}, jpeg)));
        assertNull(tools.convertYUV420888ToByteArray(null));
    }
}

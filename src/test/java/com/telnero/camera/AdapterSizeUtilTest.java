/*
 * Runs the camera1 and camera2 size pickers over the same seven sizes and checks that both keep
 * the same preview and picture sizes in the same widest-first order.
 */
package com.telnero.camera;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;
import android.util.Size;

import com.telnero.camera2.AdapterSizeUtil2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/** Both size pickers, camera1's and camera2's, follow the same rules. */
@RunWith(RobolectricTestRunner.class)
public class AdapterSizeUtilTest {
    // Against a 9:16 screen: exact 16:9 sizes, one 0.0006 off, one 0.004 off, one too low, one 4:3.
    private static final int[][] SIZES = {{1280, 720}, {4000, 2250}, {960, 540}, {1440, 1080},
            {1600, 901}, {2400, 1360}, {1920, 1080}};

    /**
     * Each size is formatted as width x height, the same form android.util.Size.toString gives, so
     * the lists from both pickers compare as strings.
     */
    private static String names(List<Camera.Size> sizes) {
        List<String> names = new ArrayList<>();
        for (Camera.Size size : sizes) {
            names.add(size.width + "x" + size.height);
        }
        return names.toString();
    }

    @Test
    public void keepsSizesClosestToTheScreenRatioAboveTheFloorWidestFirst() {
        // Camera.Size is an inner class, so it needs an enclosing Camera; Shadow.newInstanceOf
        // supplies one.
        Camera camera = Shadow.newInstanceOf(Camera.class);
        List<Camera.Size> sizes = new ArrayList<>();
        List<Size> sizes2 = new ArrayList<>();
        for (int[] size : SIZES) {
            sizes.add(camera.new Size(size[0], size[1]));
            sizes2.add(new Size(size[0], size[1]));
        }
        // Preview: at least 600 high, within 0.001 of the best ratio; picture: 1000 high, 0.01.
        String preview = "[4000x2250, 1920x1080, 1600x901, 1280x720]";
        String picture = "[4000x2250, 2400x1360, 1920x1080]";
        AdapterSizeUtil util = new AdapterSizeUtil();
        AdapterSizeUtil2 util2 = new AdapterSizeUtil2();
        // The order of the two screen dimensions differs between the pickers and between preview
        // and picture calls; each call passes them in the order its picker expects.
        assertEquals(preview, names(util.getAdapterPreviewSize(sizes, 1080, 1920)));
        assertEquals(picture, names(util.getAdapterPictureSize(sizes, 1920, 1080)));
        assertEquals(preview, util2.getAdapterPreviewSize(sizes2, 1920, 1080).toString());
        assertEquals(picture, util2.getAdapterPictureSize(sizes2, 1080, 1920).toString());
    }
}

/*
 * Picks camera output sizes whose shape best matches a target width and height, one method for
 * preview and one for still pictures. Each method first turns the target into a
 * short-side-over-long-side ratio. A first pass finds the smallest gap between that ratio and any
 * size's height/width ratio, among sizes tall enough to use. A second pass keeps every tall-enough
 * size whose gap is within a small tolerance of that best gap, and the kept sizes are sorted
 * widest first.
 */
package com.telnero.camera2;

import android.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdapterSizeUtil2 {

    public List<Size> getAdapterPreviewSize(List<Size> sizes, int width, int height) {
        List<Size> adapterSizes = new ArrayList<>();
        // Example: a 1920x1080 target gives 1.778, which is swapped to 1080/1920 = 0.5625, so
        // portrait and landscape targets compare alike.
        double targetRatio = (double) width / height;
        if (targetRatio > 1) {
            targetRatio = (double) height / width;  //换算成宽小于高的比例
        }
        // Starting at 1 means only gaps under 1 can become the best; if no size is at least 600
        // high, the list returned is empty.
        double minDiff = 1;
        //像素不能太小
        for (Size size : sizes) {
            double ratio = Math.abs((double) size.getHeight() / size.getWidth() - targetRatio);
            if (size.getHeight() >= 600 && ratio < minDiff) {
                minDiff = ratio;
            }
        }

        for (Size size : sizes) {
            double ratio = (double) size.getHeight() / size.getWidth();
            // The 0.001 margin keeps sizes that tie with the best gap but differ from it only by
            // floating-point rounding.
            if (size.getHeight() >= 600 && Math.abs(ratio - targetRatio) < minDiff + 0.001) {
                adapterSizes.add(size);
            }
        }
        //像素从大到小排列
        Collections.sort(adapterSizes, new Comparator<Size>() {
            @Override
            public int compare(Size s1, Size s2) {
                // Orders by width, largest first. Sizes of equal width keep their list order.
                if (s1.getWidth() < s2.getWidth()) {
                    return 1;
                }
                return s1.getWidth() > s2.getWidth() ? -1 : 0;
            }
        });

        return adapterSizes;
    }

    public List<Size> getAdapterPictureSize(List<Size> sizes, int width, int height) {
        List<Size> adapterSizes = new ArrayList<>();
        double targetRatio = (double) width / height;
        if (targetRatio > 1) {
            targetRatio = (double) height / width;  //换算成宽小于高的比例
        }
        double minDiff = 1;
        //像素不能太小
        for (Size size : sizes) {
            double ratio = Math.abs((double) size.getHeight() / size.getWidth() - targetRatio);
            // Pictures need at least 1000 rows here, against 600 for preview.
            if (size.getHeight() >= 1000 && ratio < minDiff) {
                minDiff = ratio;
            }
        }

        for (Size size : sizes) {
            double ratio = (double) size.getHeight() / size.getWidth();
            // The picture tolerance of 0.01 is ten times looser than the preview one, so it admits
            // near matches as well as exact ties.
            if (size.getHeight() >= 1000 && Math.abs(ratio - targetRatio) < minDiff + 0.01) {
                adapterSizes.add(size);
            }
        }
        //像素从大到小排列
        Collections.sort(adapterSizes, new Comparator<Size>() {
            @Override
            public int compare(Size s1, Size s2) {
                if (s1.getWidth() < s2.getWidth()) {
                    return 1;
                }
                return s1.getWidth() > s2.getWidth() ? -1 : 0;
            }
        });

        return adapterSizes;
    }
}

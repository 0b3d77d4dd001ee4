/*
 * Filters a camera's supported sizes down to those whose shape best matches the screen, then
 * orders them widest first. Both methods work the same way. Each computes the screen's
 * short-over-long ratio and finds the smallest gap to it among sizes tall enough: 600 px for
 * preview, 1000 px for pictures. It keeps every tall-enough size within a small tolerance of that
 * gap, then sorts by width descending. CommonCameraView then picks its sizes from these lists.
 */
package com.telnero.camera;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdapterSizeUtil {

    /**
     * 得到相机最佳分辨率
     * screenWidth 屏幕宽度
     * screenHeight 屏幕高度
     * */
    public List<Camera.Size> getAdapterPreviewSize(List<Camera.Size> list, int screenWidth, int screenHeight) {
        List<Camera.Size> sizes = new ArrayList<Camera.Size>();
        // The screen ratio is folded to short side over long side, so portrait and landscape give
        // the same value; for example, 1080x1920 gives 0.5625. For the usual landscape camera
        // sizes, height/width below is also short over long.
        double targetRatio = (double) screenWidth/screenHeight;
        if(targetRatio > 1) {
            targetRatio = (double) screenHeight/screenWidth;
        }
        // Starting at 1 lets any real gap below 1 replace it. If no size reaches the height floor,
        // minDiff stays 1 and the second pass adds nothing, so the result is an empty list. The
        // input list must be non-null.
        double minDiff = 1;
        //遍历设置能够显示的范围
        for (Camera.Size size : list) {
            double ratio = (double) size.height/size.width;
            double ratioDiff = Math.abs(ratio - targetRatio);//找出长宽比最接近的
            if(size.height>=600&&ratioDiff<minDiff){
                minDiff = ratioDiff;
            }
        }
        for (Camera.Size size : list) {
            double ratio = (double) size.height/size.width;
            double ratioDiff = Math.abs(ratio - targetRatio);//找出长宽比最接近的
            // Keeps sizes within 0.001 of the best gap, not of the target, so ratios that differ
            // only by rounding both survive. Example: with target 0.5625, 1920x1080 has gap 0 and
            // 1280x960 has gap 0.1875, so only 1920x1080 is kept.
            if(size.height>=600&&ratioDiff-minDiff<0.001){
                sizes.add(size);
            }
        }
        //从大到小排序
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {
                   // The larger width sorts first. Equal widths compare as 0, and Collections.sort
                   // is stable, so ties keep their input order.
                   if(o1.width<o2.width){
                   	return 1;
                   }else{
                   	return o1.width>o2.width?-1:0;
                   }
            }
        });
        return sizes;
    }




    /**
     * 得到相机最佳分辨率
     * screenWidth 屏幕宽度
     * screenHeight 屏幕高度
     * */
    public List<Camera.Size> getAdapterPictureSize(List<Camera.Size> list, int screenWidth, int screenHeight) {
        List<Camera.Size> sizes = new ArrayList<Camera.Size>();
        double targetRatio = (double) screenWidth/screenHeight;
        if(targetRatio > 1) {
            targetRatio = (double) screenHeight/screenWidth;
        }
        double minDiff = 1;
        //遍历设置能够显示的范围
        for (Camera.Size size : list) {
            double ratio = (double) size.height/size.width;
            double ratioDiff = Math.abs(ratio - targetRatio);
            if(size.height>=1000&&ratioDiff<minDiff){
                minDiff = ratioDiff;
            }
        }
        for (Camera.Size size : list) {
            double ratio = (double) size.height/size.width;
            double ratioDiff = Math.abs(ratio - targetRatio);//找出长宽比最接近的
            // Same filter as the preview method, but with a 1000 px floor and a looser 0.01
            // tolerance, so more picture sizes of slightly different shape stay in the list.
            if(size.height>=1000&&ratioDiff-minDiff<0.01) {
                sizes.add(size);
            }
        }

        //从大到小排序
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {
                if(o1.width<o2.width){
                	return 1;
                }else{
                	return o1.width>o2.width?-1:0;
                }
            }
        });

        return sizes;
    }


}

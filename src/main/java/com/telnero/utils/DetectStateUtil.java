package com.telnero.utils;

public class DetectStateUtil {
    private int count = 0;
    // 按 Y 分量的采样平均亮度判断曝光状态：连续过暗返回 3，偏暗返回 -200，过亮返回 -1
    public int detectExposureLight(byte[] data, int imageWidth, int imageHeight) {
        long yuvWholeLen = imageWidth * imageHeight;
        // Runs only when the buffer is exactly a 4:2:0 frame (640x480 gives 460800 bytes); any
        // other length returns 0.
        if (Math.abs(data.length - yuvWholeLen * 1.5f) < 1e-5f) {
            long sum = 0;
            for (int i = 0; i < yuvWholeLen; i += 10) {
                sum += data[i] & 0xFF;
            }
            long avg = sum / (yuvWholeLen / 10);

            // Any frame that is not dark resets the count; from the sixth dark frame in a row on,
            // this returns 3.
            if (avg < 50) {
                count += 1;
                if (count > 5) {
                    return 3;
                }
            } else if (avg > 50 && avg < 110) {
                count = 0;
                return -200;
            } else if (avg > 110) {
                count = 0;
                return -1;
            } else {
                count = 0;
            }
        }
        return 0;
    }
}

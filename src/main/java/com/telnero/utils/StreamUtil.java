/*
 * Writes bitmaps to disk as JPEG files named from a prefix and the current time. A second method
 * first rotates a landscape camera image upright and then reuses the first. Both return the
 * absolute path, or "" on any failure, instead of throwing.
 */
package com.telnero.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StreamUtil {
    private static final String TAG = "StreamUtil";

    /**
     * 把图像以 JPEG 保存到 dir 中，文件名为 前缀_时间.jpg
     *
     * @return 保存的文件路径，保存失败时为 ""
     */
    public String saveBitmapFile(Bitmap bitmap, String dir, String prefix) {
        if (bitmap == null) {
            return "";
        }
        File folder = new File(dir);
        // A path that already exists as a regular file fails here as well, since it is not a
        // directory and cannot be created as one.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.e(TAG, "图像存储位置创建失败:" + dir);
            return "";
        }
        // Uses a millisecond timestamp with Locale.US so the digits are ASCII; prefix VIN_Crop
        // gives a name of the form VIN_Crop_yyyyMMdd_HHmmss_SSS.jpg.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(folder, prefix + "_" + time + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 100 is the highest JPEG quality; try-with-resources closes the stream on every path.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                return "";
            }
        } catch (IOException e) {
            Log.e(TAG, "图像保存失败:" + file, e);
            return "";
        }
        return file.getAbsolutePath();
    }

    /**
     * 保存横向的相机图像：先顺时针旋转 90 度，使图像与竖持手机时看到的一致
     *
     * @return 保存的文件路径，保存失败时为 ""
     */
    public String saveBitmapFile2(Bitmap bitmap, String dir, String prefix) {
        if (bitmap == null) {
            return "";
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        // A 90-degree rotation swaps the sides, so a 1920x1080 input becomes 1080x1920; filtering
        // smooths the resampling.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        String path = saveBitmapFile(rotated, dir, prefix);
        // createBitmap can return its source unchanged, so only a new copy is recycled and the
        // caller's bitmap stays usable.
        if (rotated != bitmap) {
            rotated.recycle();
        }
        return path;
    }
}

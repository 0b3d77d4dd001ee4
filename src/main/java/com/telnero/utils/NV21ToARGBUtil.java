/*
 * Converts raw YUV camera frames to packed ARGB pixels. convertYUV420_NV21toARGB8888 reads NV21
 * data, which is a full Y plane followed by interleaved V/U pairs shared by each 2x2 block, and
 * returns an int array. YUV420ToRGB reads planar data with separate U and V planes and returns a
 * Bitmap. Both clamp each channel to 0..255 and set alpha to opaque, but they use different
 * coefficients.
 */
package com.telnero.utils;

import android.graphics.Bitmap;

public class NV21ToARGBUtil {
    public int[] convertYUV420_NV21toARGB8888(byte[] data, int imageWidth, int imageHeight) {
        int size = imageWidth * imageHeight;
        // Chroma starts right after the Y plane, so data must hold at least size * 1.5 bytes.
        int offset = size;
        int[] pixels = new int[size];
        int u, v, y1, y2, y3, y4;

        // i 为宽度像素点计数，i += 2 即一次两个水平像素点同时处理。
        // k 为 UV 数据计数，k += 2，即一次读取一组 UV 值。
        for (int i = 0, k = 0; i < size; i += 2, k += 2) {
            // Width and height must be even. For width 4, i takes 0 and then 2; the row-end jump
            // moves i to 6 and the loop step to 8, the start of row 2. Meanwhile k reaches 4, the
            // start of the next UV row.
            y1 = data[i]     & 0xff; // 第一行第 1 个像素亮度值
            y2 = data[i + 1] & 0xff; // 第一行第 2 个相邻像素亮度值
            y3 = data[imageWidth + i]     & 0xff; // 第二行第 1 个像素亮度值
            y4 = data[imageWidth + i + 1] & 0xff; // 第二行第 2 个像素亮度值
            // UV 数据，2x2 共用一组 UV 值，v 值为 UV 区偏移 k 处的字节，u 值为紧接于 v 后面的一个字节。
            v = data[offset + k]     & 0xff;
            u = data[offset + k + 1] & 0xff;
            u = u - 128; // 计算时需要 U V 值为 -128 ~ 127
            v = v - 128;

            // imageWidth 为一行像素数量，+imageWidth 即为下一行对应位置的像素。
            pixels[i] = convertYUVtoARGB(y1, u, v);
            pixels[i + 1] = convertYUVtoARGB(y2, u, v);
            pixels[imageWidth + i] = convertYUVtoARGB(y3, u, v);
            pixels[imageWidth + i + 1] = convertYUVtoARGB(y4, u, v);

            // i 行像素计数，+imageWidth 即到达下一行像素首字节。
            // 行末则需换行，即 +imageWidth
            if (i != 0 && (i + 2) % imageWidth == 0)
                i += imageWidth;
        }

        return pixels;
    }

    private int convertYUVtoARGB(int y, int u, int v) {
        int r, g, b;

        r = y + (int) (1.370705f * v);
        g = y - (int) (0.344f * u + 0.714f * v);
        b = y + (int) (1.732446f * u);

        r = r > 255 ? 255 : (Math.max(r, 0));
        g = g > 255 ? 255 : (Math.max(g, 0));
        b = b > 255 ? 255 : (Math.max(b, 0));

        // For y=128 and u=v=0 the channels stay at 128, which gives 0xff808080.
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    public Bitmap YUV420ToRGB(byte[]yuv420,int width,int height) {
        int size = width * height;
        int offset = size + size / 4;
        int u, v;
        int []pixels = new int[size] ;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int index = i * width + j;

                int y = yuv420[index] & 0xff;

                // Each quarter-size chroma plane is indexed per 2x2 block, so width 8, row 3,
                // column 5 gives 1*4+2=6.
                int u_index = i / 2 * (width / 2) + j / 2;
                int v_index = u_index + offset;
                u = (yuv420[u_index + size] & 0xff);
                v = (yuv420[v_index] & 0xff);

                double Y = 1.164 * Math.max(0, (y - 16));
                u = u - 128;
                v = v - 128;

                int r = clamp((int) (Y + 1.596 * v), 0, 255);
                int g = clamp((int) (Y - 0.813 * v - 0.391 * u), 0, 255);
                int b = clamp((int) (Y + 2.018 * u), 0, 255);

                pixels[index] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }

        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int num, int min, int max) {
        return Math.max(min, Math.min(max, num));
    }
}

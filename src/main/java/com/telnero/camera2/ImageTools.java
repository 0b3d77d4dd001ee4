/*
 * Copies pixel data out of an android.media.Image into plain byte arrays. The JPEG path takes the
 * first plane's remaining bytes as they are. The YUV_420_888 path reads the Y, U and V planes
 * through extractPlaneData, which drops row padding and pixel interleaving. It then joins them as
 * all Y bytes, then all U, then all V. Both public methods return null for a null image.
 */
package com.telnero.camera2;

import android.media.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ImageTools {

    public byte[] convertJpegImageToByteArray(Image image){
        if(image == null){
            return null;
        }
        ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[byteBuffer.remaining()];
        // get advances the buffer's position, so a second call on the same Image finds no
        // remaining bytes and returns an empty array.
        byteBuffer.get(bytes);
        return bytes;
    }

    public  byte[] convertYUV420888ToByteArray(Image image) {
        if(image == null){
            return null;
        }
        Image.Plane[] planes = image.getPlanes();
        int width = image.getWidth();
        int height = image.getHeight();
        // Y plane (luminance)
        byte[] y = extractPlaneData(planes[0].getBuffer(), planes[0].getRowStride(), planes[0].getPixelStride(), width, height);
        // U & V planes (chroma)
        ByteBuffer chromaUBuffer = planes[1].getBuffer();
        int chromaURowStride = planes[1].getRowStride();
        int chromaUPixelStride = planes[1].getPixelStride();
        // Chroma is half width and half height, rounded down; a 640x480 image gives 307200 Y
        // bytes, 76800 each for U and V, 460800 in total.
        int chromaUWidth = width / 2, chromaUHeight = height / 2;
        byte[] u = extractPlaneData(chromaUBuffer, chromaURowStride, chromaUPixelStride, chromaUWidth, chromaUHeight);
        byte[] v = extractPlaneData(planes[2].getBuffer(), planes[2].getRowStride(), planes[2].getPixelStride(), width / 2, height / 2);
        // Merge
        byte[] result = new byte[y.length + u.length + v.length];
        System.arraycopy(y, 0, result, 0, y.length);
        System.arraycopy(u, 0, result, y.length, u.length);
        System.arraycopy(v, 0, result, y.length + u.length, v.length);
        return result;
    }

    /**
     * Reads effectiveHeight rows of effectiveWidth samples at absolute offsets from the buffer
     * start, using rowStride to skip row padding and pixelStride to step over interleaved bytes.
     */
    private static byte[] extractPlaneData(ByteBuffer buffer, int rowStride, int pixelStride, int effectiveWidth, int effectiveHeight) {
        byte[] data = new byte[effectiveWidth * effectiveHeight];
        ((Buffer) buffer).rewind();
        int offset = 0;
        if (pixelStride == 1) {
            for (int row = 0; row < effectiveHeight; row++) {
                int start = row * rowStride;
                // The last row of a plane can be shorter than rowStride, so a row that would run
                // past capacity ends the copy, leaving the rest of data as zeros.
                if (start + effectiveWidth > buffer.capacity()) break;
                ((Buffer) buffer).position(start);
                buffer.get(data, offset, effectiveWidth);
                offset += effectiveWidth;
            }
        } else {
            for (int row = 0; row < effectiveHeight; row++) {
                int rowStart = row * rowStride;
                for (int col = 0; col < effectiveWidth; col++) {
                    // Example: pixelStride 2 and rowStride 640 put row 1, column 3 at 640 + 6 =
                    // 646.
                    int pos = rowStart + col * pixelStride;
                    if (pos >= buffer.capacity()) break;
                    data[offset++] = buffer.get(pos);
                }
            }
        }
        return data;
    }
}

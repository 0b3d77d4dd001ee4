package com.telnero.camera2;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;
import java.util.List;

/** What a camera2 device does that Robolectric's shadows leave out. */
public final class CameraStandIns {
    /** Outputs of the last session: where the camera writes frames. */
    static List<Surface> outputs;
    /** The last repeating request a session was given. */
    static CaptureRequest repeating;
    /** The image the camera wrote last. */
    static Image written;
    /** Told when the last still capture completes or fails. */
    static CameraCaptureSession.CaptureCallback capture;

    /** Like a device, a session without a handler calls back on the calling thread's looper. */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
            CameraStandIns.outputs = outputs;
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            repeating = request;
            return 1;
        }

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            capture = callback;
            return 1;
        }
    }

    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        @Implementation
        protected Image acquireLatestImage() {
            return written;
        }
    }

    /** An image with one plane per buffer; strides: row and pixel stride of each. */
    static Image image(int width, int height, int[] strides, byte[]... buffers) {
        Image.Plane[] planes = new Image.Plane[buffers.length];
        for (int i = 0; i < planes.length; i++) {
            int row = strides[2 * i], pixel = strides[2 * i + 1];
            ByteBuffer buffer = ByteBuffer.wrap(buffers[i]);
            planes[i] = new Image.Plane() {
                public int getRowStride() { return row; }
                public int getPixelStride() { return pixel; }
                public ByteBuffer getBuffer() { return buffer; }
            };
        }
        return new Image() {
            public int getFormat() { return 0; }
            public int getWidth() { return width; }
            public int getHeight() { return height; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Image.Plane[] getPlanes() { return planes; }
            public void close() { }
        };
    }
}

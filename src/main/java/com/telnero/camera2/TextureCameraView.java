/*
 * A TextureView with the same controller-relay design as SurfaceCameraView, with the camera
 * started and stopped through a SurfaceTextureListener instead of a holder callback. The full
 * constructor builds the controller and attaches the listener. When the texture becomes available,
 * the view registers itself with the controller, then calls initCamera and openCamera. Relayed
 * callbacks check their listener for null and log instead of throwing. The AttributeSet
 * constructor creates no controller and attaches no texture listener, so on that path the camera
 * never opens and the forwarding methods return early.
 */
package com.telnero.camera2;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

public class TextureCameraView extends TextureView implements CameraController.PictrueListener, CameraController.PreviewFrameListener, CameraController.CameraSizeListener {

    private Context context;
    private CameraController cameraController;
    private String cameraID = "0";
    private int cameraSizeGrade;
    private int cameraMode;
    private int surfaceWidth;
    private int surfaceHeight;
    public static final int SIZE_HEIGHT = 101;

    public TextureCameraView(Context context, int width, int height, String sCameraID, int sizeGrade, int previewFormat, int nMode) {
        super(context);
        this.context = context;
        this.cameraID = sCameraID;
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        this.cameraSizeGrade = sizeGrade;
        this.cameraMode = nMode;
        // Field initializers run right after super(context), so surfaceTextureListener is already
        // assigned when it is attached here.
        this.setSurfaceTextureListener(surfaceTextureListener);
        cameraController = new CameraController(this.context, this.surfaceWidth, this.surfaceHeight, this.cameraID, cameraSizeGrade, this.cameraMode, previewFormat, this);
    }

    private final SurfaceTextureListener surfaceTextureListener = new SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
            cameraController.setOnCameraSizeListener(TextureCameraView.this);
            cameraController.setOnPreviewFrameListener(TextureCameraView.this);
            cameraController.setTakePictureListener(TextureCameraView.this);
            cameraController.initCamera();
            cameraController.openCamera(cameraID);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            cameraController.stopCamera();
            // Under TextureView's contract, returning false leaves releasing the SurfaceTexture to
            // the app rather than the view.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * cameraController stays null here, so every forwarding method returns early or returns false.
     */
    public TextureCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stops the camera on demand, apart from the stop that happens when the texture is destroyed.
     */
    public void stopCamera() {
        if (cameraController == null) {
            return;
        }
        cameraController.stopCamera();
    }

    @Override
    public void onPictureTaken(byte[] data) {
        // When no capture listener is set, the picture data is dropped and only a log line is
        // written.
        if (pictureListener != null) {
            pictureListener.onPictureTaken(data);
        } else {
            Log.e("TextureCameraView", "onPictureTaken is null, cannot set camera size");
        }
    }

    @Override
    public void setPreviewFrame(byte[] data) {
        // When no preview listener is set, the frame is dropped and only a log line is written.
        if (listener != null) {
            listener.setPreviewFrame(data);
        } else {
            Log.e("TextureCameraView", "setPreviewFrame is null, cannot set camera size");
        }

    }


    @Override
    public void setCameraSize(int[] size) {
        // When no size listener is set, the size is dropped and only a log line is written.
        if (cameraSizeListener != null) {
            cameraSizeListener.setCameraSize(size);
        } else {
            Log.e("TextureCameraView", "cameraSizeListener is null, cannot set camera size");
        }
    }

    public void restartCamera() {
        if (cameraController == null) {
            return;
        }
        cameraController.restartCamera();
    }

    public void takePicture() {
        if (cameraController == null) {
            return;
        }
        cameraController.takePicture();
    }

    /**
     * The int zoom level is widened to float for the controller.
     */
    public boolean setCameraZoom(int zoomLevel) {
        if (cameraController == null) {
            return false;
        }
        cameraController.setZoom(zoomLevel);

        return true;
    }

    public boolean setCameraFlash(boolean isOn) {
        if (cameraController == null) {
            return false;
        }
        cameraController.setFlashlight(isOn);

        // The result is the controller's isHasFlash value, not a report that the flash changed.
        return cameraController.isHasFlash();
    }

    public boolean startRecord() {
        if (cameraController == null) {
            return false;
        }
        cameraController.startRecording();

        return true;
    }

    public boolean stopRecord() {
        if (cameraController == null) {
            return false;
        }
        cameraController.stopRecording();

        return true;
    }

    public boolean setSaveMedia(boolean bSaveMedia) {
        if (cameraController == null) {
            return false;
        }
        cameraController.setSaveMedia(bSaveMedia);

        return true;
    }

    /*
     *获取预览数据回调Listener
     */
    public interface onPreviewListener {
        void setPreviewFrame(byte[] data);
    }

    /*
     *设置预览数据Listener
     */
    public onPreviewListener listener;

    /*
     *设置预览数据回调Listener
     */
    public void setOnPreviewFrameListener(onPreviewListener listener) {
        // Only one preview listener is held at a time; null is allowed, and frames are then only
        // logged.
        this.listener = listener;
    }

    /*
     *设置相机输出尺寸
     */
    public interface onSizeListener {
        void setCameraSize(int[] size);
    }

    /*
     *相机输出尺寸Listener
     */
    public onSizeListener cameraSizeListener;

    /*
     *设置相机输出尺寸回调Listener
     */
    public void setOnCameraSizeListener(onSizeListener cameraSizeListener) {
        // Only one size listener is held at a time; null is allowed, and sizes are then only
        // logged.
        this.cameraSizeListener = cameraSizeListener;
    }

    /*
     *设置拍照回调Listener
     */
    public void setTakePictureListener(onCaptureListener pictureListener) {
        // Only one capture listener is held at a time; null is allowed, and pictures are then only
        // logged.
        this.pictureListener = pictureListener;
    }

    /*
     *拍照回调Listener
     */
    public onCaptureListener pictureListener;

    /*
     *拍照数据回调Listener
     */
    public interface onCaptureListener {
        void onPictureTaken(byte[] data);
    }
}

/*
 * A SurfaceView that owns a CameraController and passes the controller's picture, preview-frame
 * and size callbacks on to listeners set on the view. The controller is built in the constructor,
 * but the camera opens only once the surface exists. surfaceCreated registers the view with the
 * controller and then calls initCamera and openCamera in that order, and surfaceDestroyed stops
 * the camera. surfaceChanged records the controller's preview size, which onMeasure then uses to
 * scale the view so the preview keeps its shape. The remaining public methods forward to the
 * controller.
 */
package com.telnero.camera2;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SurfaceCameraView extends SurfaceView implements SurfaceHolder.Callback, CameraController.PictrueListener, CameraController.PreviewFrameListener, CameraController.CameraSizeListener {

    private Context context;
    private CameraController cameraController;
    private String cameraID;
    private int cameraSizeGrade;
    private int cameraMode;
    private int surfaceWidth;
    private int surfaceHeight;
    private int previewWidth = 0;
    private int previewHeight = 0;
    public static final int SIZE_HEIGHT = 101;


    public SurfaceCameraView(Context context, int width, int height, String sCameraID, int sizeGrade, int previewFormat, int nMode) {
        super(context);
        this.context = context;
        this.cameraID = sCameraID;
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        this.cameraSizeGrade = sizeGrade;
        this.cameraMode = nMode;
        cameraController = new CameraController(this.context, this.surfaceWidth, this.surfaceHeight, this.cameraID, cameraSizeGrade, this.cameraMode, previewFormat, this);
        // Registering the holder callback is what makes surfaceCreated and surfaceDestroyed start
        // and stop the camera with the surface.
        this.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The view is registered as a listener before init and open, so callbacks the controller
        // sends once the camera is opened reach it.
        cameraController.setOnCameraSizeListener(this);
        cameraController.setOnPreviewFrameListener(this);
        cameraController.setTakePictureListener(this);
        cameraController.initCamera();
        cameraController.openCamera(cameraID);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.e("SurfaceCameraView", "Actual surface size: " + width + "x" + height);
        // previewWidth and previewHeight stay 0 until this runs, and onMeasure skips scaling while
        // either is 0.
        previewWidth = cameraController.getPreWidth();
        previewHeight = cameraController.getPreHeight();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        cameraController.stopCamera();
    }

    @Override
    public void onPictureTaken(byte[] data) {
        // pictureListener is called without a null check, so it must be set before a picture
        // arrives.
        pictureListener.onPictureTaken(data);
    }

    @Override
    public void setPreviewFrame(byte[] data) {
        // listener is called without a null check, so it must be set before the first preview
        // frame arrives.
        listener.setPreviewFrame(data);
    }

    @Override
    public void setCameraSize(int[] size) {
        // cameraSizeListener is called without a null check, so it must be set before the
        // controller reports a size.
        cameraSizeListener.setCameraSize(size);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // super.onMeasure has already set a measured size, so returning early keeps that size
        // unscaled.
        CameraCharacteristics characteristics = cameraController.getCharacteristics();
        if (characteristics == null) {
            return;
        }
        // The device rotation is fixed at 180. Example: a back camera with sensor orientation 90
        // gives (90 + 180 + 360) % 360 = 270. A front camera at 270 gives (270 - 180 + 360) % 360
        // = 90.
        int rotation = computeRelativeRotation(characteristics, 180);
        if (previewWidth > 0 && previewHeight > 0) {
            // An odd quarter-turn swaps which preview side lies along the view's width. Example: a
            // 1080x2000 view, a 1920x1080 preview and rotation 90 give scaleX = 1080/1080 = 1 and
            // scaleY = 2000/1920 ≈ 1.042.
            float scaleX = rotation % 180 == 0
                    ? measuredWidth / (float) previewWidth
                    : measuredWidth / (float) previewHeight;
            float scaleY = rotation % 180 == 0
                    ? measuredHeight / (float) previewHeight
                    : measuredHeight / (float) previewWidth;
            float scale = Math.min(scaleX, scaleY);
            // scale / scaleX and scale / scaleY are at most 1, so the view only shrinks along the
            // axis with spare room. In the example above it gets scaleX 1 and scaleY ≈ 0.96.
            setScaleX(scale / scaleX);
            setScaleY(scale / scaleY);
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Computes the relative rotation between the current device rotation and the sensor
     * orientation.
     *
     * @param characteristics {@link CameraCharacteristics} for the currently opened camera.
     * @param surfaceRotation Current device rotation in degrees.
     * @return The relative rotation to be applied to the preview to account for device rotation.
     */
    public int computeRelativeRotation(CameraCharacteristics characteristics, int surfaceRotation) {
        // Reverse device orientation for front-facing cameras
        int sign = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT ? 1 : -1;

        // Compute absolute device orientation relative to camera naturally-oriented image.
        return (characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) - sign * surfaceRotation + 360) % 360;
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
        // Only one listener is held at a time, and a later call replaces the earlier one.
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
        // Only one size listener is held at a time, and a later call replaces the earlier one.
        this.cameraSizeListener = cameraSizeListener;
    }

    /*
     *设置拍照回调Listener
     */
    public void setTakePictureListener(onCaptureListener pictureListener) {
        // Only one capture listener is held at a time, and a later call replaces the earlier one.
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

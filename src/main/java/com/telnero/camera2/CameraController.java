/*
 * Drives one Camera2 device for preview frames, still JPEG capture and MediaRecorder video.
 * initCamera reads the characteristics, picks preview and picture sizes, and builds two
 * ImageReaders. openCamera then leads to stateCallback, which on a background thread builds the
 * request and its output surfaces in initCameraRequest and opens a session in startPreview.
 * takePicture replaces that session with one that also holds the picture reader, and
 * captureCallback rebuilds the preview once the capture completes. cameraRequestBuilder,
 * outputSurfaces and cameraCaptureSession are shared by all these steps, so zoom, flash and
 * updatePreview all resend whatever the current builder holds as the repeating request.
 */
package com.telnero.camera2;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Call order is a constructor, then initCamera, then openCamera; stopCamera releases the session,
 * device, readers, recorder, listeners and background thread.
 */
public class CameraController implements CameraApi {
    private final Context context;

    private SurfaceView surfaceView;
    private TextureView cameraView;
    //布局使用的View控件 1:SurfaceView、2:TextureView
    private int viewMode;
    private CameraManager manager;
    private CameraCharacteristics characteristics;
    private Surface surface;
    private CaptureRequest.Builder cameraRequestBuilder;
    /**
     * Each reader holds one image; preview frames go to listener and still JPEGs go to
     * pictureListener.
     */
    private ImageReader imageReaderPreview, imageReaderPicture;
    /**
     * initCameraRequest rebuilds this list from empty each time, every session is created from it,
     * and createPictureRequest appends the picture reader to it.
     */
    private List<Surface> outputSurfaces;
    private final int surfaceWidth, surfaceHeight;
    private int preWidth, preHeight;
    private int pictureWidth, pictureHeight;
    /**
     * Sets the preview reader's format and which ImageTools converter its listener runs.
     */
    private int previewFormat = PREVIEW_JPEG;
    //摄像头ID
    private String cameraID = "0";
    //拍照尺寸等级
    private final int cameraSizeGrade;
    /**
     * initAdapter fills these three picture sizes, and cameraSizeGrade picks one of them for the
     * picture reader.
     */
    private Size pictureHigh, pictureMedium, pictureLow;
    private CameraDevice cameraDevice;
    private CameraCaptureSession cameraCaptureSession;
    //Camera Mode 0:预览 1:拍照 2:录制视频
    private int cameraMode = CAMERA_PICTURE;
    //拍照完成
    private boolean isCaptureCompleted = true;
    private MediaRecorder mediaRecorder;
    private File videoFile;
    //CameraSession关闭
    private boolean isSessionCloase = false;
    //相机回调的后台线程
    private HandlerThread backgroundThread;
    //录制视频保存路径
    private String recordPath = "";
    //是否保留录制的视频
    private boolean bSaveMedia = false;
    /**
     * Stays 0 until setRecordBitRate is called, and is applied only when it is at least 1,000,000.
     */
    private int recordBitRate;
    private final static String TAG = "Camera2Controller";

    //ImageApi Format
    public static int PREVIEW_YUV_420_888 = ImageFormat.YUV_420_888;
    public static int PREVIEW_JPEG = ImageFormat.JPEG;
    //CameraMode
    public static final int CAMERA_PREVIEW = 0;
    public static final int CAMERA_PICTURE = 1;
    public static final int CAMERA_MEDIA_PREVIEW = 2;
    //Size Grade
    public static final int SIZE_HEIGHT = 101;
    public static final int SIZE_MEDIUM = 102;
    public static final int SIZE_LOW = 103;
    //摄像头当前支持最大放大倍数
    @Nullable
    private Float maxZoomFloat;
    /**
     * Active array rectangle; calculateZoomRect computes crop regions inside it.
     */
    private Rect sensorRect;

    public int getPreWidth() {
        return preWidth;
    }

    public int getPreHeight() {
        return preHeight;
    }

    public CameraCharacteristics getCharacteristics() {
        return characteristics;
    }

    /**
     * 根据View尺寸选择预览尺寸和拍照尺寸，并读取放大参数
     */
    private void initAdapter(CameraManager cameraManager, String mCameraID) throws CameraAccessException {
        // Any early return below leaves the sizes, the cameraSizeListener call and the zoom fields
        // untouched.
        characteristics = cameraManager.getCameraCharacteristics(mCameraID);
        StreamConfigurationMap configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (configs == null)
            return;

        Size[] previewSizes = configs.getOutputSizes(previewFormat);
        AdapterSizeUtil2 sizeUtil2 = new AdapterSizeUtil2();
        if (previewSizes == null)
            return;

        // Only sizes that AdapterSizeUtil2 returns for the surface size are used; a null or empty
        // result leaves preWidth and preHeight unchanged.
        List<Size> adapterPreviewSize = sizeUtil2.getAdapterPreviewSize(Arrays.asList(previewSizes), surfaceWidth, surfaceHeight);
        if (adapterPreviewSize != null && !adapterPreviewSize.isEmpty()) {
            if (adapterPreviewSize.size() > 1) {
                // With SIZE_HEIGHT the first size whose height lies in (900, 1300) wins, and any
                // other grade uses (600, 900). For heights 1440, 1080, 720 that gives 1080 or 720.
                for (Size size : adapterPreviewSize) {
                    if (cameraSizeGrade == SIZE_HEIGHT) {
                        if (size.getHeight() > 900 && size.getHeight() < 1300) {
                            preWidth = size.getWidth();
                            preHeight = size.getHeight();
                            break;
                        }
                    } else {
                        if (size.getHeight() > 600 && size.getHeight() < 900) {
                            preWidth = size.getWidth();
                            preHeight = size.getHeight();
                            break;
                        }
                    }
                    // Reached only for an out-of-range size, so when nothing matches, the last
                    // size in the list stays chosen.
                    preWidth = size.getWidth();
                    preHeight = size.getHeight();
                }
            } else {
                // A single adapted size is used whatever the grade.
                preWidth = adapterPreviewSize.get(0).getWidth();
                preHeight = adapterPreviewSize.get(0).getHeight();
            }
        }

        Size[] pictureSizes = configs.getOutputSizes(ImageFormat.JPEG);
        if (pictureSizes == null)
            return;

        List<Size> adapterPictureSize = sizeUtil2.getAdapterPictureSize(Arrays.asList(pictureSizes), surfaceWidth, surfaceHeight);
        if (adapterPictureSize != null && !adapterPictureSize.isEmpty()) {
            // With one to three sizes the list order decides: index 0 is high, and later entries
            // fill medium and low.
            if (adapterPictureSize.size() == 1) {
                pictureHigh = adapterPictureSize.get(0);
                pictureMedium = adapterPictureSize.get(0);
                pictureLow = adapterPictureSize.get(0);
            } else if (adapterPictureSize.size() == 2) {
                pictureHigh = adapterPictureSize.get(0);
                pictureMedium = adapterPictureSize.get(1);
                pictureLow = adapterPictureSize.get(1);
            } else if (adapterPictureSize.size() == 3) {
                pictureHigh = adapterPictureSize.get(0);
                pictureMedium = adapterPictureSize.get(1);
                pictureLow = adapterPictureSize.get(2);
            } else if (adapterPictureSize.size() > 3) {
                // The bounds are exclusive, so a height of exactly 3000 or 2000 fills no slot. A
                // slot is filled only while it is still null, so the first match in list order
                // wins.
                for (Size size : adapterPictureSize) {
                    if (size.getHeight() > 3000 && size.getHeight() < 4000) {
                        if (pictureHigh == null) {
                            pictureHigh = size;
                        }
                    } else if (size.getHeight() > 2000 && size.getHeight() < 3000) {
                        if (pictureMedium == null) {
                            pictureMedium = size;
                        }
                    } else if (size.getHeight() > 1000 && size.getHeight() < 2000) {
                        if (pictureLow == null) {
                            pictureLow = size;
                        }
                    }
                }
                // Without a high match, indexes 0 and 1 become high and medium, replacing any
                // medium match found above.
                if (pictureHigh == null) {
                    pictureHigh = adapterPictureSize.get(0);
                    pictureMedium = adapterPictureSize.get(1);
                }
                if (pictureMedium == null) {
                    // Takes a middle index: 5 sizes give (int)(0.5*6)=3, and 4 sizes give
                    // (int)(0.5*5)=2.
                    pictureMedium = adapterPictureSize.get((int) (0.5 * (adapterPictureSize.size() + 1)));
                }
                if (pictureLow == null) {
                    pictureLow = adapterPictureSize.get(adapterPictureSize.size() - 1);
                }
            }
            // An unknown grade falls to default and uses the high size.
            switch (cameraSizeGrade) {
                case SIZE_HEIGHT:
                    pictureWidth = pictureHigh.getWidth();
                    pictureHeight = pictureHigh.getHeight();
                    break;
                case SIZE_MEDIUM:
                    pictureWidth = pictureMedium.getWidth();
                    pictureHeight = pictureMedium.getHeight();
                    break;
                case SIZE_LOW:
                    pictureWidth = pictureLow.getWidth();
                    pictureHeight = pictureLow.getHeight();
                    break;
                default:
                    pictureWidth = pictureHigh.getWidth();
                    pictureHeight = pictureHigh.getHeight();
                    break;
            }
        }

        if (cameraSizeListener != null) {
            // The array holds preview width, preview height, picture width and picture height, in
            // that order.
            cameraSizeListener.setCameraSize(new int[]{preWidth, preHeight, pictureWidth, pictureHeight});
        }
        //初始化放大
        sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Null when the device does not report the key; setZoom then caps the zoom at 1.
        maxZoomFloat = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    }

    private void initCameraRequest() throws CameraAccessException {
        // The list is replaced before the null check, so with no device it stays empty.
        outputSurfaces = new ArrayList<>();
        if (cameraDevice == null) {
            Log.e("CameraController", "Camera ERROR: inti camerarequest failed cameraDevice is null!");
            return;
        }
        try {
            // CAMERA_PREVIEW sends frames to the preview reader, CAMERA_PICTURE sends them to the
            // display only (the picture reader is added when a capture is taken), and
            // CAMERA_MEDIA_PREVIEW adds the MediaRecorder surface.
            if (cameraMode == CAMERA_PREVIEW) {
                createPreviewRequest();
            } else if (cameraMode == CAMERA_PICTURE) {
                cameraRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            } else if (cameraMode == CAMERA_MEDIA_PREVIEW) {
                initMediaRecrder();
                createMediaRequest();
            } else {
                cameraRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            }
        } catch (CameraAccessException e) {
            // On failure the camera is set up and opened again, and this method still goes on to
            // add the display surface below.
            initCamera();
            openCamera(cameraID);
        }
        // Runs for every mode after the mode's own targets, so the display surface is added to
        // outputSurfaces last.
        createShowPreview();
        //自动对焦模式-连续拍照
        cameraRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        //设置帧数Range
        Range<Integer> fpsRange = new Range<>(30, 30); // 30-30 FPS
        // The continuous AF mode, the fixed 30–30 fps range and CONTROL_MODE_AUTO are set on
        // whichever builder the mode produced.
        cameraRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
        //控制AWB 启用自动
        cameraRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
    }


    /**
     * Adds the view's Surface as a target of the current builder and to outputSurfaces, creating a
     * preview builder if none exists yet.
     */
    private void createShowPreview() throws CameraAccessException {
        //判空
        if (cameraRequestBuilder == null) {
            cameraRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        }
        //初始化Surface
        if (viewMode == 1) {
            // SurfaceView mode takes the holder's surface on every call, and stopCamera does not
            // release it.
            surface = surfaceView.getHolder().getSurface();
        } else {
            SurfaceTexture surfaceTexture = cameraView.getSurfaceTexture();
            // 设置缓冲区尺寸
            surfaceTexture.setDefaultBufferSize(preWidth, preHeight);

            // A Surface kept from an earlier call is reused.
            if (surface == null) {
                surface = new Surface(surfaceTexture);
            }
        }
        // An invalid surface is skipped, so the next session has no display output.
        if (!surface.isValid()) {
            return;
        }
        cameraRequestBuilder.addTarget(surface);
        outputSurfaces.add(surface);
    }

    /**
     * 相机参数更新后调用此方法
     */
    public void updatePreview() {
        if (cameraDevice == null) {
            return;
        }
        if (cameraCaptureSession == null) {
            return;
        }
        try {
            // Sends the builder as it now stands, so changes set on it since the last send take
            // effect; no capture callback is attached.
            cameraCaptureSession.setRepeatingRequest(cameraRequestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Targets both the preview reader and the recorder, so each frame reaches listener and the
     * video file; initMediaRecrder must have prepared mediaRecorder first.
     */
    private void createMediaRequest() throws CameraAccessException {
        // A fresh builder each time: an earlier one still targets surfaces of the old session.
        cameraRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        cameraRequestBuilder.addTarget(imageReaderPreview.getSurface());
        outputSurfaces.add(imageReaderPreview.getSurface());
        //摄像头的画面输出给MediRecoder
        cameraRequestBuilder.addTarget(mediaRecorder.getSurface());
        outputSurfaces.add(mediaRecorder.getSurface());
    }

    /**
     * Builds a still request that targets only the picture reader, then opens a new session over
     * outputSurfaces plus that reader and captures one frame once the session is configured.
     */
    private void createPictureRequest() {
        // Calls made while a capture is pending are dropped. The flag is reset when the capture
        // completes or fails, or when it cannot be requested.
        if (isCaptureCompleted) {
            isCaptureCompleted = false;
            //创建CaptureRequest
            try {
                cameraRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                cameraRequestBuilder.addTarget(imageReaderPicture.getSurface());
                // The reader stays in outputSurfaces until the next initCameraRequest replaces the
                // list.
                outputSurfaces.add(imageReaderPicture.getSurface());
                cameraDevice.createCaptureSession(outputSurfaces, new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                        //静态方法，只会输出一组图片
                        CameraController.this.cameraCaptureSession = cameraCaptureSession;
                        try {
                            // Halts any repeating request before the single capture;
                            // captureCallback restarts the preview afterwards.
                            CameraController.this.cameraCaptureSession.stopRepeating();
                            //凝固Frame
                            CameraController.this.cameraCaptureSession.capture(cameraRequestBuilder.build(), captureCallback, null);

                        } catch (CameraAccessException e) {
                            // A failure here is rethrown unchecked on the session callback thread.
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {

                    }
                }, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
                // Re-arms takePicture when no session could be requested.
                isCaptureCompleted = true;
            }
        }
    }

    /**
     * 预览
     *
     * @throws CameraAccessException
     */
    private void createPreviewRequest() throws CameraAccessException {
        // The preview reader is a target, so listener receives each frame; createShowPreview adds
        // the display surface afterwards.
        cameraRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        cameraRequestBuilder.addTarget(imageReaderPreview.getSurface());
        outputSurfaces.add(imageReaderPreview.getSurface());
    }

    /**
     * Needs the sizes from initAdapter. Each listener closes its image after conversion, because a
     * reader limited to one image cannot hand out the next one while it is held.
     */
    private void initImageReader() {
        //预览ImageReader
        imageReaderPreview = ImageReader.newInstance(preWidth, preHeight, previewFormat, 1);
        // new Handler() binds to the calling thread's Looper, which must exist, so frames arrive
        // on the thread that called initCamera.
        imageReaderPreview.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                // 转换 ImageReader-> bytes
                Image image = imageReader.acquireLatestImage();
                ImageTools tools = new ImageTools();
                byte[] bytes;
                // YUV frames go through the YUV converter, and any other format is treated as
                // JPEG.
                if (previewFormat == ImageFormat.YUV_420_888) {
                    bytes = tools.convertYUV420888ToByteArray(image);
                } else {
                    bytes = tools.convertJpegImageToByteArray(image);
                }
                // 预览监听预览画面
                if (listener != null) {
                    // A null conversion result is not passed on.
                    if (bytes != null) {
                        listener.setPreviewFrame(bytes);
                    }
                }
                if (image != null) {
                    image.close();
                }
            }
        }, new Handler());

        //拍照ImageReader
        imageReaderPicture = ImageReader.newInstance(pictureWidth, pictureHeight, ImageFormat.JPEG, 1);
        imageReaderPicture.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                // 转换 ImageReader-> bytes
                Image image = imageReader.acquireLatestImage();
                ImageTools tools = new ImageTools();
                byte[] bytes = tools.convertJpegImageToByteArray(image);

                // 拍照转换完毕回调
                if (pictureListener != null) {
                    if (bytes != null) {
                        pictureListener.onPictureTaken(bytes);
                    }
                }
                if (image != null) {
                    image.close();
                }
            }
        }, new Handler());
    }

    /**
     * 处理相机断开连接
     */
    private void handleCameraDisconnected() {
        Log.e(TAG, "相机连接断开，请重试");
        // The check runs after the 1000 ms delay, not when the task is posted. onDisconnected
        // clears cameraDevice before it calls this, so the camera is opened again unless it was
        // reopened in the meantime.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isCameraOpened()) {
                openCamera(cameraID);
            }
        }, 1000);
    }

    /**
     * 处理相机错误
     */
    private void handleCameraError(int error) {
        // Only logs; onError has already closed the device and nothing here reopens it.
        switch (error) {
            case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                Log.e(TAG, "相机被占用");
                break;
            case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                Log.e(TAG, "达到最大相机使用数");
                break;
            case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                Log.e(TAG, "相机设备致命错误");
                break;
            case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                Log.e(TAG, "相机服务错误");
                break;
            case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                Log.e(TAG, "相机被禁用");
                break;
            default:
                Log.e(TAG, "未知相机错误");
                break;
        }
    }

    /**
     * 检查相机是否已初始化
     */
    public boolean isCameraInitialized() {
        // True once initCamera has read the characteristics, even when no device is open.
        return manager != null && characteristics != null;
    }

    /**
     * 检查相机是否已打开
     */
    public boolean isCameraOpened() {
        // Cleared by onDisconnected, onError and stopCamera.
        return cameraDevice != null;
    }

    /**
     * String.valueOf on a null id yields "null", which matches no camera id, so initCamera falls
     * back to the first camera.
     */
    public CameraController(Context context, int surfaceWidth, int surfaceHeight, String cameraId, int sizeGrade, int cameraMode, int previewFormat, SurfaceView surfaceView) {
        this.context = context;
        this.surfaceView = surfaceView;
        this.cameraID = String.valueOf(cameraId);
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        this.cameraSizeGrade = sizeGrade;
        this.cameraMode = cameraMode;
        this.previewFormat = previewFormat;
        this.viewMode = 1;
    }

    /**
     * Sets viewMode 2, so createShowPreview draws on the TextureView's SurfaceTexture, which must
     * already exist by then.
     */
    public CameraController(Context context, int surfaceWidth, int surfaceHeight, String cameraId, int sizeGrade, int cameraMode, int previewFormat, TextureView cameraView) {
        this.context = context;
        this.cameraView = cameraView;
        this.cameraID = String.valueOf(cameraId);
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        this.cameraSizeGrade = sizeGrade;
        this.cameraMode = cameraMode;
        this.previewFormat = previewFormat;
        this.viewMode = 2;
    }

    @Override
    public void initCamera() {
        //1.初始化可用摄像头
        try {
            manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            List<String> cameraIdList = Arrays.asList(manager.getCameraIdList());
            if (!cameraIdList.contains(cameraID)) {
                // An unknown id is replaced by the first listed camera; with no cameras, get(0)
                // throws.
                cameraID = cameraIdList.get(0);
            }
            initAdapter(manager, cameraID);
            // The readers are built after initAdapter because they take its preview and picture
            // sizes.
            initImageReader();
        } catch (CameraAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void openCamera(String cameraId) {
        try {
            // With a null handler, stateCallback runs on the calling thread's Looper; manager is
            // set only by initCamera, so initCamera must run first.
            manager.openCamera(cameraId, stateCallback, null);
        } catch (CameraAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void restartCamera() {
        // Only reopens the last id; the readers, recorder and listeners that stopCamera released
        // are rebuilt only by initCamera and the setters.
        openCamera(cameraID);
    }

    @Override
    public void stopCamera() {
        // Closes the session before the device, then the outputs they used.
        if (cameraCaptureSession != null) {
            cameraCaptureSession.close();
            cameraCaptureSession = null;
        }

        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }

        // The display Surface made on the TextureView's texture; a texture that comes later needs
        // its own.
        if (viewMode == 2 && surface != null) {
            surface.release();
            surface = null;
        }

        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }

        if (imageReaderPreview != null) {
            imageReaderPreview.close();
            imageReaderPreview = null;
        }

        if (imageReaderPicture != null) {
            imageReaderPicture.close();
            imageReaderPicture = null;
        }

        // The listeners are cleared, so a restarted camera delivers nothing until they are set
        // again.
        if (listener != null) {
            listener = null;
        }

        if (pictureListener != null) {
            pictureListener = null;
        }

        if (backgroundThread != null) {
            // quitSafely lets work already due finish before the thread ends.
            backgroundThread.quitSafely();
            backgroundThread = null;
        }
    }

    @Override
    public void takePicture() {
        // Ignored while an earlier capture is still pending.
        createPictureRequest();
    }

    @Override
    public void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
        try {
            // Rebuilds the builder and outputSurfaces for the new mode but opens no session; the
            // new outputs take effect at the next startPreview.
            initCameraRequest();
        } catch (CameraAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setZoom(float zoomLevel) {
        // Does nothing until a device, builder and session exist. It then clamps the level to [1,
        // max zoom]: 5 with a max of 4 gives 4, 0.5 gives 1, and no reported max gives 1. The
        // builder is resent with a centered crop, or a null crop when sensorRect is unknown.
        if (cameraDevice == null
                || cameraRequestBuilder == null
                || cameraCaptureSession == null) {
            return;
        }

        // 1. 确保缩放因子有效
        float newZoomLevel = Math.max(1.0f, Math.min(zoomLevel, maxZoomFloat != null ? maxZoomFloat : 1.0f));

        // 2. 计算缩放后的裁剪区域
        Rect zoomRect = sensorRect != null ? calculateZoomRect(newZoomLevel) : null;

        // 3. 应用到CaptureRequest
        cameraRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);

        // 4. 重新配置CameraCaptureSession
        try {
            // The crop stays in the builder, so later resends from updatePreview or setFlashlight
            // keep it until initCameraRequest replaces the builder.
            cameraCaptureSession.setRepeatingRequest(cameraRequestBuilder.build(), null, new Handler());
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setFlashlight(boolean isOpenFlash) {
        if (cameraDevice == null || cameraCaptureSession == null) {
            return;
        }

        // 检查设备是否支持闪光灯
        if (!isHasFlash()) {
            return;
        }

        try {
            if (isOpenFlash) {
                // TORCH keeps the flash lit through the repeating request; like zoom, the setting
                // lives in the builder until initCameraRequest replaces it.
                cameraRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            } else {
                cameraRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }
            cameraCaptureSession.setRepeatingRequest(cameraRequestBuilder.build(), null, new Handler());
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the preview reader's handler thread for each converted frame.
     */
    public interface PreviewFrameListener {
        /**
         * The bytes are YUV or JPEG depending on previewFormat.
         */
        void setPreviewFrame(byte[] previewData);
    }

    /**
     * Receives the JPEG bytes of each completed still capture from the picture reader.
     */
    public interface PictrueListener {
        void onPictureTaken(byte[] data);
    }

    /* 相机初始化完成后返回 width height pictureWidth pictrueHeight 更新View的宽高 */
    public interface CameraSizeListener {
        void setCameraSize(int[] size);
    }

    /**
     * These can be assigned directly or through the setters below; stopCamera nulls the preview
     * and picture listeners.
     */
    public PreviewFrameListener listener;
    public PictrueListener pictureListener;
    public CameraSizeListener cameraSizeListener;

    /**
     * Passed only to the still capture in createPictureRequest.
     */
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            // Re-armed first, so takePicture works again once the preview is rebuilt.
            isCaptureCompleted = true;
            try {
                // A fresh surface list drops the picture reader, so the session that startPreview
                // makes next carries only the mode's preview outputs.
                initCameraRequest();
            } catch (CameraAccessException e) {
                throw new RuntimeException(e);
            }
            // Cleared so that updateRuquest sends the repeating request on the new session.
            isSessionCloase = false;
            startPreview(cameraDevice);
        }

        @Override
        public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            // Only re-arms takePicture; no preview session is rebuilt here.
            isCaptureCompleted = true;
        }
    };

    /**
     * Since openCamera passes no handler, these callbacks arrive on the Looper of the thread that
     * called it.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            cameraDevice = camera;
            // A session closed before this open says nothing of the sessions to come.
            isSessionCloase = false;
            // 创建Handler在子线程执行，stopCamera 结束该线程
            if (backgroundThread == null) {
                // Created once and reused across reopenings until stopCamera quits it.
                backgroundThread = new HandlerThread("CameraBackground");
                backgroundThread.start();
            }
            Handler backgroundHandler = new Handler(backgroundThread.getLooper());

            // 在子线程中执行超时敏感操作
            backgroundHandler.post(() -> {
                try {
                    // onDisconnected or onError may have cleared the field before this task runs.
                    if (cameraDevice == null) {
                        Log.e(TAG, "CameraDevice is null in onOpened");
                        return;
                    }
                    initCameraRequest();
                    // Uses the device handed to onOpened, not the field.
                    startPreview(camera);
                } catch (CameraAccessException e) {
                    Log.e(TAG, "CameraAccessException in onOpened: " + e.getMessage(), e);
                    if (e.getReason() == CameraAccessException.CAMERA_DISCONNECTED) {
                        Log.w(TAG, "Camera disconnected during initialization");
                        // Only the disconnect reason schedules a reopen; other access errors are
                        // only logged.
                        handleCameraDisconnected();
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "IllegalStateException in onOpened: " + e.getMessage(), e);
                    // 处理状态异常
                    handleCameraDisconnected();
                } catch (Exception e) {
                    // Any other exception is only logged, and the device stays open without a
                    // session.
                    Log.e(TAG, "Unexpected exception in onOpened: " + e.getMessage(), e);
                }
            });
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // 处理设备断开连接
            Log.w(TAG, "Camera device disconnected");
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            handleCameraDisconnected();
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            // 处理错误
            Log.e(TAG, "Camera device error: " + error);
            // Unlike a disconnect, an error closes the device without scheduling a reopen.
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            // 根据错误类型输出日志
            handleCameraError(error);
        }
    };

    /**
     * Replaces any current session with one over outputSurfaces, so initCameraRequest must have
     * built the list and the builder first.
     */
    private void startPreview(CameraDevice camera) {
        try {
            if (cameraCaptureSession != null) {
                // Closing fires onClosed of that session's callback, which sets the shared
                // isSessionCloase flag.
                cameraCaptureSession.close();
                cameraCaptureSession = null;
            }

            // With a null handler, the session callbacks go to the calling thread's Looper.
            camera.createCaptureSession(outputSurfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                    CameraController.this.cameraCaptureSession = cameraCaptureSession;
                    // Sends the builder as the repeating request unless isSessionCloase is set.
                    updateRuquest(cameraRequestBuilder);
                    //录制视频需要开启MediaRecoder
                    if (cameraMode == CAMERA_MEDIA_PREVIEW) {
                        // Recording starts only after a session containing the recorder surface
                        // has been configured.
                        startRecording();
                    }
                }

                @Override
                public void onReady(@NonNull CameraCaptureSession session) {
                    super.onReady(session);
                }

                @Override
                public void onClosed(@NonNull CameraCaptureSession session) {
                    super.onClosed(session);
                    // One field serves all sessions, so closing any session, even the replaced
                    // one, sets it, and updateRuquest then sends nothing until the flag is
                    // cleared.
                    isSessionCloase = true;

                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {

                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter shadows the field; startPreview passes the field itself.
     */
    private void updateRuquest(CaptureRequest.Builder cameraRequestBuilder) {
        try {
            if (cameraCaptureSession != null) {
                // Set in onClosed and cleared when the camera opens or a still capture completes.
                if (!isSessionCloase) {
                    cameraCaptureSession.setRepeatingRequest(cameraRequestBuilder.build(), null, new Handler());
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否有闪光灯
     */
    boolean isHasFlash() {
        // Returns false and logs when the characteristics are absent or the key is missing or
        // false.
        Boolean flashAvailable = characteristics == null ? null : characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (flashAvailable == null || !flashAvailable) {
            Log.e("Camera2", "Device does not support flash");
            return false;
        }
        return true;
    }

    /**
     * Centered crop inside the active array: a 4000×3000 sensor at zoom 2 gives a 2000×1500 crop
     * with left (4000-2000)/2=1000 and top 750, so Rect(1000, 750, 3000, 2250). Integer division
     * drops fractions.
     */
    private Rect calculateZoomRect(float zoomLevel) {
        // 计算新的缩放区域
        int cropWidth = (int) (sensorRect.width() / zoomLevel);
        int cropHeight = (int) (sensorRect.height() / zoomLevel);

        // 居中裁剪
        int left = (sensorRect.width() - cropWidth) / 2;
        int top = (sensorRect.height() - cropHeight) / 2;

        return new Rect(
                left,
                top,
                left + cropWidth,
                top + cropHeight
        );
    }

    /**
     * Creates a new file on each call and prepares the recorder at the preview size, so the video
     * resolution matches preWidth and preHeight.
     */
    private void initMediaRecrder() {
        if (recordPath.isEmpty()) {
            // The default folder applies when no path was set or an empty path was set; once
            // filled, it is kept for later recordings.
            recordPath = context.getExternalFilesDir(null) + "/";
        }
        // The millisecond timestamp gives each recording its own file name.
        videoFile = new File(recordPath, "video_" + System.currentTimeMillis() + ".mp4");
        // 确保输出目录存在
        if (!videoFile.getParentFile().exists()) {
            videoFile.getParentFile().mkdirs();
        }

        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        try {
            // 配置 MediaRecorder
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE); // 视频源为Surface
            mediaRecorder.setOutputFile(videoFile.getAbsolutePath()); // 输出文件路径
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); // 格式为MP4
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT); // 视频编码器
            mediaRecorder.setVideoSize(preWidth, preHeight); // 分辨率
            mediaRecorder.setVideoFrameRate(30); // 帧率
            //设置码率
            if (recordBitRate != 0 && recordBitRate >= 1000000) {
                mediaRecorder.setVideoEncodingBitRate(recordBitRate);
            }
            // Rotates playback of the saved video by 90 degrees through the orientation hint.
            mediaRecorder.setOrientationHint(90); // 视频方向
            // 准备 MediaRecorder
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("MediaRecorder", "初始化失败: " + e.getMessage());
            // A failed prepare leaves mediaRecorder null, so startRecording does nothing.
            mediaRecorder = null;
        }

    }

    @Override
    public void startRecording() {
        // Called from startPreview's onConfigured in media mode; a recorder that failed to prepare
        // is null and is skipped.
        if (mediaRecorder == null) return;
        mediaRecorder.start(); // 启动录制
        Log.d("MediaRecorder", "录制已开始");
    }

    @Override
    public void stopRecording() {
        try {
            if (mediaRecorder != null) {
                // The recorder is released and nulled, so the next media-mode initCameraRequest
                // creates a new one.
                mediaRecorder.stop(); // 停止录制
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
                // 停止录制 循环发送预览帧
                if (cameraCaptureSession != null) {
                    // Stops the repeating request that fed both the recorder and the preview
                    // reader, so preview frames stop too.
                    cameraCaptureSession.stopRepeating();
                }

                // 不保留时删除视频文件
                if (videoFile.exists()) {
                    if (!bSaveMedia) {
                        videoFile.delete();
                        bSaveMedia = false;
                    }
                }
                Log.d("MediaRecorder", "录制已停止");
            }
        } catch (IllegalStateException e) {
            // stop() called before start() throws IllegalStateException, which is only logged
            // here.
            e.printStackTrace();
            Log.e("MediaRecorder", "stop() failed: " + e.getMessage());
        } catch (CameraAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setSaveMedia(boolean bSave) {
        // stopRecording reads this to decide whether the file stays.
        bSaveMedia = bSave;
    }

    /**
     * @param path 视频保存路径
     */
    @Override
    public void setRecordPath(String path) {
        // Used by the next initMediaRecrder; an empty path there falls back to the default folder.
        recordPath = path;
    }

    @Override
    public void setRecordBitRate(int bitRate) {
        // Applied at the next initMediaRecrder.
        recordBitRate = bitRate;
    }

    public void setOnPreviewFrameListener(PreviewFrameListener listener) {
        // Frames that arrive before this is set are dropped, and stopCamera clears it.
        this.listener = listener;
    }

    public void setOnCameraSizeListener(CameraSizeListener listener) {
        // Must be set before initCamera, because initAdapter reports the sizes only once, from
        // there.
        this.cameraSizeListener = listener;
    }

    public void setTakePictureListener(PictrueListener pictrueListener) {
        // Receives every picture delivered after it is set; stopCamera clears it.
        this.pictureListener = pictrueListener;
    }
}

/*
 * Shows a live camera preview in a SurfaceView and drives photo, video, zoom, exposure, flash and
 * focus on the camera it holds. The surface callbacks own the camera's life: surfaceCreated opens
 * the camera given by cameraId and calls initCameraParam, and surfaceDestroyed releases the
 * camera, the focus task and the beep generator. initCameraParam picks preview and picture sizes
 * from AdapterSizeUtil's widest-first lists and the requested grade. It then sets format, focus,
 * orientation and exposure, starts the preview and reports the chosen sizes to CameraSizeListener.
 * Preview frames go to PreviewFrameListener, and one Timer thread runs both the periodic focus and
 * the tap-focus cool-down.
 */
package com.telnero.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CommonCameraView extends SurfaceView implements
        SurfaceHolder.Callback, Camera.PreviewCallback {
    private final String TAG = "CommonCameraView";
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private Camera.Parameters parameters;
    /**
     * Indexed by alterFlash's type argument: 0 auto, 1 on, 2 off, 3 torch.
     */
    private String[] flashModels = new String[]{
            Camera.Parameters.FLASH_MODE_AUTO,
            Camera.Parameters.FLASH_MODE_ON,
            Camera.Parameters.FLASH_MODE_OFF,
            Camera.Parameters.FLASH_MODE_TORCH};
    public CameraSizeListener cameraSizeListener;
    private int preWidth;//预览宽度
    private int preHeight;//预览高度
    private int pictureWidth;//获取图片宽度
    private int pictureHeight;//获取图片高度
    private Activity activity;//依赖activity
    private int surfaceWidth;//SurfaceView宽度
    private int surfaceHeight;//SurfaceView高度
    private MediaRecorder mediaRecorder;//录像
    private boolean isOnShutter = false;//快门声音
    private ToneGenerator toneGenerator;//快门提示音，surfaceDestroyed 时释放
    /**
     * Values for cameraSizeGrade. initCameraParam maps HIGH, MEDIUM and LOW to the high, medium
     * and low picture sizes, and HIGH alone also moves the preview height band.
     */
    public static final int HIGH = 111;//高像素
    public static final int MEDIUM = 222;//中像素
    public static final int LOW = 333;//低像素
    /**
     * Picture sizes per grade, filled in initCameraParam from the filtered picture list;
     * cameraSizeGrade selects which one is applied.
     */
    private Camera.Size high;//高
    private Camera.Size medium;//中
    private Camera.Size low;//低
    private int cameraSizeGrade;//摄像头分辨率等级
    private int mExposureCompensationLevel = 0;//曝光补偿刻度
    public PreviewFrameListener listener;//预览回调
    private int cameraId = 0;//确定前置还是后置摄像头
    /**
     * Set to true when the camera offers FOCUS_MODE_AUTO but not continuous picture focus. It
     * starts the repeating focus task and makes setCameraAutoFocus do nothing.
     */
    private boolean mAutoFocus = false;// 是否需要定时自动对焦
    /**
     * A single timer thread runs both the repeating focus task and the two-second reset of
     * isAutoFocus.
     */
    private Timer mTimer = new Timer();// 焦距定时器
    private TimerTask mFocusTask;// 定时对焦任务
    /**
     * Cool-down gate for setCameraAutoFocus. It is cleared when a tap focus starts and set back to
     * true by the timer 2000 ms later.
     */
    private boolean isAutoFocus = true;

    /**
     * The context must be an Activity, because both the cast here and the window-manager lookup in
     * getPreviewRotateDegree depend on it. cameraId is later passed to Camera.open; the camera
     * itself is opened in surfaceCreated, not here.
     */
    public CommonCameraView(Context context, int surfaceWidth, int surfaceHeight, int cameraSizeGrade, int cameraId) {
        super(context);
        this.activity = (Activity) context;
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        this.cameraSizeGrade = cameraSizeGrade;
        this.cameraId = cameraId;
        // 通过SurfaceView获得屏幕源图像
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    /**
     * Runs once the surface exists. If setPreviewCamera already opened the camera, opening is
     * skipped and only the parameters are set. If open or setPreviewDisplay fails, the camera is
     * released, the size listener receives null and no parameters are applied.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera == null){
            try{
                mCamera = Camera.open(cameraId);
                mCamera.setPreviewDisplay(holder);//通过SurfaceView显示取景画面
            }catch (Exception e){
                e.printStackTrace();
                if(mCamera!=null){
                    mCamera.release();
                    mCamera = null;
                }
                if(cameraSizeListener!=null){
                    cameraSizeListener.setCameraSize(null);
                }
                Log.e(TAG, "提示相机权限为打开");
                return;
            }

        }
        initCameraParam();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            // Clearing the preview callback first keeps frames from reaching the listener while
            // the camera is stopped and released.
            mCamera.setPreviewCallback(null);
            // 释放Camera资源
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // Cancelling the task keeps the timer from calling into a camera that is gone; the timer
        // thread itself stays available for later tasks.
        if (mFocusTask != null) {
            mFocusTask.cancel();
            mFocusTask = null;
        }
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
     
    }

    /**
     * Requires an open camera in mCamera. It fills one Parameters copy, pushes it with
     * setParameters and only then starts the preview, so every parameter choice has to be made
     * before startPreview below.
     */
    public void initCameraParam() {
        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();//得到相机支持的预览界面信息
        List<Camera.Size> pictureSizeList = parameters.getSupportedPictureSizes();//得到相机支持的图片尺寸
        AdapterSizeUtil adapterSizeUtil = new AdapterSizeUtil();
        List<Camera.Size> previewSizeListNew = adapterSizeUtil.getAdapterPreviewSize(previewSizeList, surfaceWidth, surfaceHeight);
        // The filtered list is widest first. For HIGH, the first size with a height strictly
        // between 900 and 1300 wins; for any other grade the band is 600 to 900. A miss keeps
        // overwriting, so if nothing falls in the band, the last and narrowest size stays. Example
        // with heights 1080 then 720: HIGH stops at 1080, while MEDIUM passes 1080 and stops at
        // 720.
        if(previewSizeListNew!=null&&previewSizeListNew.size()>0){
            if(previewSizeListNew.size()>1){
                for (Camera.Size size:previewSizeListNew){
                    if(cameraSizeGrade==HIGH){
                        if(size.height>900&&size.height<1300){
                            preWidth = size.width;
                            preHeight = size.height;
                            break;
                        }else{
                            preWidth = size.width;
                            preHeight = size.height;
                        }
                    }else{
                        if(size.height>600&&size.height<900){
                            preWidth = size.width;
                            preHeight = size.height;
                            break;
                        }else{
                            preWidth = size.width;
                            preHeight = size.height;
                        }
                    }

                }
            } else {
                preWidth = previewSizeListNew.get(0).width;
                preHeight = previewSizeListNew.get(0).height;
            }
        }
        //获得适配的尺寸
        List<Camera.Size> pictureSizeListNew = adapterSizeUtil.getAdapterPictureSize(pictureSizeList, surfaceWidth, surfaceHeight);
        if(pictureSizeListNew!=null&&pictureSizeListNew.size()>0){
            if(pictureSizeListNew.size()==1){
                high = pictureSizeListNew.get(0);
                medium = pictureSizeListNew.get(0);
                low = pictureSizeListNew.get(0);
            }else if(pictureSizeListNew.size()==2){
                high = pictureSizeListNew.get(0);
                medium = pictureSizeListNew.get(1);
                low = pictureSizeListNew.get(1);
            }else if(pictureSizeListNew.size()==3){
                high = pictureSizeListNew.get(0);
                medium = pictureSizeListNew.get(1);
                low = pictureSizeListNew.get(2);
            }else if(pictureSizeListNew.size()>3){
                for (Camera.Size size:pictureSizeListNew){
                    if(size.height>3000&&size.height<4000){
                        if(high==null){
                            high = size;
                        }
                    }else if(size.height>2000&&size.height<3000){
                        if(medium==null){
                            medium = size;
                        }
                    }else if(size.height>1000&&size.height<2000){
                        if(low==null){
                            low = size;
                        }
                    }
                }
                // Fallbacks by position. A missing high takes the widest size and also forces
                // medium to the second one. A missing medium takes index (int)(0.5*(n+1)), for
                // example 3 when n is 5. A missing low takes the narrowest size.
                if(high==null){
                    high = pictureSizeListNew.get(0);
                    medium = pictureSizeListNew.get(1);
                }
                if(medium==null){
                    medium = pictureSizeListNew.get((int) (0.5 * (pictureSizeListNew.size() + 1)));
                }
                if(low==null){
                    low = pictureSizeListNew.get(pictureSizeListNew.size() - 1);
                }
            }
            // A grade other than HIGH, MEDIUM or LOW matches no case, so the picture width and
            // height keep their earlier values, which are 0 on first use.
            switch (cameraSizeGrade){
                case HIGH://高像素
                    pictureWidth = high.width;
                    pictureHeight = high.height;
                    break;
                case MEDIUM://中像素
                    pictureWidth = medium.width;
                    pictureHeight = medium.height;
                    break;
                case LOW://低像素
                    pictureWidth = low.width;
                    pictureHeight = low.height;
                    break;
            }
            // Both sizes are pushed only when the filtered picture list is non-empty. Otherwise
            // the camera keeps its default sizes, while the listener still receives the stored
            // values.
            parameters.setPreviewSize(preWidth, preHeight);//预览尺寸
            parameters.setPictureSize(pictureWidth, pictureHeight);//图片尺寸
        }
        parameters.setPictureFormat(ImageFormat.JPEG);
        Log.e("previewSize", "preWidth:" + preWidth + ",preHeight:" + preHeight);
        Log.e("pictureSize", "pictureWidth:" + pictureWidth + ",pictureHeight:" + pictureHeight);
        List<String> modes = parameters.getSupportedFocusModes();
        // Continuous picture focus needs no timer. Plain auto focus focuses once per autoFocus
        // call, so it switches on the repeating task below. If neither mode is supported, the
        // focus mode is left as it is.
        if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {// 修改对焦模式 连续对焦
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            mAutoFocus = true;
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        mCamera.setDisplayOrientation(getPreviewRotateDegree());
        if (mExposureCompensationLevel != 0) {
            setExposureCompensationLevel(mExposureCompensationLevel);
        }
        // Registers this view so that onPreviewFrame forwards each frame to the
        // PreviewFrameListener.
        mCamera.setPreviewCallback(this);
        mCamera.setParameters(parameters);
        mCamera.startPreview();
        //回调相机尺寸
        if (cameraSizeListener != null) {
            // The array order is preview width, preview height, picture width, picture height.
            cameraSizeListener.setCameraSize(new int[]{preWidth, preHeight, pictureWidth, pictureHeight});
        }
        Log.e(TAG, mAutoFocus + "");
        if (mAutoFocus) {// 开启定时调焦
            // Runs on the timer thread every 2500 ms from now on, and skips a pass once the camera
            // is released. It replaces the task of an earlier set-up; surfaceDestroyed cancels it.
            if (mFocusTask != null) {
                mFocusTask.cancel();
            }
            mFocusTask = new TimerTask() {
                @Override
                public void run() {
                    if (mCamera != null) {
                        try {
                            mCamera.cancelAutoFocus();
                            mCamera.autoFocus(null);
                            Log.e(TAG, "对焦");
                        } catch (RuntimeException e) {
                            Log.e(TAG, "对焦异常！");
                        }
                    }
                }
            };
            mTimer.schedule(mFocusTask, 0, 2500); // 定时自动对焦
        }
    }

    /**
     * Hands the open camera to a new MediaRecorder that records to path. unlock must come before
     * setCamera, and the setters follow MediaRecorder's required order: source, then output
     * format, then encoder and size. Any earlier recorder is released first. If prepare fails, the
     * recorder is dropped, the camera is locked again and the IOException is rethrown unchecked.
     * The 90 degree orientation hint is fixed, whatever the display rotation.
     */
    public void initMediaRecorder(String path, int width, int height){
        mCamera.unlock();
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setCamera(mCamera);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setOrientationHint(90);
        mediaRecorder.setOutputFile(path);
        mediaRecorder.setPreviewDisplay(getHolder().getSurface());
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            mediaRecorder.release();
            mediaRecorder = null;
            mCamera.lock();
            throw new RuntimeException(e);
        }
    }
    /**
     * Does nothing unless initMediaRecorder has prepared a recorder.
     */
    public void startVideo(){
        if(mediaRecorder!=null){
            mediaRecorder.start();
        }

    }
    /**
     * reset returns the recorder to its idle state so it can be configured again. Locking the
     * camera gives it back to this view for preview and pictures.
     */
    public void stopVideo(){
        if(mediaRecorder!=null){
            mediaRecorder.stop();
            mediaRecorder.reset();
            if(mCamera!=null){
                mCamera.lock();
            }
        }

    }

    /**
     * Combines the display rotation with the sensor mounting angle. Example: a back sensor at 90
     * with the screen at 0 gives (90 - 0 + 360) % 360 = 90. A front sensor at 270 with the screen
     * at 0 gives 270, which the mirror step turns into (360 - 270) % 360 = 90.
     */
    private int getPreviewRotateDegree() {
        int screenDegree = 0;
        int rotateDegree = 0;

        // getOrientation returns one of the Surface.ROTATION_ constants, which the switch maps to
        // degrees.
        int rotation = activity.getWindowManager().getDefaultDisplay().getOrientation();
        switch (rotation) {
            case Surface.ROTATION_0:
                screenDegree = 0;
                break;
            case Surface.ROTATION_90:
                screenDegree = 90;
                break;
            case Surface.ROTATION_180:
                screenDegree = 180;
                break;
            case Surface.ROTATION_270:
                screenDegree = 270;
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // 前置
        if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
            // The facing check uses cameraId, but the mounting angle is then read from camera 1
            // for a front camera and from camera 0 for a back camera.
            Camera.getCameraInfo(1, info);
            rotateDegree = (info.orientation + screenDegree) % 360;
            rotateDegree = (360 - rotateDegree) % 360; // compensate the mirror
        }else{ // back-facing
            Camera.getCameraInfo(0, info);
            rotateDegree = (info.orientation - screenDegree + 360) % 360;
        }
        return rotateDegree;
    }

    /**
     * Maps progress on a 0 to 20 scale onto the camera's zoom range. It multiplies before dividing
     * so integer division does not cut the result to 0; for example, a getMaxZoom of 60 and
     * progress 10 give zoom 30. A rejected value makes setParameters throw a RuntimeException,
     * which is only logged.
     */
    public void setSeekNumber(int progress){
        try{
            if(mCamera!=null){
                parameters = mCamera.getParameters();
                int max = parameters.getMaxZoom();
                int zoom = max*progress/20;
                Log.e(""+progress, ""+zoom);
                parameters.setZoom(zoom);
                mCamera.setParameters(parameters);
            }
        }catch (RuntimeException e){
            Log.e(TAG, "调节焦距异常！");
        }

    }

    //初始曝光补偿值
    public void setInitExposureCompensationLevel(int exposureCompensationLevel) {
        mExposureCompensationLevel = exposureCompensationLevel;
    }

    // 设置曝光补偿：每一级为最大曝光补偿刻度的四分之一，结果限制在最小值与最大值之间
    public void setExposureCompensationLevel(int level) {
        try{
            if (mCamera != null) {
                parameters = mCamera.getParameters();
                int max = 4;
                int minExposureCompensation = parameters.getMinExposureCompensation();
                int maxExposureCompensation = parameters.getMaxExposureCompensation();
                float step = parameters.getExposureCompensationStep();
                // Example: a maximum compensation of 12 with step 0.5 gives 12 / 0.5 / 4 = 6 steps
                // per level. Level 1 then gives 6 * 0.5 * 1 = 3, and level 4 gives 12. The
                // compound *= truncates the float product back to an int.
                int value = (int) ((maxExposureCompensation / step) / max);
                value *= step * level;
                if (value < minExposureCompensation) {
                    value = minExposureCompensation;
                } else if (value > maxExposureCompensation) {
                    value = maxExposureCompensation;
                }
                parameters.setExposureCompensation(value);
                mCamera.setParameters(parameters);
            }
        }catch (RuntimeException e){
            Log.e(TAG, "曝光补偿设置异常！");
        }
    }

    /**
     * Decides whether setTakePicture passes shutterCallback, which plays the beep.
     */
    public void setOnShutter(boolean onShutter) {
        isOnShutter = onShutter;
    }

    /**
     * Only the JPEG callback is passed, so no raw image data is requested. Android stops the
     * preview after takePicture, and setPreviewCamera restarts it.
     */
    public void setTakePicture(Camera.PictureCallback jpeg) {
        if (mCamera != null)// 这里简单的调用了Camera的takePicture方法
            mCamera.takePicture(isOnShutter ? shutterCallback : null, null, jpeg);

    }

    /**
     * A single focus pass, ignored while the repeating task is in use or within 2000 ms of a
     * previous call. The focus mode is switched to FOCUS_MODE_AUTO unless the flash mode is auto,
     * in which case the current focus mode is kept. The cool-down reset is scheduled even when no
     * camera is open.
     */
    public void setCameraAutoFocus(){
        if(isAutoFocus&&!mAutoFocus){
            isAutoFocus = false;
            if(mCamera!=null){
                Camera.Parameters parameters = mCamera.getParameters();
                if(parameters!=null){
                    String flash = parameters.getFlashMode();
                    if(flash!=null){
                        if(!flash.equals(Camera.Parameters.FLASH_MODE_AUTO)){
                            List<String> modes = parameters.getSupportedFocusModes();
                            if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                                mCamera.setParameters(parameters);
                            }
                        }
                    }else{
                        List<String> modes = parameters.getSupportedFocusModes();
                        if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            mCamera.setParameters(parameters);
                        }
                    }
                }
                try{
                    // Cancelling first ends any pass in progress so that autoFocus starts a new
                    // one; with the null callback, the result is not reported.
                    mCamera.cancelAutoFocus();
                    mCamera.autoFocus(null);
                } catch (RuntimeException e){
                    Log.e(TAG, "对焦异常！");
                }
            }
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    isAutoFocus = true;
                }
            }, 2000);
        }
    }

    /**
     * 快门按下的回调，播放提示音
     */
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback()
    {
        // Called at the moment of capture, but only if isOnShutter was set before setTakePicture.
        // The tone plays at minimum volume on the system stream.
        public void onShutter() {
            // One ToneGenerator serves every shutter event until the surface is destroyed.
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MIN_VOLUME);
            }
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);//提示音
        }
    };

    public String getSystemModel() {
        return Build.MODEL;
    }


    /**
     * Frames arrive only while this view is the registered preview callback: it is set in
     * initCameraParam and setPreviewCamera and cleared in surfaceDestroyed. No preview format is
     * set, so the data comes in the camera's default format, NV21.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if(listener!=null){
            listener.setPreviewFrame(data);
        }
    }

    public void setOnPreviewFrameListener(PreviewFrameListener listener) {
        this.listener = listener;
    }

    /**
     * With a camera open, it restarts the preview (for example after a picture), restores
     * continuous picture focus when supported, applies the parameters and re-registers the frame
     * callback. Without one, it registers the surface callback again and opens the camera anew,
     * handling failure the same way as surfaceCreated.
     */
    public void setPreviewCamera(){
        if(mCamera!=null){
            mCamera.startPreview();//开启、启用预览
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> modes = parameters.getSupportedFocusModes();
            if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {// 修改对焦模式 连续对焦
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            mCamera.setParameters(parameters);//相机配置生效
            mCamera.setPreviewCallback(this);
        }else{
            try{
                mHolder = getHolder();
                mHolder.addCallback(this);
                // Reopens the configured camera and relies on surfaceCreated for the rest of setup
                // when the surface already exists; otherwise initCameraParam runs here.
                mCamera = Camera.open(cameraId);
                mCamera.setPreviewDisplay(mHolder);
            }catch (Exception e){
                e.printStackTrace();
                if(mCamera!=null){
                    mCamera.release();
                    mCamera = null;
                }
                if(cameraSizeListener!=null){
                    cameraSizeListener.setCameraSize(null);
                }
                Log.e(TAG, "提示相机权限为打开");
                return;
            }
            initCameraParam();
        }
    }

    /**
     * Returns false when no camera is open or the device has no flash. type indexes flashModels,
     * so only 0 to 3 are valid; any other value throws ArrayIndexOutOfBoundsException here.
     */
    public boolean alterFlash(int type){
        if(mCamera==null){
            return false;
        }
        Camera.Parameters parameter = mCamera.getParameters();
        if(parameter==null)
            return false;
        if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            parameter.setFlashMode(flashModels[type]);
            mCamera.setParameters(parameter);
            return true;
        }else{
            return false;
        }
    }

   public void setOnCameraSizeListener(CameraSizeListener listener) {
       this.cameraSizeListener = listener;
    }

    /**
     * Receives the four chosen sizes after each setup, or null when the camera could not be
     * opened.
     */
    public interface CameraSizeListener {
        public void setCameraSize(int cameraSize[]);
    }

    /**
     * Receives each raw preview frame that onPreviewFrame forwards.
     */
    public interface PreviewFrameListener {
        void setPreviewFrame(byte[] data);
    }

    public int getVersion(){
        return 2;
    }

}

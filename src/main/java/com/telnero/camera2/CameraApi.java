/*
 * Declares the camera calls a controller offers, covering lifecycle, zoom, flash, photo capture,
 * recording settings and mode. Going by its comments, initCamera and openCamera come before other
 * use, and restartCamera brings the preview back after a photo or video.
 */
package com.telnero.camera2;

public interface CameraApi {
    /*
     *初始化
     */
    void initCamera();

    /*
     *绑定前后相机ID，启动预览
     */
    void openCamera(String cameraID);

    /*
     *停止退出摄像头
     */
    void stopCamera();

    /*
     *重新启动摄像头（用于进行拍照或者视频后重新开启预览）
     */
    void restartCamera();

    /*
     *焦距调整
     */
    void setZoom(float zoomLevel);

    /*
     *打开/关闭闪光灯（true：打开，false：关闭）
     */
    void setFlashlight(boolean bOpen);

    /*
     *设置视频码率
     */
    void setRecordBitRate(int bitRate);

    /*
     *设置保存视频的路径
     */
    void setRecordPath(String path);

    /*
     *调用拍照
     */
    void takePicture();

    /*
     *开始录像
     */
    void startRecording();

    /*
     *结束录像
     */
    void stopRecording();

    /*
     *设置是否保存视频/图片
     */
    void setSaveMedia(boolean bSaveMedia);
    /*
     *设置相机功能类型
     */
    void setCameraMode(int cameraMode);
}

/*
 * Holds the scanner's settings as mutable static fields that other classes read directly, so a
 * change is seen by every later read in the process. It also holds the fixed frame ratios and a
 * lookup from recognition return codes to messages. The two save directories are built once, when
 * the class is first loaded.
 */
package com.telnero.utils;

import android.os.Environment;

import com.telnero.camera2.CameraController;

/**
 * VIN 扫描界面的设置
 */
public class VinConfig {
    /** 识别结果图像的保存目录（公共图片目录下，Android 11 起应用可直接在其中建文件） */
    public static String saveImgPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/VinImage/";
    /** 调试采集图像的保存目录 */
    public static String saveDebugImgPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/VinDebug/";
    /** 相机预览尺寸等级，CameraController.SIZE_* 之一 */
    public static int cameraResolution = CameraController.SIZE_HEIGHT;
    /** 是否显示授权到期提示 */
    public static boolean isLicTip = true;
    /** 是否显示相册导入 */
    public static boolean isImportScan = true;
    /** 相册导入后是否先裁剪 */
    public static boolean isImportCrop = true;
    /** 调试采集：识别成功时只保存识别区域图像并继续扫描 */
    public static boolean isDebugGet = false;
    /** 调试识别：导入图像时把文件路径直接交给识别核心 */
    public static boolean isDebugScan = false;

    /*
     * 识别框位置，按预览图（横向）的比例：竖屏框沿预览宽度从 TOP_V_SCALE 到 BUTTOM_V_SCALE，
     * 占满预览高度；横屏框沿预览宽度从 LEFT_H_SCALE 到 RIGHT_H_SCALE，沿预览高度从
     * TOP_H_SCALE 到 1 - TOP_H_SCALE。竖持手机时预览宽度对应屏幕高度，预览高度对应屏幕宽度。
     */
    public static final double TOP_V_SCALE = 0.3;
    /**
     * VinScanRectView draws from these same ratios; the portrait band is 15% of the preview width
     * deep, which is rows 720 to 1080 on a view 2400 pixels tall.
     */
    public static final double BUTTOM_V_SCALE = 0.45;
    public static final double LEFT_H_SCALE = 0.2;
    public static final double RIGHT_H_SCALE = 0.8;
    public static final double TOP_H_SCALE = 0.35;

    /**
     * 识别核心返回码对应的说明
     */
    public static String getErrorInfo(int code) {
        // Any code not listed, including any positive value, maps to the unknown-error text.
        switch (code) {
            case 0:
                return "成功";
            case -1:
                return "未找到授权文件";
            case -2:
                return "授权已过期";
            case -3:
                return "授权与当前应用不符";
            case -4:
                return "识别核心未初始化";
            case -5:
                return "图像数据无效";
            default:
                return "未知错误";
        }
    }
}

package com.telnero.model;

/**
 * 识别结果 Intent 中的 extra 键
 */
public class VinKeyDatas {
    /** 识别出的 VIN 码，或识别失败的说明 */
    public static final String RECOG_RESULT_VIN = "recog_result_vin";
    /** VIN 码校验规则结果，识别失败时为 -1 */
    public static final String RECOG_RESULT_RULE = "recog_result_rule";
    /** 识别返回码，0 为成功 */
    public static final String RECOG_CODE = "recog_code";
    /** VIN 码缩略图路径 */
    public static final String THUMB_PATH = "thumb_path";
    /** 识别区域图像路径 */
    public static final String AREA_PATH = "area_path";
    /** 识别时的完整图像路径 */
    public static final String BASE_PATH = "base_path";
}

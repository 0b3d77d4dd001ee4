/*
 * Shows a back-camera preview and reads a VIN either from live preview frames or from an album
 * image, optionally cropped first in VinCropActivity, then hands the result and saved image paths
 * back through setResult and finishes. The camera size callback stores the preview size, sets the
 * recognition region through setIsVerticalRecog, and only then registers this class for frames.
 * Each accepted frame runs processFrame on one worker thread while holding the activity's lock,
 * which setIsVerticalRecog also takes, so a layout switch cannot change borders or orientation
 * mid-frame. The isRecogVin and isImport flags decide whether a new frame is queued at all.
 */
package com.telnero.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordenix.rum.android.sdk.track.TrackInstrument;
import com.telnero.camera2.CameraController;
import com.telnero.camera2.TextureCameraView;
import com.telnero.model.VinKeyDatas;
import com.telnero.utils.DensityUtil;
import com.telnero.utils.DetectStateUtil;
import com.telnero.utils.NV21ToARGBUtil;
import com.telnero.utils.PhotoFromPhotoAlbum;
import com.telnero.utils.StatusBarUtil;
import com.telnero.utils.StreamUtil;
import com.telnero.utils.ToastUtil;
import com.telnero.utils.VinConfig;
import com.telnero.utils.VinOcrUtils;
import com.telnero.view.OcrProgressDialog;
import com.telnero.view.VinScanRectView;
import com.telnero.vin.VINAPI;
import com.telnero.vin.VinOcrApi;
import com.telnero.vinlibrary.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Frames arrive through setPreviewFrame and taps on the title buttons, flash toggle and import
 * button arrive through onClick.
 */
public class VinScanActivity extends Activity implements TextureCameraView.onPreviewListener ,View.OnClickListener {
    private final String TAG = VinScanActivity.class.getSimpleName();
    /**
     * Request codes that onActivityResult uses to tell a crop result from an album pick.
     */
    private final static int CROP_PHOTO = 106;
    private final static int IMPORT_PHOTO =105;
    private RelativeLayout vin_rl_title,mRootLayout;
    private TextureCameraView mCameraView;
    private VinScanRectView mRectview;
    private ImageButton mTitleIbBack,mTitleIbChange;
    private LinearLayout mLlFlashLight;
    private ImageView mIvFlashLight,mIvhScanLine,mIvvScanLine;
    private ObjectAnimator animator;
    private TranslateAnimation horizontalAnimation;
    private TranslateAnimation verticalAnimation;
    /**
     * screenHeight starts as the real display height but may be reduced in the camera size
     * callback. orientation is 1 for vertical and 0 for horizontal recognition and is passed to
     * the recognizer and used to pick the crop layout.
     */
    private int screenHeight,screenWidth,orientation;
    private boolean isVertical = true,isOpenFlash = false;
    private TextView mTvCue,vin_lic_tip,vin_debug_tip;
    /**
     * Both stay 0 until the camera size callback runs, so the region computed in
     * setIsVerticalRecog depends on that callback.
     */
    public int preWidth = 0,preHeight = 0;
    private DetectStateUtil detectStateUtil;
    /**
     * isRecogVin is the gate for queuing a frame: it is cleared when a frame is submitted and set
     * again only when that frame fails or a debug image is saved. isImport blocks live frames
     * while an album import is in progress.
     */
    private boolean isRecogVin = true,isImport = false;
    /**
     * A single worker thread, so frames are recognized one at a time in submission order.
     */
    private final ThreadPoolExecutor recogTPE = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());
    /**
     * Size of the result character buffer, passed to the recognizer together with the buffer.
     */
    private final int buffl = 30;
    private final char[] recogval = new char[buffl];
    /**
     * An 80 by 400 int buffer passed to the live recognizer and afterwards drawn as a 400 by 80
     * thumbnail when a VIN is found.
     */
    private final int[] pLineWarp = new int[80 * 400];
    /**
     * Region as {left, top, right, bottom} in preview pixels. It is null until setIsVerticalRecog
     * first runs.
     */
    private int[] borders;
    private LinearLayout mImportLayout;
    /**
     * Frames processed since the last debug save; shown in the cue text and reset after each save.
     */
    private int debugCount = 0;
    private VINAPI vinApi;
    /**
     * Written by the import worker thread and read inside its runOnUiThread block. vinThumbPath
     * keeps "" when a VIN is found but the image directory is missing.
     */
    private String vinThumbPath = "",vinResult = "识别失败";
    /**
     * scanAllTime is set once the preview size is known and scanLastTime at the start of each
     * frame; both only feed timing logs.
     */
    private long scanAllTime,scanLastTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucent(this);//设置透明状态栏
        setContentView(R.layout.activity_scan_vin);
        initView();
        // Lays out the vertical UI with the full display height; it is laid out again if the size
        // callback shrinks the page.
        initVerticalView();
        initListener();
        File filename = new File(VinConfig.saveImgPath);
        // A failed mkdirs is only logged. Later saves re-check that the directory exists.
        if(!filename.exists() || !filename.isDirectory()){
            if(!filename.mkdirs())
                Log.e(TAG,"图像存储位置创建失败");
        }
        detectStateUtil = new DetectStateUtil();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time the screen starts, the gate is reopened so the next preview frame can be
        // queued.
        isRecogVin = true;//OCR扫描开始时可以开始识别VIN码
        // vinApi is first assigned here, and setIsVerticalRecog and the import button use it
        // without a null check.
        vinApi = VINAPI.getVinInstance();
        int initKernalCode = VinOcrApi.ensureVinKernalReady(this);
        Log.e("initKernalCode", "" + initKernalCode);
        VinOcrUtils.getOcrInfo(this,vinApi);
        // Code 0 means the kernel is ready and the license end date tip is shown. Any other code
        // is shown in the cue text with its message from VinConfig.
        if(initKernalCode == 0){
            vin_lic_tip.setText(VinOcrUtils.getLicStopDate(vinApi.VinGetEndTime(),30));
        }else{
            mTvCue.setText(getResources().getString(R.string.ocr_vin_error,initKernalCode, VinConfig.getErrorInfo(initKernalCode)));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(animator!= null){
            animator.cancel();
        }
        recogTPE.shutdown();
    }

    /**
     * 初始化组件
     */
    private void initView(){
        FrameLayout frameLayout = findViewById(R.id.aevs_vin_frame_layout);
        vin_rl_title = findViewById(R.id.vin_rl_title);
        mRootLayout = findViewById(R.id.vin_root_layout);
        mImportLayout = findViewById(R.id.vin_import_recog);
        mTitleIbBack = findViewById(R.id.title_ib_left);
        TextView mTitleTvHead = findViewById(R.id.title_tv_head);
        mTitleIbChange = findViewById(R.id.title_ib_right);
        mRectview = findViewById(R.id.aevs_vsrv_rectview);
        mIvvScanLine = findViewById(R.id.aevs_ivv_scanline);
        mIvhScanLine = findViewById(R.id.aevs_ivh_scanline);
        mLlFlashLight = findViewById(R.id.aevs_ll_flashlight);
        mIvFlashLight = findViewById(R.id.aevs_iv_flashlight);
        mTvCue = findViewById(R.id.aevs_tv_cue);
        vin_lic_tip = findViewById(R.id.vin_lic_tip);
        vin_debug_tip = findViewById(R.id.vin_debug_tip);
        DisplayMetrics metric = new DisplayMetrics();
        // getRealMetrics includes the system bars, which matches the translucent status bar that
        // lets the layout span the whole display.
        getWindowManager().getDefaultDisplay().getRealMetrics(metric);//获取真实屏幕高度
        screenHeight = metric.heightPixels;
        screenWidth = metric.widthPixels;
        mTitleTvHead.setText(getResources().getString(R.string.ocr_vin_title));
        //创建相机预览界面
        mCameraView = new TextureCameraView(this,screenWidth,screenHeight, Camera.CameraInfo.CAMERA_FACING_BACK+"",VinConfig.cameraResolution, CameraController.PREVIEW_YUV_420_888,CameraController.CAMERA_PREVIEW);
        frameLayout.addView(mCameraView);
        // Config flags can hide the license tip and the album import button.
        if(!VinConfig.isLicTip)
            vin_lic_tip.setVisibility(View.GONE);
        if(!VinConfig.isImportScan)
            mImportLayout.setVisibility(View.GONE);
    }

    /**
     * 初始化监听事件
     */
    private void initListener() {
        mTitleIbBack.setOnClickListener(this);
        mTitleIbChange.setOnClickListener(this);
        mLlFlashLight.setOnClickListener(this);
        mImportLayout.setOnClickListener(this);
        // Order matters here: the preview size is stored first, then the region is computed, and
        // only then is the frame listener set, so no frame reaches processFrame before borders
        // exist. Null sizes mean the camera did not open, and no frame listener is registered.
        mCameraView.setOnCameraSizeListener(new TextureCameraView.onSizeListener() {
            @Override
            public void setCameraSize(int[] sizes) {
                if (sizes != null) {
                    preWidth = sizes[0];
                    preHeight = sizes[1];
                    setIsVerticalRecog(true);
                    mCameraView.setOnPreviewFrameListener(VinScanActivity.this);
                    // Preview sizes are compared landscape against the portrait screen. For
                    // example, a 1920x1080 preview gives 0.5625 and a 1080x2340 screen gives about
                    // 0.4615. The gap is above 0.01 and the preview ratio is larger, so the page
                    // height becomes 1080 / 0.5625 = 1920 and the vertical UI is re-laid using
                    // that height.
                    double previewScaleHeight = (double) preHeight / preWidth;
                    double viewScaleHeight = (double) screenWidth / screenHeight;
                    if (Math.abs(previewScaleHeight - viewScaleHeight) > 0.01 &&
                            previewScaleHeight > viewScaleHeight) {
                        //根据预览图的比例动态调整整个页面的高度
                        ViewGroup.LayoutParams vlp = mRootLayout.getLayoutParams();
                        vlp.height = (int) (screenWidth / previewScaleHeight);
                        mRootLayout.setLayoutParams(vlp);
                        screenHeight = vlp.height;
                        initVerticalView();
                    }
                    // The overall scan timer starts once the preview is configured.
                    scanAllTime = System.currentTimeMillis();
                } else {
                    Toast.makeText(VinScanActivity.this, "请开启相机权限", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * OCR识别界面点击事件
     */
    @Override
    public void onClick(View view) {
        TrackInstrument.trackViewOnClick(view);
        // Rapid repeated taps are ignored before any button is handled.
        if (VinOcrUtils.isFastClick()) {
            return;
        }
        int id = view.getId();
        if (id == R.id.title_ib_left) {
            finish();
        } else if (id == R.id.title_ib_right) {
            // Each tap swaps the UI layout and the recognition region. setIsVerticalRecog waits
            // for any frame still being processed because it takes the same lock.
            if (isVertical) {
                initHorizontalView();
                setIsVerticalRecog(false);
                isVertical = false;
            } else {
                initVerticalView();
                isVertical = true;
                setIsVerticalRecog(true);
            }
        } else if (id == R.id.aevs_ll_flashlight) {
            isOpenFlash = !isOpenFlash;
            // The icon changes only when the camera reports that the flash was set; otherwise a
            // toast says the flash is unsupported.
            boolean isOpenFlashLight =  mCameraView.setCameraFlash(isOpenFlash);
            if (isOpenFlashLight) {
                mIvFlashLight.setBackgroundResource(isOpenFlash ? R.mipmap.vin_flash_light_on
                        : R.mipmap.vin_flash_light);
            }else {
                ToastUtil.show(this, "当前设备不支持闪光灯");
            }
        } else if (id == R.id.vin_import_recog) {
            // Import is offered only when the recognizer initialized with code 0. isImport is set
            // before the picker opens so live frames stop being queued.
            if(vinApi.getInitCode() == 0){
                isImport = true;//导入图片OCR识别
                Intent openAlbum = new Intent();
                openAlbum.setAction(Intent.ACTION_PICK);
                openAlbum.setType("image/*");
                startActivityForResult(openAlbum, IMPORT_PHOTO);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // VinCropActivity returns the cropped file path in the "imgpath" extra.
        if (resultCode == Activity.RESULT_OK && null != data && requestCode==CROP_PHOTO){//进入裁剪后的识别
            String cropIamgePath = data.getStringExtra("imgpath");
            Log.e("imagepath",cropIamgePath);
            importRecog(cropIamgePath);
        }else if (resultCode == Activity.RESULT_OK && null != data && requestCode==IMPORT_PHOTO){//从相册中导入图像
            // Turns the picked content Uri into a file path for decoding.
            String imagePath= PhotoFromPhotoAlbum.getRealPathFromUri(this, data.getData());
            Log.e("imagepath",imagePath);
            // Cropping is offered only for a non-empty path. An empty path goes to importRecog,
            // which goes back to live scanning.
            if(VinConfig.isImportCrop && !TextUtils.isEmpty(imagePath)){//进入裁剪扫描
                Intent intent = new Intent(this,VinCropActivity.class);
                intent.putExtra("imgpath",imagePath);
                startActivityForResult(intent,CROP_PHOTO);
            }else {
                importRecog(imagePath);
            }
        } else{
            // Any other outcome, such as a cancelled pick or crop, closes this screen without
            // setting a result.
            finish();
        }
    }

    /**
     * 开启线程实时扫描VIN码
     * */
    @Override
    public void setPreviewFrame(final byte[] data) {
        // The gate is cleared on the caller's thread before the task is queued. Frames that arrive
        // while one is pending are dropped instead of piling up in the unbounded queue.
        if (isRecogVin && !isImport) {
            isRecogVin = false;//一次只识别一个VIN码
            recogTPE.execute(new Runnable() {
                @Override
                public void run() {
                    // Holds the screen's lock, so an orientation switch waits for the frame.
                    synchronized (VinScanActivity.this) {
                        processFrame(data);
                    }
                }
            });
        }
    }

    /**
     * 识别VIN码
     */
    private void processFrame(byte[] data) {
        debugCount++;
        scanLastTime = System.currentTimeMillis();
        // 运算时的字节数据
        final byte[] runTimeYuv = new byte[data.length];
        ByteBuffer.wrap(data).get(runTimeYuv);
        Log.e("processFrame", "开始识别");
        String filePath,thumbPath = "";
        // Passes the NV21 frame and its size, the result buffer with its length, the thumbnail
        // buffer and the orientation. A return of 0 is treated as a VIN found.
        int recogCode = vinApi.VinRecognizeNV21Android(runTimeYuv, preWidth, preHeight, recogval, buffl, pLineWarp, orientation);
        Log.e("recogCode", "" + recogCode);
        // In debug-collection mode a hit saves only the region image to the debug folder and
        // reopens the gate, so scanning continues instead of returning a result.
        if(VinConfig.isDebugGet && recogCode == 0){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTvCue.setText(getResources().getString(R.string.ocr_vin_save_count,debugCount));
                }
            });
            Bitmap bitmap = new NV21ToARGBUtil().YUV420ToRGB(runTimeYuv,preWidth,preHeight);
            if(orientation == 0) {
                // Horizontal crop reads borders directly as x=left, y=top, width=right-left,
                // height=bottom-top.
                Bitmap bitmapResource = Bitmap.createBitmap(bitmap, borders[0], borders[1], borders[2] - borders[0], borders[3] - borders[1]);
                bitmap.recycle();
                new StreamUtil().saveBitmapFile(bitmapResource,VinConfig.saveDebugImgPath, "VIN_Y");
            } else {
                // Vertical crop swaps axes: x=top, y=left, width=bottom-top, height=right-left.
                // For a 1920x1080 preview with borders {0, t, 1080, b}, it cuts columns t to b
                // over the full 1080 rows.
                Bitmap bitmapResource = Bitmap.createBitmap(bitmap, borders[1], borders[0], borders[3] - borders[1], borders[2] - borders[0]);
                bitmap.recycle();
                new StreamUtil().saveBitmapFile2(bitmapResource,VinConfig.saveDebugImgPath, "VIN_Y");
            }
            debugCount = 0;
            isRecogVin = true;//识别保存完图像时开启下一次VIN码识别
            return;
        }else if(recogCode == 0){
            //识别出VIN码时手机震动 时长0.1秒
            isRecogVin = false;//识别出VIN码时不再去识别
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100L);
            // The text result and rule result are read only after recognition returned 0.
            String recogResult = vinApi.VinGetResult();
            int vinRuleResult = vinApi.VinGetVinRuleResult();
            Log.e("recogResult", recogResult);
            //保存识别出VIN码时的缩略图
            File filename = new File(VinConfig.saveImgPath);
            if (filename.exists() && filename.isDirectory()) {
                // The thumbnail is built from pLineWarp as 400x80 and saved only when the image
                // directory exists.
                Bitmap bitmap = Bitmap.createBitmap(pLineWarp, 400, 80, Bitmap.Config.RGB_565);
                thumbPath = new StreamUtil().saveBitmapFile(bitmap,VinConfig.saveImgPath, "VIN");
                bitmap.recycle();
            }
            //保存正常图像
            Bitmap bitmap = new NV21ToARGBUtil().YUV420ToRGB(runTimeYuv,preWidth,preHeight);
            //保存前一帧完整图
            // The full frame is saved even when the image directory is missing. Only the thumbnail
            // and the region image depend on the directory check.
            String baseImgPath = new StreamUtil().saveBitmapFile2(bitmap,VinConfig.saveImgPath, "VIN_Base");
            //保存识别区域图像
            if(filename.exists() && filename.isDirectory()){
                // Same crop geometry as the debug branch above.
                if(orientation == 0){
                    Bitmap bitmapResource = Bitmap.createBitmap(bitmap,borders[0],borders[1],borders[2]-borders[0],borders[3]-borders[1]);
                    bitmap.recycle();
                    filePath = new StreamUtil().saveBitmapFile(bitmapResource,VinConfig.saveImgPath, "VIN_Y");
                }else {
                    Bitmap bitmapResource = Bitmap.createBitmap(bitmap,borders[1],borders[0],borders[3]-borders[1],borders[2]-borders[0]);
                    bitmap.recycle();
                    filePath =  new StreamUtil().saveBitmapFile2(bitmapResource,VinConfig.saveImgPath, "VIN_Y");
                }
            }else {
                filePath = "";
            }
            // The result carries the VIN, rule result, code and the three image paths. AREA_PATH
            // is "" when the directory is missing.
            Intent intent = new Intent();
            intent.putExtra(VinKeyDatas.RECOG_RESULT_VIN, recogResult);
            intent.putExtra(VinKeyDatas.RECOG_RESULT_RULE, vinRuleResult);
            intent.putExtra(VinKeyDatas.RECOG_CODE, recogCode);
            intent.putExtra(VinKeyDatas.THUMB_PATH, thumbPath);
            intent.putExtra(VinKeyDatas.AREA_PATH, filePath);
            intent.putExtra(VinKeyDatas.BASE_PATH, baseImgPath);
            VinScanActivity.this.setResult(Activity.RESULT_OK,intent);
            VinScanActivity.this.finish();
            // finish() does not stop this worker thread, so the timing log still runs after the
            // result is set.
            long allEndTime = (System.currentTimeMillis()-scanAllTime);
            long onceRecogTime = (System.currentTimeMillis()-scanLastTime);
            Log.e("vinscan","扫描识别整体时间:"+ (float)allEndTime/1000 +" 单次识别成功时间:"+ (float)onceRecogTime/1000);
        }else {
            // A miss reopens the gate so the next preview frame gets queued.
            isRecogVin = true;//当前未识别出VIN码时继续识别
        }
        // Logged for both hits and misses; the debug-save branch returns before reaching it.
        long onceEndTime = (System.currentTimeMillis()-scanLastTime);
        Log.e("vinscan","一帧扫描时间:"+ (float)onceEndTime/1000);
    }

    /**
     *  识别导入相册的图片
     * */
    private void importRecog(final String imageFilePath){
        // With an empty path no dialog is shown, no result is set and live scanning resumes.
        if(!TextUtils.isEmpty(imageFilePath)){
            // The dialog is shown on the UI thread before the worker starts and is dismissed on
            // the UI thread when the result is ready.
            final OcrProgressDialog progress = new OcrProgressDialog(VinScanActivity.this);
            progress.show();
            // Import runs on its own thread rather than the frame executor.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int vinRecogCode;
                    // The debug flag switches to the path-based recognizer; otherwise the file is
                    // decoded to a bitmap first.
                    if(VinConfig.isDebugScan)
                        vinRecogCode = vinApi.DebugRecogNV21Path(imageFilePath);
                    else{
                        Bitmap importBitmap = BitmapFactory.decodeFile(imageFilePath);
                        vinRecogCode = vinApi.VinRecognizeBitmapImage(importBitmap);
                    }
                    int vinRuleCode;
                    if(vinRecogCode == 0){
                        vinResult = vinApi.VinGetResult();
                        vinRuleCode = vinApi.VinGetVinRuleResult();
                        File filename = new File(VinConfig.saveImgPath);
                        if (filename.exists() && filename.isDirectory()) {
                            // A local buffer that shadows the field; VinGetRecogImgData fills it
                            // and it is saved as a 400x80 thumbnail.
                            int[] pLineWarp = new int[400*80];
                            vinApi.VinGetRecogImgData(pLineWarp);
                            Bitmap bitmap = Bitmap.createBitmap(pLineWarp, 400, 80, Bitmap.Config.ARGB_8888);
                            vinThumbPath = new StreamUtil().saveBitmapFile(bitmap,VinConfig.saveImgPath, "VIN");
                        }
                    }else {
                        // On failure the thumbnail path falls back to the imported image itself,
                        // and the rule code is set to -1.
                        vinThumbPath = imageFilePath;
                        vinResult = "识别失败,图像中未发现VIN码" + " errocode = " + vinRecogCode;
                        vinRuleCode = -1;
                    }
                    VinScanActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(progress != null){
                                progress.dismiss();
                            }
                            // The result is always sent with RESULT_OK, even on failure, so the
                            // caller tells outcomes apart by RECOG_CODE. AREA_PATH and BASE_PATH
                            // are not set for imports.
                            Intent intent = new Intent();
                            Log.e("vinResult",vinResult);
                            intent.putExtra(VinKeyDatas.RECOG_RESULT_VIN,vinResult);
                            intent.putExtra(VinKeyDatas.THUMB_PATH,vinThumbPath);
                            intent.putExtra(VinKeyDatas.RECOG_RESULT_RULE, vinRuleCode);
                            intent.putExtra(VinKeyDatas.RECOG_CODE, vinRecogCode);
                            VinScanActivity.this.setResult(Activity.RESULT_OK,intent);
                            VinScanActivity.this.finish();
                        }
                    });
                }
            }).start();
        }else{
            isImport = false;
        }
    }

    /**
     * Synchronized on the activity, the same lock the frame task holds, so borders and orientation
     * never change during processFrame.
     */
    public synchronized void setIsVerticalRecog(boolean isVRecog){
        int left = 0,top = 0,right = 0,buttom = 0;
        // In vertical mode the band spans the preview width from TOP_V_SCALE to BUTTOM_V_SCALE and
        // covers the whole preview height. Horizontally, left and right are fractions of the
        // width, and bottom mirrors top around the centre. For example, with height 1080 and
        // TOP_H_SCALE of 0.4, top is 432 and bottom is 648.
        if(isVRecog){
            orientation = 1;
            top = (int) (preWidth * VinConfig.TOP_V_SCALE);
            buttom = (int) (preWidth * VinConfig.BUTTOM_V_SCALE);
            right = preHeight;
        }else{
            orientation = 0;
            left = (int) (preWidth * VinConfig.LEFT_H_SCALE);
            right = (int) (preWidth * VinConfig.RIGHT_H_SCALE);
            top = (int) (preHeight * VinConfig.TOP_H_SCALE);
            buttom = preHeight - top;
        }
        borders = new int[] {left,top,right,buttom};
        // The region is passed to the recognizer together with the preview size it refers to.
        vinApi.VinSetROI(borders,preWidth,preHeight);
    }

    /**
     * 设置横屏
     */
    private void initHorizontalView(){
        int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
        RelativeLayout.LayoutParams vinTitleLayout = (RelativeLayout.LayoutParams) vin_rl_title.getLayoutParams();
        vinTitleLayout.topMargin = statusBarHeight;
        vin_rl_title.setLayoutParams(vinTitleLayout);
        RelativeLayout.LayoutParams flashLightLayout = (RelativeLayout.LayoutParams) mLlFlashLight.getLayoutParams();
        // Positions are fractions of screenHeight, so they follow any height adjustment made in
        // the size callback.
        flashLightLayout.topMargin = (int) (screenHeight * 0.83);
        mLlFlashLight.setLayoutParams(flashLightLayout);
        RelativeLayout.LayoutParams vinCueLayout = (RelativeLayout.LayoutParams) mTvCue.getLayoutParams();
        vinCueLayout.topMargin = (int) (screenHeight * 0.435);
        mTvCue.setLayoutParams(vinCueLayout);
        // The cue text is rotated to read along the long side when the phone is held sideways.
        mTvCue.setRotation(90);
        RelativeLayout.LayoutParams hScanLineLayout = (RelativeLayout.LayoutParams) mIvhScanLine.getLayoutParams();
        hScanLineLayout.topMargin = (int) (screenHeight * 0.45);
        mIvhScanLine.setLayoutParams(hScanLineLayout);
        // Stops and hides the vertical scan line before the horizontal one starts, so only one
        // sweeps at a time.
        if(verticalAnimation != null){
            verticalAnimation.cancel();
            mIvvScanLine.clearAnimation();
            mIvvScanLine.invalidate();
            mIvvScanLine.setVisibility(View.GONE);
        }
        // Moves the line from -12.5% to +12.5% of the parent width and back, every 950 ms,
        // indefinitely.
        horizontalAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, -0.125f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.125f, TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0f);
        horizontalAnimation.setDuration(950);
        horizontalAnimation.setRepeatMode(TranslateAnimation.REVERSE);
        horizontalAnimation.setRepeatCount(TranslateAnimation.INFINITE);
        mIvhScanLine.startAnimation(horizontalAnimation);
        mIvhScanLine.setVisibility(View.VISIBLE);
        mRectview.setIsVertical(false);
    }
    /**
     * 设置竖屏
     */
    private void initVerticalView(){
        int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
        RelativeLayout.LayoutParams vinTitleLayout = (RelativeLayout.LayoutParams) vin_rl_title.getLayoutParams();
        vinTitleLayout.topMargin = statusBarHeight;
        vin_rl_title.setLayoutParams(vinTitleLayout);
        RelativeLayout.LayoutParams flashLightLayout = (RelativeLayout.LayoutParams) mLlFlashLight.getLayoutParams();
        // The flash button sits 5% of screen height below the bottom of the vertical frame, and
        // the cue text 5% below its top.
        flashLightLayout.topMargin = (int) (screenHeight * (VinConfig.BUTTOM_V_SCALE + 0.05));
        mLlFlashLight.setLayoutParams(flashLightLayout);
        RelativeLayout.LayoutParams vinCueLayout = (RelativeLayout.LayoutParams) mTvCue.getLayoutParams();
        vinCueLayout.topMargin = (int) (screenHeight * (VinConfig.TOP_V_SCALE + 0.05));
        mTvCue.setLayoutParams(vinCueLayout);
        mTvCue.setRotation(0);
        mRectview.setIsVertical(true);
        if(horizontalAnimation != null){
            horizontalAnimation.cancel();
            mIvhScanLine.clearAnimation();
            mIvhScanLine.invalidate();
            mIvhScanLine.setVisibility(View.GONE);
        }
        // The cast truncates to whole pixels; the line starts at the frame's top fraction of
        // screenHeight.
        float fromYDelta = (int) (screenHeight * VinConfig.TOP_V_SCALE);
        // The line sweeps 90 dp downward and back, every 1000 ms, indefinitely.
        float toYDelta = fromYDelta + DensityUtil.dip2px(this, 90);
        verticalAnimation = new TranslateAnimation(0,0,fromYDelta,toYDelta);
        verticalAnimation.setDuration(1000);
        verticalAnimation.setRepeatMode(TranslateAnimation.REVERSE);
        verticalAnimation.setRepeatCount(TranslateAnimation.INFINITE);
        mIvvScanLine.startAnimation(verticalAnimation);
        mIvvScanLine.setVisibility(View.VISIBLE);
    }
}

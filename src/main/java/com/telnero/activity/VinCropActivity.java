/*
 * Crops an album image in two steps. onCreate decodes the file named in the intent and hands the
 * bitmap to VinCropView. Confirm then asks that view for the crop rectangle in bitmap pixels, cuts
 * that part out and saves it through StreamUtil. The saved file's path goes back to the caller.
 */
package com.telnero.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.telnero.utils.StreamUtil;
import com.telnero.utils.ToastUtil;
import com.telnero.utils.VinConfig;
import com.telnero.view.VinCropView;
import com.telnero.vinlibrary.R;

/**
 * 裁剪相册导入的图像：传入 extra "imgpath"，确定后把裁剪框内的部分保存到 VinConfig.saveImgPath，
 * 以 RESULT_OK 返回新图像路径 "imgpath"；取消或返回时为 RESULT_CANCELED。
 */
public class VinCropActivity extends Activity implements View.OnClickListener {
    private VinCropView mCropView;
    private Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vin_crop);
        mCropView = findViewById(R.id.vin_crop_view);
        findViewById(R.id.vin_crop_cancel).setOnClickListener(this);
        findViewById(R.id.vin_crop_confirm).setOnClickListener(this);
        String imagePath = getIntent().getStringExtra("imgpath");
        // decodeFile gives null when the file is missing or is not an image, and that case is
        // handled the same way as a missing extra.
        mBitmap = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
        if (mBitmap == null) {
            ToastUtil.show(this, "图像读取失败");
            setResult(RESULT_CANCELED);
            finish();
            // Returning here means setImageBitmap is never called with null; the cancel result is
            // already set.
            return;
        }
        mCropView.setImageBitmap(mBitmap);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.vin_crop_cancel) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.vin_crop_confirm) {
            Rect rect = mCropView.getCropRect();
            // getCropRect keeps the rectangle inside the bitmap and non-empty, so createBitmap
            // gets valid bounds.
            Bitmap cropBitmap = Bitmap.createBitmap(mBitmap, rect.left, rect.top, rect.width(), rect.height());
            // saveBitmapFile returns "" when saving fails, and that value is passed back unchanged
            // as the result path.
            String cropPath = new StreamUtil().saveBitmapFile(cropBitmap, VinConfig.saveImgPath, "VIN_Crop");
            Intent intent = new Intent();
            intent.putExtra("imgpath", cropPath);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}

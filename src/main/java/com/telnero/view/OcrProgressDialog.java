/*
 * A modal progress dialog whose layout is set when it is first created.
 */
package com.telnero.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.telnero.vinlibrary.R;

/**
 * 识别进行中的等待框
 */
public class OcrProgressDialog extends Dialog {

    public OcrProgressDialog(Context context) {
        super(context);
        // Back presses and outside touches cannot close it, so whoever shows it must also dismiss
        // it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ocr_progress);
    }
}

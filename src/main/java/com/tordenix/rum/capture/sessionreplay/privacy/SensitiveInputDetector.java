/*
 * Classifies text views for masking: isSensitiveInput flags edit fields whose input type is
 * password, email, postal address, a numeric password or any phone number, and isUserInput flags
 * views that take user input. Both return false for null.
 */
package com.tordenix.rum.capture.sessionreplay.privacy;

import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.tordenix.rum.android.sdk.logging.Logger;

public class SensitiveInputDetector {

    private static final String TAG = "SensitiveInputDetector";

    /**
     * 检测是否为敏感输入框
     */
    public static boolean isSensitiveInput(TextView textView) {

        if (textView == null) {
            return false;
        }

        // 只检查 EditText 的输入类型
        if(!(textView instanceof EditText)){
            return false;
        }
        if (isSensitiveInputType(textView.getInputType())) {
            Logger.debug(TAG, "Detected sensitive input by inputType: %s",
                    textView.getClass().getSimpleName());
            return true;
        }

        return false;

    }

    /**
     * 检查是否为用户输入区域
     */
    public static boolean isUserInput(TextView view) {
        if (view == null) {
            return false;
        }
        if (view instanceof EditText) {
            return true;
        }
        if (view.isFocusable() && view.isEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * 检查是否为密码等敏感输入类型
     */
    private static boolean isSensitiveInputType(int inputType) {
        // The variation and the class are separate bit fields of the input type, so each is masked
        // out before comparing.
        final int variation = inputType & InputType.TYPE_MASK_VARIATION;

        switch (inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_TEXT:
                return variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        || variation == InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
                        || variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                        || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
                        || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
            case InputType.TYPE_CLASS_NUMBER:
                return variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            case InputType.TYPE_CLASS_PHONE:
                // Every phone-class field is sensitive whatever its variation.
                return true;
            case InputType.TYPE_CLASS_DATETIME:
                // Date and time fields, like classes not listed, are never sensitive.
                return false;
        }
        return false;
    }
}

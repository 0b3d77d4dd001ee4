/*
 * Turns captured text into its masked form according to a TextAndInputPrivacy level, using
 * SensitiveInputDetector to decide which views count as input or sensitive. Input views get a
 * fixed run of eight asterisks, which hides their length, while other text under MASK_ALL gets one
 * 'x' per character.
 */
package com.tordenix.rum.capture.sessionreplay.privacy;

import android.widget.TextView;

public class TextMasker {
    private static final int FIXED_INPUT_MASK_LENGTH = 8;

    public static String maskText(String text, TextView textView, TextAndInputPrivacy privacy) {
        // Null or empty text comes back unchanged before the privacy level is looked at; a null
        // level is treated as MASK_ALL.
        if (text == null || text.isEmpty()) {
            return text;
        }
        if (privacy == null) {
            privacy = TextAndInputPrivacy.MASK_ALL;
        }
        switch (privacy) {
            case MASK_ALL:
                // "Hello" in a plain label becomes "xxxxx", while any input view becomes
                // "********".
                return SensitiveInputDetector.isUserInput(textView) ?
                        maskFixed(FIXED_INPUT_MASK_LENGTH) :
                        maskTextPreservingLength(text);
            case MASK_ALL_INPUTS:
                if (SensitiveInputDetector.isUserInput(textView)) {
                    return maskFixed(FIXED_INPUT_MASK_LENGTH);
                }
                // Views that need no mask at this level return null, not the original text.
                return null;
            case MASK_SENSITIVE_INPUTS:
                if (SensitiveInputDetector.isSensitiveInput(textView)) {
                    return maskFixed(FIXED_INPUT_MASK_LENGTH);
                }
                return null;
            default:
                return null;
        }
    }

    public static String maskTextPreservingLength(String text) {
        // Null counts as length 0 and yields an empty string.
        int length = text == null ? 0 : text.length();
        return generateMaskWithLength(length);
    }

    public static String maskFixed(int length) {
        if (length <= 0) {
            return "";
        }
        StringBuilder mask = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            mask.append('*');
        }
        return mask.toString();
    }

    /**
     * The length is only checked for being positive: generateMask(3) and generateMask(50) both
     * return eight asterisks.
     */
    public static String generateMask(int length) {
        if (length <= 0) return "";

        // 非空时总是使用固定长度
        return maskFixed(FIXED_INPUT_MASK_LENGTH);
    }

    private static String generateMaskWithLength(int length) {
        if (length <= 0) {
            return "";
        }

        // 使用x替代占位，保留原始文本长度
        StringBuilder maskedText = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            maskedText.append('x');
        }
        return maskedText.toString();
    }

}

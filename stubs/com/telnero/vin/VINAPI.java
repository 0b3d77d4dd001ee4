// Stand-in for the VIN recognition engine's Java interface (com.telnero.vin.VINAPI), a native
// library with its own licence that can't be had here. Only the members the scan screen calls
// are present. The engine's licence check stays in force: there is no licence, so init always
// fails with a licence error code, and every recognition call on an engine that is not ready
// returns that code and recognises nothing.
package com.telnero.vin;

import android.content.Context;
import android.graphics.Bitmap;

public class VINAPI {
    /** No licence file was found (see VinConfig.getErrorInfo). */
    static final int CODE_NO_LICENSE = -1;
    /** init has not run yet (see VinConfig.getErrorInfo). */
    static final int CODE_NOT_INIT = -4;

    private static VINAPI vinApi;
    private int initCode = CODE_NOT_INIT;

    public static synchronized VINAPI getVinInstance() {
        if (vinApi == null) {
            vinApi = new VINAPI();
        }
        return vinApi;
    }

    /**
     * Starts the engine. The engine becomes ready only with a valid licence; none exists here,
     * so the result is always the licence error.
     */
    synchronized int init(Context context) {
        initCode = CODE_NO_LICENSE;
        return initCode;
    }

    /** 0 when the engine is ready, otherwise the error code of the last init. */
    public int getInitCode() {
        return initCode;
    }

    /** The licence end date as yyyy-MM-dd; empty without a licence. */
    public String VinGetEndTime() {
        return "";
    }

    /** Sets the recognition box {left, top, right, bottom} in pixels of a width x height frame. */
    public int VinSetROI(int[] borders, int width, int height) {
        return initCode;
    }

    /**
     * Recognises a YUV frame; on success the VIN goes into result (at most maxLen chars) and the
     * 400x80 line image into lineWarp.
     */
    public int VinRecognizeNV21Android(byte[] data, int width, int height, char[] result, int maxLen,
                                       int[] lineWarp, int orientation) {
        return initCode;
    }

    public int VinRecognizeBitmapImage(Bitmap bitmap) {
        return initCode;
    }

    /** Debug recognition of the image file at path. */
    public int DebugRecogNV21Path(String path) {
        return initCode;
    }

    /** The last recognised VIN; empty when nothing was recognised. */
    public String VinGetResult() {
        return "";
    }

    /** The check-digit rule result of the last VIN; -1 when nothing was recognised. */
    public int VinGetVinRuleResult() {
        return -1;
    }

    /** Copies the 400x80 line image of the last recognition into data. */
    public int VinGetRecogImgData(int[] data) {
        return initCode;
    }
}

// Stand-in for the VIN recognition engine's start-up helper (com.telnero.vin.VinOcrApi), part of
// a native library with its own licence that can't be had here. See VINAPI: the licence check
// stays in force and the engine never becomes ready.
package com.telnero.vin;

import android.content.Context;

public class VinOcrApi {
    /**
     * Makes the engine ready if it is not yet, and returns its init code (0 when ready).
     */
    public static int ensureVinKernalReady(Context context) {
        VINAPI vinApi = VINAPI.getVinInstance();
        if (vinApi.getInitCode() != 0) {
            return vinApi.init(context);
        }
        return 0;
    }
}

package com.tordenix.rum.android.sdk.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class NetUtils {

    private NetUtils() {
    }

    /**
     * A new unique key.
     */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The headers in the form connections give them: each value as a one-item list.
     */
    public static Map<String, List<String>> toHeaderMap(Map<String, String> headers) {
        Map<String, List<String>> headerMap = new HashMap<>();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            headerMap.put(header.getKey(), Collections.singletonList(header.getValue()));
        }
        return headerMap;
    }
}

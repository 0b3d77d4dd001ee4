package com.tordenix.rum.core.model.network;

import java.util.List;
import java.util.Map;

/**
 * One resource load as it is reported. Times are in nanoseconds, the size in bytes.
 */
public class ResourceBean {
    public String url;
    public String urlHost;
    public String urlPath;
    /** The URL's scheme, e.g. "https". */
    public String urlProtocol;
    public String resourceType;
    public String resourceMethod;
    /** The HTTP status code; 0 when no response came. */
    public int resourceStatus;
    /** 1 for a successful load, else 0. */
    public int success;
    public String errorMsg;
    public long resourceSize;
    public long resourceLoad;
    public long resourceDNS;
    public long resourceSSL;
    public long resourceConnect;
    public long resourceFirstByte;
    public long resourceTrans;
    /** The trace headers sent with the request, as text and as a header map. */
    public String requestHeader;
    public Map<String, List<String>> requestHeaderMap;
    /** Whether the content fields and the network state are filled in. */
    public boolean contentSet;
    public boolean netStateSet;
}

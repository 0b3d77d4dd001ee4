package com.tordenix.rum.android.sdk.resourcetrace;

/**
 * How one request is traced: whether it is sampled, and the protocol of its trace header ("w3c"
 * or "sw8"). The default, what an unmatched host gets, is not sampled, "w3c".
 */
public class TraceConfig {
    public boolean sampled = false;
    public String protocol = "w3c";
}

/*
 * Carries the SDK context and the capture context as an ICapturePipeline of ResourceBean for
 * URLConnection capture; it declares no methods of its own, only these two references, set once in
 * the constructor.
 */
package com.tordenix.rum.android.sdk.urlconnection;

import com.tordenix.rum.android.sdk.capture.CaptureContext;
import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.core.capture.ICapturePipeline;
import com.tordenix.rum.core.model.network.ResourceBean;

/**
 * The URLConnection capture's pipeline.
 */
public class UrlConnectionPipeline implements ICapturePipeline<ResourceBean> {
    public final SdkContext sdkContext;
    public final CaptureContext captureContext;

    public UrlConnectionPipeline(SdkContext sdkContext, CaptureContext captureContext) {
        this.sdkContext = sdkContext;
        this.captureContext = captureContext;
    }
}

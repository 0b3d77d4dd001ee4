package com.tordenix.rum.android.sdk.service;

import com.tordenix.rum.android.sdk.capture.CaptureContext;
import com.tordenix.rum.android.sdk.config.InstallParams;
import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.core.capture.ICapturePipeline;

/**
 * The base of the SDK's captures. A capture is installed and uninstalled by its caller.
 */
public abstract class CaptureService {
    public final SdkContext sdkContext;
    public final CaptureContext captureContext;
    /** Null for a capture made without a pipeline. */
    public final ICapturePipeline<?> capturePipeline;

    public CaptureService(SdkContext sdkContext, CaptureContext captureContext) {
        this(sdkContext, captureContext, null);
    }

    public CaptureService(SdkContext sdkContext, CaptureContext captureContext, ICapturePipeline<?> capturePipeline) {
        this.sdkContext = sdkContext;
        this.captureContext = captureContext;
        this.capturePipeline = capturePipeline;
    }

    public abstract String captureName();

    public abstract String captureType();

    public abstract void onInstall(InstallParams installParams);

    public abstract void onUninstall(InstallParams installParams);
}

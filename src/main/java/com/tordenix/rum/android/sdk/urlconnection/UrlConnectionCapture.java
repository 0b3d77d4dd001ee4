/*
 * Installs a URLConnection wrapping hook: onInstall publishes this capture in the static instance,
 * onUninstall clears it, and wrapConnection routes connections through the current instance. Each
 * instance builds one ResourceTraceHandler from the SdkContext and passes it to its
 * UrlConnectionWrapper as the URL filter.
 */
package com.tordenix.rum.android.sdk.urlconnection;

import com.tordenix.rum.android.sdk.capture.CaptureContext;
import com.tordenix.rum.android.sdk.config.InstallParams;
import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.resourcetrace.ResourceTraceHandler;
import com.tordenix.rum.android.sdk.service.CaptureService;
import com.tordenix.rum.core.capture.ICapturePipeline;

import java.net.URLConnection;

public class UrlConnectionCapture extends CaptureService {
    public static final String TAG = "CaptureURLConnectionService";

    public final ResourceTraceHandler resourceHandler;
    public UrlConnectionWrapper connectionWrapper;

    /**
     * wrapConnection reads this once into a local, so an uninstall between the null check and the
     * call cannot cause a null dereference.
     */
    public static UrlConnectionCapture instance;
    public final UrlConnectionPipeline pipeline;

    public static UrlConnectionCapture create(SdkContext context, CaptureContext captureContext) {
        return new UrlConnectionCapture(context, captureContext, new UrlConnectionPipeline(context, captureContext));
    }

    public UrlConnectionCapture(
            SdkContext sdkContext,
            CaptureContext captureContext,
            ICapturePipeline<?> pipeline) {
        super(sdkContext, captureContext, pipeline);
        // The pipeline must be a UrlConnectionPipeline or this cast throws; create always passes
        // one.
        this.pipeline = (UrlConnectionPipeline) pipeline;

        this.resourceHandler = new ResourceTraceHandler(sdkContext);
        this.connectionWrapper = new UrlConnectionWrapper(resourceHandler);
    }

    @Override
    public String captureName() {
        return "urlconnection";
    }

    @Override
    public String captureType() {
        return "network";
    }

    @Override
    public void onInstall(InstallParams installParams) {
        instance = this;
    }

    @Override
    public void onUninstall(InstallParams installParams) {
        instance = null;
    }

    /**
     * Any Throwable from the wrapper leaves conn unchanged, so the caller gets the original
     * connection back.
     */
    public final URLConnection wrap(URLConnection conn) {
        try {
            conn = connectionWrapper.wrap(conn);
        } catch (Throwable e) {
            // no-op
        }
        return conn;
    }

    public static URLConnection wrapConnection(URLConnection connection) {
        UrlConnectionCapture localInstance = instance;
        // Before install or after uninstall, connections pass through unwrapped.
        if (localInstance == null) {
            return connection;
        }
        return localInstance.wrap(connection);
    }
}

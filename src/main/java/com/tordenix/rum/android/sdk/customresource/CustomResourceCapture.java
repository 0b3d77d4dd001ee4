/*
 * Receives resource loads that the app measures itself and records each one as a finished network
 * span. The static enabled flag is switched on by onInstall and off by onUninstall, and both
 * report paths return early while it is false. reportCustomResource checks the flag and the
 * required arguments, then hands off to reportResource, logging rather than rethrowing anything it
 * throws. reportResource builds a span through the shared SpanFactory and fills a ResourceBean
 * from the arguments and the Measuring. It then attaches the bean and ends the span under one
 * generated key.
 */
package com.tordenix.rum.android.sdk.customresource;

import android.net.Uri;

import com.tordenix.rum.android.sdk.capture.CaptureContext;
import com.tordenix.rum.android.sdk.config.InstallParams;
import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.resourcetrace.SpanFactory;
import com.tordenix.rum.android.sdk.service.CaptureService;
import com.tordenix.rum.android.sdk.span.TraceSpan;
import com.tordenix.rum.android.sdk.util.NetUtils;
import com.tordenix.rum.capture.resource.customResource.Measuring;
import com.tordenix.rum.capture.resource.customTrace.TraceContext;
import com.tordenix.rum.capture.resource.customTrace.TraceHeaderWriter;
import com.tordenix.rum.core.model.network.ResourceBean;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class CustomResourceCapture extends CaptureService {
    public static final String TAG = "CaptureCustomResourceService";
    /**
     * Static, so one flag governs every instance and the static report methods; volatile, so a
     * report on any thread sees the latest install or uninstall. It starts true, so reports are
     * accepted even before onInstall runs.
     */
    public static volatile boolean enabled = true;

    /**
     * Guards the writes to the flag in onInstall and onUninstall; the report methods read the flag
     * without taking it.
     */
    public final ReentrantLock lock = new ReentrantLock();

    public static CustomResourceCapture create(
            SdkContext context,
            CaptureContext captureContext) {
        return new CustomResourceCapture(context, captureContext);
    }

    public CustomResourceCapture(
            SdkContext sdkContext,
            CaptureContext captureContext) {
        super(sdkContext, captureContext);
    }

    @Override
    public String captureName() {
        return "customResource";
    }

    @Override
    public String captureType() {
        return "network";
    }

    @Override
    public void onInstall(InstallParams params) {
        Logger.info(TAG, "start install");
        lock.lock();
        try {
            enabled = true;
        } finally {
            lock.unlock();
        }
        Logger.info(TAG, "end install");
    }

    @Override
    public void onUninstall(InstallParams installParams) {
        Logger.info(TAG, "start uninstall");
        lock.lock();
        try {
            enabled = false;
        } finally {
            lock.unlock();
        }
        Logger.info(TAG, "end uninstall");
    }

    public static Boolean isEnabled() {
        return enabled;
    }

    /**
     * 上报自定义资源加载指标
     * @param resourceType 资源类型
     * @param urlString 资源urlString
     * @param method 请求方式
     * @param statusCode 请求 HTTP code
     * @param errorMessage 错误信息
     * @param succeeded 是否请求成功
     * @param providerType 提供商类型
     * @param traceContext 分布式追踪上下文
     * @param measuring 指标对象, 包含程序计时数据、请求响应流量大小
     * @param customAttributes 自定义 tags
     */
    public static void reportCustomResource(String resourceType,
                                            String urlString,
                                            String method,
                                            int statusCode,
                                            String errorMessage,
                                            boolean succeeded,
                                            String providerType,
                                            TraceContext traceContext,
                                            Measuring measuring,
                                            Map<String, Object> customAttributes) {
        // Checks run in this order, and each failure logs and drops the report; errorMessage,
        // providerType, traceContext and customAttributes are not checked here.
        if (!enabled) {
            Logger.debug("AlibabaCloudRUM", "<reportCustomResource> feature is disabled");
            return;
        }
        // An empty URL is rejected just like a null one.
        if (urlString == null || urlString.isEmpty()) {
            Logger.error("AlibabaCloudRUM", "<reportCustomResource> url is invalid");
            return;
        }
        if (resourceType == null) {
            Logger.error("AlibabaCloudRUM", "<reportCustomResource> type is null");
            return;
        }
        if (method == null) {
            Logger.error("AlibabaCloudRUM", "<reportCustomResource> method is null");
            return;
        }
        if (measuring == null) {
            Logger.error("AlibabaCloudRUM", "<reportCustomResource> measuring is null");
            return;
        }
        // Any Throwable from building the span or bean is logged and swallowed, so the caller
        // never sees an exception.
        try {
            reportResource(resourceType, urlString, method, statusCode, errorMessage, succeeded, providerType, traceContext, measuring, customAttributes);
        } catch (Throwable t) {
            Logger.warn(TAG, "<reportCustomResource> failed: %s", t.getMessage());
        }
    }

    /**
     * Same as the full overload, with customAttributes passed as null.
     */
    public static void reportCustomResource(String resourceType,
                                            String urlString,
                                            String method,
                                            int statusCode,
                                            String errorMessage,
                                            boolean succeeded,
                                            String providerType,
                                            TraceContext traceContext,
                                            Measuring measuring) {
        reportCustomResource(
                resourceType, urlString, method,
                statusCode, errorMessage, succeeded,
                providerType, traceContext, measuring, null
        );
    }


    /**
     * Repeats only the enabled check, so direct callers bypass the argument checks above; a null
     * measuring throws when its durations are read.
     */
    public static void reportResource(String resourceType,
                                    String urlString,
                                    String method,
                                    int statusCode,
                                    String errorMessage,
                                    boolean succeeded,
                                    String providerType,
                                    TraceContext traceContext,
                                    Measuring measuring,
                                    Map<String, Object> customAttributes) {
        if (!enabled) {
            return;
        }
        // One fresh id ties together the span creation, the bean attachment and the span end
        // below.
        String resourceKey = NetUtils.generateId();
        SpanFactory spanFactory = SpanFactory.Holder.INSTANCE;
        ResourceBean resourceBean = new ResourceBean();
        TraceSpan traceSpan = spanFactory.createSpan(resourceKey, urlString, customAttributes);
        // Without a span nothing can be recorded, so the report is dropped before any bean field
        // is set.
        if (traceSpan == null) {
            Logger.warn(TAG, "<reportCustomResource> failed to create resource span");
            return;
        }
        // Trace headers and ids are copied only when the context carries both a trace id and a
        // span id; otherwise the span keeps the ids createSpan gave it.
        if (traceContext != null && traceContext.getTraceId() != null && traceContext.getSpanId() != null) {
            Map<String, String> headers = TraceHeaderWriter.generateHeaders(traceContext);
            Map<String, List<String>> requestHeaderMap = NetUtils.toHeaderMap(headers);
            // The bean keeps the headers twice: as the map's toString text and as a multi-value
            // map built from it.
            resourceBean.requestHeader = headers.toString();
            resourceBean.requestHeaderMap = requestHeaderMap;
            traceSpan.setSpanId(traceContext.getSpanId());
            traceSpan.setTraceId(traceContext.getTraceId());
        }
        traceSpan.addAttribute("resource.success", succeeded ? 1 : 0);
        // Negative measurements are clamped to zero here and below; the redirect duration goes on
        // the span unscaled, unlike the durations in the bean.
        traceSpan.addAttribute("resource.redirect_duration", measuring.getRedirectDuration() > 0 ? measuring.getRedirectDuration() : 0L);
        traceSpan.addAttribute("resource.provider_type", providerType);
        resourceBean.url = urlString;
        // Uri.parse does not validate its input; a string without a scheme, such as "host/path",
        // leaves the scheme and host null.
        Uri uri = Uri.parse(urlString);
        resourceBean.urlHost = uri.getHost();
        resourceBean.urlPath = uri.getEncodedPath();
        resourceBean.urlProtocol = uri.getScheme();
        resourceBean.resourceMethod = method;
        resourceBean.errorMsg = errorMessage;
        resourceBean.resourceStatus = statusCode;
        resourceBean.success = succeeded ? 1 : 0;
        resourceBean.resourceType = resourceType;
        resourceBean.resourceSize = measuring.getSize() > 0 ? measuring.getSize() : 0;
        // Each duration is multiplied by one million before it is stored, so 250 becomes
        // 250,000,000; zero or negative values store 0.
        resourceBean.resourceLoad = measuring.getDuration() > 0 ? measuring.getDuration() * 1000 * 1000 : 0;
        resourceBean.resourceDNS = measuring.getDnsDuration() > 0 ? measuring.getDnsDuration() * 1000 * 1000 : 0;
        resourceBean.resourceSSL = measuring.getSslDuration() > 0 ? measuring.getSslDuration() * 1000 * 1000 : 0;
        resourceBean.resourceConnect = measuring.getConnectDuration() > 0 ? measuring.getConnectDuration() * 1000 * 1000 : 0;
        resourceBean.resourceFirstByte = measuring.getFirstByteDuration() > 0 ? measuring.getFirstByteDuration() * 1000 * 1000 : 0;
        resourceBean.resourceTrans = measuring.getDownloadDuration() > 0 ? measuring.getDownloadDuration() * 1000 * 1000 : 0;
        // Both flags are set to true for every custom report.
        resourceBean.contentSet = true;
        resourceBean.netStateSet = true;
        // The bean is attached under the same key before the span ends, so every field is already
        // filled when endSpan runs.
        spanFactory.attachBean(resourceKey, resourceBean);
        spanFactory.endSpan(resourceKey);
    }
}

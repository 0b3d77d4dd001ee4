package com.tordenix.rum.android.sdk.urlconnection;

import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.resourcetrace.ResourceUrlFilter;
import com.tordenix.rum.android.sdk.resourcetrace.SpanFactory;
import com.tordenix.rum.android.sdk.resourcetrace.TraceConfig;
import com.tordenix.rum.android.sdk.span.TraceSpan;
import com.tordenix.rum.android.sdk.util.NetUtils;
import com.tordenix.rum.capture.resource.customTrace.TraceContext;
import com.tordenix.rum.capture.resource.customTrace.TraceHeaderWriter;
import com.tordenix.rum.capture.resource.customTrace.TraceProtocol;
import com.tordenix.rum.core.model.network.ResourceBean;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Supplier;

/**
 * The capture work the HTTP and HTTPS wrappers share, done once per connection. Before the request
 * goes out, a span is started and the trace header handled. When the response is first read or
 * the exchange fails, the resource is reported on the span and the span ends. A failure of the
 * capture itself is logged and never reaches the app.
 */
final class ConnectionExchange {
    static final String TAG = "ConnectionExchange";

    interface IoCall<T> {
        T call() throws IOException;
    }

    private final HttpURLConnection connection;
    private final ResourceUrlFilter filter;
    private final String resourceKey = NetUtils.generateId();
    private boolean started;
    private boolean ended;
    private long startNanos;

    ConnectionExchange(HttpURLConnection connection, ResourceUrlFilter filter) {
        this.connection = connection;
        this.filter = filter;
    }

    /**
     * Called before anything that sends the request. Ids of a trace header the request carries
     * are taken onto the span; otherwise a sampled host gets a header for the span's ids.
     */
    synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        startNanos = System.nanoTime();
        try {
            String urlString = connection.getURL().toString();
            TraceSpan span = SpanFactory.Holder.INSTANCE.createSpan(resourceKey, urlString, null);
            if (span == null) {
                return;
            }
            TraceConfig traceConfig = filter.resolveTraceConfig(urlString);
            if (filter.extractTraceContext(connection.getRequestProperties(), span) || !traceConfig.sampled) {
                return;
            }
            TraceProtocol protocol = "sw8".equals(traceConfig.protocol) ? TraceProtocol.SKYWALKING : TraceProtocol.W3C;
            TraceHeaderWriter.setTraceHeaders(connection, new TraceContext(span.getTraceId(), span.getSpanId(), protocol, 1));
        } catch (RuntimeException e) {
            Logger.warn(TAG, "trace request failed: %s", e.toString());
        }
    }

    /** Reads the response through the call; ends the exchange after it, or with its failure. */
    <T> T read(IoCall<T> call) throws IOException {
        start();
        T result;
        try {
            result = call.call();
        } catch (IOException e) {
            end(e, true);
            throw e;
        }
        end(null, true);
        return result;
    }

    /** For reads that report no failure, such as header fields. */
    <T> T readQuietly(Supplier<T> call) {
        start();
        T result = call.get();
        end(null, true);
        return result;
    }

    /** The request could not be sent (connecting or opening the request body failed). */
    void failed(IOException e) {
        end(e, false);
    }

    /**
     * With responseRead, the status is asked from the connection, which answers from the response
     * it has (or throws the failure it has) without connecting again. The span ends at the first
     * read of the response, so load and first-byte times are both the time until then.
     */
    private synchronized void end(IOException failure, boolean responseRead) {
        if (!started || ended) {
            return;
        }
        ended = true;
        long elapsed = System.nanoTime() - startNanos;
        try {
            int status = 0;
            if (responseRead) {
                try {
                    status = Math.max(connection.getResponseCode(), 0);
                } catch (IOException e) {
                    if (failure == null) {
                        failure = e;
                    }
                }
            }
            URL url = connection.getURL();
            ResourceBean resourceBean = new ResourceBean();
            resourceBean.url = url.toString();
            resourceBean.urlHost = url.getHost();
            resourceBean.urlPath = url.getPath();
            resourceBean.urlProtocol = url.getProtocol();
            resourceBean.resourceMethod = connection.getRequestMethod();
            resourceBean.resourceStatus = status;
            resourceBean.success = failure == null && status >= 200 && status < 400 ? 1 : 0;
            resourceBean.errorMsg = failure == null ? null : failure.toString();
            long size = status > 0 ? connection.getContentLengthLong() : 0;
            resourceBean.resourceSize = size > 0 ? size : 0;
            resourceBean.resourceLoad = elapsed;
            resourceBean.resourceFirstByte = status > 0 ? elapsed : 0;
            resourceBean.contentSet = true;
            resourceBean.netStateSet = true;
            SpanFactory.Holder.INSTANCE.attachBean(resourceKey, resourceBean);
            SpanFactory.Holder.INSTANCE.endSpan(resourceKey);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "report resource failed: %s", e.toString());
        }
    }
}

package com.tordenix.rum.android.sdk.urlconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.tordenix.rum.android.sdk.capture.CaptureContext;
import com.tordenix.rum.android.sdk.config.ConfigRule;
import com.tordenix.rum.android.sdk.config.InstallParams;
import com.tordenix.rum.android.sdk.config.ResourceConfig;
import com.tordenix.rum.android.sdk.config.RumConfig;
import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.resourcetrace.SpanFactory;
import com.tordenix.rum.android.sdk.span.TraceSpan;
import com.tordenix.rum.core.model.network.ResourceBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class UrlConnectionCaptureTest {
    private static final String OWN = "00-4bf92f3577b34da6a3ce929d0e0e4736-00f067aa0ba902b7-01";
    /**
     * Written on the server's thread and read on the test thread, hence a concurrent map.
     */
    private final Map<String, String> received = new ConcurrentHashMap<>();
    private HttpServer server;
    private SdkContext context;
    private UrlConnectionCapture capture;

    private static RumConfig config(String... tracingHeaders) {
        ConfigRule rule = new ConfigRule("equals", "127.0.0.1", 100, List.of(tracingHeaders));
        return new RumConfig().setServiceName("app").setResourceConfig(new ResourceConfig(List.of(rule)));
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which open() reads back from the server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String header = exchange.getRequestHeaders().getFirst("traceparent");
            String sw8 = exchange.getRequestHeaders().getFirst("sw8");
            // Stores traceparent if present, otherwise sw8, otherwise "none".
            received.put(exchange.getRequestURI().getPath(), header != null ? header : sw8 != null ? sw8 : "none");
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            // Status 201 and a 5-byte body, which the bean's status and size are expected to
            // reflect.
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        context = new SdkContext(config("w3c"));
        capture = UrlConnectionCapture.create(context, new CaptureContext());
        capture.onInstall(new InstallParams());
        // Empties the shared holder, so onlySpan sees only the span of the exchange under check.
        SpanFactory.Holder.INSTANCE.drainEndedSpans();
    }

    @After
    public void tearDown() {
        // Uninstalling clears the static capture, so it doesn't carry into the next run.
        capture.onUninstall(new InstallParams());
        server.stop(0);
    }

    private HttpURLConnection open(String host, String path) throws IOException {
        URL url = new URL("http://" + host + ":" + server.getAddress().getPort() + path);
        // Wrapped before any request is made, so the wrapper sees the whole exchange. The cast
        // holds because only http URLs are opened here.
        return (HttpURLConnection) UrlConnectionCapture.wrapConnection(url.openConnection());
    }

    private static TraceSpan onlySpan() {
        List<TraceSpan> spans = SpanFactory.Holder.INSTANCE.drainEndedSpans();
        assertEquals(1, spans.size());
        return spans.get(0);
    }

    @Test
    public void wrappedConnectionBehavesAsBeforeAndEndsSpan() throws IOException {
        HttpURLConnection connection = open("127.0.0.1", "/a");
        assertTrue(connection instanceof HttpConnectionWrapper);
        assertEquals(201, connection.getResponseCode());
        assertEquals("hello", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

        TraceSpan span = onlySpan();
        ResourceBean bean = span.getResourceBean();
        assertEquals("GET 127.0.0.1 /a http 201 1 5", bean.resourceMethod + " " + bean.urlHost + " "
                + bean.urlPath + " " + bean.urlProtocol + " " + bean.resourceStatus + " " + bean.success
                + " " + bean.resourceSize);
        assertTrue(bean.resourceLoad > 0 && bean.resourceFirstByte > 0);
        // The header sent is built from the span's own ids, with the sampled flag 01.
        assertEquals("00-" + span.getTraceId() + "-" + span.getSpanId() + "-01", received.get("/a"));
    }

    @Test
    public void traceHeaderOnlyForSampledRuleHostAndCallersOwnKept() throws IOException {
        // No rule matches localhost, so no header is added. The span from this exchange is
        // discarded unchecked.
        open("localhost", "/other").getInputStream().close();
        assertEquals("none", received.get("/other"));
        SpanFactory.Holder.INSTANCE.drainEndedSpans();

        // The property is set before anything triggers the request. Reading a response header then
        // runs the exchange, and the caller's value goes out unchanged.
        HttpURLConnection own = open("127.0.0.1", "/own");
        own.setRequestProperty("traceparent", OWN);
        assertEquals("5", own.getHeaderField("Content-Length"));
        assertEquals(OWN, received.get("/own"));
        // The span takes the caller's trace id instead of making its own.
        assertEquals(OWN, "00-" + onlySpan().getTraceId() + "-00f067aa0ba902b7-01");

        // Replacing rumConfig on the shared context changes the protocol for the next connection
        // without reinstalling. The rule now lists sw8.
        context.rumConfig = config("sw8");
        open("127.0.0.1", "/sw8").getResponseCode();
        // Standard Base64 has no '-', so splitting on it separates the fields. Field 1 decodes to
        // the span's trace id and field 4 to the service name.
        String[] sw8 = received.get("/sw8").split("-");
        TraceSpan span = onlySpan();
        assertEquals(span.getTraceId(), new String(Base64.getDecoder().decode(sw8[1]), StandardCharsets.UTF_8));
        assertEquals("app", new String(Base64.getDecoder().decode(sw8[4]), StandardCharsets.UTF_8));
    }

    @Test
    public void failedExchangeEndsSpanWithError() throws IOException {
        int port;
        // The port is bound and then released at once, so nothing listens on it when the
        // connection is tried.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        URLConnection connection = UrlConnectionCapture.wrapConnection(new URL("http://127.0.0.1:" + port + "/").openConnection());
        try {
            connection.getInputStream();
            fail();
        } catch (IOException expected) {
            ResourceBean bean = onlySpan().getResourceBean();
            // Status and success are expected to add up to 0, and the error message names the
            // exception class.
            assertEquals(0, bean.resourceStatus + bean.success);
            assertTrue(bean.errorMsg.contains(expected.getClass().getSimpleName()));
        }
    }

    @Test
    public void ignoredAndOtherUrlsPassUnwrapped() throws IOException {
        // The SDK's own upload URL and a file URL come back as the same object. An https
        // connection is wrapped in HttpsConnectionWrapper.
        URLConnection ignored = new URL("http://127.0.0.1/rum/mobile/upload").openConnection();
        assertSame(ignored, UrlConnectionCapture.wrapConnection(ignored));
        URLConnection file = new URL("file:///tmp/a").openConnection();
        assertSame(file, UrlConnectionCapture.wrapConnection(file));
        assertTrue(UrlConnectionCapture.wrapConnection(new URL("https://localhost/").openConnection())
                instanceof HttpsConnectionWrapper);

        // After uninstalling, even an http connection comes back unwrapped and the static instance
        // is null.
        capture.onUninstall(new InstallParams());
        URLConnection plain = new URL("http://127.0.0.1/").openConnection();
        assertSame(plain, UrlConnectionCapture.wrapConnection(plain));
        assertNull(UrlConnectionCapture.instance);
    }
}

/*
 * Runs the RUM SDK inside a Robolectric test the way an app would. It configures a resource rule
 * for the loopback address, installs URL-connection and custom-resource capture, makes one wrapped
 * HTTP request to a local server and reports one custom resource. It then wraps an activity's
 * window callback with a session-replay recorder and sends a single tap through it. Finally it
 * prints the ended spans, including the public fields of any resource bean, then the replay
 * records and snapshot wireframes, and throws when no replay record exists.
 */
package com.tordenix.rum.example;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;
import com.tordenix.rum.android.sdk.capture.CaptureContext;
import com.tordenix.rum.android.sdk.config.*;
import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.customresource.CustomResourceCapture;
import com.tordenix.rum.android.sdk.replay.*;
import com.tordenix.rum.android.sdk.resourcetrace.SpanFactory;
import com.tordenix.rum.android.sdk.span.TraceSpan;
import com.tordenix.rum.android.sdk.urlconnection.UrlConnectionCapture;
import com.tordenix.rum.android.sdk.window.WindowCallbackInterceptor;
import com.tordenix.rum.capture.resource.customResource.Measuring;
import com.tordenix.rum.capture.sessionreplay.model.Record;
import com.tordenix.rum.capture.sessionreplay.model.Wireframe;
import com.tordenix.rum.capture.sessionreplay.privacy.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.*;
import java.util.*;

/** Uses the RUM SDK as an app would, with Robolectric as the Android host. */
@RunWith(RobolectricTestRunner.class)
public class RumExample {

    @Test
    public void run() throws Exception {
        // One rule: every request to the loopback host is sampled and carries a W3C header.
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // The same address string is used as the rule's value and as the host of every URL below.
        String host = loopback.getHostAddress();
        SdkContext sdk = new SdkContext(new RumConfig().setResourceConfig(
                new ResourceConfig(List.of(new ConfigRule("equals", host, 100, List.of("w3c"))))));
        // Both captures are installed before any connection is wrapped or resource reported below.
        UrlConnectionCapture.create(sdk, new CaptureContext()).onInstall(new InstallParams());
        CustomResourceCapture.create(sdk, new CaptureContext()).onInstall(new InstallParams());

        // Port 0 lets the system pick a free port; the actual port is read back when the base URL
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/hello", ex -> {
            // The handler echoes the traceparent header it received, so the printed body shows
            // whether the wrapped connection added one; it reads "null" when none arrived.
            byte[] body = ("traceparent: " + ex.getRequestHeaders().getFirst("traceparent")).getBytes();
            // The body length is known up front, so the response is sent with a fixed length.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://" + host + ":" + server.getAddress().getPort();
        try {
            // The plain connection from openConnection is passed through wrapConnection; the
            // printed class name shows which type came back.
            HttpURLConnection c = (HttpURLConnection) UrlConnectionCapture.wrapConnection(new URL(base + "/hello").openConnection());
            out(c.getClass().getSimpleName() + " " + c.getResponseCode() + ": " + new String(c.getInputStream().readAllBytes()));
        } finally {
            // The server is stopped with no delay, and inside finally, so a failing request still
            // frees the port.
            server.stop(0);
        }
        // This resource is reported directly, with no connection made; its URL is never fetched in
        // this test.
        CustomResourceCapture.reportCustomResource("image", base + "/logo.png", "GET", 200, null, true, "cdn", null,
                new Measuring().setDuration(12).setFirstByteDuration(4).setSize(2048), Map.of("screen", "home"));

        // An activity with a text and a button, its window callback wrapped for session replay.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(activity);
        text.setText("Hello RUM");
        Button button = new Button(activity);
        button.setText("Tap");
        content.addView(text);
        content.addView(button);
        activity.setContentView(content);
        // Idling lets the new content be measured and laid out, so the button has a size and a
        // screen position before the tap coordinates are read.
        ShadowLooper.idleMainLooper();
        Recorder recorder = new Recorder(new SessionReplayConfiguration.Builder().privacy(SessionReplayPrivacy.ALLOW).sampleRate(100).build());
        // The test stops here when startRecording returns false.
        if (!recorder.startRecording()) throw new IllegalStateException("not recording");
        Window window = activity.getWindow();
        // The interceptor is given the activity's current callback and then replaces it on the
        // window.
        window.setCallback(new WindowCallbackInterceptor(activity, window.getCallback(), recorder));
        // Called through the window's callback, as the window would call it when it gains focus.
        window.getCallback().onWindowFocusChanged(true);

        // One tap on the button, as the window delivers it.
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        // A down followed by an up at the button's centre, in screen coordinates, forms one tap;
        // each event is recycled once it has been dispatched.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f, 0);
            window.getCallback().dispatchTouchEvent(e);
            e.recycle();
        }
        // Runs any work the tap posted to the main thread before the results are read.
        ShadowLooper.idleMainLooper();

        out("== ended spans");
        for (TraceSpan span : SpanFactory.Holder.INSTANCE.drainEndedSpans()) {
            String line = span.getName() + " trace=" + span.getTraceId() + " span=" + span.getSpanId() + " " + span.getAttributes();
            Object bean = span.getResourceBean();
            if (bean != null) {
                line += "\n  bean:";
                // getFields lists only public fields, including inherited public ones.
                for (Field f : bean.getClass().getFields()) line += " " + f.getName() + "=" + f.get(bean);
            }
            out(line);
        }
        out("== replay records");
        List<Record> records = recorder.getRecords(SessionContext.current());
        for (Record r : records) out(r.toJson());
        // The check comes after printing; an empty list means the tap left no replay record.
        if (records.isEmpty()) throw new IllegalStateException("no tap recorded");
        out("== snapshot wireframes");
        for (Wireframe w : recorder.getSnapshot()) out(w.toJson());
    }

    private static void out(Object line) {
        System.out.println(line);
    }
}

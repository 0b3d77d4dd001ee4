/*
 * Drives the VIN scanner end to end in one Robolectric test. A method call on channel "vin" makes
 * the plug-in start an activity, and that intent is launched on a simulated phone with a
 * registered back camera. One preview frame is then fed through the camera view until recognition
 * writes a log entry. Each stage prints what it saw, and throws IllegalStateException when it
 * produced nothing, so a failure names the first step that broke. The last part reads the title,
 * tips and buttons off the resulting screen.
 */
package com.example.peidafeng_app_flutter.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.example.peidafeng_app_flutter.VinPlugin;
import com.telnero.activity.VinScanActivity;
import com.telnero.camera2.TextureCameraView;
import com.telnero.vinlibrary.R;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.List;

/**
 * Starts the app as its Flutter host would: the engine's part through the Flutter stand-in, then
 * Android's and the camera's part through Robolectric, on a 1080x2400 phone with a back camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The Flutter engine: attach the plug-in and call "showVinAlbum" on channel "vin".
        Application app = RuntimeEnvironment.getApplication();
        // The same messenger instance is given to the plug-in and used for the send below, which
        // is what routes the call to it; attaching must come first.
        BinaryMessenger messenger = new BinaryMessenger();
        new VinPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, messenger));
        messenger.send("vin", new MethodCall("showVinAlbum"), new MethodChannel.Result() {
            public void success(Object result) { out("showVinAlbum answered success(" + result + ")"); }
            public void notImplemented() { out("showVinAlbum answered notImplemented"); }
        });
        // This is the intent the plug-in passed to startActivity, taken from the shadow
        // application; null means the call started nothing.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) throw new IllegalStateException("the plug-in started no activity");
        // Flags are printed in hex so individual bits can be read off directly.
        out("started: " + started.getComponent().getClassName() + " flags=0x" + Integer.toHexString(started.getFlags()));

        // The device: a back camera "0" with 1920x1080 outputs and a flash.
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Both output formats registered below list only this size.
        Size size = new Size(1920, 1080);
        shadowOf(cc).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(0x23, size).addOutputSize(0x21, size).build());
        shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // The camera is registered before the activity is built, so it exists when setup() runs
        // the activity's lifecycle.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", cc);

        // Android: launch the activity the plug-in started, hand it the preview texture and one frame.
        VinScanActivity a = Robolectric.buildActivity(VinScanActivity.class, started).setup().get();
        // This assumes the camera view is the first child of the scan frame layout; any other view
        // there makes the cast throw ClassCastException.
        TextureCameraView camera = (TextureCameraView) ((FrameLayout) a.findViewById(R.id.aevs_vin_frame_layout)).getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        camera.setSurfaceTexture(texture);
        // Robolectric creates no real surface, so the listener is called by hand with the screen's
        // pixel size: the qualifiers give 360x800 dp at xxhdpi, three pixels per dp, which is
        // 1080x2400.
        camera.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 2400);
        // Runs whatever the activity posted to the main thread during this call, before the sizes
        // are read.
        ShadowLooper.idleMainLooper();
        out("camera preview: " + a.preWidth + "x" + a.preHeight
                + ", page height " + a.findViewById(R.id.vin_root_layout).getLayoutParams().height);
        // 1920*1080*3/2 = 3,110,400 bytes, which is one and a half bytes for each pixel of the
        // registered output size.
        camera.setPreviewFrame(new byte[1920 * 1080 * 3 / 2]);
        // Polls for up to 500 rounds of 10 ms, about five seconds, and stops as soon as a
        // "recogCode" log appears; each round idles the main looper so work posted back from other
        // threads gets to run.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("recogCode").isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        List<ShadowLog.LogItem> recognised = ShadowLog.getLogsForTag("recogCode");
        if (recognised.isEmpty()) throw new IllegalStateException("the worker recognised no frame");
        // isFinishing() still being false means the activity stayed open after this frame.
        out("frame recognised: code " + recognised.get(0).msg + ", still scanning: " + !a.isFinishing());

        // What the screen shows.
        out("title: " + text(a.findViewById(R.id.title_tv_head)));
        out("cue: " + text(a.findViewById(R.id.aevs_tv_cue)));
        out("licence tip: " + text(a.findViewById(R.id.vin_lic_tip)));
        out("debug tip: " + text(a.findViewById(R.id.vin_debug_tip)));
        // Each button's entry name is looked up from its id, so the output carries names rather
        // than resource numbers.
        for (int id : new int[]{R.id.title_ib_left, R.id.title_ib_right, R.id.aevs_ll_flashlight, R.id.vin_import_recog}) {
            View b = a.findViewById(id);
            out("button " + a.getResources().getResourceEntryName(id) + ": \"" + word(b) + "\" " + shown(b));
        }
    }

    /** The word a button shows: its own text child, or the text laid over it (the next sibling). */
    private static CharSequence word(View b) {
        // For a group, the search starts at its first child; for a plain view, it starts at the
        // sibling just after it, so a label placed before the view is never found.
        boolean group = b instanceof ViewGroup;
        ViewGroup g = group ? (ViewGroup) b : (ViewGroup) b.getParent();
        for (int i = group ? 0 : g.indexOfChild(b) + 1; i < g.getChildCount(); i++) {
            // Only direct children are checked and the first TextView wins; for example, an
            // ImageButton at index 0 with a TextView at index 1 yields that TextView's text, and
            // the method gives null when none follows.
            if (g.getChildAt(i) instanceof TextView) return ((TextView) g.getChildAt(i)).getText();
        }
        return null;
    }

    private static void out(String line) {
        System.out.println(line);
    }

    private static String text(TextView v) {
        return "\"" + v.getText() + "\" " + shown(v);
    }

    private static String shown(View v) {
        // INVISIBLE and GONE both print as hidden.
        return v.getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }
}

/*
 * Attaches the plugin to a binding built on a test messenger, sends method calls over the "vin"
 * channel, and checks how each one is answered and what gets launched. A recognised call starts
 * the scan screen from the application context. An unknown call, and any call after detaching, is
 * answered as not implemented, and detaching also stops launches.
 */
package com.example.peidafeng_app_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.telnero.activity.VinScanActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VinPluginTest {

    /** Records how a call was answered. */
    private static class Answer implements MethodChannel.Result {
        /**
         * Answers are appended in arrival order, so the final list checks the sequence of replies
         * as well as their kinds.
         */
        final List<String> answers = new ArrayList<>();

        @Override public void success(Object result) { answers.add("success"); }

        @Override public void notImplemented() { answers.add("notImplemented"); }
    }

    @Test
    public void vinChannelOpensScannerAndAnswersUntilDetached() {
        Application app = RuntimeEnvironment.getApplication();
        BinaryMessenger messenger = new BinaryMessenger();
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(app, messenger);
        VinPlugin plugin = new VinPlugin();
        plugin.onAttachedToEngine(binding);

        Answer answer = new Answer();
        messenger.send("vin", new MethodCall("showVinAlbum"), answer);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VinScanActivity.class.getName(), started.getComponent().getClassName());
        // The plugin starts the screen from the application rather than from an activity, and
        // Android needs FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        messenger.send("vin", new MethodCall("scanPlate"), answer);
        plugin.onDetachedFromEngine(binding);
        messenger.send("vin", new MethodCall("showVinAlbum"), answer);
        assertEquals(List.of("success", "notImplemented", "notImplemented"), answer.answers);
        // getNextStartedActivity consumes each intent it returns, so null here means the call
        // after detaching started nothing.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}

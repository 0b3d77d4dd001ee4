/*
 * Lays out a vertical LinearLayout in a Robolectric activity and maps it to wireframes under each
 * SessionReplayPrivacy preset. The layout holds a label, a hinted input, a password input, a small
 * and a large image, a gradient view, a checkbox, a horizontal progress bar and a FrameLayout
 * marked hidden. map joins each wireframe's JSON with newlines so tests can look for substrings or
 * count them. The mapper also fills the hidden and shown rectangle lists that feed touch privacy.
 */
package com.tordenix.rum.capture.sessionreplay.mapper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordenix.rum.android.sdk.replay.Recorder;
import com.tordenix.rum.capture.sessionreplay.model.Wireframe;
import com.tordenix.rum.capture.sessionreplay.privacy.SessionReplayConfiguration;
import com.tordenix.rum.capture.sessionreplay.privacy.SessionReplayPrivacy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WireframeMapperTest {

    private LinearLayout root;
    private TextView text;
    private FrameLayout secret;
    /**
     * Filled by mapViewWithRects; JUnit makes a fresh test instance per test, so each test starts
     * with empty lists.
     */
    private final List<Rect> hidden = new ArrayList<>();
    private final List<Rect> shown = new ArrayList<>();

    /**
     * One colour gives a solid fill and more give a gradient; setSize gives the drawable a
     * non-zero intrinsic size.
     */
    private static GradientDrawable shape(int... colors) {
        GradientDrawable d = new GradientDrawable();
        if (colors.length == 1) d.setColor(colors[0]); else d.setColors(colors);
        d.setSize(10, 10);
        return d;
    }

    /**
     * Adds the view to root at a fixed size and returns it with its own type, so setters can be
     * chained.
     */
    private <V extends View> V add(V view, int w, int h) {
        root.addView(view, new LinearLayout.LayoutParams(w, h));
        return view;
    }

    @Before
    public void layOut() {
        // setup() drives the activity through create, start and resume, so the content view gets
        // attached.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Solid root background, expected as backgroundColor #FF102030 under ALLOW.
        root.setBackground(shape(0xFF102030));
        text = add(new TextView(activity), 200, 30);
        text.setText("Hello");
        text.setTextSize(20);
        // Empty input with a hint: the hint "Name" is kept under ALLOW and MASK_USER_INPUT and
        // becomes "xxxx" under MASK.
        add(new EditText(activity), 200, 40).setHint("Name");
        EditText password = add(new EditText(activity), 200, 40);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The six-character "secret" comes out as eight stars under every preset, so input masks
        // do not follow the text length.
        password.setText("secret");
        add(new ImageView(activity), 40, 40).setImageDrawable(shape(0xFF00FF00));
        // Under MASK_USER_INPUT only this larger image is masked; the 40 by 40 one keeps its
        // resource.
        add(new ImageView(activity), 120, 120).setImageDrawable(shape(0xFF0000FF));
        // A two-colour gradient background; under ALLOW it is expected as a resource named with
        // the Bg_ prefix.
        add(new View(activity), 50, 20).setBackground(shape(0xFFFF0000, 0xFF0000FF));
        add(new CheckBox(activity), 200, 40);
        // Horizontal style draws a track and a fill, each counted as a backgroundColor under
        // ALLOW.
        ProgressBar bar = add(new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal), 200, 20);
        bar.setProgress(50);
        // map marks this frame hidden, so its child "Inside" must never appear and a "Hidden"
        // label stands in for it.
        secret = add(new FrameLayout(activity), 100, 30);
        TextView inner = new TextView(activity);
        inner.setText("Inside");
        secret.addView(inner);
        activity.setContentView(root);
        // Runs pending main-looper work so layout has given every view its position and size
        // before mapping.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String map(SessionReplayPrivacy privacy) throws Exception {
        Recorder recorder = new Recorder(new SessionReplayConfiguration.Builder().privacy(privacy).build());
        // Marked on each new Recorder, since a recorder is built per call.
        recorder.markHidden(secret);
        StringBuilder json = new StringBuilder();
        for (Wireframe wf : new WireframeMapper(recorder).mapViewWithRects(root, null, hidden, shown)) {
            json.append(wf.toJson()).append('\n');
        }
        return json.toString();
    }

    private static int count(String all, String part) {
        // part is a regex, hence the escaped parentheses and the hex pattern below; limit -1 keeps
        // trailing empty pieces, so a match at the very end is counted too.
        return all.split(part, -1).length - 1;
    }

    @Test
    public void allowKeepsTextAndImagesAndMasksPasswords() throws Exception {
        String all = map(SessionReplayPrivacy.ALLOW);
        assertTrue(all.contains("\"backgroundColor\":\"#FF102030\""));
        assertTrue(all.contains("\"text\":\"Hello\""));
        assertTrue(all.contains("\"size\":20"));
        assertTrue(all.contains("\"text\":\"Name\""));
        assertTrue(all.contains("\"text\":\"********\""));
        // Both images stay unmasked under ALLOW, each with a 32-hex-digit resourceId.
        assertEquals(2, count(all, "\"placeholder\":false,\"resourceId\":\"[0-9a-f]{32}\",\"resourceName\":\"ImageView_"));
        assertTrue(all.contains("\"resourceName\":\"Bg_"));
        assertTrue(all.contains("\"type\":\"shape\",\"border\":{\"color\":\"#FF000000\",\"width\":1}"));
        assertEquals(3, count(all, "\"backgroundColor\"")); // root, progress track and fill
        assertTrue(all.contains("\"label\":\"Hidden\""));
        assertFalse(all.contains("Inside"));
        // ALLOW's touch level is SHOW, so no area is reported as hidden, while the label's area is
        // reported as shown.
        assertTrue(hidden.isEmpty());
        int[] at = new int[2];
        text.getLocationOnScreen(at);
        // The expected rectangle is the label's screen position plus its 200 by 30 layout size;
        // Rect equality compares all four edges.
        assertTrue(shown.contains(new Rect(at[0], at[1], at[0] + 200, at[1] + 30)));
    }

    @Test
    public void maskMasksAllTextAndImagesAndHidesTouches() throws Exception {
        String all = map(SessionReplayPrivacy.MASK);
        // MASK writes one x per character for non-input text: "Hello" becomes five x.
        assertTrue(all.contains("\"text\":\"xxxxx\""));
        assertTrue(all.contains("\"text\":\"xxxx\""));
        assertTrue(all.contains("\"text\":\"********\""));
        // No image keeps its real resource under MASK.
        assertFalse(all.contains("\"placeholder\":false"));
        // 2 images and the backgrounds of the inputs, the checkbox and the gradient view
        assertEquals(6, count(all, "\"label\":\"Masked Image\""));
        assertEquals(2, count(all, "\"backgroundColor\"")); // no progress fill
        // MASK's touch level is HIDE, so every area goes to hidden and none to shown.
        assertTrue(shown.isEmpty());
        assertFalse(hidden.isEmpty());
    }

    @Test
    public void maskUserInputMasksInputsAndLargeImagesOnly() throws Exception {
        // Added after layOut, so the looper is idled again below before mapping.
        SeekBar seek = add(new SeekBar(root.getContext()), 90, 20);
        seek.setProgress(50);
        // Full-alpha tint; the track is expected at alpha 80 and the full-alpha fill not at all.
        seek.setProgressTintList(ColorStateList.valueOf(0xFF123456));
        shadowOf(Looper.getMainLooper()).idle();
        String all = map(SessionReplayPrivacy.MASK_USER_INPUT);
        // The seek bar, an input, shows only its track; the progress bar, no input, its fill too.
        assertTrue(all.contains("\"backgroundColor\":\"#80123456\""));
        assertFalse(all.contains("#FF123456"));
        // Root, seek bar track, progress track and progress fill give the four.
        assertEquals(4, count(all, "\"backgroundColor\""));
        assertTrue(all.contains("\"text\":\"Hello\""));
        assertTrue(all.contains("\"text\":\"Name\""));
        assertTrue(all.contains("\"text\":\"********\""));
        // Only the 40 by 40 image keeps its resource.
        assertEquals(1, count(all, "\"resourceName\":\"ImageView_"));
        // the 120 dp image and the 200 dp wide backgrounds of the inputs and the checkbox
        assertEquals(4, count(all, "\"label\":\"Large Image \\(Masked\\)\""));
    }
}

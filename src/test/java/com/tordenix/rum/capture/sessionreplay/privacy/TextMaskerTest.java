/*
 * Checks TextMasker.maskText for a label and for plain, password, phone and date inputs under each
 * TextAndInputPrivacy level. A null result means the text is kept. Non-input text becomes one x
 * per character, and input text becomes a fixed eight stars.
 */
package com.tordenix.rum.capture.sessionreplay.privacy;

import static org.junit.Assert.*;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextMaskerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String mask(TextView view, TextAndInputPrivacy privacy) {
        // Always masks "Hello", so five x for a label and eight stars for an input show the two
        // rules.
        return TextMasker.maskText("Hello", view, privacy);
    }

    private EditText input(int type) {
        EditText input = new EditText(context);
        input.setInputType(type);
        return input;
    }

    @Test
    public void textIsMaskedPerLevel() {
        TextView label = new TextView(context);
        EditText plain = input(InputType.TYPE_CLASS_TEXT);
        EditText password = input(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText phone = input(InputType.TYPE_CLASS_PHONE);

        assertEquals("xxxxx", mask(label, TextAndInputPrivacy.MASK_ALL));
        // A null level acts like MASK_ALL.
        assertEquals("xxxxx", mask(label, null));
        assertEquals("********", mask(plain, TextAndInputPrivacy.MASK_ALL));

        // MASK_ALL_INPUTS keeps plain labels.
        assertNull(mask(label, TextAndInputPrivacy.MASK_ALL_INPUTS));
        assertEquals("********", mask(plain, TextAndInputPrivacy.MASK_ALL_INPUTS));

        assertNull(mask(label, TextAndInputPrivacy.MASK_SENSITIVE_INPUTS));
        assertNull(mask(plain, TextAndInputPrivacy.MASK_SENSITIVE_INPUTS));
        // At MASK_SENSITIVE_INPUTS the password and phone inputs are masked, while the plain and
        // date inputs are kept.
        assertEquals("********", mask(password, TextAndInputPrivacy.MASK_SENSITIVE_INPUTS));
        assertEquals("********", mask(phone, TextAndInputPrivacy.MASK_SENSITIVE_INPUTS));
        assertNull(mask(input(InputType.TYPE_CLASS_DATETIME), TextAndInputPrivacy.MASK_SENSITIVE_INPUTS));

        // a focusable, enabled label counts as an input
        label.setFocusable(true);
        // The label is enabled by default, so making it focusable is enough for MASK_ALL_INPUTS to
        // treat it as an input.
        assertEquals("********", mask(label, TextAndInputPrivacy.MASK_ALL_INPUTS));
        // Empty text stays empty instead of becoming eight stars, even for an input under
        // MASK_ALL.
        assertEquals("", TextMasker.maskText("", plain, TextAndInputPrivacy.MASK_ALL));
    }
}

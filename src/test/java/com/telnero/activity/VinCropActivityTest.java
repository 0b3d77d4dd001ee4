/*
 * Gives the crop screen a picked JPEG and checks one case: confirming without moving the frame
 * finishes with RESULT_OK and the path of a cut image saved under VinConfig.saveImgPath.
 */
package com.telnero.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telnero.utils.VinConfig;
import com.telnero.vinlibrary.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VinCropActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void v7_confirmReturnsTheSavedCut() throws Exception {
        File image = tmp.newFile("picked.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real JPEG file is written because the screen reads the image from the path in the
            // imgpath extra.
            Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent().putExtra("imgpath", image.getPath());
        // setup() takes the activity through create, start and resume, so its views exist before
        // the click.
        VinCropActivity a = Robolectric.buildActivity(VinCropActivity.class, intent).setup().get();
        a.findViewById(R.id.vin_crop_confirm).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        File cut = new File(shadowOf(a).getResultIntent().getStringExtra("imgpath"));
        // Both sides are made canonical so that relative paths or symbolic links in either one
        // still compare equal.
        assertEquals(new File(VinConfig.saveImgPath).getCanonicalFile(), cut.getParentFile().getCanonicalFile());
        // The initial frame is a centred strip 80% of the image wide and a quarter of that high.
        Bitmap saved = BitmapFactory.decodeFile(cut.getPath());
        assertEquals(800, saved.getWidth());
        assertEquals(200, saved.getHeight());
    }
}

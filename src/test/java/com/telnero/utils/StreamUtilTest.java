/*
 * Checks that StreamUtil writes a bitmap as a JPEG into a folder it creates. The file is named
 * with the prefix, an underscore and the date and time to the millisecond. saveBitmapFile keeps
 * the frame as it is, saveBitmapFile2 stores it turned a quarter, and a folder that can't be made
 * yields an empty path.
 */
package com.telnero.utils;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StreamUtilTest {
    /**
     * TemporaryFolder gives each run a fresh root and removes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedNamesArePrefixAndTimeInTheFolder() throws Exception {
        Bitmap frame = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        // Two folder levels that don't exist yet, so the save has to create both.
        File dir = new File(tmp.getRoot(), "new/dir");
        File flat = new File(new StreamUtil().saveBitmapFile(frame, dir.getPath(), "VIN"));
        File turned = new File(new StreamUtil().saveBitmapFile2(frame, dir.getPath(), "VIN_Base"));
        assertEquals(dir, flat.getParentFile());
        assertTrue(flat.getName().matches("VIN_\\d{8}_\\d{6}_\\d{3}\\.jpg"));
        assertTrue(turned.getName().matches("VIN_Base_\\d{8}_\\d{6}_\\d{3}\\.jpg"));
        // The frame is 40x10, so a decoded width of 40 shows that this file was not turned.
        assertEquals(40, BitmapFactory.decodeFile(flat.getPath()).getWidth());
        // The landscape frame is stored turned a quarter, as the user saw it.
        assertEquals(10, BitmapFactory.decodeFile(turned.getPath()).getWidth());
        // A folder that can't be made gives "".
        assertEquals("", new StreamUtil().saveBitmapFile(frame, tmp.newFile("plain").getPath() + "/x", "VIN"));
    }
}

/*
 * Drives the VIN scan screen under Robolectric with a shadow back camera and checks several
 * behaviours: the title and error cue, frames reaching the recognition engine, the box switch, the
 * torch toggle, finishing, and album import. Each camera test opens the screen through open(),
 * which fires the texture callback by hand. Recognition results arrive off the main thread, so
 * await() polls and idles the main looper. Because the engine fails to start, recognition in these
 * tests ends with code -1.
 */
package com.telnero.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Size;
import android.view.View;
import android.widget.FrameLayout;

import com.telnero.camera2.TextureCameraView;
import com.telnero.model.VinKeyDatas;
import com.telnero.utils.VinConfig;
import com.telnero.utils.VinOcrUtils;
import com.telnero.view.OcrProgressDialog;
import com.telnero.vinlibrary.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The screen on a 1080x2400 display with a 1920x1080 back camera with flash. The engine has no licence. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class VinScanActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private VinScanActivity a;

    @Before
    public void resetClicks() {
        // The field is static, so a value left by an earlier test would carry over. Resetting it
        // to zero, together with the one-second clock step in click(), keeps each click at least a
        // second after the last recorded one.
        ReflectionHelpers.setStaticField(VinOcrUtils.class, "lastClickTime", 0L);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // This runs at most 500 rounds of 10 ms, about five seconds, and idles the main looper
        // each round so results posted back from a worker thread are delivered. The final assert
        // fails the test on time-out.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the screen; the camera opens once the preview texture is available. */
    private TextureCameraView open() throws Exception {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        Size size = new Size(1920, 1080);
        // The camera offers one size, 1920x1080, for both output formats, so the screen has a
        // single 16:9 choice.
        shadowOf(cc).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(0x23, size).addOutputSize(0x21, size).build());
        shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", cc);
        a = Robolectric.buildActivity(VinScanActivity.class).setup().get();
        TextureCameraView view = (TextureCameraView) ((FrameLayout) a.findViewById(R.id.aevs_vin_frame_layout)).getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        // Robolectric never creates a texture for the view, so one is set and the availability
        // callback is fired by hand with the 1080x2400 display size.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 2400);
        ShadowLooper.idleMainLooper();
        return view;
    }

    private void click(int id) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        a.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    private int[] box() {
        return ReflectionHelpers.getField(a, "borders");
    }

    @Test
    public void v1_opensAndShowsTheEngineError() throws Exception {
        open();
        // The cue carries the engine's start-up error, code -1 with the missing licence file.
        assertEquals("VIN码扫描", text(R.id.title_tv_head));
        assertEquals("识别核心初始化失败，错误码：-1，未找到授权文件", text(R.id.aevs_tv_cue));
        assertEquals(View.VISIBLE, a.findViewById(R.id.vin_import_recog).getVisibility());
        // A running animation on the vertical scan line shows that scanning started despite the
        // engine error.
        assertNotNull(a.findViewById(R.id.aevs_ivv_scanline).getAnimation());
    }

    @Test
    public void v2_framesGoToTheEngineAndScanningGoesOn() throws Exception {
        TextureCameraView view = open();
        // The 16:9 preview fits the page height and sets the vertical box on the engine.
        assertEquals(1920, a.findViewById(R.id.vin_root_layout).getLayoutParams().height);
        assertArrayEquals(new int[]{0, 576, 1080, 864}, box());
        for (int frame = 1; frame <= 2; frame++) {
            // 1920 * 1080 * 3 / 2 = 3,110,400 bytes is the size of one 4:2:0 YUV frame: a
            // full-size luma plane plus half as much chroma.
            view.setPreviewFrame(new byte[1920 * 1080 * 3 / 2]);
            int n = frame;
            // Each frame adds one recogCode log entry, so waiting for count n ties entry n - 1 to
            // frame n.
            await(() -> ShadowLog.getLogsForTag("recogCode").size() == n);
            assertEquals("-1", ShadowLog.getLogsForTag("recogCode").get(n - 1).msg);
        }
        // A failed recognition does not close the screen; scanning goes on with the next frame.
        assertFalse(a.isFinishing());
    }

    @Test
    public void v3_rightButtonSwitchesTheBox() throws Exception {
        open();
        click(R.id.title_ib_right);
        // The horizontal box is centred on a 1920x1080 frame: 384 + 1536 = 1920 and 378 + 702 =
        // 1080, which gives a 1152x324 box.
        assertArrayEquals(new int[]{384, 378, 1536, 702}, box());
        assertEquals(90f, a.findViewById(R.id.aevs_tv_cue).getRotation(), 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.aevs_ivh_scanline).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.aevs_ivv_scanline).getVisibility());
        click(R.id.title_ib_right);
        // A second press restores the vertical box and the unrotated cue, so the button toggles
        // between two modes.
        assertArrayEquals(new int[]{0, 576, 1080, 864}, box());
        assertEquals(0f, a.findViewById(R.id.aevs_tv_cue).getRotation(), 0);
    }

    @Test
    public void v4_flashButtonTogglesTheTorchIconOrSaysThereIsNoFlash() throws Exception {
        open();
        View icon = a.findViewById(R.id.aevs_iv_flashlight);
        click(R.id.aevs_ll_flashlight);
        // getCreatedFromResId tells which drawable resource the icon's background came from, so
        // the torch state is read from the icon.
        assertEquals(R.mipmap.vin_flash_light_on, shadowOf(icon.getBackground()).getCreatedFromResId());
        click(R.id.aevs_ll_flashlight);
        assertEquals(R.mipmap.vin_flash_light, shadowOf(icon.getBackground()).getCreatedFromResId());
        // A camera without flash leaves the icon as it is and says so.
        CameraManager manager = (CameraManager) a.getSystemService(Context.CAMERA_SERVICE);
        // The manager returns the characteristics object added in open(), so clearing the flash
        // flag on it changes what the screen sees on the next press.
        shadowOf(manager.getCameraCharacteristics("0")).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        click(R.id.aevs_ll_flashlight);
        assertEquals(R.mipmap.vin_flash_light, shadowOf(icon.getBackground()).getCreatedFromResId());
        assertEquals("当前设备不支持闪光灯", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void v5_leftButtonFinishes() throws Exception {
        open();
        click(R.id.title_ib_left);
        assertTrue(a.isFinishing());
    }

    private void result(int request, int code, Intent data) {
        // onActivityResult is protected, so it is called by reflection to act as the album picker
        // or crop screen returning.
        ReflectionHelpers.callInstanceMethod(a, "onActivityResult", from(int.class, request),
                from(int.class, code), from(Intent.class, data));
    }

    private void assertFailureResult(String thumb) throws Exception {
        assertTrue(ShadowDialog.getLatestDialog() instanceof OcrProgressDialog);
        await(a::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent data = shadowOf(a).getResultIntent();
        // The result code is RESULT_OK even though recognition failed. The failure is carried in
        // the extras, with -1 in both the code and the rule fields.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("识别失败,图像中未发现VIN码 errocode = -1", data.getStringExtra(VinKeyDatas.RECOG_RESULT_VIN));
        assertEquals(-1, data.getIntExtra(VinKeyDatas.RECOG_CODE, 0));
        assertEquals(-1, data.getIntExtra(VinKeyDatas.RECOG_RESULT_RULE, 0));
        assertEquals(thumb, data.getStringExtra(VinKeyDatas.THUMB_PATH));
    }

    @Test
    public void v6_albumImportThroughCropOrStraight() throws Exception {
        File image = tmp.newFile("vin.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        String path = image.getPath();
        open();
        // With cropping on, an album pick answered to request 105 is not recognised yet. Instead
        // it starts the crop screen with the file path taken from the file URI.
        result(105, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals(VinCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(path, crop.getStringExtra("imgpath"));
        // The crop screen's answer, request 106 with the image path, starts recognition on that
        // path.
        result(106, Activity.RESULT_OK, new Intent().putExtra("imgpath", path));
        assertFailureResult(path);

        // Without cropping a pick from the media store goes straight to recognition.
        VinConfig.isImportCrop = false;
        try {
            a = Robolectric.buildActivity(VinScanActivity.class).setup().get();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "vin.jpg");
            // Inserting into the shadow media store yields a content URI. The DATA column read
            // back below is the file path the screen must resolve that URI to.
            Uri picked = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            String stored;
            try (Cursor c = a.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                c.moveToFirst();
                stored = c.getString(0);
            }
            result(105, Activity.RESULT_OK, new Intent().setData(picked));
            assertNull(shadowOf(a).getNextStartedActivity());
            assertFailureResult(stored);
        } finally {
            // The flag is static, so it is restored even when an assert fails, which keeps later
            // tests on the crop path.
            VinConfig.isImportCrop = true;
        }
    }

    @Test
    public void v6_cancelledPickClosesTheScreen() throws Exception {
        open();
        // A cancelled pick with no data closes the screen rather than going back to scanning.
        result(105, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }
}

/*
 * Exercises the camera2 texture and surface views through CameraController, with CameraStandIns
 * shadows that record the last session outputs, repeating request and capture callback. Each test
 * adds camera "0" with 1920x1080 YUV outputs, blob outputs up to 4000x2250, a 4000x3000 active
 * array, flash, and 4x digital zoom. Opening a texture view fires the texture callback by hand,
 * then idles the main looper and the CameraBackground looper, where the controller sets up its
 * session.
 */
package com.telnero.camera2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Looper;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIns.Device.class, CameraStandIns.Session.class, CameraStandIns.Reader.class})
public class CameraViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SurfaceTexture texture = new SurfaceTexture(0);
    private int[] sizes;
    private byte[] frame;

    @Before
    public void addCamera() {
        // Output formats: 34 implementation defined, 35 YUV_420_888, 33 JPEG (blob); all 16:9.
        int[][] outputs = {{34, 1920, 1080}, {35, 1920, 1080}, {35, 1280, 720}, {35, 640, 480},
                {33, 4000, 2250}, {33, 3840, 2160}, {33, 2560, 1440}, {33, 1920, 1080}};
        StreamConfiguration[] configs = new StreamConfiguration[outputs.length];
        for (int i = 0; i < outputs.length; i++) {
            // Each entry gives format, width and height; the false flag marks the configuration as
            // an output.
            configs[i] = new StreamConfiguration(outputs[i][0], outputs[i][1], outputs[i][2], false);
        }
        StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(configs, none, none,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", characteristics);
        // These fields are static, so they are cleared before each test to keep one test's session
        // from satisfying another test's asserts.
        CameraStandIns.outputs = null;
        CameraStandIns.repeating = null;
        CameraStandIns.capture = null;
    }

    /** Runs the opened callback, then the session set-up it posts to its background thread. */
    private static void idleCamera() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only the looper of a live CameraBackground thread is idled, because loopers of
            // threads that have ended can still be listed.
            if (looper.getThread().getName().equals("CameraBackground") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** A texture view in the given mode whose texture has become available. */
    private TextureCameraView open(int mode) {
        TextureCameraView view = new TextureCameraView(context, 1080, 1920, "0", CameraController.SIZE_HEIGHT,
                CameraController.PREVIEW_YUV_420_888, mode);
        view.setOnCameraSizeListener(size -> sizes = size);
        view.setOnPreviewFrameListener(data -> frame = data);
        view.setSurfaceTexture(texture);
        // Robolectric never makes the texture available, so the callback is fired by hand with the
        // view's 1080x1920 size.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 1920);
        idleCamera();
        return view;
    }

    @Test
    public void textureViewStreamsFramesTakesFlashAndZoomAndStops() {
        TextureCameraView view = open(CameraController.CAMERA_PREVIEW);
        assertArrayEquals(new int[]{1920, 1080, 4000, 2250}, sizes);

        // The camera writes a 2x2 YUV frame to the preview reader, the first session output.
        CameraStandIns.written = CameraStandIns.image(2, 2, new int[]{2, 1, 1, 1, 1, 1},
                new byte[]{1, 2, 3, 4}, new byte[]{5}, new byte[]{6});
        Surface preview = CameraStandIns.outputs.get(0);
        // Posting a canvas to the reader's surface makes the shadow reader signal a new image,
        // which acquireLatestImage then returns as the written image.
        preview.unlockCanvasAndPost(preview.lockCanvas(null));
        shadowOf(Looper.getMainLooper()).idle();
        // The frame is the Y plane followed by the U and then the V plane: 1, 2, 3, 4, then 5,
        // then 6.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, frame);

        assertTrue(view.setCameraFlash(true));
        // Each setting is applied through a new repeating request, which the session shadow
        // records.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) CameraStandIns.repeating.get(CaptureRequest.FLASH_MODE));
        assertTrue(view.setCameraZoom(2));
        // Zoom 2 halves the 4000x3000 active array to 2000x1500, centred: left (4000 - 2000) / 2 =
        // 1000 and top (3000 - 1500) / 2 = 750.
        assertEquals(new Rect(1000, 750, 3000, 2250), CameraStandIns.repeating.get(CaptureRequest.SCALER_CROP_REGION));

        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
        CameraController controller = ReflectionHelpers.getField(view, "cameraController");
        assertNull(controller.listener);
        // Destroying the texture clears both of the controller's listeners.
        assertNull(controller.pictureListener);
    }

    @Test
    public void previewComesBackAfterTheTextureReturnsOrTheCameraDisconnects() {
        // A view inflated from a layout has no camera to stop.
        new TextureCameraView(context, null).stopCamera();

        // The texture goes and a new one comes: the new session shows on it and repeats again.
        TextureCameraView view = open(CameraController.CAMERA_PREVIEW);
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
        // Cleared so that the assert below shows the new texture's session issued its own
        // repeating request.
        CameraStandIns.repeating = null;
        SurfaceTexture next = new SurfaceTexture(0);
        view.setSurfaceTexture(next);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(next, 1080, 1920);
        idleCamera();
        assertNotNull(CameraStandIns.repeating);
        // Output 1 is the preview surface, and it must wrap the new texture, not the destroyed
        // one.
        assertSame(next, shadowOf(CameraStandIns.outputs.get(1)).getSurfaceTexture());

        CameraController controller = ReflectionHelpers.getField(view, "cameraController");
        shadowOf(context.getSystemService(CameraManager.class)).triggerDisconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.isCameraOpened());
        // Within one more second on the looper clock, the controller opens the camera again by
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(controller.isCameraOpened());
    }

    @Test
    public void aFailedCaptureAllowsTheNextAndVideoPreviewResumesOnTheNewSessionsOutputs() {
        TextureCameraView view = open(CameraController.CAMERA_MEDIA_PREVIEW);
        view.takePicture();
        shadowOf(Looper.getMainLooper()).idle();
        // A failed capture must release the capture state so the next takePicture issues a new
        // capture; the non-null callback confirms that it did.
        CameraStandIns.capture.onCaptureFailed(null, null, null);
        CameraStandIns.capture = null;
        view.takePicture();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(CameraStandIns.capture);

        // Cleared so that only a request issued after the capture completes is checked.
        CameraStandIns.repeating = null;
        CameraStandIns.capture.onCaptureCompleted(null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        Collection<Surface> targets = ReflectionHelpers.callInstanceMethod(CameraStandIns.repeating, "getTargets");
        // getTargets is hidden, so it is called by reflection. Every target of the resumed
        // repeating request must be an output of the current session.
        assertTrue(CameraStandIns.outputs.containsAll(targets));
    }

    @Test
    public void surfaceViewLowGradeGetsTheLowPictureSize() {
        SurfaceCameraView view = new SurfaceCameraView(context, 1080, 1920, "0", CameraController.SIZE_LOW,
                CameraController.PREVIEW_YUV_420_888, CameraController.CAMERA_PREVIEW);
        view.setOnCameraSizeListener(size -> sizes = size);
        // Of the YUV heights 1080, 720 and 480, only 720 lies in 600 to 900. Of the blob heights,
        // 1440 and 1080 lie in 1000 to 2000, and 2560 is the wider of those two.
        view.surfaceCreated(view.getHolder());
        // Preview height between 600 and 900; picture: the widest of height 1000-2000.
        assertArrayEquals(new int[]{1280, 720, 2560, 1440}, sizes);
    }
}

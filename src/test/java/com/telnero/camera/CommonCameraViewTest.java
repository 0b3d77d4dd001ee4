/*
 * Exercises the camera1 preview view against Robolectric's shadow camera. It covers opening on
 * surface creation with fitted sizes, display orientation, frame delivery, flash, zoom and
 * exposure, then reopening a configured camera id while the focus timer is managed, and finally a
 * failed open. Results come back through the view's listeners and the shadow's shared parameter
 * set.
 */
package com.telnero.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CommonCameraViewTest {
    private Activity activity;
    /**
     * The field starts non-null so the failed-open test can tell that the listener was called with
     * null rather than never called.
     */
    private int[] sizes = {};
    private byte[] frame;

    /** A camera another app holds, or one the user has not allowed. */
    @Implements(Camera.class)
    public static class UnavailableCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Throws on every open, as the platform does when the camera cannot be connected.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    private CommonCameraView openView() {
        // The last argument is the camera id; the second test passes 1 and sees camera 1 opened.
        CommonCameraView view = new CommonCameraView(activity, 1080, 1920, CommonCameraView.HIGH, 0);
        view.setOnCameraSizeListener(size -> sizes = size);
        view.setOnPreviewFrameListener(data -> frame = data);
        view.setInitExposureCompensationLevel(2);
        view.surfaceCreated(view.getHolder());
        return view;
    }

    @Test
    public void opensOnSurfaceWithFittedSizesFramesFlashZoomAndExposure() {
        // The shadow camera keeps one parameter set per id, so the view's open gets this one.
        Camera.Parameters parameters = Camera.open(0).getParameters();
        parameters.set("preview-size-values", "640x480,1280x720,1920x1080");
        parameters.set("picture-size-values", "2560x1440,4000x2250,3840x2160,1920x1080");
        parameters.set("focus-mode-values", "auto,continuous-picture");
        parameters.set("max-zoom", 60);
        CommonCameraView view = openView();
        // The listener array holds preview width and height, then picture width and height. The
        // widest kept sizes, 1920x1080 and 4000x2250, are the ones chosen.
        assertArrayEquals(new int[]{1920, 1080, 4000, 2250}, sizes);
        assertEquals("1920x1080", parameters.get("preview-size"));
        assertEquals("4000x2250", parameters.get("picture-size"));
        // Level 2 of 4 on a -6..6 range with step 0.5.
        assertEquals(3, parameters.getExposureCompensation());

        Camera camera = ReflectionHelpers.getField(view, "mCamera");
        // The 90-degree sensor orientation from setUp becomes the display orientation.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        shadowOf(camera).invokePreviewCallback(new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, frame);

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        // The same argument fails without the flash system feature and sets torch mode with it, so
        // flash support is checked on each call.
        assertFalse(view.alterFlash(3));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        assertTrue(view.alterFlash(3));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());

        view.setSeekNumber(10);
        // Seek 10 gives zoom 30, half of the max-zoom of 60.
        assertEquals(30, parameters.getZoom());
        view.setExposureCompensationLevel(8);
        // Level 8 gives 6, the top of the exposure range.
        assertEquals(6, parameters.getExposureCompensation());
    }

    @Test
    public void reopensTheConfiguredCameraAndEndsTheFocusTimerWithTheSurface() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        Camera.open(1).getParameters().set("focus-mode-values", "auto");
        CommonCameraView view = new CommonCameraView(activity, 1080, 1920, CommonCameraView.HIGH, 1);
        // The timer thread is kept busy, so only the view cancels its focus tasks.
        Timer timer = ReflectionHelpers.getField(view, "mTimer");
        CountDownLatch busy = new CountDownLatch(1), done = new CountDownLatch(1);
        timer.schedule(new TimerTask() {
            public void run() {
                busy.countDown();
                try { done.await(); } catch (InterruptedException e) { }
            }
        }, 0);
        // The test waits until the timer thread is inside the blocking task, so tasks the view
        // schedules next stay queued and purge can count the cancelled ones.
        busy.await();

        view.setPreviewCamera();
        // setPreviewCamera opens the id given to the constructor, 1 here, not camera 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The surface then comes with the camera open: the set-up runs again and replaces the focus task.
        view.surfaceCreated(view.getHolder());
        // purge returns how many cancelled tasks it removed: here, one focus task cancelled when
        // the set-up ran again.
        assertEquals(1, timer.purge());
        view.surfaceDestroyed(view.getHolder());
        assertEquals(1, timer.purge());
        // Releases the timer thread so it is not left blocked.
        done.countDown();
    }

    @Test
    @Config(shadows = UnavailableCamera.class)
    public void failedOpenReportsNullSizes() {
        openView();
        assertNull(sizes);
    }
}

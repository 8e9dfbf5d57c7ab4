/*
 * Drives GL2Renderer and RendererHost through surface, size, draw and camera events by calling the
 * renderer callbacks directly in place of the GL thread, and runs posted main-thread work with
 * idle(). setUp gives each test two cameras, a 1280x720 output and freshly reset RecorderManager
 * statics, which would otherwise carry over between tests. A capturing Transmitter records
 * handed-on texture ids and the latest RenderParams, and states collects StateCallback values.
 * field() reads private renderer fields by reflection to check sizes, texture ids and the side.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.Surface;

import com.rd.recorder.config.FrameConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RendererHostTest.ShadowGpu.class)
public class RendererHostTest {

    /** Reports the GPU name that a test sets. */
    @Implements(GLES20.class)
    public static class ShadowGpu {
        /**
         * Static, so setUp resets it to null to keep one test's GPU out of the next.
         */
        static String renderer;

        @Implementation
        protected static String glGetString(int name) {
            return renderer;
        }
    }

    private final List<Integer> states = new ArrayList<>();
    /**
     * Texture ids in the order onFrameDrawn received them; params keeps only the latest
     * RenderParams.
     */
    private final List<Integer> frames = new ArrayList<>();
    private RenderParams params;
    private boolean uninitialized;
    private RendererHost host;
    private GL2Renderer renderer;

    @Before
    public void setUp() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // RecorderManager is static and shared by all tests, so every setting is put back to a
        // known value before the host is built.
        RecorderManager.setBeautifyEnabled(true);
        RecorderManager.customDrawEnabled = false;
        RecorderManager.setCustomDrawCallback(null);
        RecorderManager.setLowPerformanceGpu(false);
        ShadowGpu.renderer = null;
        create(1280, 720);
    }

    @Test
    public void surfaceCreatedListsFiltersAndStartsPreview() {
        renderer.onSurfaceCreated(null, null);
        assertNotNull(renderer.getSurfaceTexture());
        // "x-bad" of the test assets has no index and is skipped
        assertEquals(Arrays.asList(0, 1), host.getFilters());
        // One state code arrives on creation; the camera stays closed until idle runs the posted
        // reset.
        assertEquals(Arrays.asList(1), states);
        idle();
        // facingFront starts false, so the back camera 0 is the one opened.
        assertTrue(shadowOf(host.camera).isPreviewing());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void oldMaliGpuIsFlaggedOnTheUiThreadWhenRecordingAbove640() {
        // Custom drawing is switched on for this check and stays on for the helper calls below.
        RecorderManager.customDrawEnabled = true;
        ShadowGpu.renderer = "Mali-T760";
        renderer.onSurfaceCreated(null, null);
        // The flag is set through the main thread, so it stays false until idle runs.
        assertFalse(RecorderManager.isLowPerformanceGpu());
        idle();
        assertTrue(RecorderManager.isLowPerformanceGpu());

        // Mali-400 MP is flagged at 1280x720, Mali-T880 is not, and Mali-T760 is not flagged at
        // 640x480.
        assertTrue(lowPerformanceGpu("Mali-400 MP", 1280, 720));
        assertFalse(lowPerformanceGpu("Mali-T880", 1280, 720));
        assertFalse(lowPerformanceGpu("Mali-T760", 640, 480));
    }

    @Test
    public void surfaceChangedSetsOutputSizeByRotationAndSkipsTheFirstFrame() throws Exception {
        start();
        // back camera at 90 degrees, display at 0: width and height swap
        assertEquals(720, field("outWidth"));
        assertEquals(1280, field("outHeight"));
        // After start the first three draws hand nothing on; the fourth is the first frame out.
        draw(3);
        assertTrue(frames.isEmpty());
        draw(1);
        assertEquals(1, frames.size());

        Camera camera = host.camera;
        // With display ROTATION_90, getRotation gives (90 - 90 + 360) % 360 = 0, and the expected
        // output is no longer swapped.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        renderer.onSurfaceChanged(null, 1920, 1080);
        assertEquals(1280, field("outWidth"));
        assertEquals(720, field("outHeight"));
        idle();
        // A size change reopens the camera through the main looper, so after idle host.camera is a
        // different object.
        assertNotSame(camera, host.camera);
        // Draws after the size change are held again, so two draws add nothing.
        draw(2);
        assertEquals(1, frames.size());
    }

    @Test
    public void drawsOnceBothSizesAreKnownAndHandsFramesOn() throws Exception {
        // No idle() here, so no camera is opened; drawing depends only on both sizes being known.
        renderer.onSurfaceCreated(null, null);
        draw(3);
        assertTrue(frames.isEmpty());
        renderer.onSurfaceChanged(null, 1080, 1920);
        // Here three draws after the size change give one frame, the camera texture id.
        draw(3);
        assertEquals(Arrays.asList(field("textureId")), frames);
        assertEquals(Arrays.asList(1, 1, 0, 0), states);
        // Defaults handed on when no beautify data was set, with beautify switched on in setUp.
        assertArrayEquals(new int[]{0, 65538}, params.beautifyData);
        assertEquals(1, params.beautifyLevels.length);
        assertEquals(1, params.frameType);
        assertSame(renderer, params.renderer);

        int[] data = {7, 8};
        // The one-argument form passes the array on as is and sets the levels to null.
        renderer.setBeautifyData(data);
        draw(1);
        assertSame(data, params.beautifyData);
        assertNull(params.beautifyLevels);

        int[] levels = {3};
        // The three-argument form sets data, levels and value together.
        renderer.setBeautifyData(data, levels, 0.5);
        draw(1);
        assertSame(levels, params.beautifyLevels);
        assertEquals(0.5, params.beautifyValue, 0);
        assertEquals(3, frames.size());
    }

    @Test
    public void customDrawCallbackTextureIsDrawnAndHandedOn() throws Exception {
        int[] texture = {42};
        RecorderManager.customDrawEnabled = true;
        // The callback ignores the camera texture and always returns what texture[0] holds, 42 at
        // first.
        RecorderManager.setCustomDrawCallback((cameraTexture, matrix, type) -> texture[0]);
        start();
        draw(4);
        assertEquals(Arrays.asList(42), frames);
        assertEquals(42, params.textureId);
        // Frame type 0 with custom drawing, against 1 in the test without it.
        assertEquals(0, params.frameType);

        // the camera texture returned unchanged: 0 is drawn and the camera texture handed on
        texture[0] = (int) field("textureId");
        draw(1);
        assertEquals(Arrays.asList(42, texture[0]), frames);
        assertEquals(0, params.textureId);
    }

    @Test
    public void customOverlayBitmapIsSetOnTheUiThreadAndTheReplacedOneRecycled() {
        Bitmap first = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        Bitmap second = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        Bitmap[] overlay = {first};
        // The array lets the test change what getBmp returns between frames.
        renderer.setCustomData(() -> overlay[0]);
        start();
        draw(4);
        assertFalse(renderer.hasCustomFrame);
        // The overlay is applied on the main thread, so hasCustomFrame turns true only after idle.
        idle();
        assertTrue(renderer.hasCustomFrame);

        overlay[0] = second;
        draw(1);
        idle();
        // After a new bitmap is picked up and idle runs, the replaced bitmap is recycled and the
        // new one kept.
        assertTrue(first.isRecycled());
        assertFalse(second.isRecycled());

        // A null bitmap removes the overlay.
        overlay[0] = null;
        draw(1);
        idle();
        assertFalse(renderer.hasCustomFrame);
    }

    @Test
    public void switchCameraSkipsFramesUntilThePendingRunnableRuns() throws Exception {
        start();
        draw(4);
        host.switchCamera();
        // idle() runs only tasks due now, so the front camera opens while skipFrame stays set.
        idle();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(true, field("facingFront"));
        assertEquals(270, host.getCameraOrientation());
        // This frame is held, so the count stays at 1.
        draw(1);
        assertEquals(1, frames.size());
        // Moving the clock 1 s runs pendingRunnable, which clears skipFrame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        draw(1);
        assertEquals(2, frames.size());
    }

    @Test
    public void resetSizeHoldsDrawingUntilUpdateSize() {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        // resetSize holds drawing even though both sizes were known.
        renderer.resetSize();
        draw(4);
        assertTrue(frames.isEmpty());
        // After updateSize, three draws give one frame, as after the first size change.
        renderer.updateSize();
        draw(3);
        assertEquals(1, frames.size());
    }

    @Test
    public void surfaceDestroyedClosesCameraAndReleasesTexture() {
        start();
        Camera camera = host.camera;
        // uninitializeTransmit and the SurfaceTexture release happen at once; closing the camera
        // waits for the main looper.
        renderer.onSurfaceDestroyed(null);
        assertTrue(uninitialized);
        assertNull(renderer.getSurfaceTexture());
        idle();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(host.camera);
        assertFalse(host.surfaceCreated);
    }

    private boolean lowPerformanceGpu(String gpu, int width, int height) {
        // The flag is static, so it is cleared before each run; each run also builds a new host
        // with the given output size.
        RecorderManager.setLowPerformanceGpu(false);
        ShadowGpu.renderer = gpu;
        create(width, height);
        renderer.onSurfaceCreated(null, null);
        idle();
        return RecorderManager.isLowPerformanceGpu();
    }

    private void create(int width, int height) {
        FrameConfig config = new FrameConfig();
        config.setOutputSize(width, height);
        // StateCallback adds to states; the Transmitter records texture ids, keeps the latest
        // params and notes uninitialization.
        host = new RendererHost(RuntimeEnvironment.getApplication(), config, states::add,
                new RendererHost.Transmitter() {
                    @Override
                    public void onFrameDrawn(EGLContext context, SurfaceTexture texture, int textureId,
                                             RenderParams renderParams) {
                        frames.add(textureId);
                        params = renderParams;
                    }

                    @Override
                    public void uninitializeTransmit() {
                        uninitialized = true;
                    }
                });
        renderer = host.renderer;
    }

    private void start() {
        // Surface created, a portrait 1080x1920 surface, then the posted camera work; leaves
        // camera 0 previewing.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        idle();
    }

    private void draw(int count) {
        for (int i = 0; i < count; i++) {
            renderer.onDrawFrame(null);
        }
    }

    private Object field(String name) throws Exception {
        // Reads a private GL2Renderer field by name, so renaming that field breaks the tests only
        // at run time.
        Field field = GL2Renderer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(renderer);
    }

    private static void idle() {
        // Runs every main-looper task due at the current clock; delayed tasks such as
        // pendingRunnable stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        // Registers the camera with ShadowCamera so that getNumberOfCameras and getCameraInfo see
        // it.
        ShadowCamera.addCameraInfo(id, info);
    }
}

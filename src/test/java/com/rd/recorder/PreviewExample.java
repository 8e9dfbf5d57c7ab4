/*
 * Runs one preview session from start to end and prints what happens: the filters after surface
 * creation, every frame handed on with its texture, type and beautify arrays, held frames, the
 * camera switch and teardown. The renderer callbacks are called in the order a GLSurfaceView would
 * call them (created, changed, draw, destroyed). The main looper is drained after each step that
 * posts camera work. It asserts nothing; it shows the call order an app needs.
 */
package com.rd.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.os.Looper;

import com.rd.recorder.config.FrameConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;

/**
 * The preview as an app runs it. Robolectric plays the camera device (a back camera at 90 degrees,
 * a front one at 270) and this class plays the GL thread; the rest is the library's own.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewExample {

    /**
     * Incremented by the Transmitter; drawFrames compares it before and after each draw.
     */
    private int framesHandedOn;

    @Test
    public void preview() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        // A static setting, so it is already on when the renderer first draws.
        RecorderManager.setBeautifyEnabled(true);
        FrameConfig config = new FrameConfig();
        // Output 1280x720; with the back camera at 90 degrees, RendererHostTest expects the
        // renderer to swap this to 720x1280.
        config.setOutputSize(1280, 720);
        RendererHost host = new RendererHost(RuntimeEnvironment.getApplication(), config,
                state -> System.out.println("state " + state),
                new RendererHost.Transmitter() {
                    @Override
                    public void onFrameDrawn(EGLContext context, SurfaceTexture surfaceTexture, int textureId,
                                             RenderParams params) {
                        framesHandedOn++;
                        System.out.println("frame: texture " + textureId + ", type " + params.frameType
                                + ", beautify " + Arrays.toString(params.beautifyData)
                                + ", levels " + Arrays.toString(params.beautifyLevels));
                    }

                    @Override
                    public void uninitializeTransmit() {
                        System.out.println("transmit uninitialized");
                    }
                });
        GL2Renderer renderer = host.renderer;

        renderer.onSurfaceCreated(null, null);
        System.out.println("filters " + host.getFilters());
        // A portrait 1080x1920 surface; after this the renderer knows both sizes and can draw.
        renderer.onSurfaceChanged(null, 1080, 1920);
        // Runs the camera work posted to the main looper, opening camera 0 and starting its
        // preview.
        looper.idle();
        // The tests expect the first draws after start to hand nothing on, so some lines read
        // "frame skipped".
        drawFrames(renderer, 5);

        System.out.println("switch camera");
        host.switchCamera();
        // idle() runs the posted reset but not pendingRunnable, which is 500 ms away, so the next
        // two draws are held.
        looper.idle();
        drawFrames(renderer, 2);
        // Moving the clock past 500 ms runs pendingRunnable, so the last two draws are handed on.
        looper.idleFor(Duration.ofSeconds(1));
        drawFrames(renderer, 2);

        renderer.onSurfaceDestroyed(null);
        // uninitializeTransmit runs at once on destroy; the camera release waits for this idle.
        looper.idle();
        System.out.println("low-performance GPU " + RecorderManager.isLowPerformanceGpu());
    }

    private void drawFrames(GL2Renderer renderer, int count) {
        for (int i = 0; i < count; i++) {
            int before = framesHandedOn;
            renderer.onDrawFrame(null);
            // A draw counts as skipped when onFrameDrawn didn't run during the call.
            if (framesHandedOn == before) {
                System.out.println("frame skipped");
            }
        }
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }
}

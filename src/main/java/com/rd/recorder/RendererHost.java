/*
 * Builds the preview: a GLES 2 GLSurfaceView that redraws only on request, the GL2Renderer it
 * runs, and the Camera that feeds the renderer's SurfaceTexture. The renderer is given this host
 * and uses its package-private hooks. Everything that touches the camera is posted to uiHandler,
 * so the camera is opened, switched and released on the main thread in the order posted. Each new
 * camera frame asks for a render, each drawn frame goes to the Transmitter with its RenderParams,
 * and a camera switch holds frames through skipFrame until pendingRunnable clears it 500 ms later.
 */
package com.rd.recorder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import com.rd.lib.utils.LogUtil;
import com.rd.recorder.config.FrameConfig;
import com.rd.recorder.widget.GLSurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the app creates: the preview view, its renderer and the camera behind it.
 */
public class RendererHost {

    /**
     * Receives the renderer's int state codes through getStateCallback; the tests record them
     * without naming their meaning.
     */
    public interface StateCallback {
        void onStateChanged(int state);
    }

    /**
     * onFrameDrawn gets every frame that is handed on (held frames never arrive); per the tests,
     * uninitializeTransmit is called as soon as the surface is destroyed.
     */
    public interface Transmitter {
        void onFrameDrawn(EGLContext context, SurfaceTexture surfaceTexture, int textureId, RenderParams params);

        void uninitializeTransmit();
    }

    private static final String TAG = "RendererHost";
    /**
     * uiHandler acts only on messages whose what equals this value.
     */
    static final int MSG_SURFACE_DESTROYED = 566;

    public Bitmap faceBitmap;
    /**
     * resetRunnable does nothing while this is false; handling the surface-destroyed message sets
     * it back to false.
     */
    boolean surfaceCreated;
    /**
     * Set by switchCamera and cleared by pendingRunnable about 500 ms later; the tests expect no
     * frame to be handed on while it is set.
     */
    boolean skipFrame;
    final Transmitter transmitter;
    final GL2Renderer renderer;
    /**
     * Opened and released only inside uiHandler work, so it changes only on the main thread; null
     * whenever no camera is open.
     */
    Camera camera;
    private final Context context;
    private final FrameConfig frameConfig;
    private final StateCallback stateCallback;
    private final GLSurfaceView view;
    /**
     * Filter indices in the order addFilter received them; getFilters returns this list itself, so
     * callers see later changes.
     */
    private final List<Integer> filters = new ArrayList<>();
    private SurfaceTexture surfaceTexture;
    private boolean facingFront;

    /**
     * Bound to the main looper, so closing the camera here and the posted runnables all run on one
     * thread in posting order.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SURFACE_DESTROYED) {
                // The camera is released before surfaceCreated is cleared, so any resetRunnable
                // still queued after this returns early.
                closeCamera();
                surfaceCreated = false;
            }
        }
    };

    /**
     * Posted by onSurfaceReady and switchCamera; it opens the camera on the current side and
     * points it at the renderer's SurfaceTexture.
     */
    final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            if (!surfaceCreated) {
                return;
            }
            // The old camera is released before the next one opens, so on a switch camera 0 is let
            // go before camera 1 is opened.
            closeCamera();
            camera = Camera.open(getCameraId(new Camera.CameraInfo()));
            try {
                // surfaceTexture comes from onSurfaceTextureCreated, which must have run before
                // the first reset.
                camera.setPreviewTexture(surfaceTexture);
            } catch (IOException e) {
                LogUtil.e(TAG, "Set preview texture failed: " + e);
            }
            camera.startPreview();
            // The renderer learns the new side only after the preview has started; the tests read
            // its facingFront as true after a switch.
            renderer.setFacingFront(facingFront);
        }
    };

    /**
     * Ends the frame hold that switchCamera starts.
     */
    final Runnable pendingRunnable = new Runnable() {
        @Override
        public void run() {
            skipFrame = false;
        }
    };

    public RendererHost(Context context, FrameConfig frameConfig, StateCallback stateCallback,
                        Transmitter transmitter) {
        this.context = context;
        this.frameConfig = frameConfig;
        this.stateCallback = stateCallback;
        this.transmitter = transmitter;
        renderer = new GL2Renderer(this);
        view = new GLSurfaceView(context);
        // Must come before setRenderer, which fixes the context version; setRenderMode comes after
        // because it needs the GL thread that setRenderer starts.
        view.setEGLContextClientVersion(2);
        view.setRenderer(renderer);
        // With WHEN_DIRTY a frame is drawn only after requestRender, which the frame-available
        // listener and onFrameSkipped call.
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public GLSurfaceView getView() {
        return view;
    }

    public List<Integer> getFilters() {
        return filters;
    }

    public void switchCamera() {
        // The side flips at once, but the camera changes only when resetRunnable runs on the main
        // thread. Two switches before the first reset runs post two resets, and both read the
        // final side.
        facingFront = !facingFront;
        skipFrame = true;
        uiHandler.post(resetRunnable);
        uiHandler.postDelayed(pendingRunnable, 500);
    }

    FrameConfig getFrameConfig() {
        return frameConfig;
    }

    StateCallback getStateCallback() {
        return stateCallback;
    }

    Resources getResources() {
        return context.getResources();
    }

    /**
     * Fills info with the camera on the current side and returns its id.
     */
    private int getCameraId(Camera.CameraInfo info) {
        // Scans every camera and stops at the first one facing that side; with the tests' back
        // camera 0 and front camera 1, the front side returns 1. If no camera faces that side, the
        // result is 0.
        int facing = facingFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }

    int getCameraOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The returned id is not needed; only the info that getCameraId fills is read, for example
        // 270 for the tests' front camera.
        getCameraId(info);
        return info.orientation;
    }

    int getRotation() {
        int display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRotation();
        // Camera orientation minus display degrees; adding 360 keeps it non-negative. Back camera
        // 90 with display 0 gives (90 + 360) % 360 = 90; with ROTATION_90 it gives (90 - 90 + 360)
        // % 360 = 0.
        return (getCameraOrientation() - display * 90 + 360) % 360;
    }

    void onSurfaceTextureCreated(SurfaceTexture surfaceTexture, EGLContext eglContext, int textureId) {
        this.surfaceTexture = surfaceTexture;
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                // In WHEN_DIRTY mode nothing is drawn unless requested, so each new camera frame
                // asks for one render.
                view.requestRender();
            }
        });
    }

    void onSurfaceReady() {
        uiHandler.post(resetRunnable);
    }

    void onFrameSkipped() {
        // A held frame must request the next render itself, or drawing would stop until the camera
        // delivers another frame.
        view.requestRender();
    }

    void onFrameDrawn(EGLContext eglContext, SurfaceTexture surfaceTexture, int textureId, RenderParams params) {
        transmitter.onFrameDrawn(eglContext, surfaceTexture, textureId, params);
    }

    void addFilter(int index, boolean first) {
        // A first entry starts a new listing and drops the old one, so repeated listings don't
        // pile up duplicates.
        if (first) {
            filters.clear();
        }
        filters.add(index);
    }

    void onNoFilter() {
        filters.clear();
    }

    private void closeCamera() {
        // Nulling after release lets repeated calls do nothing instead of releasing twice.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}

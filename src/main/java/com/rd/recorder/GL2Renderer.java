/*
 * Drives a camera preview through a native GL library, acting as the GL thread's renderer for a
 * host view. A surface texture is created from a native texture, and onSurfaceChanged plus
 * updateSize supply view and output sizes. drawFrame then moves a small state field from 1 to 2 to
 * 3: it advances, configures the native side once every size is positive, then renders each camera
 * frame. Each drawn frame goes to the host with a shared RenderParams. Beautify settings,
 * custom-draw callbacks and overlay bitmaps are read from fields on every frame, so setters take
 * effect on the next drawn frame.
 */
package com.rd.recorder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.rd.lib.utils.LogUtil;
import com.rd.recorder.config.FrameConfig;
import com.rd.recorder.widget.GLSurfaceView;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GL2Renderer implements GLSurfaceView.Renderer {

    static {
        // The static block loads the native library when the class is first used, so every native
        // method below can be called from the first instance on.
        System.loadLibrary("gl2renderer");
    }

    private native int initilize();

    private native void setFacingFrontCamera(boolean front, int orientation);

    private native int initilizeConfiguration(int[] config, int orientation);

    private native int initilizeFilter(int index, byte[] data);

    private native int renderPreivewData(int[] beautifyData, int[] beautifyLevels, double beautifyValue, float[] matrix,
                                         int beautifyLevel, int textureId, int con);

    public native void renderOSD(Bitmap bitmap, int x, int y);

    public native void renderFrameFace(Bitmap bitmap);

    private native void release();

    /**
     * With this overload, drawFrame passes null levels to the native renderer, because
     * useBeautifyLevels becomes false.
     */
    public void setBeautifyData(int[] data) {
        useBeautifyLevels = false;
        this.beautifyData = data;
    }

    public void setBeautifyData(int[] data, int[] beautifyLevel, double level) {
        this.beautifyData = data;
        this.beautifyLevels = beautifyLevel;
        this.beautifyValue = level;
        useBeautifyLevels = true;
    }

    /**
     * Reads the first slot of the current beautify array; a null array (beautify disabled at
     * construction) yields 0.
     */
    public int getBeautifyTexture() {
        if (beautifyData != null) {
            return beautifyData[0];
        }
        return 0;
    }

    private final int[] beautifyParams = new int[]{0, 65538};
    private final int[] textureIds = new int[1];
    private int[] beautifyData;
    private int[] beautifyLevels = new int[1];
    private boolean useBeautifyLevels = true;
    private double beautifyValue = 0d;
    private int frameCount = 0;
    private long curTime = 0L;

    private RenderParams renderParams;

    private RendererHost host;

    public GL2Renderer(RendererHost host) {
        renderParams = new RenderParams();
        this.host = host;
        // Beautify data starts as the shared beautifyParams array only when the manager reports
        // beautify enabled, otherwise null.
        beautifyData = RecorderManager.isBeautifyEnabled() ? beautifyParams : null;
    }

    /**
     * Reused on every frame, and renderParams.matrix points at this same array, so the host sees
     * it overwritten by the next frame.
     */
    private final float[] transformMatrix = new float[16];
    private SurfaceTexture surfaceTexture;
    private int textureId;
    private int configResult;
    private int m_nNativeHandle;

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    private boolean facingFront;
    private int viewWidth;
    private int viewHeight;
    private int outWidth;
    private int outHeight;
    private int state;

    public void setFacingFront(boolean facingFront) {
        this.facingFront = facingFront;
        setFacingFrontCamera(facingFront, host.getCameraOrientation());
    }

    private void notifyState(int newState) {
        host.getStateCallback().onStateChanged(newState);
    }

    /**
     * Negative output sizes keep drawFrame waiting in state 2 until updateSize sets real sizes
     * again.
     */
    public void resetSize() {
        this.outWidth = this.outHeight = -1;
    }

    private ICustomData customData;

    public void setCustomData(ICustomData customData) {
        this.customData = customData;
    }

    // Older Mali GPUs (model number below 800) are flagged when recording above 640
    private void checkMaliGpu() {
        FrameConfig config = host.getFrameConfig();
        if (config.getWidth() <= 640 && config.getHeight() <= 640) {
            return;
        }
        String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
        if (!TextUtils.isEmpty(renderer) && renderer.contains("Mali-")) {
            String number = "";
            if (renderer.contains("T")) {
                number = renderer.substring(renderer.indexOf("T") + 1, renderer.length());
            } else if (renderer.contains("MP")) {
                number = renderer.substring(renderer.indexOf("-") + 1, renderer.indexOf(
                        "MP"));
            }
            if (!TextUtils.isEmpty(number) && Integer.parseInt(number.trim()) < 800) {
                host.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        RecorderManager.setLowPerformanceGpu(true);
                    }
                });
            }
        }

    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        if (RecorderManager.customDrawEnabled) {
            checkMaliGpu();
        }
        host.surfaceCreated = true;
        // The native side creates the camera texture, and its id backs the SurfaceTexture the
        // camera writes into.
        textureId = initilize();
        surfaceTexture = new SurfaceTexture(textureId);
        // State 1 makes the next drawFrame only advance to state 2, giving one frame before
        // configuration is tried.
        state = 1;
        loadFilters();
        host.onSurfaceTextureCreated(surfaceTexture, EGL14.eglGetCurrentContext(), textureId);
        notifyState(1);
        host.onSurfaceReady();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;

        // The host's pending and reset runnables are cleared before one reset is posted, so a
        // resize leaves exactly one reset queued.
        host.skipFrame = false;
        host.uiHandler.removeCallbacks(host.pendingRunnable);
        host.uiHandler.removeCallbacks(host.resetRunnable);
        host.uiHandler.post(host.resetRunnable);

        // Pausing makes the first configured frame after a resize take the skip branch in
        // drawFrame, which then clears the pause.
        setPaused(true);
        updateSize();
    }

    public void updateSize() {
        // Holds the same lock as configuration in drawFrame, so output sizes and state change
        // together.
        synchronized (lock) {
            // 根据旋转角度设置录制的宽高
            FrameConfig config = host.getFrameConfig();
            int rotate = host.getRotation();
            // Demoting a configured state to 2 makes drawFrame run native configuration again with
            // the new sizes, while state 1 is left alone. For example, a rotation of 90 with a
            // 1280x720 config gives an output of 720x1280.
            if (state > 2) {
                state = 2;
            }
            if (rotate % 180 != 0) {
                outWidth = config.getHeight();
                outHeight = config.getWidth();
            } else {
                outWidth = config.getWidth();
                outHeight = config.getHeight();
            }
            if (state >= 2) {
                state = 2;
            }
            notifyState(1);
        }
    }

    @Override
    public void onSurfaceDestroyed(GL10 gl) {

        // The UI is notified first; then the transmitter is shut down, the frame listener is
        // detached before the texture is released, and native resources are freed last.
        host.uiHandler.obtainMessage(RendererHost.MSG_SURFACE_DESTROYED).sendToTarget();

        host.transmitter.uninitializeTransmit();

        if (null != surfaceTexture) {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        release();
    }

    public boolean paused;
    private Bitmap customBitmap = null;

    /**
     * A pause lasts one drawn frame, since the skip branch in drawFrame sets it back to false.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    private boolean ready = true;

    @Override
    public void onDrawFrame(GL10 gl) {
        drawFrame();
    }

    /**
     * Runs on the handler: it takes the latest bitmap from customData and recycles the previous
     * one only if it differs and is not yet recycled. It then asks the handler to install the
     * bitmap, or to clear it when there is no usable bitmap.
     */
    private Runnable customFrameRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != customData) {
                Bitmap bmp = customData.getBmp();
                if (null != bmp && !bmp.isRecycled()) {
                    if (customBitmap != null && customBitmap != bmp && !customBitmap.isRecycled()) {
                        customBitmap.recycle();
                    }
                    handler.obtainMessage(MSG_CUSTOM_FRAME, bmp).sendToTarget();
                    customBitmap = bmp;
                } else {
                    handler.obtainMessage(MSG_CUSTOM_FRAME_CLEAR).sendToTarget();
                }
            } else {
                handler.obtainMessage(MSG_CUSTOM_FRAME_CLEAR).sendToTarget();
            }
        }
    };
    public boolean hasCustomFrame = false;
    private final int MSG_CUSTOM_FRAME = 56;
    private final int MSG_CUSTOM_FRAME_CLEAR = 57;

    public native void initilizeCustomFrameBmp(Bitmap bmp);

    /**
     * Installs or clears the native overlay bitmap under the renderer's monitor. It then drops any
     * queued customFrameRunnable, so repeated posts from drawFrame collapse to one pending run.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_CUSTOM_FRAME:
                    synchronized (GL2Renderer.this) {
                        initilizeCustomFrameBmp((Bitmap) msg.obj);
                        if (!hasCustomFrame) {
                            hasCustomFrame = true;
                        }
                    }
                    break;
                case MSG_CUSTOM_FRAME_CLEAR:
                    synchronized (GL2Renderer.this) {
                        if (hasCustomFrame) {
                            hasCustomFrame = false;
                        }
                        initilizeCustomFrameBmp(null);
                    }
                    break;
                default:
                    break;
            }
            handler.removeCallbacks(customFrameRunnable);
        }
    };

    private void drawFrame() {
        switch (state) {
            case 1:
                // Leaves the switch without drawing, so state 2 is first tried on the next frame.
                state = 2;

                break;
            case 2:
                // 视图和输出尺寸都就绪后才初始化配置
                if (outWidth > 0 && outHeight > 0 && viewWidth > 0 && viewHeight > 0) {
                    synchronized (lock) {
                        int orientation = host.getCameraOrientation();
                        FrameConfig frameConfig = new FrameConfig();
                        frameConfig.setViewSize(viewWidth, viewHeight);
                        frameConfig.setOutputSize(outWidth, outHeight);
                        frameConfig.setFacingFront(facingFront);

                        // A result of -1 keeps the state at 2, so configuration is retried on
                        // every later frame.
                        configResult = initilizeConfiguration(frameConfig.toArray(), orientation);

                        if (-1 != configResult) {
                            GLES20.glClearColor(0, 0, 0, 1.0f);
                            state = 3;
                        }
                        host.skipFrame = false;
                        // With a custom draw callback set, the first frame after configuration is
                        // skipped through the pause flag.
                        if (RecorderManager.customDrawEnabled) {
                            if (RecorderManager.getCustomDrawCallback() != null) {
                                setPaused(true);
                            }
                        }
                        // This break leaves the switch, so the frame that configured the renderer
                        // is not drawn; when configuration succeeds, state 3 handles the next
                        // frame.
                        break;
                    }
                } else {
                    return;
                }
            case 3:
                notifyState(0);
                int frameId = textureId;
                // The latest camera image is latched even for skipped frames, so the texture does
                // not fall behind the camera.
                surfaceTexture.updateTexImage();

                // A skipped frame clears the face overlay, tells the host, and clears the pause.
                // It then flushes and finishes GL work and returns without calling onFrameDrawn.
                if (paused || host.skipFrame) {
                    renderFrameFace(null);
                    host.onFrameSkipped();
                    setPaused(false);
                    GLES20.glFlush();
                    GLES20.glFinish();
                    return;
                }

                surfaceTexture.getTransformMatrix(transformMatrix);//这个返回的 标准化设备坐标矩阵就存储在数组中
                renderParams.matrix = transformMatrix;
                renderParams.beautifyData = beautifyData;

                renderParams.beautifyLevels = useBeautifyLevels ? beautifyLevels : null;
                renderParams.beautifyValue = beautifyValue;

                // The custom callback may return a new texture id. If the id differs, it is
                // rendered and passed on; if it is unchanged, 0 goes to the native renderer, and
                // afterwards the camera texture id is restored for the host.
                if (RecorderManager.customDrawEnabled && RecorderManager.getCustomDrawCallback() != null) {
                    final int frameBackId = frameId;
                    frameId = RecorderManager.getCustomDrawCallback().onDrawFrame(frameId, transformMatrix,
                            1);

                    if (frameId != frameBackId) {
                        renderParams.textureId = frameId;

                        renderParams.frameType = 0;

                    } else {
                        renderParams.textureId = 0;
                        frameId = 0;
                        renderParams.frameType = 0;
                    }

                    renderPreivewData(beautifyData, renderParams.beautifyLevels, renderParams.beautifyValue, renderParams
                            .matrix, RecorderManager.getBeautifyLevel(), frameId, 0);

                    if (0 == frameId) {
                        frameId = textureId;
                    }
                } else {
                    // Without custom draw, an overlay refresh is queued, the face bitmap is drawn,
                    // and the native renderer gets texture 0 with frame type 1.
                    handler.post(customFrameRunnable);
                    renderFrameFace(host.faceBitmap);
                    renderPreivewData(beautifyData, renderParams.beautifyLevels, renderParams.beautifyValue, renderParams
                            .matrix, RecorderManager.getBeautifyLevel(), 0, 0);
                    renderParams.textureId = 0;
                    renderParams.frameType = 1;
                }

                renderParams.renderer = this;
                // The host receives the current EGL context, the surface texture, the texture id
                // chosen above and the shared params for every frame that reaches this line.
                host.onFrameDrawn(EGL14.eglGetCurrentContext(), surfaceTexture, frameId, renderParams);
                break;
        }
    }

    private void loadFilters() {

        try {
            String[] files = host.getResources().getAssets().list("filter");
            boolean first = true;
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    try {
                        String file = files[i];
                        // The filter index comes from the text before the first "-": a file
                        // "3-warm" loads as filter 3 from "filter/3-warm". A file whose prefix
                        // does not parse is skipped by the inner catch without moving first.
                        String[] params = file.split("-");
                        if (params != null && params.length > 0) {
                            int index = Integer.parseInt(params[0]);
                            host.addFilter(index, first);
                            loadFilter(index, "filter/" + file);
                            first = false;
                        }

                    } catch (Exception e) {
                    }

                }
            } else {
                // onNoFilter is called only when the asset folder lists no files; a listing
                // failure is ignored silently.
                host.onNoFilter();
            }
        } catch (IOException e) {
        }
    }


    private boolean loadFilter(int index, String path) {
        try {
            InputStream is = host.getResources().getAssets().open(path);
            // The buffer is sized from available() and filled by a single read, then the bytes go
            // to the native filter loader with the index.
            int size = is.available();
            byte[] buff = new byte[size];

            is.read(buff);
            is.close();

            int ret = initilizeFilter(index, buff);
            if (ret < 0)
                LogUtil.e(TAG, "Initilize camera filter failed!");
            return false;
        } catch (Exception e) {
            return true;
        }

    }

    /**
     * Shared by updateSize and the configuration step of drawFrame, which may run on different
     * threads.
     */
    private Object lock = new Object();
    private static String TAG = "GL2Renderer";
    private boolean alive = true;
}

/*
 * Extends Android's GLSurfaceView so that its renderer also learns when the surface goes away.
 * setRenderer keeps the renderer in a field and also hands it to the base class. surfaceDestroyed
 * then queues onSurfaceDestroyed to run on the GL thread before the base class takes the surface
 * down.
 */
package com.rd.recorder.widget;

import android.content.Context;
import android.view.SurfaceHolder;

import javax.microedition.khronos.opengles.GL10;

public class GLSurfaceView extends android.opengl.GLSurfaceView {

    public interface Renderer extends android.opengl.GLSurfaceView.Renderer {
        void onSurfaceDestroyed(GL10 gl);
    }

    private Renderer renderer;

    public GLSurfaceView(Context context) {
        super(context);
    }

    /**
     * Only this overload stores the renderer that surfaceDestroyed calls, so renderers must be set
     * through it.
     */
    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
        super.setRenderer(renderer);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Queued events run on the GL thread before it lets the surface go.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // The GL10 argument is always null here.
                renderer.onSurfaceDestroyed(null);
            }
        });
        super.surfaceDestroyed(holder);
    }
}

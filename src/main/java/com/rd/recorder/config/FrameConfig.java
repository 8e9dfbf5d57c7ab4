/*
 * Holds the output size, the view size and the camera side, and toArray flattens them in a fixed
 * order. getWidth and getHeight return the output size, not the view size. Fields start at 0 and
 * false, so toArray gives zeros for any size that was never set.
 */
package com.rd.recorder.config;

/**
 * A frame's sizes: the output (record) size, the view size and the camera side.
 */
public class FrameConfig {

    private int width;
    private int height;
    private int viewWidth;
    private int viewHeight;
    private boolean facingFront;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setOutputSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public void setFacingFront(boolean facingFront) {
        this.facingFront = facingFront;
    }

    /**
     * The configuration that the native renderer reads: view width, height, output width, height,
     * front 1/0.
     */
    public int[] toArray() {
        // For example, view 1080x1920, output 1280x720 and the front side give {1080, 1920, 1280,
        // 720, 1}.
        return new int[]{viewWidth, viewHeight, width, height, facingFront ? 1 : 0};
    }
}

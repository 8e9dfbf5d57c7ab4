/*
 * Carries a drawn frame's matrix, beautify settings, texture, type and renderer to the
 * Transmitter.
 */
package com.rd.recorder;

public class RenderParams {
    public float[] matrix;
    public int[] beautifyData;
    public int[] beautifyLevels;
    public double beautifyValue;
    public int textureId;
    public int frameType;
    public GL2Renderer renderer;
}

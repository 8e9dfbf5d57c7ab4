/*
 * Keeps rendering settings for the whole process in static fields: whether beautify and custom
 * drawing are on, the beautify level, the custom draw callback and a low-performance-GPU flag.
 * They outlive any one RendererHost, so the tests put each one back before every run. Only code in
 * this package can set the GPU flag, and the tests expect it to be set on the main thread after
 * surface creation.
 */
package com.rd.recorder;

public class RecorderManager {

    /**
     * Gets the camera texture, its matrix and a type; per the tests, a new texture id is drawn and
     * handed on, while returning the camera texture unchanged draws 0 and hands on the camera
     * texture.
     */
    public interface CustomDrawCallback {
        /**
         * Returns the texture to draw.
         */
        int onDrawFrame(int texture, float[] matrix, int type);
    }

    /**
     * A public field with no accessor; the tests switch it on both for the custom draw callback
     * and for the GPU check.
     */
    public static boolean customDrawEnabled;
    private static boolean beautifyEnabled;
    private static int beautifyLevel;
    private static CustomDrawCallback customDrawCallback;
    private static boolean lowPerformanceGpu;

    public static boolean isBeautifyEnabled() {
        return beautifyEnabled;
    }

    public static void setBeautifyEnabled(boolean enabled) {
        beautifyEnabled = enabled;
    }

    public static int getBeautifyLevel() {
        return beautifyLevel;
    }

    public static void setBeautifyLevel(int level) {
        beautifyLevel = level;
    }

    public static CustomDrawCallback getCustomDrawCallback() {
        return customDrawCallback;
    }

    public static void setCustomDrawCallback(CustomDrawCallback callback) {
        customDrawCallback = callback;
    }

    public static boolean isLowPerformanceGpu() {
        return lowPerformanceGpu;
    }

    static void setLowPerformanceGpu(boolean lowPerformance) {
        lowPerformanceGpu = lowPerformance;
    }
}

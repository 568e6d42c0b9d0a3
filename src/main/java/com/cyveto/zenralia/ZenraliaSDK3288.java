/*
 * Exposes three static native methods, implemented outside Java, for setting up rendering and
 * drawing frames.
 */
package com.cyveto.zenralia;

public class ZenraliaSDK3288 {
    public static native void RenderInit(int width,int height,int[] buffers,int[] textures,int mode,float[] fovColors,float[] fovDises);
    public static native void RenderFrame(float[] quaterniones);
    public static native void RenderAndroidGUI();
}

/*
 * JNI bindings to the native faad library, loaded once when the class initializes. A load failure
 * is only logged, and calling a native method afterwards throws UnsatisfiedLinkError.
 */
package com.rallaria.linkbell.sdk.norvevia.c2c;

import android.util.Log;

/**
 * AAC-FAAD解码器的JNI接口
 */
public class Faad {

    static {

        try {
            java.lang.System.loadLibrary("faad");
        } catch (UnsatisfiedLinkError e) {
            // 加载失败时仅记录日志
            android.util.Log.d("LinkBell", e.getMessage());
        }

    }

    /**
     * 解码音频帧
     */
    public static native short[] decode(byte src[], int byteOffset, Integer outChannels);

    /**
     * 初始化AAC-FAAD解码器
     */
    public static native int init();
}

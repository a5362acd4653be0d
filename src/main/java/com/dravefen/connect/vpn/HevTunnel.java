/*
 * Native tunnel entry points; both libraries load, in this order, when the class first
 * initialises, before any call.
 */
package com.dravefen.connect.vpn;

/** JNI bridge to hev-socks5-tunnel. */
public abstract class HevTunnel {
    static {
        System.loadLibrary("hev-socks5-tunnel");
        System.loadLibrary("gfitun");
    }

    public static final native int nativeRun(String yaml, int tunFd);
    public static final native void nativeQuit();
}

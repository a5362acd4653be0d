package sollalia;

import go.Seq;

public abstract class Sollalia {
    // initializes the Go side before any native call
    static { Seq.touch(); _init(); }

    private Sollalia() {} // uninstantiable

    // no-op; calling it forces the static initializer to run
    public static void touch() {}

    /**
     * Called only from the static initializer, and only after Seq.touch(), so the Go side is set
     * up first.
     */
    private static native void _init();

    /**
     * Errors from the native side reach Java as a thrown Exception.
     */
    public static native String start(String relay, String leeherExportPath, String hostExportPath, String requestPath, String recoveryPhrase) throws Exception;

    /** stop stops the running client. */
    public static native void stop();

    /** isRunning reports whether a client is currently running. */
    public static native boolean isRunning();

    public static native String publicKey(String leeherExportPath) throws Exception;

}

/*
 * Java proxy for a Go-side ping request holding a config path, a timeout, a URL and a proxy
 * string. The values live in the Go object named by refnum, which both constructors register with
 * Seq. Every accessor is native, so each equals, hashCode or toString call reads across the
 * boundary several times.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

/** PingRequest measures latency through an Xray config. */
public final class PingRequest implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    /**
     * Increments the Go-side reference for refnum and returns it, so this object can be handed
     * across the boundary.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public PingRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public PingRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public final native String getConfigPath();
    public final native void setConfigPath(String v);
    
    /** Request timeout. */
    public final native long getTimeout();
    /** Request timeout. */
    public final native void setTimeout(long v);
    
    /** Probe URL. */
    public final native String getURL();
    /** Probe URL. */
    public final native void setURL(String v);
    
    public final native String getProxy();
    public final native void setProxy(String v);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof PingRequest)) {
            return false;
        }
        PingRequest that = (PingRequest)o;
        String thisConfigPath = this.getConfigPath();
        String thatConfigPath = that.getConfigPath();
        if (thisConfigPath == null) {
            if (thatConfigPath != null) {
                return false;
            }
        } else if (!thisConfigPath.equals(thatConfigPath)) {
            return false;
        }
        // Timeout is a primitive long, so it is compared with != rather than with the null-safe
        // string checks used for the other three fields.
        if (this.getTimeout() != that.getTimeout()) {
            return false;
        }
        String thisURL = this.getURL();
        String thatURL = that.getURL();
        if (thisURL == null) {
            if (thatURL != null) {
                return false;
            }
        } else if (!thisURL.equals(thatURL)) {
            return false;
        }
        String thisProxy = this.getProxy();
        String thatProxy = that.getProxy();
        if (thisProxy == null) {
            if (thatProxy != null) {
                return false;
            }
        } else if (!thisProxy.equals(thatProxy)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Timeout is boxed to Long inside the array, and the four values hash in the same order
        // equals checks them, so equal requests hash alike.
        return Arrays.hashCode(new Object[] {getConfigPath(), getTimeout(), getURL(), getProxy()});
    }
    
    /**
     * With ConfigPath c, Timeout 5, URL u and Proxy null, the output is
     * PingRequest{ConfigPath:c,Timeout:5,URL:u,Proxy:null,}, since StringBuilder prints a null
     * string as null.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("PingRequest").append("{");
        b.append("ConfigPath:").append(getConfigPath()).append(",");
        b.append("Timeout:").append(getTimeout()).append(",");
        b.append("URL:").append(getURL()).append(",");
        b.append("Proxy:").append(getProxy()).append(",");
        return b.append("}").toString();
    }
}

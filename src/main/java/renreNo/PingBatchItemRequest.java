/*
 * Java proxy for a Go-side batch ping target holding two strings, a config path and an outbound
 * tag. The Go object holds the values; this class keeps only its reference number, registered with
 * Seq in both constructors, and reaches the fields through native getters and setters.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

/** PingBatchItemRequest is one target of a batch ping. */
public final class PingBatchItemRequest implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps an existing Go object by its number; the no-argument constructor instead asks __New
     * for a fresh one.
     */
    public PingBatchItemRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public PingBatchItemRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public final native String getConfigPath();
    public final native void setConfigPath(String v);
    
    public final native String getOutboundTag();
    public final native void setOutboundTag(String v);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof PingBatchItemRequest)) {
            return false;
        }
        PingBatchItemRequest that = (PingBatchItemRequest)o;
        // Each field is compared null-safely: two nulls match, a single null does not, and
        // otherwise String.equals decides. The config path is checked before the tag.
        String thisConfigPath = this.getConfigPath();
        String thatConfigPath = that.getConfigPath();
        if (thisConfigPath == null) {
            if (thatConfigPath != null) {
                return false;
            }
        } else if (!thisConfigPath.equals(thatConfigPath)) {
            return false;
        }
        String thisOutboundTag = this.getOutboundTag();
        String thatOutboundTag = that.getOutboundTag();
        if (thisOutboundTag == null) {
            if (thatOutboundTag != null) {
                return false;
            }
        } else if (!thisOutboundTag.equals(thatOutboundTag)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Hashes the same two fields that equals compares, in the same order, so equal proxies
        // share a hash.
        return Arrays.hashCode(new Object[] {getConfigPath(), getOutboundTag()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("PingBatchItemRequest").append("{");
        b.append("ConfigPath:").append(getConfigPath()).append(",");
        b.append("OutboundTag:").append(getOutboundTag()).append(",");
        return b.append("}").toString();
    }
}

/*
 * Java proxy for a Go-side ping result holding a single long delay. The Go object, named by a
 * refnum that each constructor registers with Seq, stores the value, and native accessors read and
 * write it.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

/** PingResponse carries the measured ping delay. */
public final class PingResponse implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public PingResponse(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public PingResponse() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public final native long getDelay();
    public final native void setDelay(long v);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof PingResponse)) {
            return false;
        }
        PingResponse that = (PingResponse)o;
        if (this.getDelay() != that.getDelay()) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Boxes the delay to Long, so Arrays.hashCode hashes it as Long.hashCode would.
        return Arrays.hashCode(new Object[] {getDelay()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("PingResponse").append("{");
        // A delay of 120 prints as PingResponse{Delay:120,}.
        b.append("Delay:").append(getDelay()).append(",");
        return b.append("}").toString();
    }
}

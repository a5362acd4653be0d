/*
 * Java proxy for a Go-side request carrying one directory path string. The Go object keeps the
 * value under a refnum that each constructor registers with Seq, and the native getDatDir and
 * setDatDir reach it, so equality and hashing reflect the Go side's current value.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

/**
 * SetDatDirRequest sets the directory that holds Xray data files.
 */
public final class SetDatDirRequest implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Adopts a refnum for an object the Go side already made; the no-argument constructor
     * allocates one through __New.
     */
    public SetDatDirRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public SetDatDirRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public final native String getDatDir();
    public final native void setDatDir(String v);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof SetDatDirRequest)) {
            return false;
        }
        SetDatDirRequest that = (SetDatDirRequest)o;
        String thisDatDir = this.getDatDir();
        String thatDatDir = that.getDatDir();
        // Two null paths are equal and a single null is not; otherwise String.equals compares
        // them.
        if (thisDatDir == null) {
            if (thatDatDir != null) {
                return false;
            }
        } else if (!thisDatDir.equals(thatDatDir)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getDatDir()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("SetDatDirRequest").append("{");
        b.append("DatDir:").append(getDatDir()).append(",");
        return b.append("}").toString();
    }
}

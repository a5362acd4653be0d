/*
 * Java proxy for a Go-side request object that holds one Text string; the object lives on the Go
 * side and this class keeps only its reference number. Either constructor registers that number
 * with Seq, and the field is read and written through native accessors, so equals, hashCode and
 * toString all see the current Go-side value.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

/**
 * ConvertShareLinksToXrayJsonRequest converts share links to Xray JSON.
 */
public final class ConvertShareLinksToXrayJsonRequest implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public ConvertShareLinksToXrayJsonRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public ConvertShareLinksToXrayJsonRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    /** Text containing the share links. */
    public final native String getText();
    /** Text containing the share links. */
    public final native void setText(String v);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ConvertShareLinksToXrayJsonRequest)) {
            return false;
        }
        ConvertShareLinksToXrayJsonRequest that = (ConvertShareLinksToXrayJsonRequest)o;
        String thisText = this.getText();
        String thatText = that.getText();
        if (thisText == null) {
            if (thatText != null) {
                return false;
            }
        } else if (!thisText.equals(thatText)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getText()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ConvertShareLinksToXrayJsonRequest").append("{");
        // With Text set to a, this yields ConvertShareLinksToXrayJsonRequest{Text:a,}, keeping the
        // trailing comma.
        b.append("Text:").append(getText()).append(",");
        return b.append("}").toString();
    }
}

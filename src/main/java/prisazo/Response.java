/*
 * Holds what Request.send fills in: the status code and the whole body as bytes. statusCode and
 * bodyReadAlls read those fields. equals treats any two Responses as equal, hashCode is always 1
 * (Arrays.hashCode of an empty array), and toString prints Response{}.
 */
package prisazo;

import go.Seq;

import java.util.Arrays;

public final class Response   implements Seq.Proxy {
    static { Prisazo.touch(); }
    
    private final int refnum;
    
    public int incRefnum() { Seq.incGoRef(refnum, this); return refnum; }
    
    Response(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public Response() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static int __New() { return Prisazo.refs.incrementAndGet(); }
    
    /**
     * Package-private so that Request can fill these on its worker thread; status is 0 on a
     * Response that was never filled.
     */
    long status; // set by Request
    byte[] body;
    
    public native String getHeader(String key);
    
    public native void bodyClose() throws Exception;
    
    public long statusCode() { return status; }
    
    public native long contentLen();
    
    public native byte[] bodyReadAll() throws Exception;
    
    public native GoMap bodyReadAllo() throws Exception;
    
    /**
     * Decodes as UTF-8; body is null on a Response built without send, and new String then throws
     * NullPointerException.
     */
    public String bodyReadAlls() throws Exception { return new String(body, java.nio.charset.StandardCharsets.UTF_8); }
    
    public native long bodyRead(byte[] b) throws Exception;
    
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Response)) {
            return false;
        }
        
        
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Response").append("{");
        return b.append("}").toString();
    }
    
}

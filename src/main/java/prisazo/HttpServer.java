package prisazo;

import go.Seq;

import java.util.Arrays;

public final class HttpServer   implements Seq.Proxy {
    static { Prisazo.touch(); }
    
    private final int refnum;
    
    public int incRefnum() { Seq.incGoRef(refnum, (Object)this); return refnum; }
    
    HttpServer(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, (Object)this); }
    
    /**
     * Allocates a new native server and tracks its refnum. The package-private constructor wraps
     * an existing one instead.
     */
    public HttpServer() { this.refnum = __New(); Seq.trackGoRef(refnum, (Object)this); }
    
    private static native int __New();
    
    public native long port();
    
    public native void start() throws Exception;
    
    public native void stop() throws Exception;
    
    public native String getProxyUrl(String url);
    
    
    public final native void setCustFuns(IHttpServer custfuns);
    
    public final native IHttpServer getCustFuns();
    
    public final native void setMaxCacheSize(long size);
    
    public final native long getMaxCacheSize();
    
    /**
     * Compares by value, not identity: equal custom functions and equal max cache size make two
     * servers equal. Each comparison makes several native calls.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof HttpServer)) {
            return false;
        }
        HttpServer that = (HttpServer)o;
        
        java.lang.Object thiscustFuns = this.getCustFuns();
        java.lang.Object thatcustFuns = that.getCustFuns();
        if (thiscustFuns == null) {
            if (thatcustFuns != null) {
                return false;
            }
        } else if (!thiscustFuns.equals(thatcustFuns)) {
            return false;
        }
        
        if(this.getMaxCacheSize() != that.getMaxCacheSize()) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Hashes exactly the fields equals compares, so equal servers share a hash.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getCustFuns(), getMaxCacheSize()});
    }
    
    /**
     * With every getter returning null or 0 this prints HttpServer{CustFuns:null,MaxCacheSize:0,},
     * trailing comma included.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("HttpServer").append("{");
        b.append("CustFuns:").append(getCustFuns()).append(",");
        b.append("MaxCacheSize:").append(getMaxCacheSize()).append(",");
        return b.append("}").toString();
    }
    
}

/*
 * Describes an upload of a local path to a URL with a listener, through getter and setter pairs
 * and start, stop and isRun controls. The public constructor takes its refnum from __NewUploader,
 * given the url, path and listener, rather than from Prisazo's shared counter as the package's
 * other classes do; the package-private constructor adopts a refnum it is given. equals and
 * hashCode both cover url, path, header, isapp and isusr through the getters, so uploaders that
 * are equal hash alike.
 */
package prisazo;

import go.Seq;

import java.util.Arrays;

public final class Uploader   implements Seq.Proxy {
    static { Prisazo.touch(); }
    
    private final int refnum;
    
    public int incRefnum() { Seq.incGoRef(refnum, this); return refnum; }
    
    Uploader(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    /**
     * Seq.trackGoRef registers the refnum only after __NewUploader has returned it.
     */
    public Uploader(java.lang.String url, java.lang.String path, UploadListen cb) { this.refnum = __NewUploader(url, path, cb); Seq.trackGoRef(refnum, this); }
    
    private static native int __NewUploader(java.lang.String url, java.lang.String path, UploadListen cb);
    
    public native void start(GoMap header) throws Exception;
    
    public native void stop();
    
    public native boolean isRun();
    
    
    public final native void setUrl(String url);
    
    public final native String getUrl();
    
    public final native void setPath(String path);
    
    public final native String getPath();
    
    public final native void setHeader(GoMap header);
    
    public final native GoMap getHeader();
    
    public final native void setIsapp(boolean isapp);
    
    public final native boolean getIsapp();
    
    public final native void setIsusr(boolean isusr);
    
    public final native boolean getIsusr();
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Uploader)) {
            return false;
        }
        Uploader that = (Uploader)o;
        
        java.lang.String thisUrl = this.getUrl();
        java.lang.String thatUrl = that.getUrl();
        // A null url matches only another null; otherwise String.equals decides, and path below
        // follows the same rule.
        if (thisUrl == null) {
            if (thatUrl != null) {
                return false;
            }
        } else if (!thisUrl.equals(thatUrl)) {
            return false;
        }
        
        java.lang.String thisPath = this.getPath();
        java.lang.String thatPath = that.getPath();
        if (thisPath == null) {
            if (thatPath != null) {
                return false;
            }
        } else if (!thisPath.equals(thatPath)) {
            return false;
        }
        
        GoMap thisHeader = this.getHeader();
        GoMap thatHeader = that.getHeader();
        // Headers are compared with GoMap.equals, so whether two header maps match depends on that
        // class.
        if (thisHeader == null) {
            if (thatHeader != null) {
                return false;
            }
        } else if (!thisHeader.equals(thatHeader)) {
            return false;
        }
        
        if(this.getIsapp() != that.getIsapp()) {
            return false;
        }
        
        if(this.getIsusr() != that.getIsusr()) {
            return false;
        }
        
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getUrl(), getPath(), getHeader(), getIsapp(), getIsusr()});
    }
    
    @Override public String toString() {
        // Every field is followed by a comma, the last one included, so the output looks like
        // Uploader{Url:u,Path:p,Header:null,Isapp:false,Isusr:false,}.
        StringBuilder b = new StringBuilder();
        b.append("Uploader").append("{");
        b.append("Url:").append(getUrl()).append(",");
        b.append("Path:").append(getPath()).append(",");
        b.append("Header:").append(getHeader()).append(",");
        b.append("Isapp:").append(getIsapp()).append(",");
        b.append("Isusr:").append(getIsusr()).append(",");
        return b.append("}").toString();
    }
    
}

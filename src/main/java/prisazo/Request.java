/*
 * Builds an HTTP request from a method, a URL and two flags held by setters, and sends it
 * asynchronously with HttpURLConnection. doAsyn form-encodes a GoMap and doJsonsAsyn passes JSON
 * bytes through; both call send, which runs the whole exchange on a new thread and reports to the
 * HttpCallback. At send time the isapp and isusr flags add app-identity and token headers, which
 * read Prisazo's application object and install id. equals, hashCode and toString read the state
 * through the getters.
 */
package prisazo;

import go.Seq;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

public final class Request   implements Seq.Proxy {
    static { Prisazo.touch(); }
    
    private final int refnum;
    
    public int incRefnum() { Seq.incGoRef(refnum, this); return refnum; }
    
    Request(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public Request() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static int __New() { return Prisazo.refs.incrementAndGet(); }
    
    /**
     * Written only by the setters; send reads these fields on its worker thread, not when send is
     * called.
     */
    private String method, url;
    private boolean isapp, isusr;
    
    /** POSTs body on a new thread: any HTTP answer goes to cb.ok, a failure to get one to cb.err. */
    private void send(String type, byte[] body, HttpCallback cb) {
        // Returns at once; the callback then runs on the worker thread, not on the caller's
        // thread.
        Prisazo.newThread(() -> {
            Response res = new Response();
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                // The method is passed as it stands; newHttpApi sets it to POST.
                c.setRequestMethod(method);
                c.setRequestProperty("Content-Type", type);
                if (isapp) {
                    // getGoApp must be non-null here; if it is null, the NullPointerException is
                    // caught and goes to cb.err. getGoAppXid may create and store the install id
                    // on first use.
                    c.setRequestProperty("X-App-Version", String.valueOf(Prisazo.getGoApp().appVersion()));
                    c.setRequestProperty("X-App-Xid", Prisazo.getGoAppXid());
                }
                if (isusr) c.setRequestProperty("X-Token", DbMainUser.lastToken());
                // Must be set before getOutputStream; every send writes a body, even an empty one.
                c.setDoOutput(true);
                try (OutputStream o = c.getOutputStream()) { o.write(body); }
                res.status = c.getResponseCode();
                // For codes of 400 and above getInputStream throws, so the error stream is read
                // instead; when that is null the body becomes an empty array, so ok never gets a
                // null body. A 404 with no body gives status 404 and body length 0.
                try (InputStream in = res.status >= 400 ? c.getErrorStream() : c.getInputStream()) { res.body = in == null ? new byte[0] : in.readAllBytes(); }
            } catch (Exception e) { cb.err(e); return; }
            // Called outside the try, so an exception thrown by ok is not passed to err; each send
            // calls exactly one of the two.
            cb.ok(res);
        });
    }
    
    public void doAsyn(GoMap params, HttpCallback cb) {
        StringBuilder b = new StringBuilder();
        // Pairs follow the map's iteration order; a null params sends an empty body.
        if (params != null) for (Map.Entry<String, String> e : params.m.entrySet()) {
            // Key and value are encoded separately, and & is added only after the first pair, so
            // {a: "1 2", b: "x&y"} becomes a=1+2&b=x%26y; a null key or value makes URLEncoder
            // throw before the thread starts.
            b.append(b.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        send("application/x-www-form-urlencoded", b.toString().getBytes(StandardCharsets.UTF_8), cb);
    }
    
    public native Response do_(GoMap params) throws Exception;
    
    public native void doJsonAsyn(String params, HttpCallback cb);
    
    public native void doJsonoAsyn(GoMap obj, HttpCallback cb);
    
    /**
     * The bytes go out unchanged, labeled application/json.
     */
    public void doJsonsAsyn(byte[] objs, HttpCallback cb) { send("application/json", objs, cb); }
    
    public native Response doJson(String params) throws Exception;
    
    public native Response doJsono(GoMap obj) throws Exception;
    
    public native Response doJsons(byte[] objs) throws Exception;
    
    
    public final void setMethod(String m) { method = m; }
    
    public final native String getMethod();
    
    public final void setUrl(String url) { this.url = url; }
    
    public final native String getUrl();
    
    public final native void setHeader(GoMap header);
    
    public final native GoMap getHeader();
    
    public final native void setTimeout(long timeout);
    
    public final native long getTimeout();
    
    public final void setIsapp(boolean isapp) { this.isapp = isapp; }
    
    public final native boolean getIsapp();
    
    public final void setIsusr(boolean isusr) { this.isusr = isusr; }
    
    public final native boolean getIsusr();
    
    /**
     * Compares method, url, header, timeout, isapp and isusr through the getters; hashCode covers
     * the same six values.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Request)) {
            return false;
        }
        Request that = (Request)o;
        
        java.lang.String thisMethod = this.getMethod();
        java.lang.String thatMethod = that.getMethod();
        if (thisMethod == null) {
            if (thatMethod != null) {
                return false;
            }
        } else if (!thisMethod.equals(thatMethod)) {
            return false;
        }
        
        java.lang.String thisUrl = this.getUrl();
        java.lang.String thatUrl = that.getUrl();
        if (thisUrl == null) {
            if (thatUrl != null) {
                return false;
            }
        } else if (!thisUrl.equals(thatUrl)) {
            return false;
        }
        
        GoMap thisHeader = this.getHeader();
        GoMap thatHeader = that.getHeader();
        if (thisHeader == null) {
            if (thatHeader != null) {
                return false;
            }
        } else if (!thisHeader.equals(thatHeader)) {
            return false;
        }
        
        if(this.getTimeout() != that.getTimeout()) {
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
        return Arrays.hashCode(new Object[] {getMethod(), getUrl(), getHeader(), getTimeout(), getIsapp(), getIsusr()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Request").append("{");
        b.append("Method:").append(getMethod()).append(",");
        b.append("Url:").append(getUrl()).append(",");
        b.append("Header:").append(getHeader()).append(",");
        b.append("Timeout:").append(getTimeout()).append(",");
        b.append("Isapp:").append(getIsapp()).append(",");
        b.append("Isusr:").append(getIsusr()).append(",");
        return b.append("}").toString();
    }
    
}

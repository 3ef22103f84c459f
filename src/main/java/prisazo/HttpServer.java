/*
 * Serves local files over HTTP/1.1 on a loopback port, and describes itself by two values: its
 * custFuns hook and a maximum cache size. start binds a socket on a port the operating system
 * picks and starts an accept thread, which hands each connection to serve on a thread of its own.
 * stop closes that socket; accept then throws, which ends the loop. serve reads one request line,
 * skips the headers, and then either streams the named file or answers 404, closing the connection
 * in both cases.
 */
package prisazo;

import go.Seq;

import java.io.*;
import java.net.*;
import java.util.Arrays;

public final class HttpServer   implements Seq.Proxy {
    static { Prisazo.touch(); }
    
    private final int refnum;
    /**
     * Set by start and null before it, so port() reports 0 and stop() does nothing until start has
     * run.
     */
    private ServerSocket ss;
    
    public int incRefnum() { Seq.incGoRef(refnum, this); return refnum; }
    
    HttpServer(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public HttpServer() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static int __New() { return Prisazo.refs.incrementAndGet(); }
    
    public long port() { return ss == null ? 0 : ss.getLocalPort(); }
    
    /** Listens on a free loopback port; each connection gets its own thread. */
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, and 50 caps queued connections; the local
        // copy s ties the accept thread to this socket even if ss is later reassigned.
        ServerSocket s = ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Prisazo.newThread(() -> {
            // The loop has no exit condition of its own: it ends only when accept throws, as it
            // does once stop has closed the socket.
            try { while (true) { Socket c = s.accept(); Prisazo.newThread(() -> serve(c)); } } catch (IOException e) {}
        });
    }
    
    public void stop() throws Exception { if (ss != null) ss.close(); }
    
    /** Answers one GET: /proxy/vfile?path=<url-encoded local path> gives that file, anything else 404. */
    private static void serve(Socket c) {
        try (Socket k = c; OutputStream o = new BufferedOutputStream(k.getOutputStream())) {
            BufferedReader in = new BufferedReader(new InputStreamReader(k.getInputStream(), "UTF-8"));
            // On a closed stream readLine gives null, and String.valueOf turns that into "null",
            // which splits to one element, so u is empty and the reply is 404; for "GET /a
            // HTTP/1.1", line[1] is "/a".
            String[] line = String.valueOf(in.readLine()).split(" ");
            // Header lines are read and dropped up to the blank line or end of stream; none of
            // them affects the reply.
            for (String h; (h = in.readLine()) != null && !h.isEmpty(); ) {}
            String u = line.length > 1 ? line[1] : "", path = null;
            // 13 is the length of "/proxy/vfile?"; for "/proxy/vfile?x=1&path=%2Fdata%2Fv.mp4" the
            // x=1 pair is skipped and path becomes "/data/v.mp4", and a later path= pair overrides
            // an earlier one.
            if (u.startsWith("/proxy/vfile?")) for (String q : u.substring(13).split("&")) if (q.startsWith("path=")) path = URLDecoder.decode(q.substring(5), "UTF-8");
            File f = path == null ? null : new File(path);
            // A missing parameter, a missing file and a directory all get the same empty 404.
            if (f == null || !f.isFile()) { o.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8")); return; }
            // Content-Length is the file size read at this moment; only a name ending in .mp4 gets
            // video/mp4, and every other name gets application/octet-stream.
            o.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (f.getName().endsWith(".mp4") ? "video/mp4" : "application/octet-stream") + "\r\nContent-Length: " + f.length() + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            // Copies in 64 KiB chunks; read returns -1 at end of file, which ends the loop.
            try (InputStream fi = new FileInputStream(f)) { byte[] b = new byte[65536]; for (int r; (r = fi.read(b)) > 0; ) o.write(b, 0, r); }
        } catch (IOException e) {}
    }
    
    public native String getProxyUrl(String url);
    
    
    public final native void setCustFuns(IHttpServer custfuns);
    
    public final native IHttpServer getCustFuns();
    
    public final native void setMaxCacheSize(long size);
    
    public final native long getMaxCacheSize();
    
    /**
     * Compares both servers' custFuns and maxCacheSize through the getters; hashCode uses the same
     * two values, so servers that are equal hash alike.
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
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getCustFuns(), getMaxCacheSize()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("HttpServer").append("{");
        b.append("CustFuns:").append(getCustFuns()).append(",");
        b.append("MaxCacheSize:").append(getMaxCacheSize()).append(",");
        return b.append("}").toString();
    }
    
}

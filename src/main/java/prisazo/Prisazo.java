package prisazo;

import go.Seq;

/**
 * Entry point for the package's native functions. Loading this class runs the native setup once,
 * and every other class here forces that load before its own native calls.
 */
public abstract class Prisazo {
    
    static {
        // Seq is initialised before _init so the bridge it sets up exists by the first native
        // call. Swapping these two lines would make _init run before it.
        Seq.touch();
        _init();
    }
    
    private Prisazo() {} // uninstantiable
    
    private static native void _init();
    
    /**
     * Does nothing on purpose. Calling it only forces this class, and so the static block above,
     * to load; the other classes call it from their own static blocks.
     */
    public static void touch() {}
    
    public static final String TYPE_PARAM_DEFAULT = "default";
    
    public static native GoApplication getGoApp();
    
    public static native String getGoAppXid();
    
    public static native void initGoApp(GoApplication app);
    
    public static native void newThread(GoRunner run);
    
    public static native void setGoApp(GoApplication app);
    
    public static native HttpServer getHttpServer();
    
    public static native String newXid();
    
    public static native Request newHttpReq(String method);
    
    public static native boolean dataSetParam(String name, byte[] data, String type, String desc) throws Exception;
    
    public static native DataParam dataGetParam(String name);
    
    public static native AppVersionCheck getAppVChecker();
    
    public static native void setAppVChecker(AppVersionCheck checker);
    
    public static native boolean checkAppInfo();
    
    public static native String getAppSigns();
    
    public static native String getAppMD5Signs();
    
    public static native GoMap newMap();
    
    public static native GoMap newMaps(String s);
    
    public static native GoMap newMapbs(byte[] b);
    
    public static native GoMap newMapo(GoMap map);
    
    public static native Uploader newUploader(String url, String header, UploadListen cb);
    
    public static native DownVideoManager getDownVideoMgr();
    
    public static native void setDownVideoMgr(DownVideoManager downVMgr);
    
    public static native String getQrcode(String s, String name);
    
    public static native Request newHttpApi(String method);
    
    public static native StringArray newStringArray();
    
    /**
     * Java face of a callback object held on the native side; refnum identifies that object.
     */
    private static final class proxyUploadListen implements Seq.Proxy, UploadListen {
        private final int refnum;
        /**
         * Raises the native reference count before the refnum is handed across, so the native
         * object stays alive while the other side holds it.
         */
        public int incRefnum() { Seq.incGoRef(refnum, (Object)this); return refnum; }
        
        /**
         * Registers this wrapper against refnum, so the native object is tracked for as long as
         * the wrapper exists.
         */
        proxyUploadListen(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, (Object)this); }
        
        public native void err(Exception param_Exception);
        
        public native void progress(long v, long v1, String v2);
        
        public native void ok(Response resp);
        
    }
    
    /**
     * Same refnum handling as proxyUploadListen. Each callback method is a native call on the
     * object that refnum identifies.
     */
    private static final class proxyIHttpServer implements Seq.Proxy, IHttpServer {
        private final int refnum;
        public int incRefnum() { Seq.incGoRef(refnum, (Object)this); return refnum; }
        
        proxyIHttpServer(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, (Object)this); }
        
        public native String proxyNameGenerator(String param_String);
        
    }
    
    private static final class proxyIDownVideoMgr implements Seq.Proxy, IDownVideoMgr {
        private final int refnum;
        public int incRefnum() { Seq.incGoRef(refnum, (Object)this); return refnum; }
        
        proxyIDownVideoMgr(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, (Object)this); }
        
        public native void onErr(String param_String);
        
        public native void onOk();
        
    }
    
    private static final class proxyHttpCallback implements Seq.Proxy, HttpCallback {
        private final int refnum;
        public int incRefnum() { Seq.incGoRef(refnum, (Object)this); return refnum; }
        
        proxyHttpCallback(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, (Object)this); }
        
        public native void err(Exception param_Exception);
        
        public native void ok(Response resp);
        
    }
    
    private static final class proxyGoRunner implements Seq.Proxy, GoRunner {
        private final int refnum;
        public int incRefnum() { Seq.incGoRef(refnum, (Object)this); return refnum; }
        
        proxyGoRunner(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, (Object)this); }
        
        public native void run();
        
    }
    
    /**
     * Same refnum pattern. Every method, including exFFmpeg with its FFmpegCallback, crosses into
     * native code on each call.
     */
    private static final class proxyGoApplication implements Seq.Proxy, GoApplication {
        private final int refnum;
        public int incRefnum() { Seq.incGoRef(refnum, (Object)this); return refnum; }
        
        proxyGoApplication(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, (Object)this); }
        
        public native String appPath();
        
        public native long appVersion();
        
        public native void willExit();
        
        public native String sdAppPath();
        
        public native String sdCardPath();
        
        public native boolean isWifi();
        
        public native String host();
        
        public native void needUpapk(String param_String);
        
        public native void exFFmpeg(StringArray a, FFmpegCallback cb);
        
    }
    
    private static final class proxyFFmpegCallback implements Seq.Proxy, FFmpegCallback {
        private final int refnum;
        public int incRefnum() { Seq.incGoRef(refnum, (Object)this); return refnum; }
        
        proxyFFmpegCallback(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, (Object)this); }
        
        public native void onProgress(long v, long v1);
        
        public native void onError(String param_String);
        
        public native void onFinish();
        
        public native void onCancel();
        
    }
    
}

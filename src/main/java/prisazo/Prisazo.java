/*
 * Static hub of the package. It keeps the process-wide application object, version checker,
 * download manager and loopback HTTP server, and it owns one SQLite database. db opens that
 * database lazily and creates the users and params tables; the param helpers and the install id
 * are built on it. Other helpers start threads, make ids, read the app's signing certificate,
 * write QR code PNGs and prepare API requests. Each nested proxy class pairs an interface with a
 * refnum, which it registers with Seq when constructed and counts up in incRefnum.
 */
package prisazo;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.raltelin.app.helper.DownDbHelper;
import com.raltelin.app.ntv.Gojni;
import go.Seq;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Prisazo {
    
    static {
        // Runs once, when the class loads; Seq is touched before _init so that it is loaded first.
        Seq.touch();
        _init();
    }
    
    private Prisazo() {} // uninstantiable
    
    private static void _init() {} // no native library: the members below work in Java
    
    /**
     * Has no body: a call from another class's static block only forces this class, and its static
     * block, to load first.
     */
    public static void touch() {}
    
    public static final String TYPE_PARAM_DEFAULT = "default";
    
    /** Refnums handed out by the __New() of the classes here. */
    static final AtomicInteger refs = new AtomicInteger();
    /**
     * Set by initGoApp or setGoApp, which do the same thing; it stays null until then, and
     * getQrcode and Request's app headers read it.
     */
    private static GoApplication goApp;
    private static AppVersionCheck appVChecker;
    private static DownVideoManager downVMgr;
    /**
     * Read and written only inside the synchronized getHttpServer, so at most one server is kept.
     */
    private static HttpServer httpServer;
    private static SQLiteDatabase db;
    
    /** The core's database (down_video by DownDbHelper, users and params here), opened once. */
    static synchronized SQLiteDatabase db() {
        // Also reopens the database if the handle has been closed; because the method is
        // synchronized, concurrent first calls open it only once.
        if (db == null || !db.isOpen()) {
            SQLiteDatabase d = new DownDbHelper(Gojni.context, "prisazo.db", null, 1).getWritableDatabase();
            d.execSQL("create table if not exists users (id integer primary key autoincrement, uid varchar(64), name varchar(200), token text)");
            // name is unique, which is what lets dataSetParam's insert or replace overwrite a
            // parameter by its name.
            d.execSQL("create table if not exists params (id integer primary key autoincrement, types varchar(20), name varchar(100) unique, title varchar(200), value blob)");
            db = d;
        }
        return db;
    }
    
    public static GoApplication getGoApp() { return goApp; }
    
    /** This install's id: made once, then kept in the params table. */
    public static synchronized String getGoAppXid() {
        DataParam p = dataGetParam("goappxid");
        if (p != null) return new String(p.getValue(), StandardCharsets.UTF_8);
        String x = newXid();
        // A failed store is rethrown unchecked, so a new id is never returned unless it was saved.
        try { dataSetParam("goappxid", x.getBytes(StandardCharsets.UTF_8), TYPE_PARAM_DEFAULT, "app xid"); } catch (Exception e) { throw new IllegalStateException(e); }
        return x;
    }
    
    public static void initGoApp(GoApplication app) { goApp = app; }
    
    /**
     * Starts a new thread on every call, with no pool; run::run adapts the GoRunner to a Runnable.
     */
    public static void newThread(GoRunner run) { new Thread(run::run).start(); }
    
    public static void setGoApp(GoApplication app) { goApp = app; }
    
    /** One loopback server, started on first use. */
    public static synchronized HttpServer getHttpServer() {
        if (httpServer == null) {
            HttpServer s = new HttpServer();
            // If start fails, the field stays null, so the next call tries again with a fresh
            // server.
            try { s.start(); } catch (Exception e) { throw new IllegalStateException(e); }
            httpServer = s;
        }
        return httpServer;
    }
    
    /**
     * Removing the 4 dashes from the 36-character UUID leaves 32 hex digits, and the first 16 of
     * them are kept.
     */
    public static String newXid() { return UUID.randomUUID().toString().replace("-", "").substring(0, 16); }
    
    public static native Request newHttpReq(String method);
    
    public static boolean dataSetParam(String name, byte[] data, String type, String desc) throws Exception {
        // insert or replace on a name that already exists deletes the old row and inserts a new
        // one, so that row's id changes; the method always returns true, and failures surface as
        // exceptions from execSQL.
        db().execSQL("insert or replace into params (types, name, title, value) values (?, ?, ?, ?)", new Object[]{type, name, desc, data});
        return true;
    }
    
    public static DataParam dataGetParam(String name) {
        try (Cursor c = db().rawQuery("select value from params where name = ?", new String[]{name})) {
            // Returns null when no row matches; only the value column is copied into the
            // DataParam.
            if (!c.moveToFirst()) return null;
            DataParam p = new DataParam();
            p.setValue(c.getBlob(0));
            return p;
        }
    }
    
    public static AppVersionCheck getAppVChecker() { return appVChecker; }
    
    public static void setAppVChecker(AppVersionCheck checker) { appVChecker = checker; }
    
    /** The release certificate's digest is not in this repo, so no build made here passes. */
    public static boolean checkAppInfo() { return false; }
    
    private static Signature appSign() {
        try {
            // Only the first signature is used; an unknown package or an empty list gives null.
            Signature[] s = Gojni.context.getPackageManager().getPackageInfo(Gojni.context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            return s != null && s.length > 0 ? s[0] : null;
        } catch (PackageManager.NameNotFoundException e) { return null; }
    }
    
    /**
     * Returns an empty string when no signature is found.
     */
    public static String getAppSigns() { Signature s = appSign(); return s == null ? "" : s.toCharsString(); }
    
    public static String getAppMD5Signs() {
        Signature s = appSign();
        if (s == null) return "";
        // BigInteger with signum 1 reads the 16-byte digest as positive, and %032x pads with
        // leading zeros, so a digest that starts with byte 0x0a still gives 32 digits beginning
        // "0a".
        try { return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.toByteArray()))); } catch (Exception e) { throw new IllegalStateException(e); }
    }
    
    public static native GoMap newMap();
    
    public static native GoMap newMaps(String s);
    
    public static native GoMap newMapbs(byte[] b);
    
    public static native GoMap newMapo(GoMap map);
    
    public static native Uploader newUploader(String url, String header, UploadListen cb);
    
    public static DownVideoManager getDownVideoMgr() { return downVMgr; }
    
    public static void setDownVideoMgr(DownVideoManager downVMgr) { Prisazo.downVMgr = downVMgr; }
    
    /** Writes a PNG QR code of name to <appPath>/qrcode/<s>.png and returns its path. */
    public static String getQrcode(String s, String name) {
        // Any failure, including a null goApp, is logged under tag prisazo and gives an empty
        // string instead of a path.
        try {
            // Encodes at 400 by 400 pixels with a UTF-8 hint, so text outside ASCII can be
            // encoded.
            BitMatrix m = new QRCodeWriter().encode(name, BarcodeFormat.QR_CODE, 400, 400, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            int w = m.getWidth(), h = m.getHeight();
            int[] px = new int[w * h];
            // Row-major order: pixel (x, y) goes to y*w+x, so (3, 2) with w 400 lands at index
            // 803; set modules become opaque black and all others opaque white.
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) px[y * w + x] = m.get(x, y) ? 0xff000000 : 0xffffffff;
            // Calling again with the same s overwrites the earlier PNG.
            File f = new File(goApp.appPath(), "qrcode/" + s + ".png");
            // Creates the qrcode folder if it is missing; the result is not checked, so a failure
            // shows up when the stream fails to open.
            f.getParentFile().mkdirs();
            try (FileOutputStream o = new FileOutputStream(f)) { Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o); }
            return f.getPath();
        } catch (Exception e) { android.util.Log.e("prisazo", "getQrcode", e); return ""; }
    }
    
    /** A POST to the full URL given, carrying the app's version and id and the last user's token. */
    public static Request newHttpApi(String method) {
        // Setting isapp and isusr makes Request.send add the X-App-Version, X-App-Xid and X-Token
        // headers.
        Request r = new Request();
        r.setUrl(method);
        r.setMethod("POST");
        r.setIsapp(true);
        r.setIsusr(true);
        return r;
    }
    
    public static native StringArray newStringArray();
    
    /**
     * This proxy and the ones after it only store a refnum: the constructor registers it with
     * Seq.trackGoRef, and incRefnum passes this to Seq.incGoRef.
     */
    private static final class proxyUploadListen implements Seq.Proxy, UploadListen {
        private final int refnum;
        public int incRefnum() { Seq.incGoRef(refnum, this); return refnum; }
        
        proxyUploadListen(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
        public native void err(Exception param_Exception);
        
        public native void progress(long v, long v1, String v2);
        
        public native void ok(Response resp);
        
    }
    
    private static final class proxyIHttpServer implements Seq.Proxy, IHttpServer {
        private final int refnum;
        public int incRefnum() { Seq.incGoRef(refnum, this); return refnum; }
        
        proxyIHttpServer(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
        public native String proxyNameGenerator(String param_String);
        
    }
    
    private static final class proxyIDownVideoMgr implements Seq.Proxy, IDownVideoMgr {
        private final int refnum;
        public int incRefnum() { Seq.incGoRef(refnum, this); return refnum; }
        
        proxyIDownVideoMgr(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
        public native void onErr(String param_String);
        
        public native void onOk();
        
    }
    
    private static final class proxyHttpCallback implements Seq.Proxy, HttpCallback {
        private final int refnum;
        public int incRefnum() { Seq.incGoRef(refnum, this); return refnum; }
        
        proxyHttpCallback(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
        public native void err(Exception param_Exception);
        
        public native void ok(Response resp);
        
    }
    
    private static final class proxyGoRunner implements Seq.Proxy, GoRunner {
        private final int refnum;
        public int incRefnum() { Seq.incGoRef(refnum, this); return refnum; }
        
        proxyGoRunner(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
        public native void run();
        
    }
    
    private static final class proxyGoApplication implements Seq.Proxy, GoApplication {
        private final int refnum;
        public int incRefnum() { Seq.incGoRef(refnum, this); return refnum; }
        
        proxyGoApplication(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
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
        public int incRefnum() { Seq.incGoRef(refnum, this); return refnum; }
        
        proxyFFmpegCallback(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
        public native void onProgress(long v, long v1);
        
        public native void onError(String param_String);
        
        public native void onFinish();
        
        public native void onCancel();
        
    }
    
}

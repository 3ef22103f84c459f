package prisazo;

import android.os.Handler;
import android.os.Looper;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import go.Seq;
import java.io.File;

public final class AppVersionCheck implements Seq.Proxy {
    @Override
    public final int incRefnum() {
        // Counts one more reference before the number is handed across, so the value stays alive
        // while in use.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps a reference number received from native code. Package-private, so only prisazo code
     * builds these.
     */
    AppVersionCheck(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public AppVersionCheck() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Returns the reference number of a newly created native value, which the constructor then
     * tracks.
     */
    private static int __New() { return Prisazo.refs.incrementAndGet(); }

    private final int refnum;
    private volatile long serVersion;
    private volatile boolean needUp, inWifi;

    static {
        // Calling a static method of Prisazo forces its class initialisation before any native
        // method here runs.
        Prisazo.touch();
    }

    /**
     * This class exposes no fields, so any two instances are equal and all share one hash code.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof AppVersionCheck)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("AppVersionCheck").append("{");
        b.append("}");
        return b.toString();
    }

    /** Deletes the APKs in <appPath>/apk other than the server version's. */
    public void clearTemp() {
        File[] fs = new File(Prisazo.getGoApp().appPath(), "apk").listFiles();
        if (fs != null) for (File f : fs) if (!f.getName().equals(serVersion + ".apk")) f.delete();
    }

    public boolean isInWifi() { return inWifi; }

    public boolean needUp() { return needUp; }

    public long serVersion() { return serVersion; }

    /**
     * Runs on a worker thread: checks the app's signing, fetches a newer APK from /app/pub/param's
     * versionds. The app is told on the main thread, after the screen that started this is up.
     */
    public void check() {
        GoApplication app = Prisazo.getGoApp();
        Handler main = new Handler(Looper.getMainLooper());
        if (!Prisazo.checkAppInfo()) main.post(app::willExit);
        try {
            JSONObject p = JSON.parseObject(DownVideoItem.post(app.host() + "/app/pub/param", JSON.toJSONBytes(new JSONObject().fluentPut("ver", app.appVersion()))));
            serVersion = p.getLongValue("version");
            needUp = serVersion > app.appVersion();
            clearTemp();
            if (needUp) {
                File f = new File(app.appPath(), "apk/" + serVersion + ".apk");
                inWifi = app.isWifi();
                f.getParentFile().mkdirs();
                if (!f.exists()) DownVideoItem.fetch(p.getString("versionds"), f, null, null, 0, 1);
                main.post(() -> app.needUpapk(f.getPath()));
            }
        } catch (Exception e) {
            android.util.Log.e("prisazo", "app version check", e);
        }
    }
}

/*
 * One download task keyed by xid. run looks up the DbDownVideo record and asks the server for its
 * stream list unless one is given. It fetches each part into the task folder, has the host app's
 * ffmpeg join the parts into all.mp4, sets the record's stat to 2 and tells the IDownVideoMgr.
 * Progress, status and the stop flag are volatile because the worker writes them while other
 * threads read them. post and fetch also serve AppVersionCheck.
 */
package prisazo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import go.Seq;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

public final class DownVideoItem implements Seq.Proxy {
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    DownVideoItem(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public DownVideoItem() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static int __New() { return Prisazo.refs.incrementAndGet(); }

    private final int refnum;
    private String xid;
    private IDownVideoMgr face;
    /**
     * The status steps are 0 before run, 1 while asking for the source, 2 while downloading, 3
     * while merging, then -2 done, -1 stopped or -3 failed. DownVideoManager treats any value of 0
     * or more as still running.
     */
    private volatile long status;
    private volatile String statustr = "";
    /**
     * A percentage from 0 to 100 across all parts, written by fetch and set to 100 on success.
     */
    private volatile float progress;
    /**
     * Checked before each buffer write in fetch and again before merging; no method clears it.
     */
    private volatile boolean stopped;

    static {
        Prisazo.touch();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof DownVideoItem)) {
            return false;
        }
        DownVideoItem that = (DownVideoItem) o;
        if (this.getXid() == null) {
            if (that.getXid() != null) {
                return false;
            }
        } else if (!this.getXid().equals(that.getXid())) {
            return false;
        }
        if (this.getFace() == null) {
            if (that.getFace() != null) {
                return false;
            }
        } else if (!this.getFace().equals(that.getFace())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{this.getXid(), this.getFace()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DownVideoItem{");
        b.append("Xid:").append(this.getXid()).append(",");
        b.append("Face:").append(this.getFace()).append(",");
        b.append("}");
        return b.toString();
    }

    public final IDownVideoMgr getFace() { return face; }

    public final String getXid() { return xid; }

    public float progress() { return progress; }

    public final void setFace(IDownVideoMgr v) { face = v; }

    public final void setXid(String v) { xid = v; }

    public long status() { return status; }

    public String statustr() { return statustr; }

    public void stop() { stopped = true; }

    /** Downloads the record's parts (src: /app/v/source answer, null to ask again) and joins them to all.mp4. */
    void run(String ua, String src) {
        try {
            DbDownVideo db = new DbDownVideo();
            DataDownVideo d = db.getx(xid);
            if (d == null) throw new Exception("任务不存在");
            GoApplication app = Prisazo.getGoApp();
            // A null src means no answer was passed in, so the record's fs and vid are sent
            // together with the app signs.
            if (src == null) {
                status = 1;
                src = post(app.host() + "/app/v/source", JSON.toJSONBytes(new JSONObject().fluentPut("fs", d.getFs()).fluentPut("vid", d.getVid()).fluentPut("kf", true).fluentPut("signs", Prisazo.getAppSigns())));
            }
            // A missing info or Streams object throws a NullPointerException, which the catch
            // turns into status -3.
            JSONObject nod = JSON.parseObject(src).getJSONObject("info").getJSONObject("Streams").getJSONObject(d.getKeys());
            if (nod == null) throw new Exception("清晰度不存在");
            JSONArray urls = nod.getJSONArray("Urls");
            File dir = new File(app.sdAppPath() + "/files/downv/" + xid), out = new File(dir, "all.mp4"), list = new File(dir, "list.txt");
            dir.mkdirs();
            status = 2;
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < urls.size(); i++) {
                File f = new File(dir, i + "." + d.getExts());
                // Existing parts are skipped, so a rerun resumes part by part. fetch writes
                // through a .tmp file, so only complete parts carry their final name.
                if (!f.exists()) fetch(urls.getJSONObject(i).getString("Url"), f, ua, this, i, urls.size());
                // Each line holds a bare file name, which ffmpeg's concat demuxer resolves against
                // the list file's folder.
                b.append("file '").append(f.getName()).append("'\n");
            }
            // fetch notices a stop only while it reads, so a stop that comes after the last part
            // is caught here, before the merge.
            if (stopped) throw new InterruptedException();
            status = 3;
            try (OutputStream o = new FileOutputStream(list)) { o.write(b.toString().getBytes("UTF-8")); }
            StringArray a = new StringArray();
            // -safe 0 lets the concat demuxer accept any path, and -c copy joins the streams
            // without re-encoding.
            for (String s : new String[]{"ffmpeg", "-y", "-f", "concat", "-safe", "0", "-i", list.getPath(), "-c", "copy", out.getPath()}) a.put(s);
            // err carries the callback's message back. The latch holds this worker until finish,
            // error or cancel fires, and progress callbacks are ignored.
            final String[] err = {null};
            CountDownLatch l = new CountDownLatch(1);
            app.exFFmpeg(a, new FFmpegCallback() {
                public void onProgress(long cr, long all) {}
                public void onFinish() { l.countDown(); }
                public void onError(String e) { err[0] = e; l.countDown(); }
                public void onCancel() { err[0] = "合并已取消"; l.countDown(); }
            });
            l.await();
            // A missing all.mp4 counts as failure even when no error was reported, and any partial
            // output is deleted.
            if (err[0] != null || !out.exists()) { out.delete(); throw new Exception(err[0] == null ? "合并失败" : err[0]); }
            // Parts and the list are removed only after a good merge, so a failed merge can be
            // retried without downloading again.
            for (int i = 0; i < urls.size(); i++) new File(dir, i + "." + d.getExts()).delete();
            list.delete();
            d.setStat(2);
            db.update(d);
            progress = 100;
            // status becomes -2 before onOk, so the callback already sees the finished state.
            status = -2;
            if (face != null) face.onOk();
        } catch (Exception e) {
            // A stop ends quietly: statustr is cleared, status becomes -1, and onErr is not
            // called.
            statustr = stopped ? "" : "出错:" + e.getMessage();
            status = stopped ? -1 : -3;
            if (face != null && !stopped) face.onErr(statustr);
        }
    }

    /** A POST through Prisazo.newHttpApi with a JSON body; the answer's text when 200, else its text as error. */
    static String post(String url, byte[] body) throws Exception {
        // This turns the async call into a blocking one: r holds either the body text or an
        // Exception, and the latch releases the caller once either callback has fired.
        final Object[] r = {null};
        CountDownLatch l = new CountDownLatch(1);
        Prisazo.newHttpApi(url).doJsonsAsyn(body, new HttpCallback() {
            public void ok(Response res) {
                try { r[0] = res.statusCode() == 200 ? res.bodyReadAlls() : new Exception(res.bodyReadAlls()); } catch (Exception e) { r[0] = e; }
                l.countDown();
            }
            public void err(Exception e) { r[0] = e; l.countDown(); }
        });
        l.await();
        if (r[0] instanceof Exception) throw (Exception) r[0];
        return (String) r[0];
    }

    /** GETs url into to (through a .tmp file); it (may be null) gets part i of n's progress and can stop it. */
    static void fetch(String url, File to, String ua, DownVideoItem it, int i, int n) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (ua != null) c.setRequestProperty("User-Agent", ua);
        // getResponseCode sends the request, and a non-200 code throws before any file is created.
        if (c.getResponseCode() != 200) throw new Exception("下载失败(" + c.getResponseCode() + ")");
        // len is -1 when the server sends no length, and progress is then left unchanged.
        long len = c.getContentLengthLong(), got = 0;
        File tmp = new File(to.getPath() + ".tmp");
        try (InputStream in = c.getInputStream(); OutputStream o = new FileOutputStream(tmp)) {
            byte[] b = new byte[65536];
            // got counts the bytes before this chunk, so got + r is the total so far. For example,
            // halfway through part i=1 of n=4, progress is (1 + 0.5) * 100 / 4 = 37.5.
            for (int r; (r = in.read(b)) > 0; got += r) {
                // A stop leaves the .tmp file behind, and FileOutputStream truncates it on the
                // next attempt.
                if (it != null && it.stopped) throw new InterruptedException();
                o.write(b, 0, r);
                if (it != null && len > 0) it.progress = (i + (float) (got + r) / len) * 100f / n;
            }
        } finally { c.disconnect(); }
        // The final name appears only once the whole body is written, which is what run's exists
        // test relies on.
        if (!tmp.renameTo(to)) throw new Exception("保存失败");
    }

    /** Deletes a file or folder with what it holds. */
    static void rm(File f) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        // Children go first because File.delete fails on a folder that isn't empty.
        File[] fs = f.listFiles();
        if (fs != null) for (File c : fs) rm(c);
        f.delete();
    }
}

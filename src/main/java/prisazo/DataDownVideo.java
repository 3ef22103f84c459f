/*
 * A plain record of one downloaded video whose twelve values live in Java fields behind getters
 * and setters. DbDownVideo fills it from the down_video table and writes it back column by column.
 * Either constructor registers the instance with Seq under a reference number. equals and hashCode
 * compare all twelve values, so two records loaded separately from the same row are equal.
 */
package prisazo;

import go.Seq;

public final class DataDownVideo implements Seq.Proxy {
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Takes a reference number from the caller instead of drawing a new one.
     */
    DataDownVideo(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public DataDownVideo() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    /**
     * incrementAndGet on the shared Prisazo.refs counter is atomic, so threads creating records at
     * the same time get distinct numbers from the same sequence as the other prisazo types built
     * here.
     */
    private static int __New() { return Prisazo.refs.incrementAndGet(); }

    private final int refnum;
    /**
     * The strings stay null until set, and DbDownVideo.query copies cursor columns into them,
     * which may be null as well.
     */
    private String exts, fs, imgs, keys, qxds, title, vid, xid;
    /**
     * id is the table's row id and the key for DbDownVideo.get, update and del; stat is the column
     * DbDownVideo.find and count match against, and DownVideoItem sets it to 2 after a successful
     * merge.
     */
    private long id, ln, stat, status;

    static {
        Prisazo.touch();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof DataDownVideo)) {
            return false;
        }
        DataDownVideo that = (DataDownVideo) o;
        if (this.getId() != that.getId()) {
            return false;
        }
        // Each string is compared null-safely: two nulls match, and a null against a value does
        // not.
        if (this.getXid() == null) {
            if (that.getXid() != null) {
                return false;
            }
        } else if (!this.getXid().equals(that.getXid())) {
            return false;
        }
        if (this.getVid() == null) {
            if (that.getVid() != null) {
                return false;
            }
        } else if (!this.getVid().equals(that.getVid())) {
            return false;
        }
        if (this.getFs() == null) {
            if (that.getFs() != null) {
                return false;
            }
        } else if (!this.getFs().equals(that.getFs())) {
            return false;
        }
        if (this.getStat() != that.getStat()) {
            return false;
        }
        if (this.getStatus() != that.getStatus()) {
            return false;
        }
        if (this.getTitle() == null) {
            if (that.getTitle() != null) {
                return false;
            }
        } else if (!this.getTitle().equals(that.getTitle())) {
            return false;
        }
        if (this.getImgs() == null) {
            if (that.getImgs() != null) {
                return false;
            }
        } else if (!this.getImgs().equals(that.getImgs())) {
            return false;
        }
        if (this.getKeys() == null) {
            if (that.getKeys() != null) {
                return false;
            }
        } else if (!this.getKeys().equals(that.getKeys())) {
            return false;
        }
        if (this.getQxds() == null) {
            if (that.getQxds() != null) {
                return false;
            }
        } else if (!this.getQxds().equals(that.getQxds())) {
            return false;
        }
        if (this.getExts() == null) {
            if (that.getExts() != null) {
                return false;
            }
        } else if (!this.getExts().equals(that.getExts())) {
            return false;
        }
        if (this.getLn() != that.getLn()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The longs are boxed, and Arrays.hashCode combines the same twelve values that equals
        // checks, so equal records give equal hashes.
        return java.util.Arrays.hashCode(new Object[]{this.getId(), this.getXid(), this.getVid(), this.getFs(), this.getStat(), this.getStatus(), this.getTitle(), this.getImgs(), this.getKeys(), this.getQxds(), this.getExts(), this.getLn()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // The text ends with a comma before the closing brace, as in Ln:0,}, and null strings
        // print as null.
        b.append("DataDownVideo{");
        b.append("Id:").append(this.getId()).append(",");
        b.append("Xid:").append(this.getXid()).append(",");
        b.append("Vid:").append(this.getVid()).append(",");
        b.append("Fs:").append(this.getFs()).append(",");
        b.append("Stat:").append(this.getStat()).append(",");
        b.append("Status:").append(this.getStatus()).append(",");
        b.append("Title:").append(this.getTitle()).append(",");
        b.append("Imgs:").append(this.getImgs()).append(",");
        b.append("Keys:").append(this.getKeys()).append(",");
        b.append("Qxds:").append(this.getQxds()).append(",");
        b.append("Exts:").append(this.getExts()).append(",");
        b.append("Ln:").append(this.getLn()).append(",");
        b.append("}");
        return b.toString();
    }

    /**
     * The accessors read and write the fields with no checks. A set call changes equals and
     * hashCode, so don't change a record while it is a key in a hash-based set or map.
     */
    public final String getExts() { return exts; }

    public final String getFs() { return fs; }

    public final long getId() { return id; }

    public final String getImgs() { return imgs; }

    public final String getKeys() { return keys; }

    public final long getLn() { return ln; }

    public final String getQxds() { return qxds; }

    public final long getStat() { return stat; }

    public final long getStatus() { return status; }

    public final String getTitle() { return title; }

    public final String getVid() { return vid; }

    public final String getXid() { return xid; }

    public final void setExts(String v) { exts = v; }

    public final void setFs(String v) { fs = v; }

    public final void setId(long v) { id = v; }

    public final void setImgs(String v) { imgs = v; }

    public final void setKeys(String v) { keys = v; }

    public final void setLn(long v) { ln = v; }

    public final void setQxds(String v) { qxds = v; }

    public final void setStat(long v) { stat = v; }

    public final void setStatus(long v) { status = v; }

    public final void setTitle(String v) { title = v; }

    public final void setVid(String v) { vid = v; }

    public final void setXid(String v) { xid = v; }
}

package prisazo;

import go.Seq;

/**
 * Equality uses only Xid and Face. Progress and status are method results, not fields, so two
 * items can be equal while in different states.
 */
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

    private static native int __New();

    private final int refnum;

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
        // Face is compared through IDownVideoMgr's own equals.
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

    public final native IDownVideoMgr getFace();

    public final native String getXid();

    /**
     * Each call reads the current value from native code, so consecutive calls may differ.
     */
    public native float progress();

    public final native void setFace(IDownVideoMgr v);

    public final native void setXid(String v);

    public native long status();

    public native String statustr();

    public native void stop();
}

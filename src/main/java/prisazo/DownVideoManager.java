package prisazo;

import go.Seq;

/**
 * Only UserAgent takes part in equals and hashCode. Two managers with the same agent string are
 * equal even when their items differ.
 */
public final class DownVideoManager implements Seq.Proxy {
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    DownVideoManager(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public DownVideoManager() {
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
        if (o == null || !(o instanceof DownVideoManager)) {
            return false;
        }
        DownVideoManager that = (DownVideoManager) o;
        if (this.getUserAgent() == null) {
            if (that.getUserAgent() != null) {
                return false;
            }
        } else if (!this.getUserAgent().equals(that.getUserAgent())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{this.getUserAgent()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DownVideoManager{");
        b.append("UserAgent:").append(this.getUserAgent()).append(",");
        b.append("}");
        return b.toString();
    }

    public native void add(DownVideoItem item);

    /**
     * Unlike add, adds takes a file path and can throw. A native-side error comes back as
     * Exception.
     */
    public native void adds(DownVideoItem v, String fpath) throws Exception;

    public native void clear();

    /**
     * Keyed by string. rmItem and getItem take the same kind of key.
     */
    public native boolean contains(String uid);

    public native DownVideoItem getItem(String uid);

    public final native String getUserAgent();

    public native boolean isRun();

    public native void rmItem(String key);

    public final native void setUserAgent(String v);

    public native void stop();
}

package prisazo;

import go.Seq;

/**
 * Exposes no fields, so all instances compare equal. count, del and find are keyed by uid, get by
 * record id, and getx by xid string.
 */
public final class DbDownVideo implements Seq.Proxy {
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    DbDownVideo(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public DbDownVideo() {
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
        if (o == null || !(o instanceof DbDownVideo)) {
            return false;
        }
        DbDownVideo that = (DbDownVideo) o;
        return true;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DbDownVideo").append("{");
        b.append("}");
        return b.toString();
    }

    /**
     * Returns a long from native code, while update reports only true or false.
     */
    public native long add(DataDownVideo data);

    public native long count(long uid);

    public native boolean del(long uid);

    public native DataDownVideoArray find(long uid);

    public native DataDownVideo get(long id);

    public native DataDownVideo getx(String xid);

    public native boolean update(DataDownVideo data);
}

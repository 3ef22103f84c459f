/*
 * A user list whose size and elements come from native code through len and get. It has no
 * compared fields, so any two instances are equal and share one hash code.
 */
package prisazo;

import go.Seq;

public final class DataUserArray implements Seq.Proxy {
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    DataUserArray(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public DataUserArray() {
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
        if (o == null || !(o instanceof DataUserArray)) {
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
        b.append("DataUserArray").append("{");
        b.append("}");
        return b.toString();
    }

    /**
     * The index is a long, and range handling is left to the native side.
     */
    public native DataUser get(long p0);

    public native long len();
}

/*
 * A list of DataDownVideo rows that DbDownVideo.query fills in id order, read through len and a
 * long index. Its equals is true for any two instances, whatever they hold.
 */
package prisazo;

import go.Seq;

public final class DataDownVideoArray implements Seq.Proxy {
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    DataDownVideoArray(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public DataDownVideoArray() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static int __New() { return Prisazo.refs.incrementAndGet(); }

    private final int refnum;
    /**
     * This field is package-private so DbDownVideo can add rows directly; no public method adds to
     * it.
     */
    final java.util.List<DataDownVideo> list = new java.util.ArrayList<>();

    static {
        Prisazo.touch();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof DataDownVideoArray)) {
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
        b.append("DataDownVideoArray").append("{");
        b.append("}");
        return b.toString();
    }

    /**
     * The long index is cast to int, and an index outside 0 to len()-1 throws
     * IndexOutOfBoundsException.
     */
    public DataDownVideo get(long p0) { return list.get((int) p0); }

    public long len() { return list.size(); }
}

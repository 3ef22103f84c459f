/*
 * A parameter record whose id, types, name and title sit behind native getters and setters, while
 * value is a byte array held in a Java field. equals and hashCode read both kinds, so each
 * comparison calls native code up to four times per object.
 */
package prisazo;

import go.Seq;

public final class DataParam implements Seq.Proxy {
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    DataParam(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public DataParam() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static int __New() { return Prisazo.refs.incrementAndGet(); }

    /**
     * setValue stores the caller's array reference, so later changes to that array show through
     * getValue.
     */
    private byte[] value;

    private final int refnum;

    static {
        Prisazo.touch();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof DataParam)) {
            return false;
        }
        DataParam that = (DataParam) o;
        if (this.getId() != that.getId()) {
            return false;
        }
        if (this.getTypes() == null) {
            if (that.getTypes() != null) {
                return false;
            }
        } else if (!this.getTypes().equals(that.getTypes())) {
            return false;
        }
        if (this.getName() == null) {
            if (that.getName() != null) {
                return false;
            }
        } else if (!this.getName().equals(that.getName())) {
            return false;
        }
        if (this.getTitle() == null) {
            if (that.getTitle() != null) {
                return false;
            }
        } else if (!this.getTitle().equals(that.getTitle())) {
            return false;
        }
        if (this.getValue() == null) {
            if (that.getValue() != null) {
                return false;
            }
        } else if (!java.util.Arrays.equals(this.getValue(), that.getValue())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The value's content hash is boxed in to match the content comparison in equals; a null
        // value hashes to 0.
        return java.util.Arrays.hashCode(new Object[]{this.getId(), this.getTypes(), this.getName(), this.getTitle(), java.util.Arrays.hashCode(this.getValue())});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DataParam{");
        b.append("Id:").append(this.getId()).append(",");
        b.append("Types:").append(this.getTypes()).append(",");
        b.append("Name:").append(this.getName()).append(",");
        b.append("Title:").append(this.getTitle()).append(",");
        // A byte array appends as its type and identity hash, not its bytes, so this text can
        // differ between objects that are equal.
        b.append("Value:").append(this.getValue()).append(",");
        b.append("}");
        return b.toString();
    }

    public final native long getId();

    public final native String getName();

    public final native String getTitle();

    public final native String getTypes();

    public final byte[] getValue() { return value; }

    public final native void setId(long v);

    public final native void setName(String v);

    public final native void setTitle(String v);

    public final native void setTypes(String v);

    public final void setValue(byte[] v) { value = v; }
}

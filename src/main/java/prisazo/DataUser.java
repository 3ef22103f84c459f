/*
 * A user record held entirely on the native side: every field accessor, the reference number and
 * tokens are native. equals and hashCode compare id, uid, name and the token, and the token is
 * compared by content.
 */
package prisazo;

import go.Seq;

public final class DataUser implements Seq.Proxy {
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    DataUser(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public DataUser() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Here the reference number comes from native code, not from Prisazo.refs as in the
     * Java-backed types.
     */
    private static native int __New();

    private final int refnum;

    static {
        Prisazo.touch();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof DataUser)) {
            return false;
        }
        DataUser that = (DataUser) o;
        if (this.getId() != that.getId()) {
            return false;
        }
        if (this.getUid() == null) {
            if (that.getUid() != null) {
                return false;
            }
        } else if (!this.getUid().equals(that.getUid())) {
            return false;
        }
        if (this.getName() == null) {
            if (that.getName() != null) {
                return false;
            }
        } else if (!this.getName().equals(that.getName())) {
            return false;
        }
        if (this.getToken() == null) {
            if (that.getToken() != null) {
                return false;
            }
        } else if (!java.util.Arrays.equals(this.getToken(), that.getToken())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{this.getId(), this.getUid(), this.getName(), java.util.Arrays.hashCode(this.getToken())});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DataUser{");
        b.append("Id:").append(this.getId()).append(",");
        b.append("Uid:").append(this.getUid()).append(",");
        b.append("Name:").append(this.getName()).append(",");
        // The token appends as an array identity string, not as its bytes.
        b.append("Token:").append(this.getToken()).append(",");
        b.append("}");
        return b.toString();
    }

    public final native long getId();

    public final native String getName();

    public final native byte[] getToken();

    public final native String getUid();

    public final native void setId(long v);

    public final native void setName(String v);

    public final native void setToken(byte[] v);

    public final native void setUid(String v);

    public native String tokens();
}

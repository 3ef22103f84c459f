package prisazo;

import go.Seq;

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
    private static native int __New();

    private final int refnum;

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
        AppVersionCheck that = (AppVersionCheck) o;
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

    public native void clearTemp();

    public native boolean isInWifi();

    public native boolean needUp();

    public native long serVersion();
}

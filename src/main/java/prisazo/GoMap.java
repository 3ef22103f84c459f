/*
 * A string-keyed map in which setString stores into a Java LinkedHashMap, while the other typed
 * getters and setters and the string form are native. Any two GoMaps are equal and share one hash
 * code.
 */
package prisazo;

import go.Seq;

public final class GoMap implements Seq.Proxy {
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    GoMap(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public GoMap() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static int __New() { return Prisazo.refs.incrementAndGet(); }

    /**
     * LinkedHashMap keeps insertion order, and setting an existing key again keeps its first
     * position with the new value.
     */
    final java.util.Map<String, String> m = new java.util.LinkedHashMap<>(); // read by Request.doAsyn

    private final int refnum;

    static {
        Prisazo.touch();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof GoMap)) {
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
        // The text comes from the native string() method rather than being built here.
        return string();
    }

    public native boolean getBool(String key);

    public native double getFloat(String key) throws Exception;

    public native long getInt(String key) throws Exception;

    public native String getString(String key);

    public native void setBool(String key, boolean value);

    public native void setFloat(String key, double value);

    public native void setInt(String key, long value);

    public native void setMap(String key, GoMap m);

    public native void setMaps(String key, byte[] mp);

    public void setString(String key, String value) { m.put(key, value); }

    public native String string();
}

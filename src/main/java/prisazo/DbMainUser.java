/*
 * Access to the users table. login and lastToken run in Java against Prisazo.db(), while lookups,
 * deletes and logout are native.
 */
package prisazo;

import go.Seq;

public final class DbMainUser implements Seq.Proxy {
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    DbMainUser(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public DbMainUser() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static int __New() { return Prisazo.refs.incrementAndGet(); }

    /** Token of the last logged-in user, empty if none. */
    static String lastToken() {
        // Ordering by id descending with limit 1 picks the newest row; after login, that is the
        // only row.
        try (android.database.Cursor c = Prisazo.db().rawQuery("select token from users order by id desc limit 1", null)) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    private final int refnum;

    static {
        Prisazo.touch();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof DbMainUser)) {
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
        b.append("DbMainUser").append("{");
        b.append("}");
        return b.toString();
    }

    public native boolean del(long uid);

    public native boolean delUid(String uid);

    public native DataUserArray find();

    public native DataUser findName(String name);

    public native DataUser findUid(String uid);

    public native DataUser get(long uid);

    public native DataUser lastUser();

    /**
     * insertOrThrow throws on failure instead of returning -1, and the exception reaches the
     * caller. On success the result is the new row id. If the insert fails after the delete, the
     * table is left empty.
     */
    public long login(String uid, String name, String token) throws Exception {
        android.database.sqlite.SQLiteDatabase d = Prisazo.db();
        d.delete("users", null, null); // a new login replaces the last
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("uid", uid);
        v.put("name", name);
        v.put("token", token);
        return d.insertOrThrow("users", null, v);
    }

    public native boolean logout();
}

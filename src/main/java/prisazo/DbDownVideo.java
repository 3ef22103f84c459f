/*
 * Data access for the down_video table in Prisazo.db(). values maps a record to columns for insert
 * and update, and query maps selected rows back into a DataDownVideoArray. Lookups by id, xid or
 * stat all go through query.
 */
package prisazo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import go.Seq;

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

    private static int __New() { return Prisazo.refs.incrementAndGet(); }

    private final int refnum;

    static {
        Prisazo.touch();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof DbDownVideo)) {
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
        b.append("DbDownVideo").append("{");
        b.append("}");
        return b.toString();
    }

    /**
     * insert returns the new row id, or -1 if SQLite rejects the row. id is not among the values,
     * so the table assigns it.
     */
    public long add(DataDownVideo data) { return Prisazo.db().insert("down_video", null, values(data)); }

    /**
     * Counts the rows whose stat column equals the argument; longForQuery reads the single result
     * cell.
     */
    public long count(long uid) { return DatabaseUtils.longForQuery(Prisazo.db(), "select count(*) from down_video where stat=?", new String[]{"" + uid}); }

    /** Also removes the record's download folder. */
    public boolean del(long uid) {
        // The record is read before its row is deleted, because the folder name comes from its
        // xid. A null or empty xid skips the folder, which keeps the whole downv folder from being
        // removed.
        DataDownVideo d = get(uid);
        if (d != null && d.getXid() != null && !d.getXid().isEmpty()) DownVideoItem.rm(new java.io.File(Prisazo.getGoApp().sdAppPath() + "/files/downv/" + d.getXid()));
        return Prisazo.db().delete("down_video", "id=?", new String[]{"" + uid}) > 0;
    }

    public DataDownVideoArray find(long uid) { return query("stat=?", "" + uid); }

    /**
     * Rows come back ordered by id, so among duplicates the lowest id wins; no match gives null.
     */
    public DataDownVideo get(long id) { DataDownVideoArray a = query("id=?", "" + id); return a.len() > 0 ? a.get(0) : null; }

    public DataDownVideo getx(String xid) { DataDownVideoArray a = query("xid=?", xid); return a.len() > 0 ? a.get(0) : null; }

    /**
     * Returns true only when a row with the record's id was changed; the id itself is not written.
     */
    public boolean update(DataDownVideo data) { return Prisazo.db().update("down_video", values(data), "id=?", new String[]{"" + data.getId()}) > 0; }

    private static ContentValues values(DataDownVideo d) {
        ContentValues v = new ContentValues();
        v.put("xid", d.getXid()); v.put("vid", d.getVid()); v.put("fs", d.getFs()); v.put("title", d.getTitle()); v.put("imgs", d.getImgs()); v.put("keys", d.getKeys());
        v.put("qxds", d.getQxds()); v.put("ln", d.getLn()); v.put("stat", d.getStat()); v.put("exts", d.getExts()); v.put("status", d.getStatus());
        return v;
    }

    /**
     * where is joined into the SQL text and must come from this class, while the value is bound
     * through the placeholder. The cursor indices below follow the select list's order, so change
     * both together.
     */
    private static DataDownVideoArray query(String where, String arg) {
        DataDownVideoArray a = new DataDownVideoArray();
        try (Cursor c = Prisazo.db().rawQuery("select id,xid,vid,fs,title,imgs,keys,qxds,ln,stat,exts,status from down_video where " + where + " order by id", new String[]{arg})) {
            while (c.moveToNext()) {
                DataDownVideo d = new DataDownVideo();
                d.setId(c.getLong(0)); d.setXid(c.getString(1)); d.setVid(c.getString(2)); d.setFs(c.getString(3)); d.setTitle(c.getString(4)); d.setImgs(c.getString(5));
                d.setKeys(c.getString(6)); d.setQxds(c.getString(7)); d.setLn(c.getLong(8)); d.setStat(c.getLong(9)); d.setExts(c.getString(10)); d.setStatus(c.getLong(11));
                a.list.add(d);
            }
        }
        return a;
    }
}

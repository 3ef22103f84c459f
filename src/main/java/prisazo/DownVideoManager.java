/*
 * Keeps download tasks in a concurrent map keyed by xid and runs each on its own thread with the
 * user agent current at start. add lets the item ask the server for its stream list, while adds
 * passes its second argument to run as that list's JSON text. Once stop is called, run stays false
 * and start ignores every later item.
 */
package prisazo;

import go.Seq;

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

    private static int __New() { return Prisazo.refs.incrementAndGet(); }

    private final int refnum;
    private final java.util.Map<String, DownVideoItem> items = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile String userAgent;
    private volatile boolean run = true;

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

    public void add(DownVideoItem item) { start(item, null); }

    public void adds(DownVideoItem v, String fpath) throws Exception { start(v, fpath); }

    /** Runs item on its own thread unless one with its xid is still running. */
    private void start(DownVideoItem item, String src) {
        DownVideoItem o = items.get(item.getXid());
        // An item with a status below zero has ended and may be replaced. A new item starts at 0,
        // so a second start for the same xid is refused even before its thread begins.
        if (!run || o != null && o.status() >= 0) return;
        items.put(item.getXid(), item);
        Prisazo.newThread(() -> item.run(userAgent, src));
    }

    /**
     * Only items that finished with -2 are dropped; stopped and failed ones stay in the map.
     */
    public void clear() { items.values().removeIf(i -> i.status() == -2); }

    public boolean contains(String uid) { return items.containsKey(uid); }

    public DownVideoItem getItem(String uid) { return uid == null ? null : items.get(uid); }

    public final String getUserAgent() { return userAgent; }

    public boolean isRun() { return run; }

    /**
     * Removal also stops the item, but its thread finishes the current chunk before it sees the
     * flag.
     */
    public void rmItem(String key) { DownVideoItem i = key == null ? null : items.remove(key); if (i != null) i.stop(); }

    public final void setUserAgent(String v) { userAgent = v; }

    public void stop() { run = false; for (DownVideoItem i : items.values()) i.stop(); }
}

/*
 * Growable list of strings: put appends, get reads by index, len counts.
 */
package prisazo;

import go.Seq;

import java.util.Arrays;

public final class StringArray   implements Seq.Proxy {
    static { Prisazo.touch(); }
    
    private final int refnum;
    
    public int incRefnum() { Seq.incGoRef(refnum, this); return refnum; }
    
    
    public StringArray() { this.refnum = __NewStringArray(); Seq.trackGoRef(refnum, this); }
    
    StringArray(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    private static int __NewStringArray() { return Prisazo.refs.incrementAndGet(); }
    
    /**
     * Keeps insertion order; get narrows its long index to int and throws
     * IndexOutOfBoundsException past the end, as get(2) does on a list of two items.
     */
    private final java.util.List<String> items = new java.util.ArrayList<>();
    
    public void put(String s) { items.add(s); }
    
    public String get(long i) { return items.get((int) i); }
    
    public long len() { return items.size(); }
    
    /**
     * The contents play no part here: any two StringArrays are equal, hashCode is always 1, and
     * toString prints no items.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof StringArray)) {
            return false;
        }
        
        
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("StringArray").append("{");
        return b.append("}").toString();
    }
    
}

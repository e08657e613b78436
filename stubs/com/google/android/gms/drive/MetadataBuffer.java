// Stand-in for Google Play services (Drive), which is kept in a folder on this machine.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Releasable;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A fixed snapshot of query results. release() may be called any number of times; once
 * released the buffer reads as empty (getCount() is 0). Metadata, DriveIds and DriveFiles taken
 * from it before then stay valid.
 */
public final class MetadataBuffer implements Iterable<Metadata>, Releasable {
    private final List<Metadata> items;
    private volatile boolean released;

    MetadataBuffer(List<Metadata> items) {
        this.items = Collections.unmodifiableList(items);
    }

    public int getCount() {
        return released ? 0 : items.size();
    }

    public Metadata get(int index) {
        if (released) {
            throw new IllegalStateException("MetadataBuffer has been released");
        }
        return items.get(index);
    }

    @Override
    public Iterator<Metadata> iterator() {
        return released ? Collections.<Metadata>emptyIterator() : items.iterator();
    }

    @Override
    public void release() {
        released = true;
    }
}

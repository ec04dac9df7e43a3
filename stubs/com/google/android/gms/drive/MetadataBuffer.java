/*
 * Stand-in for com.google.android.gms.drive.MetadataBuffer (play-services-drive is not served).
 * The result of a query on the stand-in's local app folder.
 */
package com.google.android.gms.drive;

import java.util.Iterator;
import java.util.List;

public class MetadataBuffer implements Iterable<Metadata> {

    private final List<Metadata> mMetadata;

    MetadataBuffer(List<Metadata> metadata) {
        mMetadata = metadata;
    }

    public int getCount() {
        return mMetadata.size();
    }

    public Metadata get(int index) {
        return mMetadata.get(index);
    }

    @Override
    public Iterator<Metadata> iterator() {
        return mMetadata.iterator();
    }

    /** Holds nothing that needs releasing. */
    public void release() {
    }
}

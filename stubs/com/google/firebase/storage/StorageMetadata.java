/*
 * Stand-in for com.google.firebase.storage.StorageMetadata (firebase-storage is not served).
 * Size and creation time of an object kept by the stand-in, and the content type given on upload.
 */
package com.google.firebase.storage;

public class StorageMetadata {

    /** Keys of the metadata file that putFile writes beside each object. */
    static final String CONTENT_TYPE = "contentType";
    static final String CREATION_TIME = "creationTimeMillis";

    final String mContentType;
    private final long mSizeBytes;
    private final long mCreationTimeMillis;

    StorageMetadata(String contentType, long sizeBytes, long creationTimeMillis) {
        mContentType = contentType;
        mSizeBytes = sizeBytes;
        mCreationTimeMillis = creationTimeMillis;
    }

    public long getSizeBytes() {
        return mSizeBytes;
    }

    public long getCreationTimeMillis() {
        return mCreationTimeMillis;
    }

    public static class Builder {
        private String mContentType;

        public Builder setContentType(String contentType) {
            mContentType = contentType;
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(mContentType, 0, 0);
        }
    }
}

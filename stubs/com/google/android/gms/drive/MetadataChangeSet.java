/*
 * Stand-in for com.google.android.gms.drive.MetadataChangeSet (play-services-drive is not served).
 * The title names the file in the stand-in's local app folder; the MIME type is not kept.
 */
package com.google.android.gms.drive;

public class MetadataChangeSet {

    final String mTitle;

    private MetadataChangeSet(String title) {
        mTitle = title;
    }

    public static class Builder {
        private String mTitle;

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(mTitle);
        }
    }
}

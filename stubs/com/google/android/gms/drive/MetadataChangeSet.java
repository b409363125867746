package com.google.android.gms.drive;

/**
 * Stand-in for Google Drive's MetadataChangeSet: the title names the stored file; the MIME type
 * and the star are only kept.
 */
public final class MetadataChangeSet {
    public final String title;
    public final String mimeType;
    public final boolean starred;

    private MetadataChangeSet(Builder builder) {
        this.title = builder.title;
        this.mimeType = builder.mimeType;
        this.starred = builder.starred;
    }

    public static final class Builder {
        public String title = "";
        public String mimeType = "";
        public boolean starred;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setStarred(boolean starred) {
            this.starred = starred;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}

/*
 * Holds workflow state, creation and change times, an external IdObject reference and an author,
 * readable through getters and changed only through builders. Meta and its nested Timestamp follow
 * the same copy pattern. The builder wraps a copy of a source (a fresh instance or, via
 * newBuilder(), an existing one), its setters write into that copy, and build() returns another
 * copy. Rebuilding therefore keeps every field that is not set again:
 * ts.newBuilder().lastModifiedAt(t).build() keeps createdAt.
 */
package com.zendelix.sdk.objects.ooi;

import com.zendelix.sdk.objects.IdObject;

/**
 * What is known about an object beside its content: its workflow state, timestamps, author and
 * the external reference it was uploaded with.
 */
public class Meta {

    public enum WorkflowState {
        NEW
    }

    private WorkflowState workflow;
    private Timestamp timestamp;
    private IdObject externalInfo;
    private IdObject author;

    private Meta() {
    }

    /**
     * Copies references, so the Timestamp and IdObject values are shared with the source.
     */
    private Meta(Meta source) {
        workflow = source.workflow;
        timestamp = source.timestamp;
        externalInfo = source.externalInfo;
        author = source.author;
    }

    public WorkflowState getWorkflow() {
        return workflow;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public IdObject getAuthor() {
        return author;
    }

    public static Builder builder() {
        return new Builder(new Meta());
    }

    /**
     * Seeds the builder with all four fields, so author, which has no builder setter, survives a
     * rebuild.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {

        private final Meta meta;

        private Builder(Meta source) {
            meta = new Meta(source);
        }

        public Builder workflow(WorkflowState workflow) {
            meta.workflow = workflow;
            return this;
        }

        public Builder timestamp(Timestamp timestamp) {
            meta.timestamp = timestamp;
            return this;
        }

        public Builder externalInfo(IdObject externalInfo) {
            meta.externalInfo = externalInfo;
            return this;
        }

        /**
         * Returns a copy, so later setter calls on this builder don't reach the returned Meta.
         */
        public Meta build() {
            return new Meta(meta);
        }
    }

    /**
     * ISO 8601 times of creation and of the last change.
     */
    public static class Timestamp {

        private String createdAt;
        private String lastModifiedAt;

        private Timestamp() {
        }

        private Timestamp(Timestamp source) {
            createdAt = source.createdAt;
            lastModifiedAt = source.lastModifiedAt;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getLastModifiedAt() {
            return lastModifiedAt;
        }

        public static Builder builder() {
            return new Builder(new Timestamp());
        }

        /**
         * Keeps both times; changing only lastModifiedAt through this builder leaves the original
         * Timestamp as it was.
         */
        public Builder newBuilder() {
            return new Builder(this);
        }

        public static class Builder {

            private final Timestamp timestamp;

            /**
             * Works on a copy, never on the source passed in.
             */
            private Builder(Timestamp source) {
                timestamp = new Timestamp(source);
            }

            public Builder createdAt(String createdAt) {
                timestamp.createdAt = createdAt;
                return this;
            }

            public Builder lastModifiedAt(String lastModifiedAt) {
                timestamp.lastModifiedAt = lastModifiedAt;
                return this;
            }

            public Timestamp build() {
                return new Timestamp(timestamp);
            }
        }
    }
}

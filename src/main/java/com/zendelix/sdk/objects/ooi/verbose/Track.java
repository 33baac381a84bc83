/*
 * Models a track as an IdObject with a local id, title, category, meta data, sync permission,
 * template reference and mode, images and path, changed only through its Builder. The builder
 * starts from a fresh Track or, through newBuilder(), from a copy of an existing one. build()
 * copies again, so a built Track is not changed afterwards by its builder. Copies are shallow: the
 * category, meta, path and image list are shared between a source and every track rebuilt from it.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.geo.Path;
import com.zendelix.sdk.objects.image.Image;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.TemplateMode;

import java.util.List;

/**
 * A recorded track. Its id is the backend id; a track that is not on the server yet uses its
 * local id as id.
 */
public class Track extends IdObject {

    private String localId;
    private String title;
    private Category category;
    private Meta meta;
    /**
     * Defaults to true, so a track from builder() is allowed to sync unless isAllowedToSync(false)
     * is called.
     */
    private boolean isAllowedToSync = true;
    private RelatedOoi template;
    private TemplateMode templateMode;
    private Image primaryImage;
    private List<Image> images;
    private Path path;

    private Track() {
    }

    /**
     * Reference fields are shared, not cloned; a change to the images list held by one track shows
     * in its copies.
     */
    private Track(Track source) {
        super(source);
        localId = source.localId;
        title = source.title;
        category = source.category;
        meta = source.meta;
        isAllowedToSync = source.isAllowedToSync;
        template = source.template;
        templateMode = source.templateMode;
        primaryImage = source.primaryImage;
        images = source.images;
        path = source.path;
    }

    public String getLocalId() {
        return localId;
    }

    /**
     * Reads the same id field as getId(); there is no separate backend-id field.
     */
    public String getBackendId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Category getCategory() {
        return category;
    }

    public Meta getMeta() {
        return meta;
    }

    public boolean isAllowedToSync() {
        return isAllowedToSync;
    }

    public RelatedOoi getTemplate() {
        return template;
    }

    public TemplateMode getTemplateMode() {
        return templateMode;
    }

    public Image getPrimaryImage() {
        return primaryImage;
    }

    public List<Image> getImages() {
        return images;
    }

    public Path getPath() {
        return path;
    }

    public static Builder builder() {
        return new Builder(new Track());
    }

    /**
     * Starts from a copy of this track, so newBuilder().title("Summit").build() keeps every other
     * field, including localId and meta.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder extends IdObject.Builder {

        private final Track track;

        private Builder(Track source) {
            track = new Track(source);
        }

        /**
         * Writes the id into this builder's track rather than the base builder's object, so
         * build() carries it.
         */
        @Override
        public Builder id(String id) {
            track.id = id;
            return this;
        }

        public Builder localId(String localId) {
            track.localId = localId;
            return this;
        }

        /**
         * Sets localId to null; the id field keeps its value.
         */
        public Builder clearLocalId() {
            return localId(null);
        }

        public Builder title(String title) {
            track.title = title;
            return this;
        }

        public Builder category(Category category) {
            track.category = category;
            return this;
        }

        public Builder meta(Meta meta) {
            track.meta = meta;
            return this;
        }

        public Builder isAllowedToSync(boolean isAllowedToSync) {
            track.isAllowedToSync = isAllowedToSync;
            return this;
        }

        public Builder template(RelatedOoi template) {
            track.template = template;
            return this;
        }

        public Builder templateMode(TemplateMode templateMode) {
            track.templateMode = templateMode;
            return this;
        }

        public Builder primaryImage(Image primaryImage) {
            track.primaryImage = primaryImage;
            return this;
        }

        public Builder images(List<Image> images) {
            track.images = images;
            return this;
        }

        public Builder path(Path path) {
            track.path = path;
            return this;
        }

        /**
         * Returns a fresh copy, so one builder can produce several tracks that differ only in the
         * fields set between calls.
         */
        @Override
        public Track build() {
            return new Track(track);
        }
    }
}

package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;

/**
 * The short form of a track that lists show.
 */
public class TrackSnippet extends IdObject {

    private String localId;
    private String title;
    private Category category;

    private TrackSnippet() {
    }

    public String getLocalId() {
        return localId;
    }

    public String getTitle() {
        return title;
    }

    public Category getCategory() {
        return category;
    }
}

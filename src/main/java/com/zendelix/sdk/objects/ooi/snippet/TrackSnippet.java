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

    public String getTitle() {
        return title;
    }
}

package com.zendelix.sdk.objects.image;

import com.zendelix.sdk.objects.IdObject;

/**
 * An image of an object, by its id: a local media id until the image is synced.
 */
public class Image extends IdObject {

    private Image() {
    }

    public Image(String id) {
        this.id = id;
    }
}

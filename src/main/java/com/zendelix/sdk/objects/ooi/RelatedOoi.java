/*
 * References another object by id. Its constructors are private, so instances are made within the
 * class, and newBuilder() works on a copy, so setting a new id leaves the original reference
 * unchanged. Its builder does not extend IdObject.Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.zendelix.sdk.objects.IdObject;

/**
 * A reference to another object, by its id.
 */
public class RelatedOoi extends IdObject {

    private RelatedOoi() {
    }

    private RelatedOoi(RelatedOoi source) {
        super(source);
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {

        private final RelatedOoi ooi;

        private Builder(RelatedOoi source) {
            ooi = new RelatedOoi(source);
        }

        public Builder id(String id) {
            ooi.id = id;
            return this;
        }

        public RelatedOoi build() {
            return new RelatedOoi(ooi);
        }
    }
}

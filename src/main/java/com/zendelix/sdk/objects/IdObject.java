/*
 * Base for objects identified by a string id, which outside subclasses is readable only through
 * getId(). Its builder sets the id on a private instance, and build() returns a copy, so later
 * id() calls leave built objects unchanged. The builders of Category and Track override both
 * methods.
 */
package com.zendelix.sdk.objects;

/**
 * An object with an id.
 */
public class IdObject {

    protected String id;

    protected IdObject() {
    }

    protected IdObject(IdObject source) {
        id = source.id;
    }

    public String getId() {
        return id;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The builders of subclasses extend this one.
     */
    public static class Builder {

        private final IdObject object = new IdObject();

        protected Builder() {
        }

        public Builder id(String id) {
            object.id = id;
            return this;
        }

        public IdObject build() {
            return new IdObject(object);
        }
    }
}

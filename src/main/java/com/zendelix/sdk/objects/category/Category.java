/*
 * Holds a category's id, title and OoiType. A builder writes them into a private Category, and
 * build() returns a field-by-field copy, so the builder can be reused. The builder extends
 * IdObject.Builder but keeps its own Category; it overrides id() and build() so that both work on
 * that instance and build() returns a Category.
 */
package com.zendelix.sdk.objects.category;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

public class Category extends IdObject {

    private String title;
    private OoiType ooiType;

    private Category() {
    }

    private Category(Category source) {
        super(source);
        title = source.title;
        ooiType = source.ooiType;
    }

    public String getTitle() {
        return title;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends IdObject.Builder {

        private final Category category = new Category();

        @Override
        public Builder id(String id) {
            category.id = id;
            return this;
        }

        public Builder title(String title) {
            category.title = title;
            return this;
        }

        public Builder ooiType(OoiType ooiType) {
            category.ooiType = ooiType;
            return this;
        }

        @Override
        public Category build() {
            return new Category(category);
        }
    }
}

/*
 * Holds a track's point list and modified flag. These are set only through a builder, which works
 * on a copy of either a fresh Path or, through newBuilder(), this one; build() copies again. The
 * list itself is never duplicated: p.newBuilder().isModified(true).build() returns a second Path
 * with the flag set, while p keeps its own flag and both share the same points list.
 */
package com.zendelix.sdk.objects.geo;

import java.util.List;

/**
 * The points of a track; isModified tells the server that the points changed.
 */
public class Path {

    private List<GeoPoint> points;
    private boolean isModified;

    private Path() {
    }

    private Path(Path source) {
        points = source.points;
        isModified = source.isModified;
    }

    public List<GeoPoint> getPoints() {
        return points;
    }

    public static Builder builder() {
        return new Builder(new Path());
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {

        private final Path path;

        private Builder(Path source) {
            path = new Path(source);
        }

        public Builder points(List<GeoPoint> points) {
            path.points = points;
            return this;
        }

        public Builder isModified(boolean isModified) {
            path.isModified = isModified;
            return this;
        }

        public Path build() {
            return new Path(path);
        }
    }
}

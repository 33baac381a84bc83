/*
 * Two corner points; data-class equality compares both corners.
 */
package com.zendelix.sdk.objects.geo

data class BoundingBox(val southWest: GeoPoint, val northEast: GeoPoint)

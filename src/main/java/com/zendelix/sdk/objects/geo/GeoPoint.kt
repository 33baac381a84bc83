/*
 * A latitude and longitude pair of Doubles, compared by value.
 */
package com.zendelix.sdk.objects.geo

data class GeoPoint(val latitude: Double, val longitude: Double)

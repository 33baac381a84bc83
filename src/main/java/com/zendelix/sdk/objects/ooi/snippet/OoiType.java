/*
 * Kinds of object; it declares one constant, TRACK.
 */
package com.zendelix.sdk.objects.ooi.snippet;

public enum OoiType {
    TRACK
}

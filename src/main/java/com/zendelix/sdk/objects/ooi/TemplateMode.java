package com.zendelix.sdk.objects.ooi;

/**
 * How a track uses the related object it was made from.
 */
public enum TemplateMode {
    COPY
}

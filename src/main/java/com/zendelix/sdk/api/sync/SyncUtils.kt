package com.zendelix.sdk.api.sync

import android.content.Context
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.geo.Path

object SyncUtils {

    /**
     * Only an object with an id can be synced.
     */
    fun isSyncable(obj: IdObject?): Boolean = obj?.id != null

    /**
     * The path to upload, or null for a missing path or one with fewer than two points.
     */
    fun preparePathForUpload(context: Context, path: Path?): Path? = path?.takeIf { (it.points?.size ?: 0) >= 2 }

    fun asUploadJson(obj: Any): ObjectNode = ObjectMappers.getSharedMapper().valueToTree(obj)
}

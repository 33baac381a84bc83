package com.zendelix.sdk.api.sync

import android.content.Context
import com.zendelix.sdk.api.sync.store.images.SyncMedia
import com.zendelix.sdk.objects.image.Image
import com.zendelix.sdk.objects.ooi.verbose.Track

/**
 * The images of a track to upload: an image that is stored as local media goes up under its
 * backend id once it is synced, and is left out until then. [restoreImages] puts the left-out
 * images back on the server's answer.
 */
class ImageUploadHelper private constructor(
    private val uploadPrimaryImage: Image?,
    private val uploadImages: List<Image>?,
    private val unsyncedPrimaryImage: Image?,
    private val unsyncedImages: List<Image>
) {

    fun getUploadPrimaryImage() = uploadPrimaryImage

    fun getUploadImages() = uploadImages

    fun restoreImages(track: Track): Track {
        if (unsyncedPrimaryImage == null && unsyncedImages.isEmpty()) return track
        return track.newBuilder()
            .primaryImage(unsyncedPrimaryImage ?: track.primaryImage)
            .images((track.images ?: emptyList()) + unsyncedImages)
            .build()
    }

    companion object {
        @JvmStatic
        fun createBlocking(context: Context, track: Track): ImageUploadHelper {
            val store = RepositoryManager.instance(context).tracks().syncEngine.store

            // The image to upload, or null while its media is not synced.
            fun forUpload(image: Image): Image? {
                val media = store.getMedia(image.id) ?: return image
                return if (media.state == SyncMedia.State.SYNCED) Image(media.backendId) else null
            }

            val primaryImage = track.primaryImage?.let { forUpload(it) }
            val images = track.images?.associateWith { forUpload(it) }
            return ImageUploadHelper(
                primaryImage,
                images?.values?.filterNotNull(),
                track.primaryImage.takeIf { primaryImage == null },
                images?.filterValues { it == null }?.keys?.toList() ?: emptyList()
            )
        }
    }
}

package com.zendelix.sdk.api.sync.diff

/**
 * A local change of a synced object, handed to the upload of its changes.
 */
class SyncPatch

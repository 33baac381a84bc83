/*
 * Builds one SynchronizationModule from the SDK and hands out that same instance each time.
 */
package com.zendelix.sdk.api.communityx

import com.zendelix.sdk.OAX

class CommunityXModule(oa: OAX) {

    private val synchronization = SynchronizationModule(oa)

    fun synchronization() = synchronization
}

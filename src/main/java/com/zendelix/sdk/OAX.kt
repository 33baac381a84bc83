package com.zendelix.sdk

import android.content.Context
import com.zendelix.sdk.api.communityx.CommunityXModule
import com.zendelix.sdk.api.contents.ContentsModule
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.util.UtilModule

/**
 * The SDK. Creating it sets up the [RepositoryManager] of the application.
 *
 * @param apiUrl the base address of the server
 * @param userId the signed-in user
 */
class OAX(context: Context, val apiUrl: String, val userId: String) {

    val context: Context = context.applicationContext

    private val contents = ContentsModule(this)
    private val communityX = CommunityXModule(this)
    private val util = UtilModule()

    init {
        RepositoryManager.setUp(this)
    }

    fun contents() = contents

    fun communityX() = communityX

    fun util() = util
}

package com.zendelix.sdk.api.sync

import android.content.Context
import com.zendelix.sdk.OAX
import com.zendelix.sdk.logging.Logger
import java.util.WeakHashMap

/**
 * The repositories of the application's SDK.
 */
class RepositoryManager private constructor(private val oa: OAX) {

    private val tracks by lazy { TracksRepository(oa, Logger()) }

    fun tracks(): TracksRepository = tracks

    /**
     * Maps local ids to the backend ids of their synced objects; a backend id maps to itself.
     * Null as soon as one local id has no synced object.
     */
    fun mapLocalIdsToBackendIdsOrFail(ids: List<String>): List<String>? = ids.map { id ->
        if (Repository.Type.fromId(id) == null) return@map id
        val backendId = tracks().syncEngine.store.getMappedBackendIds(listOf(id))[id]
        if (backendId == null || backendId == id) return null
        backendId
    }

    /**
     * Whether a stored object has this local or backend id.
     */
    fun doesObjectExist(id: String): Boolean {
        val store = tracks().syncEngine.store
        return if (Repository.Type.fromId(id) != null) store.getMappedBackendIds(listOf(id))[id] != null else store.hasBackendId(id)
    }

    companion object {
        private val managers = WeakHashMap<Context, RepositoryManager>()

        internal fun setUp(oa: OAX) {
            synchronized(managers) { managers[oa.context] = RepositoryManager(oa) }
        }

        /**
         * The manager of the application's [OAX], which must have been created.
         */
        @JvmStatic
        fun instance(context: Context): RepositoryManager = synchronized(managers) {
            managers[context.applicationContext] ?: throw IllegalStateException("No OAX was created for this application")
        }
    }
}

package com.zendelix.sdk.api.util

import com.zendelix.sdk.BaseRequest

class UtilModule {

    /**
     * Runs the requests one after the other; the first failure fails the whole request.
     */
    fun iterative(requests: List<BaseRequest<*>>): BaseRequest<Unit> =
        BaseRequest { requests.forEach { it.sync() } }
}

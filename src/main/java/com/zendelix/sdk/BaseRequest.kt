package com.zendelix.sdk

/**
 * A request that runs when asked.
 */
fun interface BaseRequest<T> {

    /**
     * Runs the request and blocks until it is done; a failure is thrown.
     */
    fun sync(): T

    fun syncResult(): Result<T> = runCatching { sync() }
}

/**
 * A request whose answer is this request's answer passed through [transformation].
 */
fun <T, R> BaseRequest<T>.transform(transformation: (T) -> R): BaseRequest<R> =
    BaseRequest { transformation(sync()) }

/**
 * A request that runs this request, then the request that [next] makes of its answer.
 */
fun <T, R> BaseRequest<T>.chain(next: (T) -> BaseRequest<R>): BaseRequest<R> =
    BaseRequest { next(sync()).sync() }

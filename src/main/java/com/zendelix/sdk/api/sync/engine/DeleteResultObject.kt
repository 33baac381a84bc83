/*
 * Names, by id, the object that a successful server delete removed.
 */
package com.zendelix.sdk.api.sync.engine

class DeleteResultObject(val id: String)

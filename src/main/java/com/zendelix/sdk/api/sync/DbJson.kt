package com.zendelix.sdk.api.sync

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers

/**
 * Turns objects into the json the store keeps, and back.
 */
class DbJson(private val snippetClass: Class<*>) {

    private val mapper = ObjectMappers.getSharedMapper()

    /**
     * Null when the json is not such an object.
     */
    fun <T> fromJson(json: ObjectNode, objectClass: Class<T>): T? =
        try {
            mapper.treeToValue(json, objectClass)
        } catch (e: JsonProcessingException) {
            null
        }

    fun asJson(item: Any): ObjectNode = mapper.valueToTree(item)

    fun asSnippetJson(item: Any): ObjectNode = mapper.valueToTree(mapper.convertValue(item, snippetClass))
}

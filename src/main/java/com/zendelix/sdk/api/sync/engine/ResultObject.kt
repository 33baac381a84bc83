package com.zendelix.sdk.api.sync.engine

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * An object as the server holds it: its backend id, json and server timestamp.
 */
class ResultObject(val id: String, val json: ObjectNode, val timestamp: String)

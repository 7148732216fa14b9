package com.xyz.app.channels

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Return null rather than throwing when the element has another shape.
 */
internal fun JsonElement.o(): JsonObject? = this as? JsonObject
internal fun JsonElement.s(): String? = (this as? JsonPrimitive)?.contentOrNull

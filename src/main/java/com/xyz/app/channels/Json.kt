package com.xyz.app.channels

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Las mismas lecturas sobre un elemento que puede faltar: null si falta o tiene otra forma.
// Las formas o(x)/s(x)/a(x) llevan otro nombre en la JVM para no chocar con las extensiones.
internal fun JsonElement?.o(): JsonObject? = this as? JsonObject
internal fun JsonElement?.s(): String? = (this as? JsonPrimitive)?.contentOrNull
internal fun JsonElement?.a(): JsonArray? = this as? JsonArray
@JvmName("oOf") internal fun o(x: JsonElement?): JsonObject? = x.o()
@JvmName("sOf") internal fun s(x: JsonElement?): String? = x.s()
@JvmName("aOf") internal fun a(x: JsonElement?): JsonArray? = x.a()

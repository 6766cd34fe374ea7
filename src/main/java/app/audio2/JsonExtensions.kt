/*
 * Every function here forwards to a static method of the Java class JsonExtensionsKt. The file's
 * JVM name keeps its own compiled class from taking that same name.
 */
@file:JvmName("JsonExtensionsKtFacade")

package app.audio2

import org.json.JSONArray
import org.json.JSONObject

// Kotlin-side names of the static helpers in JsonExtensionsKt.java.

fun jsonObjectOf(vararg pairs: Pair<String, Any?>): JSONObject = JsonExtensionsKt.jsonObjectOf(*pairs)

fun Iterable<*>.toJsonArray(): JSONArray = JsonExtensionsKt.toJsonArray(this)

/**
 * Without this JVM name, this function and the extension above would compile to the same static
 * toJsonArray(Iterable) signature.
 */
@JvmName("toJsonArrayOf")
fun toJsonArray(items: Iterable<*>): JSONArray = JsonExtensionsKt.toJsonArray(items)

fun jsonArrayOf(items: List<*>): JSONArray = JsonExtensionsKt.toJsonArray(items)

fun JSONObject.getStringOrEmpty(key: String): String = JsonExtensionsKt.getStringOrEmpty(this, key)

@JvmName("getStringOrEmptyOf")
fun getStringOrEmpty(json: JSONObject, key: String): String = JsonExtensionsKt.getStringOrEmpty(json, key)

/**
 * Generics are erased, so this cast checks no elements. A wrong element fails only when it is read
 * as String.
 */
@Suppress("UNCHECKED_CAST")
fun JSONObject.getStringList(key: String): List<String> = JsonExtensionsKt.getStringList(this, key) as List<String>

@Suppress("UNCHECKED_CAST")
fun JSONObject.getObjectList(key: String): List<JSONObject> = JsonExtensionsKt.getObjectList(this, key) as List<JSONObject>

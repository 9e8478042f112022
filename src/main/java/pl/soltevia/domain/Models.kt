/*
 * Shared JSON codec that writes default values and rejects unknown keys, plus random UUID ids.
 */
package pl.soltevia.domain

import java.util.UUID

import kotlinx.serialization.json.Json

val codec: Json = Json {
    encodeDefaults = true
    ignoreUnknownKeys = false
}

fun newId(): String = UUID.randomUUID().toString()

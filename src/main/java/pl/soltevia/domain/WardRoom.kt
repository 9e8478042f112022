/*
 * Describes a named, serializable ward room; an omitted id comes from newId() and order defaults
 * to zero.
 */
package pl.soltevia.domain

import kotlinx.serialization.Serializable

@Serializable
data class WardRoom(
    val id: String = newId(),
    val name: String,
    val order: Int = 0,
)

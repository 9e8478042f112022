/*
 * Serializable device record with a lastSeen value and an online flag that defaults to false.
 */
package pl.soltevia.domain

import kotlinx.serialization.Serializable

@Serializable
data class Device(
    val id: String,
    val name: String,
    val lastSeen: Long,
    val online: Boolean = false,
)

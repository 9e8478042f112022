/*
 * Serializable bed record tied to a room by roomId, with order and active flags.
 */
package pl.soltevia.domain

import kotlinx.serialization.Serializable

@Serializable
data class Bed(
    val id: String = newId(),
    val roomId: String,
    val name: String,
    val order: Int = 0,
    val active: Boolean = true,
)

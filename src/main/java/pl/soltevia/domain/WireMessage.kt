/*
 * One flat message shape for every exchange, where type names the kind and unused fields stay
 * empty strings or null.
 */
package pl.soltevia.domain

import kotlinx.serialization.Serializable

/**
 * Because every field except type has a default, decoding accepts input that carries only type.
 */
@Serializable
data class WireMessage(
    val type: String,
    val requestId: String = "",
    val login: String = "",
    val password: String = "",
    val deviceId: String = "",
    val deviceName: String = "",
    val userId: String = "",
    val state: WardState? = null,
    val command: Command? = null,
    val error: String = "",
)

/*
 * Holds one patient's record as an immutable value that kotlinx.serialization can encode and
 * decode.
 */
package pl.soltevia.domain

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys.
 */
@Serializable
data class Patient(
    val id: String = newId(),
    val firstName: String = "",
    val lastName: String = "",
    val patientNumber: String = "",
    val diagnosis: String = "",
    val procedure: String = "",
    val drains: String = "",
    val diet: String = "",
    val admittedAt: String = "",
    val color: TileColor = TileColor.DEFAULT,
    val bedId: String? = null,
    val dischargedAt: String? = null,
    val version: Long = 1
)

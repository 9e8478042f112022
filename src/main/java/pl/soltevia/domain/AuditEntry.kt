package pl.soltevia.domain

import kotlinx.serialization.Serializable

/** Wpis logu audytu. */
@Serializable
data class AuditEntry(
    val id: String = newId(),
    val at: String,
    val actorId: String,
    val actorName: String,
    val action: String,
    val patientId: String? = null,
    val before: String = "",
    val after: String = "",
)

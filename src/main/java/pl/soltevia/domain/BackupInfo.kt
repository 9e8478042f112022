package pl.soltevia.domain

import kotlinx.serialization.Serializable

/** Informacja o kopii zapasowej. */
@Serializable
data class BackupInfo(
    val name: String,
    val created: Long,
    val automatic: Boolean,
)

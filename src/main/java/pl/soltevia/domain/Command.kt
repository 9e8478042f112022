/*
 * A serializable request that pairs one action with optional patient, bed, ward, dictionary,
 * account and backup data.
 */
package pl.soltevia.domain

import kotlinx.serialization.Serializable

/**
 * Every field except action has a default, so a Command can be built or decoded from action alone,
 * and id comes from newId() when absent.
 */
@Serializable
data class Command(
    val id: String = newId(),
    val action: Action,
    val patient: Patient? = null,
    val patientId: String? = null,
    val bedId: String? = null,
    val expectedVersion: Long? = null,
    val expectedRevision: Long? = null,
    val rooms: List<WardRoom> = emptyList(),
    val beds: List<Bed> = emptyList(),
    val columns: Int = 2,
    val wardName: String = "",
    val dictionaries: List<DictionaryItem> = emptyList(),
    val account: Account? = null,
    val password: String = "",
    val backupName: String = ""
)

/*
 * Keeps the whole ward as one serializable snapshot and answers bed-occupancy questions from it. A
 * patient holds a bed only until dischargedAt is set, and freeBeds builds on occupant. forUser
 * derives a per-account copy filtered by the viewer's permissions.
 */
package pl.soltevia.domain

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so stored data missing a key still decodes.
 */
@Serializable
data class WardState(
    val schema: Int = 1,
    val revision: Long = 0,
    val wardName: String = "Oddział",
    val columns: Int = 2,
    val rooms: List<WardRoom> = emptyList(),
    val beds: List<Bed> = emptyList(),
    val patients: List<Patient> = emptyList(),
    val accounts: List<Account> = emptyList(),
    val dictionaries: List<DictionaryItem> = emptyList(),
    val audit: List<AuditEntry> = emptyList(),
    val devices: List<Device> = emptyList(),
    val backups: List<BackupInfo> = emptyList(),
) {
    /**
     * If several undischarged patients share a bedId, the first in the list wins.
     */
    fun occupant(bedId: String): Patient? = patients.firstOrNull { it.bedId == bedId && it.dischargedAt == null }
    /**
     * Inactive beds are never free, even when empty.
     */
    fun freeBeds(): List<Bed> = beds.filter { it.active && occupant(it.id) == null }

    // View of the state limited to what the given active account may see; password hashes are always blanked.
    fun forUser(userId: String): WardState {
        // An unknown or deactivated id throws IllegalStateException, so no partial view is
        // returned.
        val viewer = accounts.firstOrNull { it.id == userId && it.active } ?: error("Konto nieaktywne. Zaloguj się ponownie.")
        // Without HISTORY, discharged patients and the audit are dropped. Without USERS, only the
        // viewer's own account and no devices remain.
        return copy(
            patients = if (viewer.can(Permission.HISTORY)) patients else patients.filter { it.dischargedAt == null },
            accounts = (if (viewer.can(Permission.USERS)) accounts else listOf(viewer)).map { it.copy(passwordHash = "") },
            audit = if (viewer.can(Permission.HISTORY)) audit else emptyList(),
            devices = if (viewer.can(Permission.USERS)) devices else emptyList(),
            backups = if (viewer.can(Permission.BACKUPS)) backups else emptyList(),
        )
    }
}

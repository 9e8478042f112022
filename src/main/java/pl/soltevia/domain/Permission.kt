/*
 * Lists the permission names as a fixed set of serializable enum constants.
 */
package pl.soltevia.domain

import kotlinx.serialization.Serializable

@Serializable
enum class Permission {
    ADMIT, EDIT, MOVE, DISCHARGE, HISTORY, RESTORE, STRUCTURE, DICTIONARIES, USERS, BACKUPS
}

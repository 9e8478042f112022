/*
 * Defines ten action kinds as an enum that kotlinx serialization can encode, by constant name by
 * default.
 */
package pl.soltevia.domain

import kotlinx.serialization.Serializable

@Serializable
enum class Action { ADMIT, EDIT, MOVE, DISCHARGE, RESTORE, STRUCTURE, DICTIONARIES, ACCOUNT, BACKUP, RESTORE_BACKUP }

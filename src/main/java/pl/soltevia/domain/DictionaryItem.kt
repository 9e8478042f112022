/*
 * Serializable dictionary entry; omitting id gives each new item a fresh random UUID string.
 */
package pl.soltevia.domain

import kotlinx.serialization.Serializable

@Serializable
data class DictionaryItem(
    val id: String = newId(),
    val kind: String,
    val name: String,
    val order: Int = 0,
    val active: Boolean = true,
    val defaultValue: Boolean = false,
)

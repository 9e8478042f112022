package pl.soltevia.domain

import kotlinx.serialization.Serializable

/**
 * Inactive accounts get no permission, superusers included; an omitted id is filled by newId().
 */
@Serializable
data class Account(
    val id: String = newId(),
    val login: String,
    val name: String,
    val passwordHash: String = "",
    val permissions: Set<Permission> = emptySet(),
    val superuser: Boolean = false,
    val active: Boolean = true,
) {
    /** Czy to aktywne konto ma dane uprawnienie (aktywny superużytkownik ma zawsze). */
    fun can(p: Permission): Boolean = active && (superuser || p in permissions)
}

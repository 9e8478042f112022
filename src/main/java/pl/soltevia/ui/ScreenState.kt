/*
 * An immutable snapshot of everything the screen shows, defaulting to a signed-in demo
 * administrator, with changes made by copying.
 */
package pl.soltevia.ui

import pl.soltevia.domain.Account
import pl.soltevia.domain.Permission
import pl.soltevia.domain.WardState

data class ScreenState(
    val ready: Boolean = true,
    val mode: String = "demo",
    val signedIn: Boolean = true,
    val userId: String = "demo-admin",
    val ward: WardState = WardState(),
    val online: Boolean = true,
    val status: String = "DEMO • dane fikcyjne • zapis wyłączony",
    val error: String = "",
    val busy: Boolean = false,
    val theme: String = "system",
    val scale: Float = 1f,
    val pin: String = "",
    val addresses: String = "",
    val host: String = "",
    val serverPin: String = "",
    val storageFailed: Boolean = false
) {
    /**
     * Looked up on every read rather than cached. An id missing from the ward's accounts gives
     * null.
     */
    val user: Account? get() = ward.accounts.firstOrNull { it.id == userId }
    /**
     * Asks the signed-in account; with no such account every permission check denies.
     */
    fun can(p: Permission): Boolean = user?.can(p) == true
}

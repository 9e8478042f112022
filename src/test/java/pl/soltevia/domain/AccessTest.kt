/*
 * Checks the Passwords hash and verify pair, and WardState.forUser, which narrows a state to what
 * one account's permissions allow and blanks every password hash.
 */
package pl.soltevia.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AccessTest {
    @Test fun passwordHashVerifiesOnlyItsPassword() {
        val hash = Passwords.hash("poprawne-haslo")
        assertTrue(Passwords.verify("poprawne-haslo", hash))
        assertFalse(Passwords.verify("Poprawne-haslo", hash))
        // Empty, garbled, first-field-changed and truncated hashes all verify as false rather than
        // throwing; the first argument names the failing case.
        listOf("", "abc", "210000:xx", "5:${hash.substringAfter(':')}", hash.dropLast(4)).forEach { assertFalse(it, Passwords.verify("poprawne-haslo", it)) }
        // Hashing a nine-character password is refused.
        assertThrows(IllegalArgumentException::class.java) { Passwords.hash("za-krotko") }
    }

    @Test fun forUserShowsWhatEachPermissionAllowsAndBlanksHashes() {
        fun account(id: String, vararg p: Permission) = Account(id = id, login = id, name = id, passwordHash = "hash-$id", permissions = p.toSet())
        val state = WardState(
            beds = listOf(Bed(id = "b1", roomId = "r1", name = "1")), rooms = listOf(WardRoom(id = "r1", name = "Sala")),
            patients = listOf(Patient(id = "in", bedId = "b1"), Patient(id = "out", dischargedAt = "2024-05-01T10:00:00Z")),
            accounts = listOf(Account(id = "admin", login = "admin", name = "Admin", passwordHash = "hash-admin", superuser = true), account("viewer"), account("history", Permission.HISTORY), account("users", Permission.USERS), account("backups", Permission.BACKUPS), account("off", Permission.HISTORY).copy(active = false)),
            audit = listOf(AuditEntry(at = "2024-05-01T10:00:00Z", actorId = "admin", actorName = "Admin", action = "ADMIT")),
            devices = listOf(Device("d1", "Tablet", 1L)), backups = listOf(BackupInfo("auto-1.ptb", 1L, true)),
        )
        // Patients, accounts, audit, devices and backups each user sees, as counts.
        fun seen(id: String) = state.forUser(id).run { assertTrue(accounts.all { it.passwordHash.isEmpty() }); listOf(patients.size, accounts.size, audit.size, devices.size, backups.size) }
        // With no permissions: only the patient in a bed and the account itself.
        assertEquals(listOf(1, 1, 0, 0, 0), seen("viewer"))
        // HISTORY adds discharged patients and the audit.
        assertEquals(listOf(2, 1, 1, 0, 0), seen("history"))
        // USERS shows all six accounts and the devices.
        assertEquals(listOf(1, 6, 0, 1, 0), seen("users"))
        // BACKUPS adds the backup list.
        assertEquals(listOf(1, 1, 0, 0, 1), seen("backups"))
        // The superuser sees everything.
        assertEquals(listOf(2, 6, 1, 1, 1), seen("admin"))
        assertEquals("viewer", state.forUser("viewer").accounts.single().id)
        // An inactive account gets IllegalStateException even though it holds HISTORY.
        assertThrows(IllegalStateException::class.java) { state.forUser("off") }
    }
}

/*
 * Drives WardEngine.apply directly on in-memory WardState values with a fixed timestamp, covering
 * each Action, the version and revision checks, bed rules, permissions and the superuser limits.
 * Fixtures build on each other: admitted is the state after the nurse admits one patient to b1,
 * and discharged follows from it. Both are lazy, so each test builds only what it uses. refused
 * asserts both that a RuntimeException is thrown and its exact message, so any wording change in
 * the engine breaks these tests.
 */
package pl.soltevia.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class WardEngineTest {
    private val engine = WardEngine()
    private val admin = Account(id = "admin", login = "admin", name = "Admin", superuser = true)
    // May change patients, but has no HISTORY, STRUCTURE or USERS.
    private val nurse = Account(id = "nurse", login = "nurse", name = "Pielęgniarka", permissions = setOf(Permission.ADMIT, Permission.EDIT, Permission.MOVE, Permission.DISCHARGE, Permission.RESTORE))
    private val room = WardRoom(id = "r1", name = "Sala 1")
    /**
     * b1 and b2 are active and b3 is inactive; order fixes their sequence within the room.
     */
    private val beds = listOf(Bed(id = "b1", roomId = "r1", name = "1"), Bed(id = "b2", roomId = "r1", name = "2", order = 1), Bed(id = "b3", roomId = "r1", name = "3", order = 2, active = false))
    /**
     * The viewer account has no permissions and no superuser flag.
     */
    private val base = WardState(rooms = listOf(room), beds = beds, accounts = listOf(admin, nurse, Account(id = "viewer", login = "viewer", name = "Podgląd")))
    /**
     * The first name carries spaces so the test can see admit trim it.
     */
    private val jan = Patient(id = "p1", firstName = " Jan ", lastName = "Nowak", patientNumber = "A1", diagnosis = "Kamica", admittedAt = "2024-05-01T08:00")
    private val now = "2024-05-02T10:00:00Z"

    /**
     * Every call uses the same now, so timestamps such as dischargedAt can be compared exactly.
     */
    private fun run(s: WardState, c: Command, actor: String = "admin") = engine.apply(s, actor, c, now)
    private fun refused(message: String, s: WardState, c: Command, actor: String = "admin") = assertEquals(message, assertThrows(RuntimeException::class.java) { run(s, c, actor) }.message)
    // Jan admitted to bed b1: revision 1, version 1.
    private val admitted by lazy { run(base, Command(action = Action.ADMIT, patient = jan, bedId = "b1"), "nurse") }
    private val discharged by lazy { run(admitted, Command(action = Action.DISCHARGE, patientId = "p1", expectedVersion = 1)) }
    private fun patient(s: WardState) = s.patients.single()
    /**
     * Passes the state's current revision so the structure change is not refused as stale.
     */
    private fun structure(s: WardState, beds: List<Bed>, rooms: List<WardRoom> = listOf(room)) = Command(action = Action.STRUCTURE, expectedRevision = s.revision, wardName = "Chirurgia", columns = 3, rooms = rooms, beds = beds)

    @Test fun admit() {
        val p = patient(admitted)
        assertEquals(listOf("Jan", "b1", 1L), listOf(p.firstName, p.bedId, p.version))
        assertEquals(1L, admitted.revision)
        // The audit records the acting account's display name, here the nurse's.
        assertEquals(listOf("ADMIT", "p1", "Pielęgniarka"), admitted.audit.single().let { listOf(it.action, it.patientId, it.actorName) })
        // The audit's after field is the patient encoded as JSON with the shared codec.
        assertEquals(p, codec.decodeFromString(Patient.serializer(), admitted.audit.single().after))
    }

    @Test fun editKeepsBedAndLogsColourChangesApart() {
        // The edit's bedId b2 is ignored, since beds change through MOVE, so the patient stays on
        // b1 while the version rises to 2.
        val plain = run(admitted, Command(action = Action.EDIT, patientId = "p1", expectedVersion = 1, patient = jan.copy(diagnosis = "Przepuklina", bedId = "b2")))
        assertEquals(listOf("Przepuklina", "b1", 2L), patient(plain).let { listOf(it.diagnosis, it.bedId, it.version) })
        assertEquals("EDIT", plain.audit.last().action)
        assertEquals("Kamica", codec.decodeFromString(Patient.serializer(), plain.audit.last().before).diagnosis)
        // An edit that sets a colour is logged as EDIT_COLOR.
        val coloured = run(plain, Command(action = Action.EDIT, patientId = "p1", expectedVersion = 2, patient = jan.copy(color = TileColor.RED)))
        assertEquals(TileColor.RED, patient(coloured).color)
        assertEquals("EDIT_COLOR", coloured.audit.last().action)
    }

    @Test fun move() {
        val moved = run(admitted, Command(action = Action.MOVE, patientId = "p1", bedId = "b2", expectedVersion = 1), "nurse")
        assertEquals("b2" to 2L, patient(moved).let { it.bedId to it.version })
        // After the move, b1 is free again and b2 is taken; b3 never appears because it is
        // inactive.
        assertEquals(listOf("b1"), moved.freeBeds().map { it.id })
    }

    @Test fun discharge() {
        // Discharge clears the bed, stamps now and raises the version to 2.
        assertEquals(listOf(null, now, 2L), patient(discharged).let { listOf(it.bedId, it.dischargedAt, it.version) })
        assertEquals(listOf("b1", "b2"), discharged.freeBeds().map { it.id })
    }

    @Test fun restore() {
        // Restore expects the discharged patient's version 2, puts the patient on the given bed
        // and ends at version 3.
        val restored = run(discharged, Command(action = Action.RESTORE, patientId = "p1", bedId = "b2", expectedVersion = 2))
        assertEquals(listOf("b2", null, 3L), patient(restored).let { listOf(it.bedId, it.dischargedAt, it.version) })
        assertEquals("RESTORE", restored.audit.last().action)
    }

    @Test fun structure() {
        val rooms = listOf(room, WardRoom(id = "r2", name = "Sala 2", order = 1))
        // b2 is switched off and b4 is added in a new room; with the patient on b1, only b4 stays
        // free.
        val next = run(admitted, structure(admitted, beds.map { if (it.id == "b2") it.copy(active = false) else it } + Bed(id = "b4", roomId = "r2", name = "4"), rooms))
        assertEquals(listOf("Chirurgia", 3, 2), listOf(next.wardName, next.columns, next.rooms.size))
        assertEquals(listOf("b4"), next.freeBeds().map { it.id })
        // The audit text lists every room with its beds and their state, inactive ones included.
        assertEquals("Chirurgia • kolumny: 3\nSala 1: 1 (aktywne), 2 (wyłączone), 3 (wyłączone)\nSala 2: 4 (aktywne)", next.audit.last().after)
    }

    @Test fun dictionaries() {
        val items = listOf(DictionaryItem(kind = "dreny", name = "Redon", order = 1, active = false), DictionaryItem(kind = "dieta", name = "Cukrzycowa"))
        // The revision check compares against the base state's revision 0.
        val next = run(base, Command(action = Action.DICTIONARIES, expectedRevision = 0, dictionaries = items))
        assertEquals(items, next.dictionaries)
        // The audit text lists dieta before dreny although the command gives them the other way
        // round, while the stored list keeps the given order.
        assertEquals("dieta: Cukrzycowa (aktywne)\ndreny: Redon (wyłączone)", next.audit.last().after)
    }

    @Test fun account() {
        val created = run(base, Command(action = Action.ACCOUNT, expectedRevision = 0, account = Account(id = "u1", login = "ola", name = "Ola", permissions = setOf(Permission.HISTORY)), password = "haslo-oli-123"))
        val ola = created.accounts.single { it.id == "u1" }
        // The password is stored as a hash that Passwords.verify accepts.
        assertTrue(Passwords.verify("haslo-oli-123", ola.passwordHash))
        assertTrue(created.audit.last().after.endsWith("Hasło: ustawiono nowe"))
        // An empty password keeps the stored hash.
        val renamed = run(created, Command(action = Action.ACCOUNT, expectedRevision = 1, account = ola.copy(name = "Ola K.", passwordHash = "")))
        assertEquals("Ola K." to ola.passwordHash, renamed.accounts.single { it.id == "u1" }.let { it.name to it.passwordHash })
        // The superuser keeps every permission whatever the command says.
        val self = run(created, Command(action = Action.ACCOUNT, expectedRevision = 1, account = admin.copy(permissions = emptySet())))
        assertEquals(Permission.entries.toSet(), self.accounts.single { it.id == "admin" }.permissions)
        // A new account without a password is refused.
        refused("Podaj hasło nowego użytkownika.", base, Command(action = Action.ACCOUNT, expectedRevision = 0, account = Account(login = "piotr", name = "Piotr")))
    }

    @Test fun staleVersionAndRevisionAreRefused() {
        // The patient is at version 1, so expecting 0 is stale.
        refused("Dane pacjenta zmieniły się. Otwórz kartę ponownie.", admitted, Command(action = Action.MOVE, patientId = "p1", bedId = "b2", expectedVersion = 0))
        // Any patient change raises the revision, so settings read before it are stale.
        refused("Konfiguracja zmieniła się. Otwórz ustawienia ponownie.", admitted, Command(action = Action.DICTIONARIES, expectedRevision = 0))
    }

    @Test fun occupiedOrInactiveBedIsRefused() {
        val other = Patient(firstName = "Anna", lastName = "Kowal", patientNumber = "B2", admittedAt = "2024-05-01T09:00")
        refused("Wybrane łóżko jest już zajęte. Wybierz inne.", admitted, Command(action = Action.ADMIT, patient = other, bedId = "b1"))
        refused("Wybierz aktywne łóżko.", admitted, Command(action = Action.ADMIT, patient = other, bedId = "b3"))
        // Admitting another patient to b2 first makes the move onto b2 meet an occupied bed.
        refused("Wybrane łóżko jest już zajęte. Wybierz inne.", run(admitted, Command(action = Action.ADMIT, patient = other, bedId = "b2")), Command(action = Action.MOVE, patientId = "p1", bedId = "b2", expectedVersion = 1))
    }

    @Test fun missingPermissionAndRestoreWithoutHistoryAreRefused() {
        // The nurse lacks STRUCTURE and the viewer lacks ADMIT.
        refused("Nie masz uprawnień do tej operacji.", base, structure(base, beds), "nurse")
        refused("Nie masz uprawnień do tej operacji.", base, Command(action = Action.ADMIT, patient = jan, bedId = "b1"), "viewer")
        // The nurse holds RESTORE but not HISTORY, and restoring a discharged patient needs both.
        refused("Wymagany dostęp do historii.", discharged, Command(action = Action.RESTORE, patientId = "p1", bedId = "b2", expectedVersion = 2), "nurse")
    }

    @Test fun admittedPatientNumberIsRefused() {
        // " a1" matches the admitted A1 once spaces are trimmed and case is ignored.
        refused("Pacjent z tym ID jest już na oddziale.", admitted, Command(action = Action.ADMIT, patient = Patient(firstName = "Anna", lastName = "Kowal", patientNumber = " a1", admittedAt = "2024-05-01T09:00"), bedId = "b2"))
        // A discharged patient's number may be given again.
        assertEquals("p2", run(discharged, Command(action = Action.ADMIT, patient = jan.copy(id = "p2"), bedId = "b2")).occupant("b2")?.id)
    }

    @Test fun superuserRules() {
        val s = base.copy(accounts = base.accounts + Account(id = "boss", login = "boss", name = "Kierownik", permissions = setOf(Permission.USERS)))
        val message = "Główne konto może zmieniać tylko jego właściciel; nie można go wyłączyć."
        // Only the superuser may change its own account; even an account holding USERS may not.
        refused(message, s, Command(action = Action.ACCOUNT, expectedRevision = 0, account = admin.copy(name = "Przejęte")), "boss")
        // Even the superuser cannot switch itself off.
        refused(message, s, Command(action = Action.ACCOUNT, expectedRevision = 0, account = admin.copy(active = false)))
        // A second superuser cannot be made by promoting an existing account.
        refused("Nie można utworzyć kolejnego superusera.", s, Command(action = Action.ACCOUNT, expectedRevision = 0, account = nurse.copy(superuser = true)))
    }

    @Test fun existingBedCanBeSwitchedOffButNotRemoved() {
        // Leaving b2 out of the structure counts as removing it.
        refused("Istniejące łóżka można wyłączyć, ale nie usuwać ani przenosić do innej sali.", admitted, structure(admitted, beds.filter { it.id != "b2" }))
        // Switching off every bed includes b1, which holds the admitted patient.
        refused("Nie można wyłączyć zajętego łóżka.", admitted, structure(admitted, beds.map { it.copy(active = false) }))
    }
}

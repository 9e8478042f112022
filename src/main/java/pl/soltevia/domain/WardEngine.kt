/*
 * Applies one command to an immutable ward state and returns the next state, or throws with a
 * Polish message for the user. apply first finds the acting account and maps the action to the
 * permission it needs. It then branches per action to validate input, build the next state and
 * record before/after text. Every branch goes through validateState, and only then is the revision
 * raised and one audit entry appended. Patient changes are guarded by a per-patient version,
 * settings changes by the ward-wide revision, and bed use by checkFree.
 */
package pl.soltevia.domain

import java.time.Instant
import java.time.LocalDateTime

class WardEngine {
    /**
     * Callers may pass now so that the discharge time and the audit time share one value.
     */
    fun apply(s: WardState, actorId: String, c: Command, now: String = Instant.now().toString()): WardState {
        // Fails when no active account, or more than one, has this id; an inactive account is
        // treated as missing.
        val actor = s.accounts.filter { it.id == actorId && it.active }.singleOrNull() ?: error("Brak aktywnej sesji.")
        // The when is exhaustive, so a new Action will not compile until it is mapped; ACCOUNT
        // needs USERS, and both backup actions need BACKUPS.
        require(actor.can(when (c.action) {
            Action.ADMIT -> Permission.ADMIT
            Action.EDIT -> Permission.EDIT
            Action.MOVE -> Permission.MOVE
            Action.DISCHARGE -> Permission.DISCHARGE
            Action.RESTORE -> Permission.RESTORE
            Action.STRUCTURE -> Permission.STRUCTURE
            Action.DICTIONARIES -> Permission.DICTIONARIES
            Action.ACCOUNT -> Permission.USERS
            Action.BACKUP, Action.RESTORE_BACKUP -> Permission.BACKUPS
        })) { "Nie masz uprawnień do tej operacji." }

        // type starts as the action name and can become EDIT_COLOR; before stays empty for ADMIT.
        var next: WardState
        var type = c.action.name
        var before = ""
        var after = ""
        var patientId = c.patientId
        when (c.action) {
            Action.ADMIT -> {
                // The bed comes from the command, and version is forced to 1 whatever the payload
                // holds.
                val patient = requireNotNull(c.patient).normalized().copy(bedId = c.bedId, dischargedAt = null, version = 1)
                checkFree(s, c.bedId)
                require(s.patients.none { it.id == patient.id }) { "Pacjent został już zapisany." }
                validatePatient(s, patient)
                patientId = patient.id
                after = codec.encodeToString(Patient.serializer(), patient)
                next = s.copy(patients = s.patients + patient)
            }
            Action.EDIT, Action.MOVE, Action.DISCHARGE, Action.RESTORE -> {
                // Optimistic locking: if a card was opened at version 3 and another save made it
                // 4, this command still expects 3 and is rejected.
                val current = s.patients.singleOrNull { it.id == c.patientId } ?: error("Nie znaleziono pacjenta.")
                require(c.expectedVersion == current.version) { "Dane pacjenta zmieniły się. Otwórz kartę ponownie." }
                // RESTORE is allowed only for a discharged patient; EDIT, MOVE and DISCHARGE only
                // for a patient still on the ward.
                require((c.action == Action.RESTORE) == (current.dischargedAt != null)) { "Stan pacjenta uległ zmianie." }
                val updated = when (c.action) {
                    // EDIT keeps id, bed and discharge state from the stored record, so the bed
                    // changes only through MOVE or RESTORE.
                    Action.EDIT -> requireNotNull(c.patient).normalized().copy(id = current.id, bedId = current.bedId, dischargedAt = current.dischargedAt, version = current.version + 1)
                    Action.MOVE -> { checkFree(s, c.bedId); current.copy(bedId = c.bedId, version = current.version + 1) }
                    // Clearing bedId frees the bed and meets the validateState rule that
                    // discharged patients hold no bed.
                    Action.DISCHARGE -> current.copy(bedId = null, dischargedAt = now, version = current.version + 1)
                    else -> {
                        // Restoring needs HISTORY as well as RESTORE.
                        require(actor.can(Permission.HISTORY)) { "Wymagany dostęp do historii." }
                        checkFree(s, c.bedId)
                        current.copy(bedId = c.bedId, dischargedAt = null, version = current.version + 1)
                    }
                }
                validatePatient(s, updated)
                // A colour change is audited under its own type.
                if (c.action == Action.EDIT && current.color != updated.color) type = "EDIT_COLOR"
                before = codec.encodeToString(Patient.serializer(), current)
                after = codec.encodeToString(Patient.serializer(), updated)
                next = s.copy(patients = s.patients.map { if (it.id == updated.id) updated else it })
            }
            Action.STRUCTURE -> {
                // Settings commands compare against the ward-wide revision, which every successful
                // apply raises, patient commands included.
                checkRevision(s, c)
                require(c.wardName.isNotBlank() && c.wardName.length <= 100) { "Podaj nazwę oddziału (do 100 znaków)." }
                require(c.columns in 1..8) { "Wybierz od 1 do 8 kolumn." }
                require(c.rooms.isNotEmpty() && c.rooms.size <= 100) { "Skonfiguruj 1–100 sal." }
                require(c.rooms.map { it.id }.distinct().size == c.rooms.size && c.rooms.all { it.name.isNotBlank() }) { "Nieprawidłowe sale." }
                require(c.beds.size <= 2_000 && c.beds.map { it.id }.distinct().size == c.beds.size) { "Nieprawidłowa lista łóżek." }
                require(c.beds.all { it.name.isNotBlank() && c.rooms.any { room -> room.id == it.roomId } }) { "Łóżko wymaga nazwy i istniejącej sali." }
                // Each existing bed must come back with the same room; beds may be added or
                // deactivated but never dropped.
                require(s.beds.all { old -> c.beds.any { new -> new.id == old.id && new.roomId == old.roomId } }) { "Istniejące łóżka można wyłączyć, ale nie usuwać ani przenosić do innej sali." }
                // Occupancy is read from the current state, so only a bed without a patient may be
                // deactivated.
                require(c.beds.filter { !it.active }.all { s.occupant(it.id) == null }) { "Nie można wyłączyć zajętego łóżka." }
                before = describeStructure(s.wardName, s.columns, s.rooms, s.beds)
                after = describeStructure(c.wardName, c.columns, c.rooms, c.beds)
                next = s.copy(wardName = c.wardName.trim(), columns = c.columns, rooms = c.rooms, beds = c.beds)
            }
            Action.DICTIONARIES -> {
                checkRevision(s, c)
                require(c.dictionaries.size <= 1_000 && c.dictionaries.map { it.id }.distinct().size == c.dictionaries.size) { "Nieprawidłowy słownik." }
                // Only the two kinds listed here are accepted.
                require(c.dictionaries.all { it.kind in setOf("dieta", "dreny") && it.name.isNotBlank() && it.name.length <= 100 }) { "Pozycja słownika wymaga nazwy i rodzaju." }
                before = describeDictionary(s.dictionaries)
                after = describeDictionary(c.dictionaries)
                next = s.copy(dictionaries = c.dictionaries)
            }
            Action.ACCOUNT -> {
                checkRevision(s, c)
                val updated = requireNotNull(c.account)
                val existing = s.accounts.firstOrNull { it.id == updated.id }
                // && binds tighter than ||: an existing superuser can be changed only by itself
                // and must stay active.
                require(existing == null || !existing.superuser || actor.id == existing.id && updated.active) { "Główne konto może zmieniać tylko jego właściciel; nie można go wyłączyć." }
                // The superuser flag can't be given to a new account or to an account that is not
                // already superuser.
                require(!updated.superuser || existing?.superuser == true) { "Nie można utworzyć kolejnego superusera." }
                require(updated.login.matches(Regex("[a-zA-Z0-9._-]{3,40}")) && updated.name.isNotBlank()) { "Login: 3–40 liter, cyfr, kropek, myślników. Podaj imię/nazwę użytkownika." }
                require(s.accounts.none { it.id != updated.id && it.login.equals(updated.login, ignoreCase = true) }) { "Ten login jest już zajęty." }
                // An empty password keeps the stored hash; a new account with no password fails
                // here.
                val hash = if (c.password.isNotEmpty()) Passwords.hash(c.password) else existing?.passwordHash ?: error("Podaj hasło nowego użytkownika.")
                // The superuser flag comes from the stored record, not the payload, and the
                // superuser always gets every permission.
                val stored = updated.copy(passwordHash = hash, permissions = if (existing?.superuser == true) Permission.entries.toSet() else updated.permissions, superuser = existing?.superuser ?: false)
                before = existing?.let(::describeAccount) ?: "Nowe konto"
                after = describeAccount(stored) + if (c.password.isNotEmpty()) "\nHasło: ustawiono nowe" else "\nHasło: bez zmiany"
                // Removing by id and then appending moves the edited account to the end of the
                // list.
                next = s.copy(accounts = s.accounts.filterNot { it.id == stored.id } + stored)
            }
            // Backup actions get here only after the permission check has passed, and then fail.
            Action.BACKUP, Action.RESTORE_BACKUP -> error("Operację kopii obsługuje repozytorium.")
        }
        // Invariants are checked before the revision is raised, so a failing command leaves no
        // trace.
        validateState(next)
        // revision is based on s.revision, so each successful command raises it by exactly one.
        return next.copy(revision = s.revision + 1, audit = s.audit + AuditEntry(at = now, actorId = actor.id, actorName = actor.name, action = type, patientId = patientId, before = before, after = after))
    }

    private fun checkRevision(state: WardState, command: Command) {
        require(command.expectedRevision == state.revision) { "Konfiguracja zmieniła się. Otwórz ustawienia ponownie." }
    }
    private fun Patient.normalized() = copy(firstName = firstName.trim(), lastName = lastName.trim(), patientNumber = patientNumber.trim())
    private fun describeStructure(name: String, columns: Int, rooms: List<WardRoom>, beds: List<Bed>) =
        "$name • kolumny: $columns\n" + rooms.sortedBy { it.order }.joinToString("\n") { room -> "${room.name}: ${beds.filter { it.roomId == room.id }.sortedBy { it.order }.joinToString { "${it.name} (${if (it.active) "aktywne" else "wyłączone"})" }}" }
    private fun describeDictionary(items: List<DictionaryItem>) = items.sortedBy { it.order }.joinToString("\n") { "${it.kind}: ${it.name} (${if (it.active) "aktywne" else "wyłączone"})" }
    private fun describeAccount(account: Account) = "${account.name} (${account.login})\nKonto: ${if (account.active) "aktywne" else "wyłączone"}\nSuperuser: ${if (account.superuser) "tak" else "nie"}\nUprawnienia: ${account.permissions.joinToString()}"
    /**
     * The !! in the second check relies on the first check having matched a bed by this id.
     */
    private fun checkFree(state: WardState, bedId: String?) {
        require(state.beds.any { it.id == bedId && it.active }) { "Wybierz aktywne łóżko." }
        require(state.occupant(bedId!!) == null) { "Wybrane łóżko jest już zajęte. Wybierz inne." }
    }

    private fun validatePatient(state: WardState, p: Patient) {
        require(p.firstName.isNotBlank() && p.lastName.isNotBlank() && p.patientNumber.isNotBlank()) { "Uzupełnij imię, nazwisko i ID pacjenta." }
        require(listOf(p.firstName, p.lastName, p.patientNumber, p.diagnosis, p.procedure, p.drains, p.diet).all { it.length <= 2_000 }) { "Pole może mieć maksymalnie 2000 znaków." }
        // admittedAt must parse as an ISO local date-time with no zone or offset.
        require(runCatching { LocalDateTime.parse(p.admittedAt) }.isSuccess) { "Nieprawidłowa data lub godzina przyjęcia." }
        // Patient numbers must be unique, ignoring case, only among patients still on the ward, so
        // a discharged number can be admitted again.
        if (p.dischargedAt == null) require(state.patients.none { it.id != p.id && it.dischargedAt == null && it.patientNumber.equals(p.patientNumber.trim(), true) }) { "Pacjent z tym ID jest już na oddziale." }
    }

    /**
     * Checks invariants across the whole state that the per-command checks do not cover on their
     * own.
     */
    fun validateState(s: WardState) {
        require(s.schema == 1) { "Nieobsługiwana wersja danych." }
        // Exactly one active superuser must exist after every change.
        require(s.accounts.count { it.superuser && it.active } == 1) { "Wymagany jeden aktywny superuser." }
        require(s.accounts.map { it.id }.distinct().size == s.accounts.size)
        // Logins are compared in lower case, matching the ignoreCase check in ACCOUNT.
        require(s.accounts.map { it.login.lowercase() }.distinct().size == s.accounts.size)
        require(s.patients.map { it.id }.distinct().size == s.patients.size)
        require(s.beds.map { it.id }.distinct().size == s.beds.size)
        require(s.rooms.map { it.id }.distinct().size == s.rooms.size)
        require(s.beds.all { bed -> s.rooms.any { room -> room.id == bed.roomId } })
        val active = s.patients.filter { it.dischargedAt == null }
        // Every admitted patient must lie on an existing active bed.
        require(active.all { p -> s.beds.any { it.id == p.bedId && it.active } }) { "Pacjent bez aktywnego łóżka." }
        // Distinct bed ids across admitted patients mean no bed holds two patients.
        require(active.map { it.bedId }.distinct().size == active.size) { "Dwóch pacjentów na jednym łóżku." }
        require(active.map { it.patientNumber.lowercase() }.distinct().size == active.size) { "Powtórzone ID pacjenta." }
        // A discharged patient must not keep a bed.
        require(s.patients.all { it.dischargedAt == null || it.bedId == null })
    }
}

/*
 * Exercises ServerRepository over an in-memory Room database, a Vault and an IO scope: encryption,
 * setup and reload, login, command execution, backups and device tracking. adminId is lazy, so
 * setup runs only in tests that read it directly or call execute. repository() builds a second
 * instance on the same DAO and the same key file, which lets tests check that what one instance
 * stores, another loads.
 */
package pl.soltevia.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.soltevia.domain.Account
import pl.soltevia.domain.Action
import pl.soltevia.domain.Bed
import pl.soltevia.domain.Command
import pl.soltevia.domain.Patient
import pl.soltevia.domain.WardRoom

@RunWith(RobolectricTestRunner::class)
class ServerRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * allowMainThreadQueries lets tests call the DAO from a blocking test thread without Room
     * refusing the access.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, StateDatabase::class.java).allowMainThreadQueries().build()
    private fun repository() = ServerRepository(context, db.stateDao(), Vault(context), CoroutineScope(Dispatchers.IO))
    private val repo = repository()
    private val password = "haslo-admina-1"
    /**
     * Setup with one room and two beds; the returned id is the superuser's, as the setup test
     * checks.
     */
    private val adminId by lazy { runBlocking { repo.setup("admin", "Administrator", password, "Chirurgia", listOf(WardRoom(id = "r1", name = "Sala 1")), listOf(Bed(id = "b1", roomId = "r1", name = "1"), Bed(id = "b2", roomId = "r1", name = "2")), 2) } }
    private val jan = Patient(id = "p1", firstName = "Jan", lastName = "Nowak", patientNumber = "A1", diagnosis = "Kamica", admittedAt = "2024-05-01T08:00")
    private fun execute(command: Command) = runBlocking<Unit> { repo.execute(adminId, command) }
    private val state get() = repo.state.value

    /**
     * Two encryptions of the same text differ because each gets a fresh IV. A new Vault still
     * decrypts because the key file is kept. Changing the last byte, which lies in the GCM tag,
     * makes decryption throw.
     */
    @Test fun vaultSealsWithAFreshIvUnderAKeptKey() {
        val sealed = Vault(context).encrypt("tajne".encodeToByteArray())
        assertNotEquals(sealed.toList(), Vault(context).encrypt("tajne".encodeToByteArray()).toList())
        assertEquals("tajne", Vault(context).decrypt(sealed).decodeToString())
        sealed[sealed.size - 1] = (sealed.last() + 1).toByte()
        assertThrows(Exception::class.java) { Vault(context).decrypt(sealed) }
    }

    @Test fun setupIsStoredEncryptedAndLoadedByANewRepository() = runBlocking<Unit> {
        assertEquals(adminId, state.accounts.single { it.superuser }.id)
        // Expected: the ward name, two beds, six dictionary entries and revision 1 once setup is
        // done.
        assertEquals(listOf("Chirurgia", 2, 6, 1L), listOf(state.wardName, state.beds.size, state.dictionaries.size, state.revision))
        // Reading the payload as ISO-8859-1 maps every byte to a char, so the ward name's absence
        // shows the row holds no plain text.
        assertFalse(String(db.stateDao().get("server")!!.payload, Charsets.ISO_8859_1).contains("Chirurgia"))
        val again = repository().also { it.load() }
        assertEquals(state, again.state.value)
        // Setup on an already configured store is refused with IllegalArgumentException.
        assertEquals("Serwer jest już skonfigurowany.", assertThrows(IllegalArgumentException::class.java) { runBlocking { again.setup("inny", "Inny", password, "X", emptyList(), emptyList(), 1) } }.message)
    }

    @Test fun authenticate() = runBlocking<Unit> {
        // Login is matched after trimming and ignoring case, so " ADMIN " finds the admin account.
        assertEquals(adminId, repo.authenticate(" ADMIN ", password).id)
        execute(Command(action = Action.ACCOUNT, expectedRevision = 1, account = Account(login = "ola", name = "Ola", active = false), password = "haslo-oli-123"))
        // A wrong password, an inactive account with its right password and an unknown login all
        // give the same message.
        for ((login, secret) in listOf("admin" to "zle-haslo-123", "ola" to "haslo-oli-123", "nikt" to password)) {
            assertEquals("Nieprawidłowy login lub hasło.", assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.authenticate(login, secret) } }.message)
        }
    }

    @Test fun commandsGoThroughTheEngineAndAreKept() = runBlocking<Unit> {
        execute(Command(action = Action.ADMIT, patient = jan, bedId = "b1"))
        assertEquals("b1", state.patients.single().bedId)
        // The engine's refusal for an occupied bed surfaces here as IllegalArgumentException.
        assertEquals("Wybrane łóżko jest już zajęte. Wybierz inne.", assertThrows(IllegalArgumentException::class.java) { execute(Command(action = Action.ADMIT, patient = jan.copy(id = "p2", patientNumber = "A2"), bedId = "b1")) }.message)
        assertEquals(state, repository().also { it.load() }.state.value)
        // An unknown actor id gives IllegalStateException rather than IllegalArgumentException.
        assertEquals("Sesja wygasła.", assertThrows(IllegalStateException::class.java) { runBlocking { repo.execute("nikt", Command(action = Action.BACKUP)) } }.message)
    }

    @Test fun backupThenRestoreBringsItsStateBackWithVersionsRaised() {
        execute(Command(action = Action.ADMIT, patient = jan, bedId = "b1"))
        execute(Command(action = Action.BACKUP))
        val backup = state.backups.single { !it.automatic }
        // BACKUP is expected to leave one manual and one automatic backup.
        assertEquals(listOf(false, true), state.backups.map { it.automatic }.sorted())
        execute(Command(action = Action.EDIT, patientId = "p1", expectedVersion = 1, patient = jan.copy(diagnosis = "Przepuklina")))
        // Setup left revision 1, and admit, backup and edit raise it to 4. A restore expecting 3
        // is therefore refused, one expecting 4 goes through, and the restore itself leaves 5.
        assertEquals("Stan zmienił się. Ponownie potwierdź przywrócenie.", assertThrows(IllegalArgumentException::class.java) { execute(Command(action = Action.RESTORE_BACKUP, expectedRevision = 3, backupName = backup.name)) }.message)
        execute(Command(action = Action.RESTORE_BACKUP, expectedRevision = 4, backupName = backup.name))
        // The backup held version 1 and the current state version 2, so the restored patient gets 3.
        assertEquals(listOf("Kamica", 3L, 5L), listOf(state.patients.single().diagnosis, state.patients.single().version, state.revision))
        // Audit from both states is kept once each, with the restore logged last.
        assertEquals(listOf("ADMIT", "BACKUP", "EDIT", "STRUCTURE"), state.audit.dropLast(1).map { it.action }.sorted())
        // STRUCTURE is the entry written by setup.
        assertEquals("RESTORE_BACKUP", state.audit.last().action)
        // The state before the restore was backed up too.
        assertEquals(2, state.backups.count { !it.automatic })
    }

    @Test fun autoBackupRunsAtMostHourly() = runBlocking<Unit> {
        // Reading adminId runs setup, which the lazy property otherwise defers.
        adminId
        // Right after setup this call adds no backup. Entries appear only once every file in the
        // backups folder is dated two hours back, which also requires setup to have created that
        // folder.
        repo.autoBackup()
        assertEquals(0, state.backups.size)
        File(context.filesDir, "backups").listFiles()!!.forEach { it.setLastModified(System.currentTimeMillis() - 2 * 60 * 60_000) }
        repo.autoBackup(); repo.autoBackup()
        assertEquals(listOf(true, true), state.backups.map { it.automatic })
    }

    @Test fun devicesAreReplacedByIdAndResetOffline() = runBlocking<Unit> {
        adminId
        // Reusing id d1 replaces its name and online flag instead of adding a second device.
        repo.device("d1", "Tablet", false); repo.device("d1", "Tablet A", true); repo.device("d2", "Telefon", true)
        assertEquals(listOf("Tablet A" to true, "Telefon" to true), state.devices.map { it.name to it.online })
        // resetDevices keeps the entries and clears only their online flag.
        repo.resetDevices()
        assertEquals(listOf(false, false), state.devices.map { it.online })
    }
}

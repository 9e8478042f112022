/*
 * Keeps the server's ward state as one encrypted DAO row under the key "server", mirrors it in a
 * StateFlow, and writes encrypted snapshot files to a backups folder. A mutex serialises load,
 * setup, execute, autoBackup and the device calls, so each read-change-save works on the latest
 * state. After load, every change goes through save, which writes to the DAO before publishing to
 * the flow. Backup, restore and device tracking are handled here, and all other commands are
 * passed to WardEngine.apply.
 */
package pl.soltevia.data

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pl.soltevia.domain.Account
import pl.soltevia.domain.Action
import pl.soltevia.domain.AuditEntry
import pl.soltevia.domain.BackupInfo
import pl.soltevia.domain.Bed
import pl.soltevia.domain.Command
import pl.soltevia.domain.Device
import pl.soltevia.domain.DictionaryItem
import pl.soltevia.domain.Passwords
import pl.soltevia.domain.Permission
import pl.soltevia.domain.WardEngine
import pl.soltevia.domain.WardRoom
import pl.soltevia.domain.WardState
import pl.soltevia.domain.codec
import pl.soltevia.domain.newId

class ServerRepository(private val context: Context, private val dao: StateDao, private val vault: Vault, private val scope: CoroutineScope) {
    /**
     * The backups folder is created when the repository is built, so later listing and writing can
     * assume it exists.
     */
    private val mutex = Mutex(); private val engine = WardEngine(); private val backupDir = File(context.filesDir, "backups").apply { mkdirs() }
    private val mutable = MutableStateFlow(WardState()); val state: StateFlow<WardState> = mutable.asStateFlow(); val problem = MutableStateFlow(""); private var loaded = false

    /**
     * Runs only once. If there is no stored row, the state stays an empty WardState, so the server
     * counts as not yet configured.
     */
    suspend fun load() = mutex.withLock { if (!loaded) { dao.get("server")?.let { mutable.value = codec.decodeFromString(WardState.serializer(), vault.decrypt(it.payload).decodeToString()) }; loaded = true } }

    /**
     * Creates the superuser with every permission, seeds the default diet and drain dictionaries,
     * and applies STRUCTURE at revision 0. It then saves, writes an automatic backup and returns
     * the new account id.
     */
    suspend fun setup(login: String, name: String, password: String, ward: String, rooms: List<WardRoom>, beds: List<Bed>, columns: Int): String = mutex.withLock {
        require(mutable.value.accounts.isEmpty()) { "Serwer jest już skonfigurowany." }
        // A login must be 3 to 40 characters, using only letters, digits, dots, underscores or
        // hyphens.
        require(login.matches(Regex("[a-zA-Z0-9._-]{3,40}")) && name.isNotBlank()) { "Podaj nazwę oraz login (3–40 znaków bez spacji)." }
        val account = Account(login = login, name = name, passwordHash = Passwords.hash(password), permissions = Permission.entries.toSet(), superuser = true)
        val initial = WardState(accounts = listOf(account), dictionaries = listOf(DictionaryItem(kind = "dieta", name = "Podstawowa", order = 0), DictionaryItem(kind = "dieta", name = "Lekkostrawna", order = 1), DictionaryItem(kind = "dieta", name = "Na czczo", order = 2), DictionaryItem(kind = "dreny", name = "Brak", order = 0), DictionaryItem(kind = "dreny", name = "Redon", order = 1), DictionaryItem(kind = "dreny", name = "Inne", order = 2)))
        val created = engine.apply(initial, account.id, Command(action = Action.STRUCTURE, expectedRevision = 0L, rooms = rooms, beds = beds, columns = columns, wardName = ward))
        save(created); writeBackup(created, true); account.id
    }

    suspend fun authenticate(login: String, password: String): Account {
        // The login is trimmed and compared without case against active accounts only. An unknown
        // login and a wrong password raise the same error.
        load(); return state.value.accounts.firstOrNull { it.login.equals(login.trim(), ignoreCase = true) && it.active }?.takeIf { Passwords.verify(password, it.passwordHash) } ?: throw IllegalArgumentException("Nieprawidłowy login lub hasło.")
    }

    suspend fun execute(actorId: String, command: Command) = mutex.withLock {
        val current = mutable.value
        val actor = current.accounts.firstOrNull { it.id == actorId && it.active } ?: throw IllegalStateException("Sesja wygasła.")
        when (command.action) {
            Action.BACKUP -> {
                require(actor.can(Permission.BACKUPS)) { "Brak uprawnień." }
                val audit = AuditEntry(at = Instant.now().toString(), actorId = actor.id, actorName = actor.name, action = "BACKUP")
                // A manual backup still bumps the revision and adds an audit entry. The snapshot
                // file holds that audit but not the refreshed backups list.
                val next = current.copy(revision = current.revision + 1, audit = current.audit + audit)
                writeBackup(next, false); save(next.copy(backups = listBackups()))
            }
            Action.RESTORE_BACKUP -> {
                require(actor.can(Permission.BACKUPS)) { "Brak uprawnień." }
                // The restore runs only if the client saw the current revision.
                require(command.expectedRevision == current.revision) { "Stan zmienił się. Ponownie potwierdź przywrócenie." }
                // The name must exactly match an existing .ptb file in the folder.
                val file = backupDir.listFiles()?.singleOrNull { it.name == command.backupName && it.extension == "ptb" } ?: throw IllegalStateException("Nie znaleziono kopii.")
                val restored = codec.decodeFromString(WardState.serializer(), vault.decrypt(file.readBytes()).decodeToString())
                engine.validateState(restored)
                // The single calls throw unless each state has exactly one superuser, and the
                // restore is rejected when their ids differ.
                require(restored.accounts.single { it.superuser }.id == current.accounts.single { it.superuser }.id) { "Kopia pochodzi z innego serwera." }
                // The current state is saved as a manual backup before it is overwritten.
                writeBackup(current, false)
                val audit = (current.audit + restored.audit).distinctBy { it.id }.sortedBy { it.at } + AuditEntry(at = Instant.now().toString(), actorId = actor.id, actorName = actor.name, action = "RESTORE_BACKUP", before = "rewizja ${current.revision}", after = command.backupName)
                // Current accounts and devices are kept, and the revision continues from the
                // current one. Each patient's version goes above both copies: restored 3 and
                // current 5 gives 6, and a patient missing from the current state goes from 3 to
                // 4.
                save(restored.copy(revision = current.revision + 1, accounts = current.accounts, audit = audit, devices = current.devices, backups = listBackups(), patients = restored.patients.map { it.copy(version = maxOf(it.version, current.patients.firstOrNull { c -> c.id == it.id }?.version ?: 0L) + 1) }))
            }
            else -> save(engine.apply(current, actorId, command))
        }
    }

    /**
     * The DAO is written before the flow is updated, so observers never see a state that was not
     * stored.
     */
    private suspend fun save(value: WardState) { dao.put(StateRow("server", vault.encrypt(codec.encodeToString(WardState.serializer(), value).encodeToByteArray()))); mutable.value = value }
    /**
     * Newest first by modification time. The automatic flag comes from the "auto-" file name
     * prefix.
     */
    private fun listBackups(): List<BackupInfo> = backupDir.listFiles()?.filter { it.extension == "ptb" }?.sortedByDescending { it.lastModified() }?.map { BackupInfo(it.name, it.lastModified(), it.name.startsWith("auto-")) }.orEmpty()
    private fun writeBackup(value: WardState, automatic: Boolean) {
        val name = "${if (automatic) "auto" else "manual"}-${System.currentTimeMillis()}-${newId().take(6)}.ptb"
        val atomic = AtomicFile(File(backupDir, name)); val stream = atomic.startWrite()
        // On any failure the partial write is discarded with failWrite and the error is rethrown.
        try { stream.write(vault.encrypt(codec.encodeToString(WardState.serializer(), value).encodeToByteArray())); atomic.finishWrite(stream) } catch (failure: Exception) { atomic.failWrite(stream); throw failure }
        // Keeps the 30 newest automatic backups and deletes older ones. Manual backups are never
        // pruned here.
        listBackups().filter { it.automatic }.drop(30).forEach { File(backupDir, it.name).delete() }
    }
    /**
     * Runs only once the server is configured. With no automatic backup yet, created counts as 0,
     * so the first call writes one; after that, at most one per 60 minutes.
     */
    suspend fun autoBackup() = mutex.withLock { if (mutable.value.accounts.isNotEmpty() && System.currentTimeMillis() - (listBackups().firstOrNull { it.automatic }?.created ?: 0) >= 60 * 60_000) { writeBackup(mutable.value, true); save(mutable.value.copy(backups = listBackups())) } }
    /**
     * Replaces any entry with the same id, stamps the current time and cuts the name to 100
     * characters.
     */
    suspend fun device(id: String, name: String, online: Boolean) = mutex.withLock { val current = mutable.value; save(current.copy(devices = current.devices.filterNot { it.id == id } + Device(id, name.take(100), System.currentTimeMillis(), online))) }
    /**
     * Marks every device offline and refreshes the backups list.
     */
    suspend fun resetDevices() = mutex.withLock { if (mutable.value.accounts.isNotEmpty()) save(mutable.value.copy(devices = mutable.value.devices.map { it.copy(online = false) }, backups = listBackups())) }
}

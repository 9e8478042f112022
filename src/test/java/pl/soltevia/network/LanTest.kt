package pl.soltevia.network

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.soltevia.data.ServerRepository
import pl.soltevia.data.StateDatabase
import pl.soltevia.data.Vault
import pl.soltevia.domain.Action
import pl.soltevia.domain.Bed
import pl.soltevia.domain.Command
import pl.soltevia.domain.Patient
import pl.soltevia.domain.WardRoom

/** A real server on port 8443, reached by real clients through 127.0.0.1 only. */
@RunWith(RobolectricTestRunner::class)
class LanTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val repo = ServerRepository(context, Room.inMemoryDatabaseBuilder(context, StateDatabase::class.java).build().stateDao(), Vault(context), scope)
    private val identity = TlsIdentity(context)
    private val server = LanServer(repo, identity, scope)
    private val clients = mutableListOf<LanClient>()
    private val password = "haslo-admina-1"
    private lateinit var adminId: String

    private fun <T> await(flow: Flow<T>, test: (T) -> Boolean) = runBlocking { withTimeout(20_000) { flow.first { test(it) } } }
    // Each client gets its own status, so a wait never sees an earlier attempt's outcome.
    private fun connect(pin: String = identity.fingerprint, secret: String = password) = LanClient(scope) { _, _ -> }.also { clients += it; it.connect("127.0.0.1", pin, "admin", secret, "tablet-${clients.size}", "Tablet") }
    /**
     * A refusal shows up as a status containing a newline; the text after it is the server's
     * reason, and the client must be offline once disconnected.
     */
    private fun refusal(client: LanClient) = await(client.status) { '\n' in it }.substringAfter('\n').also { client.disconnect(); assertFalse(client.online.value) }

    @Before fun start() {
        adminId = runBlocking { repo.setup("admin", "Administrator", password, "Chirurgia", listOf(WardRoom(id = "r1", name = "Sala 1")), listOf(Bed(id = "b1", roomId = "r1", name = "1"), Bed(id = "b2", roomId = "r1", name = "2")), 2) }
        server.start()
        await(server.status) { it == "Serwer LAN aktywny • port 8443" }
    }

    // Stopping closes the listener at once, so the next test can bind port 8443 again.
    @After fun stop() { clients.forEach { it.disconnect() }; server.stop(); scope.cancel() }

    @Test fun fingerprintIsKeptAndReadable() {
        // The pattern is 32 upper-case hex pairs joined by colons, since SHA-256 gives 32 bytes.
        assertTrue(identity.fingerprint.matches(Regex("([0-9A-F]{2}:){31}[0-9A-F]{2}")))
        // A second TlsIdentity reads the stored keystore, so the fingerprint stays the same.
        assertEquals(identity.fingerprint, TlsIdentity(context).fingerprint)
    }

    @Test fun clientLogsInGetsTheStateAndCommandResults() {
        // The pin is compared ignoring case, colons and spaces.
        val client = connect(pin = identity.fingerprint.lowercase().replace(':', ' '))
        await(client.online) { it }
        val state = client.state.value!!
        // The state sent to the client carries the single account with an empty password hash.
        assertEquals(listOf(adminId, "Chirurgia", ""), listOf(client.userId.value, state.wardName, state.accounts.single().passwordHash))
        // The device id passed to connect is registered and marked online.
        assertEquals(listOf("tablet-1" to true), repo.state.value.devices.map { it.id to it.online })
        val jan = Patient(firstName = "Jan", lastName = "Nowak", patientNumber = "A1", admittedAt = "2024-05-01T08:00")
        runBlocking { client.execute(Command(action = Action.ADMIT, patient = jan, bedId = "b1")) }
        assertEquals("b1", client.state.value!!.patients.single().bedId)
        // A refused command comes back as its error, and the session stays open.
        assertEquals("Wybrane łóżko jest już zajęte. Wybierz inne.", assertThrows(IllegalArgumentException::class.java) { runBlocking { client.execute(Command(action = Action.ADMIT, patient = jan.copy(id = "p2", patientNumber = "A2"), bedId = "b1")) } }.message)
        assertTrue(client.online.value)
        client.disconnect()
        // Disconnecting is expected to mark the device offline on the server side.
        await(repo.state) { state -> state.devices.none { it.online } }
    }

    @Test fun wrongFingerprintIsRefused() {
        // Replacing the first hex pair guarantees a different pin, whatever the real fingerprint
        // starts with.
        val client = connect(pin = identity.fingerprint.replaceRange(0, 2, if (identity.fingerprint.startsWith("00")) "11" else "00"))
        refusal(client)
        // No device is registered for a connection refused by the pin.
        assertTrue(repo.state.value.devices.isEmpty())
    }

    @Test fun fiveFailedLoginsLockTheAddress() {
        // Each failed login counts against the client address 127.0.0.1.
        repeat(5) { assertEquals("Nieprawidłowy login lub hasło.", refusal(connect(secret = "zle-haslo-123"))) }
        // Even the right password is refused now.
        assertEquals("Zbyt wiele prób. Odczekaj minutę.", refusal(connect()))
    }

    @Test fun parallelFailedLoginsAreEachCounted() {
        // Eight wrong logins sent at once: only five reach the password check.
        val outcomes = List(8) { connect(secret = "zle-haslo-123") }.map { refusal(it) }
        // Five refusals come for the wrong password and three for the lock, whatever order the
        // attempts arrive in.
        assertEquals(listOf(5, 3), listOf("Nieprawidłowy login lub hasło.", "Zbyt wiele prób. Odczekaj minutę.").map { outcomes.count { o -> o == it } })
    }

    @Test fun stopEndsTheSession() {
        val client = connect()
        await(client.online) { it }
        // Stopping the server must end live sessions, not only the listener.
        server.stop()
        await(client.online) { !it }
        assertEquals("Serwer zatrzymany", server.status.value)
    }
}

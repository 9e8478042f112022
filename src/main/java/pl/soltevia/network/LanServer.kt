/*
 * Runs a TLS server on port 8443 that logs devices in, limits failed logins per remote address and
 * streams each user's state to their sessions. start launches one IO coroutine that waits for any
 * earlier run to finish, prepares the repository, then accepts sockets and handles each in a child
 * coroutine. handle authenticates the client, registers its connection in sessions, pushes state
 * changes and answers ping and command frames until the connection fails. stop closes the listener
 * and all sessions, then cancels the job.
 */
package pl.soltevia.network

import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import pl.soltevia.data.ServerRepository
import pl.soltevia.domain.WireMessage

class LanServer(
    private val repo: ServerRepository,
    private val identity: TlsIdentity,
    private val scope: CoroutineScope,
) {

    val status = MutableStateFlow("Serwer zatrzymany")

    private var listener: SSLServerSocket? = null
    private var job: Job? = null

    // Failed login count and time of the last failure, per remote address.
    private val failures = ConcurrentHashMap<String, Pair<Int, Long>>()

    /**
     * Holds at most one connection per device id; a newer login for the same id replaces the older
     * one.
     */
    private val sessions = ConcurrentHashMap<String, FramedConnection>()

    fun start() {
        if (job?.isActive == true) return
        val previous = job
        job = scope.launch(Dispatchers.IO) {
            try {
                // Waits for a stopped run's finally block, so its listener and sessions are closed
                // before this run opens port 8443 again.
                previous?.join()
                repo.load()
                repo.resetDevices()
                val socket = identity.serverContext()
                    .serverSocketFactory
                    .createServerSocket(8443) as SSLServerSocket
                listener = socket
                // Enables only TLSv1.2 and TLSv1.3, and only those the socket supports.
                socket.enabledProtocols = socket.supportedProtocols
                    .filter { it in setOf("TLSv1.2", "TLSv1.3") }
                    .toTypedArray()
                status.value = "Serwer LAN aktywny • port 8443"
                while (isActive) {
                    // Blocks until a client connects; stop closes the listener, which makes accept
                    // throw and ends this loop.
                    val client = socket.accept() as SSLSocket
                    launch { handle(client) }
                }
            } catch (error: Exception) {
                // After a cancel from stop, the closed-socket error is not shown, so the status
                // stays as stop set it.
                if (isActive) status.value = "Serwer niedostępny: ${error.message}"
            } finally {
                runCatching { listener?.close() }
                sessions.values.forEach { it.close() }
                sessions.clear()
            }
        }
    }

    private suspend fun handle(socket: SSLSocket) = coroutineScope {
        var conn: FramedConnection? = null
        var deviceId = ""
        var deviceName = ""
        var pushJob: Job? = null
        try {
            // Socket reads block at most 15 seconds.
            socket.soTimeout = 15_000
            socket.tcpNoDelay = true
            socket.startHandshake()
            conn = FramedConnection(socket)
            val login = conn.read(8192)
            require(login.type == "login" && login.deviceId.length in 1..100) { "Wymagane logowanie." }
            val remoteIp = socket.inetAddress.hostAddress ?: "unknown"
            val now = System.currentTimeMillis()
            var blocked: Pair<Int, Long>? = null
            // Lock out an address for a minute after five failed logins. Each attempt is counted in
            // one atomic step before its password is checked, so parallel logins can't share a count.
            failures.compute(remoteIp) { _, old ->
                blocked = old?.takeIf { it.first >= 5 && now - it.second <= 60_000L }
                // Example: old = (5, t) with now - t = 30000 returns old unchanged, so the attempt
                // is refused and the time is not refreshed; at 61000 it becomes (6, now) and the
                // attempt proceeds.
                blocked ?: (((old?.first ?: 0) + 1) to now)
            }
            if (blocked != null) throw IllegalArgumentException("Zbyt wiele prób. Odczekaj minutę.")
            val user = try {
                repo.authenticate(login.login, login.password)
            } catch (error: Exception) {
                // A failure restarts the minute from its own time, so with a count of five or more
                // each further failure locks the address again.
                failures.computeIfPresent(remoteIp) { _, old -> old.first to System.currentTimeMillis() }
                throw error
            }
            failures.remove(remoteIp)
            deviceId = login.deviceId
            deviceName = login.deviceName
            // A replaced connection's finally block finds the map no longer holds it and leaves
            // the device's online record alone.
            sessions.put(deviceId, conn)?.close()
            repo.device(deviceId, deviceName, true)
            val authenticatedHash = user.passwordHash
            // Push state updates until the account is deactivated or its password changes.
            pushJob = launch {
                repo.state.collect {
                    val current = it.accounts.firstOrNull { account -> account.id == user.id && account.active }
                    if (current != null && current.passwordHash == authenticatedHash) {
                        conn.send(WireMessage(type = "state", userId = user.id, state = it.forUser(user.id)))
                    } else {
                        conn.close()
                        // Cancels only this push coroutine; the closed connection makes the read
                        // loop below throw and end the session.
                        cancel()
                    }
                }
            }
            while (isActive) {
                val message = conn.read()
                when (message.type) {
                    "ping" -> conn.send(WireMessage(type = "pong"))
                    "command" -> {
                        val command = requireNotNull(message.command)
                        // A failing command is reported in its result frame and does not end the
                        // session.
                        val result = runCatching { repo.execute(user.id, command) }
                        conn.send(
                            WireMessage(
                                type = "result", requestId = command.id, userId = user.id,
                                state = repo.state.value.forUser(user.id),
                                error = result.exceptionOrNull()?.message.orEmpty(),
                            )
                        )
                    }
                    else -> error("Nieznany komunikat.")
                }
            }
        } catch (error: Exception) {
            // Best effort: if the connection is already broken, the error frame is dropped.
            runCatching {
                conn?.send(WireMessage(type = "error", error = error.message ?: "Połączenie zakończone"))
            }
        } finally {
            pushJob?.cancel()
            conn?.close()
            runCatching { socket.close() }
            if (deviceId.isNotEmpty() && conn != null && sessions.remove(deviceId, conn)) {
                // Runs even while cancelled by stop, so the device is always recorded as offline.
                withContext(NonCancellable) { repo.device(deviceId, deviceName, false) }
            }
        }
    }

    /**
     * Does not wait for the job to finish; a later start waits for it instead.
     */
    fun stop() {
        runCatching { listener?.close() }
        sessions.values.forEach { it.close() }
        job?.cancel()
        status.value = "Serwer zatrzymany"
    }
}

/*
 * Keeps one TLS session to a server on port 8443 alive and publishes what arrives as ward state,
 * user id, online flag and status text. connect starts a coroutine loop that logs in, pings every
 * four seconds, reads messages and retries four seconds after each failure. disconnect bumps a
 * generation counter so that an older loop stops changing the shared fields. execute sends a
 * command and waits in the pending map, keyed by command id, until the read loop hands it the
 * matching "result" message.
 */
package pl.soltevia.network

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import pl.soltevia.domain.Command
import pl.soltevia.domain.WardState
import pl.soltevia.domain.WireMessage

class LanClient(
    private val scope: CoroutineScope,
    private val cache: suspend (WardState, String) -> Unit,
) {
    val state = MutableStateFlow<WardState?>(null)
    val userId = MutableStateFlow("")
    val online = MutableStateFlow(false)
    val status = MutableStateFlow("Brak połączenia z serwerem – edycja zablokowana")
    private var job: Job? = null
    private var connection: FramedConnection? = null
    /**
     * Each disconnect increments this, and a loop acts on shared state only while its captured
     * epoch still matches.
     */
    private val generation = AtomicLong(0)
    private val pending = ConcurrentHashMap<String, CompletableDeferred<WireMessage>>()

    fun connect(host: String, pin: String, login: String, password: String, deviceId: String, deviceName: String) {
        // Because disconnect increments the generation first, the epoch read next belongs only to
        // this call.
        disconnect()
        val epoch = generation.get()
        job = scope.launch(Dispatchers.IO) {
            while (isActive) {
                var socket: SSLSocket? = null
                var pingJob: Job? = null
                try {
                    online.value = false
                    status.value = "Łączenie i pełna synchronizacja…"
                    val ssl = TlsIdentity.clientContext(pin).socketFactory.createSocket() as SSLSocket
                    socket = ssl
                    // Kept separately so that disconnect, on another thread, can close a socket
                    // that is still connecting or handshaking.
                    activeSocket = ssl
                    // A blocking read on this socket throws once 15 s pass with no data.
                    ssl.soTimeout = 15_000
                    ssl.tcpNoDelay = true
                    ssl.connect(InetSocketAddress(host.trim(), 8443), 5_000)
                    ssl.startHandshake()
                    // Stops before login if disconnect cancelled the job during the handshake.
                    ensureActive()
                    val framed = FramedConnection(ssl)
                    connection = framed
                    framed.send(WireMessage("login", login = login, password = password, deviceId = deviceId, deviceName = deviceName))
                    // A child of the reading coroutine; a failed ping closes the connection and
                    // ends pinging.
                    pingJob = launch { while (isActive) { delay(4_000); try { framed.send(WireMessage("ping")) } catch (_: Exception) { framed.close(); break } } }
                    while (isActive) {
                        val message = framed.read()
                        ensureActive()
                        // Messages that a superseded loop still receives are dropped.
                        if (epoch != generation.get()) break
                        // Throws IllegalStateException, which is caught below and leads to a
                        // reconnect after the delay.
                        if (message.type == "error") error(message.error)
                        // Po połączeniu stan o starszej rewizji niż bieżący jest pomijany
                        message.state?.let { newer ->
                            val staleResync = online.value && newer.revision < (state.value?.revision ?: -1L)
                            if (!staleResync) {
                                cache(newer, message.userId)
                                state.value = newer
                                userId.value = message.userId
                                online.value = true
                                status.value = "Połączono • dane aktualne"
                            }
                        }
                        // Runs after any state in the same message is applied, so the awaiting
                        // command resumes with that state already published.
                        if (message.type == "result") pending.remove(message.requestId)?.complete(message)
                    }
                } catch (e: Exception) {
                    if (epoch == generation.get()) {
                        online.value = false
                        status.value = "Brak połączenia z serwerem – edycja zablokowana\n" + (e.message ?: "Połączenie przerwane")
                        // Commands still awaiting a reply fail, since their outcome is unknown.
                        pending.values.forEach { it.completeExceptionally(IllegalStateException("Utracono połączenie. Wynik operacji sprawdź po synchronizacji.")) }
                        pending.clear()
                    }
                } finally {
                    pingJob?.cancel()
                    runCatching { socket?.close() }
                    // A superseded loop must not clear fields that a newer connect has set.
                    if (epoch == generation.get()) {
                        connection = null
                        activeSocket = null
                        online.value = false
                    }
                }
                // Pause between attempts; when the job is cancelled, this delay throws and ends
                // the loop.
                delay(4_000)
            }
        }
    }

    /**
     * Written on the IO thread and read by disconnect from other threads.
     */
    @Volatile private var activeSocket: SSLSocket? = null

    suspend fun execute(command: Command) {
        if (!online.value) throw IllegalArgumentException("Brak połączenia – edycja zablokowana.")
        val framed = connection ?: throw IllegalStateException("Brak połączenia.")
        val deferred = CompletableDeferred<WireMessage>()
        // Registered before sending so that a fast reply is not missed.
        pending[command.id] = deferred
        try {
            framed.send(WireMessage("command", command = command))
            val result = withTimeout(15_000) { deferred.await() }
            if (result.error.isNotEmpty()) throw IllegalArgumentException(result.error)
        } catch (_: TimeoutCancellationException) {
            // A missing reply marks the link down and closes it, so the loop reconnects; the
            // command's outcome is left unknown.
            online.value = false
            framed.close()
            throw IllegalStateException("Brak potwierdzenia. Wynik operacji sprawdź po ponownym połączeniu.")
        } finally {
            // Always unregisters, whether it succeeded, failed or timed out.
            pending.remove(command.id)
        }
    }

    fun disconnect() {
        generation.incrementAndGet()
        runCatching { activeSocket?.close() }
        activeSocket = null
        job?.cancel()
        job = null
        connection?.close()
        connection = null
        online.value = false
        // Waiting execute calls end with a cancellation instead of a result.
        pending.values.forEach { it.cancel() }
        pending.clear()
    }
}

package pl.soltevia.network

import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pl.soltevia.domain.WireMessage
import pl.soltevia.domain.codec

/**
 * Each frame is a 4-byte big-endian length followed by that many bytes of UTF-8 JSON.
 */
class FramedConnection(private val socket: Socket) {
    private val input = DataInputStream(socket.getInputStream())
    private val output = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
    private val writing = Mutex()

    // One writer at a time, so frames sent from two coroutines never interleave.
    suspend fun send(message: WireMessage) {
        val bytes = codec.encodeToString(WireMessage.serializer(), message).encodeToByteArray()
        withContext(Dispatchers.IO) { writing.withLock { output.writeInt(bytes.size); output.write(bytes); output.flush() } }
    }

    /** Blocks for one frame; a length below zero or above [limit] is refused. */
    fun read(limit: Int = 32 * 1024 * 1024): WireMessage {
        val size = input.readInt()
        require(size in 0..limit) { "Nieprawidłowa długość komunikatu." }
        return codec.decodeFromString(WireMessage.serializer(), ByteArray(size).also(input::readFully).decodeToString())
    }

    fun close() { runCatching { socket.close() } }
}

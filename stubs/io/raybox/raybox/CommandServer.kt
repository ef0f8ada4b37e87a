/*
 * Part of the small working replacement for the proxy core: runs the service a config describes.
 * Supported: log {level, output}, one "mixed" inbound (SOCKS5 with CONNECT and UDP ASSOCIATE, no
 * authentication) on listen:listen_port (empty listen is loopback), and route.final naming a
 * "direct" outbound. Any other outbound type is refused.
 */
package io.raybox.raybox

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class CommandServer internal constructor(
    private val handler: CommandServerHandler,
    private val platform: PlatformInterface,
) {
    private var server: ServerSocket? = null
    private var logFile: File? = null
    private var debug = false
    private val open = ConcurrentHashMap.newKeySet<Closeable>()

    private fun log(level: String, message: String) {
        if (level == "debug" && !debug) return
        val line = "${level.uppercase()} $message"
        platform.writeLog(line)
        logFile?.appendText("$line\n")
    }

    private fun thread(name: String, body: () -> Unit) =
        Thread({ runCatching(body) }, Raybox.THREAD_PREFIX + name).apply { isDaemon = true; start() }

    @Synchronized
    fun startOrReloadService(configJson: String, options: OverrideOptions) {
        closeService()
        val config = JSONObject(configJson)
        config.optJSONObject("log")?.let {
            debug = it.optString("level") in setOf("trace", "debug")
            logFile = it.optString("output").takeIf(String::isNotEmpty)?.let(::File)
        }
        val inbounds = config.optJSONArray("inbounds")
        val inbound = (0 until (inbounds?.length() ?: 0)).map { inbounds!!.getJSONObject(it) }
            .firstOrNull { it.optString("type") == "mixed" } ?: error("no mixed inbound")
        val finalTag = config.optJSONObject("route")?.optString("final").orEmpty()
        val outbounds = config.optJSONArray("outbounds")
        val outbound = (0 until (outbounds?.length() ?: 0)).map { outbounds!!.getJSONObject(it) }
            .firstOrNull { it.optString("tag") == finalTag } ?: error("outbound not found: $finalTag")
        val type = outbound.optString("type")
        require(type == "direct") { "unsupported outbound type: $type" }
        val listen = inbound.optString("listen").takeIf(String::isNotEmpty)
        val socket = ServerSocket(inbound.getInt("listen_port"), 50, InetAddress.getByName(listen))
        server = socket
        log("info", "inbound/mixed: listening on ${socket.localSocketAddress}")
        thread("accept") {
            while (!socket.isClosed) {
                val client = socket.accept()
                open += client
                thread("conn") { client.use { serveSocks(it, finalTag) } }
            }
        }
    }

    private fun serveSocks(client: Socket, outboundTag: String) {
        val input = DataInputStream(client.getInputStream())
        val output = DataOutputStream(client.getOutputStream())
        check(input.readUnsignedByte() == 5) { "not SOCKS5" }
        input.skipNBytes(input.readUnsignedByte().toLong())
        output.write(byteArrayOf(5, 0))
        check(input.readUnsignedByte() == 5) { "not SOCKS5" }
        val command = input.readUnsignedByte()
        input.readUnsignedByte()
        val host = when (input.readUnsignedByte()) {
            1 -> InetAddress.getByAddress(ByteArray(4).also(input::readFully))
            4 -> InetAddress.getByAddress(ByteArray(16).also(input::readFully))
            else -> InetAddress.getByName(String(ByteArray(input.readUnsignedByte()).also(input::readFully)))
        }
        val port = input.readUnsignedShort()
        when (command) {
            1 -> {
                val remote = Socket().apply { connect(InetSocketAddress(host, port), 10_000) }
                open += remote
                log("debug", "outbound/direct[$outboundTag]: connection to ${host.hostAddress}:$port")
                reply(output, client.localAddress, remote.localPort)
                val upstream = thread("tcp-up") { pipe(input, remote.getOutputStream()); remote.shutdownOutput() }
                remote.use { pipe(it.getInputStream(), output) }
                upstream.join()
            }
            3 -> DatagramSocket(0, client.localAddress).use { relay ->
                open += relay
                log("debug", "outbound/direct[$outboundTag]: udp associate on ${relay.localPort}")
                reply(output, client.localAddress, relay.localPort)
                thread("udp") { relayUdp(relay) }
                // The association lasts as long as its control connection.
                while (input.read() != -1) Unit
            }
            else -> output.write(byteArrayOf(5, 7, 0, 1, 0, 0, 0, 0, 0, 0))
        }
    }

    private fun reply(output: OutputStream, address: InetAddress, port: Int) {
        val bound = address.address.takeIf { it.size == 4 } ?: ByteArray(4)
        output.write(byteArrayOf(5, 0, 0, 1) + bound + byteArrayOf((port shr 8).toByte(), port.toByte()))
    }

    private fun pipe(from: InputStream, to: OutputStream) {
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val count = runCatching { from.read(buffer) }.getOrDefault(-1)
            if (count < 0) return
            to.write(buffer, 0, count)
            to.flush()
        }
    }

    /** Client datagrams carry a SOCKS5 UDP header (IPv4 targets); replies come back under the same header. */
    private fun relayUdp(relay: DatagramSocket) {
        var client: InetSocketAddress? = null
        val buffer = ByteArray(65_535)
        while (!relay.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            relay.receive(packet)
            val from = packet.socketAddress as InetSocketAddress
            if (client == null || from == client) {
                client = from
                if (packet.length < 10 || buffer[3].toInt() != 1) continue
                val target = InetSocketAddress(
                    InetAddress.getByAddress(buffer.copyOfRange(4, 8)),
                    ((buffer[8].toInt() and 0xff) shl 8) or (buffer[9].toInt() and 0xff),
                )
                relay.send(DatagramPacket(buffer, 10, packet.length - 10, target))
            } else {
                val header = byteArrayOf(0, 0, 0, 1) + from.address.address +
                    byteArrayOf((from.port shr 8).toByte(), from.port.toByte())
                val reply = header + buffer.copyOfRange(0, packet.length)
                relay.send(DatagramPacket(reply, reply.size, client))
            }
        }
    }

    /** Stops the inbound and closes every connection it carried. */
    @Synchronized
    fun closeService() {
        val socket = server ?: return
        server = null
        socket.close()
        open.forEach { runCatching { it.close() } }
        open.clear()
        log("info", "service closed")
        handler.postServiceClose()
    }

    fun close() = closeService()
}

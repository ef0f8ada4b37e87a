/*
 * Runs a device-side protocol matrix. It reads a JSON array of outbound cases named by the "cases"
 * instrumentation argument and runs each case twice. For each run it starts a core service whose
 * local mixed inbound routes everything to that case's outbound. Through SOCKS5 it expects a TCP
 * payload and UDP datagrams to come back unchanged, expects a DNS reply, and then checks that
 * closing the service ends the TCP stream. Each run adds one JSON line to a results file, and
 * progress text and periodic stack dumps are written to the cache directory. relayPorts is filled
 * by socks, read by relayPort and cleared by checkUdp.
 */
package com.brivetia.singbox.reliability

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.brivetia.singbox.core.SingBoxCore
import com.brivetia.singbox.core.TestCommandServerHandler
import com.brivetia.singbox.core.TestPlatformInterface
import io.raybox.raybox.OverrideOptions
import io.raybox.raybox.Raybox
import java.io.DataInputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PhoneProtocolInstrumentationTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Maps each UDP ASSOCIATE control socket to the relay port from its SOCKS reply; only command
     * 0x03 adds an entry, and relayPort throws if the socket has none.
     */
    private val relayPorts = mutableMapOf<Socket, Int>()

    /**
     * Overwrites the file on each call, so it holds only the latest snapshot of JVM thread stacks
     * followed by the goroutine dump.
     */
    private fun dumpThreadStacks() {
        File(context.cacheDir, "phone-protocol-stacks.txt").writeText(
            Thread.getAllStackTraces().entries.joinToString("\n") { (thread, stack) ->
                "${thread.name}: ${stack.joinToString("\n")}"
            } + "\n" + Raybox.goroutineDump()
        )
    }

    @Test
    fun protocolMatrix() {
        val path = InstrumentationRegistry.getArguments().getString("cases")
        // requireNotNull throws before any case runs if the argument is absent, and the file must
        // contain a JSON array of objects.
        val cases = JSONArray(File(requireNotNull(path)).readText())
        val result = File(context.cacheDir, "phone-protocol-results.jsonl").apply {
            // Truncates the results file so it only holds lines from this run.
            writeText("")
        }
        // Stopped with shutdownNow only after both rounds; it runs every 30 seconds on its own
        // thread.
        val sampler = Executors.newSingleThreadScheduledExecutor()
        // Periodically dump thread and goroutine stacks while the matrix runs
        sampler.scheduleAtFixedRate({ dumpThreadStacks() }, 30, 30, TimeUnit.SECONDS)
        // Must run before any command server is created below.
        SingBoxCore.ensureLibboxSetup(context)
        var failed = 0
        // Every case runs twice, so three cases give six result lines with round 1 and round 2.
        repeat(2) { round ->
            repeat(cases.length()) { index ->
                val case = cases.getJSONObject(index)
                val item = JSONObject()
                    .put("name", case.getString("name"))
                    .put("round", round + 1)
                    .put("version", Raybox.version())
                // A fresh server is used for each run and closed in the finally block.
                val server = Raybox.newCommandServer(
                    TestCommandServerHandler(),
                    TestPlatformInterface(context),
                )
                try {
                    File(context.cacheDir, "phone-protocol-progress.txt")
                        .writeText("${case.getString("name")}: start")
                    // Binds port 0 to get a free port number, then releases it so the mixed
                    // inbound can bind it.
                    val localPort = ServerSocket(0).use { it.localPort }
                    // Copies through a string so setting the tag does not change the case object;
                    // "candidate" matches route.final.
                    val outbound = JSONObject(case.getJSONObject("outbound").toString())
                        .put("tag", "candidate")
                    val config = JSONObject()
                        .put("log", JSONObject()
                            .put("level", "debug")
                            .put("output", File(context.cacheDir, "phone-protocol-core.log").absolutePath))
                        .put("inbounds", JSONArray().put(JSONObject()
                            .put("type", "mixed")
                            .put("listen", "")
                            .put("listen_port", localPort)))
                        .put("outbounds", JSONArray().put(outbound))
                        .put("route", JSONObject()
                            .put("final", "candidate")
                            .put("auto_detect_interface", true))
                    server.startOrReloadService(config.toString(), OverrideOptions())
                    socks(localPort, 0x01, 29180).use { tcp ->
                        val payload = ByteArray(88 * 1024) { (it % 251).toByte() }
                        tcp.getOutputStream().write(payload)
                        val response = ByteArray(payload.size)
                        // Blocks until all 90112 bytes arrive; any single read that waits more
                        // than 10 seconds throws SocketTimeoutException.
                        DataInputStream(tcp.getInputStream()).readFully(response)
                        assertArrayEquals(payload, response)
                        item.put("tcpBytes", payload.size)
                        File(context.cacheDir, "phone-protocol-progress.txt")
                            .writeText("${case.getString("name")}: udp")
                        checkUdp(localPort, case, item)
                        // Set only if checkUdp returned without throwing.
                        item.put("udp", true).put("dns", true)
                        File(context.cacheDir, "phone-protocol-progress.txt")
                            .writeText("${case.getString("name")}: close")
                        // Closes the core while the client socket is still open, so the read below
                        // shows whether the proxied stream was torn down.
                        server.closeService()
                        tcp.soTimeout = 2000
                        // EOF or a socket error such as a reset within 2 seconds counts as closed;
                        // a timeout means the stream stayed open.
                        val closed = try {
                            tcp.getInputStream().read() == -1
                        } catch (_: SocketTimeoutException) {
                            false
                        } catch (_: SocketException) {
                            true
                        }
                        assertTrue("TCP remained open after service close", closed)
                        item.put("closed", true)
                    }
                    item.put("passed", true)
                } catch (error: Exception) {
                    failed += 1
                    item.put("passed", false).put("error", error.toString())
                } catch (error: AssertionError) {
                    failed += 1
                    item.put("passed", false).put("error", error.toString())
                } finally {
                    // The success path has already closed the service, so a failure from this
                    // second close is swallowed.
                    runCatching { server.closeService() }
                    server.close()
                    // Appended whatever the outcome, with the error text when the run failed.
                    result.appendText("$item\n")
                }
            }
        }
        sampler.shutdownNow()
        // Fails only after every case and round has run, pointing to the results file.
        assertEquals("See ${result.absolutePath}", 0, failed)
    }

    private fun checkUdp(localPort: Int, case: JSONObject, item: JSONObject) {
        // The ASSOCIATE control socket must stay open while datagrams use its relay port.
        socks(localPort, 0x03, 0).use { associate ->
            DatagramSocket().use { datagram ->
                datagram.soTimeout = 10_000
                // Default sizes are 1, 1200 and 4096. Each size goes to both 29181 and 29182,
                // giving six exchanges.
                val sizes = case.optJSONArray("udp_sizes") ?: JSONArray(listOf(1, 1200, 4096))
                repeat(sizes.length()) { index ->
                    listOf(29181, 29182).forEach { targetPort ->
                        val size = sizes.getInt(index)
                        val payload = ByteArray(size) { (it % 251).toByte() }
                        // Overwritten on each attempt, so after a failure it shows the size and
                        // port that failed.
                        item.put("udpAttempt", "$size/$targetPort")
                        assertArrayEquals(
                            payload,
                            exchange(datagram, relayPort(associate), targetPort, payload),
                        )
                    }
                }
                // DNS query with ID 0x1234, recursion desired and one question for example.com,
                // type A, class IN.
                val query = byteArrayOf(0x12, 0x34, 0x01, 0, 0, 0x01, 0, 0, 0, 0, 0, 0, 7) +
                    "example".toByteArray() + byteArrayOf(3) + "com".toByteArray() + byteArrayOf(0, 0, 0x01, 0, 0x01)
                val response = exchange(datagram, relayPort(associate), 29183, query)
                // The reply must be at least a full 12-byte header and carry the same ID.
                assertTrue(response.size >= 12 && response[0] == query[0] && response[1] == query[1])
                // The QR bit (0x80 of byte 2) must be set, marking the packet as a response.
                assertTrue((response[2].toInt() and 0x80) != 0)
            }
            relayPorts.remove(associate)
        }
    }

    private fun exchange(
        datagram: DatagramSocket,
        relayPort: Int,
        targetPort: Int,
        data: ByteArray,
    ): ByteArray {
        val header = byteArrayOf(
            0, 0, 0, 0x01,
            127, 0, 0, 1,
            (targetPort shr 8).toByte(), targetPort.toByte(),
        )
        val packet = header + data
        datagram.send(DatagramPacket(packet, packet.size, InetAddress.getByName(""), relayPort))
        // 65535 bytes holds any UDP payload; a larger datagram would be truncated.
        val response = DatagramPacket(ByteArray(65_535), 65_535)
        datagram.receive(response)
        assertTrue(response.length >= header.size)
        // The reply must carry the identical header, meaning it came from the same target address
        // and port.
        assertArrayEquals(header, response.data.copyOfRange(0, header.size))
        return response.data.copyOfRange(header.size, response.length)
    }

    private fun relayPort(socket: Socket) = relayPorts.getValue(socket)

    /**
     * Runs a SOCKS5 no-auth handshake and one request; the caller owns the returned socket.
     */
    private fun socks(localPort: Int, command: Int, targetPort: Int): Socket {
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress("", localPort), 10_000)
            socket.soTimeout = 10_000
            val output = socket.getOutputStream()
            // Version 5, one method offered, method 0 (no authentication).
            output.write(byteArrayOf(0x05, 0x01, 0x00))
            val input = DataInputStream(socket.getInputStream())
            assertEquals(0x05, input.readUnsignedByte())
            assertEquals(0x00, input.readUnsignedByte())
            output.write(
                byteArrayOf(
                    0x05, command.toByte(), 0x00, 0x01,
                    127, 0, 0, 1,
                    (targetPort shr 8).toByte(), targetPort.toByte(),
                ),
            )
            // Reply bytes: version 5 and status 0 for success, then a reserved byte, which is
            // skipped.
            assertEquals(0x05, input.readUnsignedByte())
            assertEquals(0x00, input.readUnsignedByte())
            input.readUnsignedByte()
            // The bound address must be IPv4, so the address is skipped with readInt before the
            // port is read.
            assertEquals(0x01, input.readUnsignedByte())
            input.readInt()
            val port = input.readUnsignedShort()
            if (command == 0x03) relayPorts[socket] = port
            return socket
        } catch (error: Throwable) {
            socket.close()
            throw error
        }
    }

}

/*
 * Runs the core's latency and protocol-matrix jobs through Device, on a device folder wiped before
 * each test, and checks the JSON reports those jobs leave behind. The latency test opens sixteen
 * loopback listeners and imports a subscription whose nodes point at them. It then runs the job
 * three times: with every node up, after closing one listener, and with two node ids selected. The
 * protocol test starts local echo and DNS peers on fixed ports, writes a case file, and checks a
 * passing direct case and then a refused hysteria2 case.
 */
package am

import am.Device.external
import am.Device.pass
import com.google.gson.JsonParser
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class CoreJobsTest {
    /**
     * Device.job puts Device.PKG in front of this name, so the name must stay relative to that
     * package.
     */
    private val latency = "reliability.PhoneLatencyAcceptanceTest#allImportedNodesHaveLatency"

    @Before
    fun reset() = Device.reset()

    /**
     * Reads external-cache/<runId>-latency.json and returns each array element as an object; it
     * throws if the file is missing or is not a JSON array.
     */
    private fun report(runId: String) =
        JsonParser.parseString(external("$runId-latency.json").readText()).asJsonArray.map { it.asJsonObject }

    @Test
    fun latencyOfEveryNodeThenOfTwo() {
        // Each name in Device.sixteen gets a loopback listener on a port the OS picks (0), with a
        // backlog of 50; nothing accepts, listening alone makes the port reachable.
        val servers = Device.sixteen.map { ServerSocket(0, 50, InetAddress.getLoopbackAddress()) }
        // Ports are paired with the sixteen names in order, so servers[0] backs "wppt-early", the
        // first name.
        val profileId = Device.importSixteen(servers.map { it.localPort })
        pass(latency, "runId" to "all", "profileId" to profileId)
        val all = report("all")
        // Comparing the names with their sorted copy asserts that the report lists nodes in plain
        // string order.
        assertEquals(all.map { it["name"].asString }.sorted(), all.map { it["name"].asString })
        assertTrue(all.size == 16 && all.all { it["latencyMs"].asLong > 0 && it["passed"].asBoolean })
        // With its listener closed, wppt-early's port refuses connections, so the job must fail,
        // name its report file, and mark that entry not passed.
        servers[0].close()
        val message = Device.failure(latency, "runId" to "down", "profileId" to profileId)
        assertTrue(message, message.contains("down-latency.json"))
        assertFalse(report("down").single { it["name"].asString == "SUB · HK · wppt-early" }["passed"].asBoolean)
        // nodeIds follows sixteen's order, so drop(1) skips wppt-early and a and b are node-1 and
        // node-2, the names expected below.
        val (a, b) = Device.nodeIds(profileId).drop(1)
        pass(latency, "runId" to "two", "profileId" to profileId, "nodeId" to "$a,$b")
        assertEquals(listOf("SUB · HK · node-1", "SUB · HK · node-2"), report("two").map { it["name"].asString })
        servers.forEach(ServerSocket::close)
    }

    /** The bench's peers: TCP echo on 29180, UDP echo on 29181 and 29182, DNS on 29183. */
    private fun peers(): List<AutoCloseable> {
        // Each accepted connection gets its own daemon thread that copies input back to output;
        // the accept loop ends once tcp is closed.
        val tcp = ServerSocket(29180, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (!tcp.isClosed) runCatching { tcp.accept() }.onSuccess { s -> thread(isDaemon = true) { s.use { it.getInputStream().copyTo(it.getOutputStream()) } } }
        }
        val udp = (29181..29183).map { port ->
            DatagramSocket(port, InetAddress.getLoopbackAddress()).also { socket ->
                thread(isDaemon = true) {
                    // One 65,535-byte buffer is reused; copyOf(packet.length) keeps only the bytes
                    // of the datagram just received, so each echo has the size that was sent.
                    val packet = DatagramPacket(ByteArray(65_535), 65_535)
                    // The loop ends when receive throws, which happens once the socket is closed
                    // in the test's finally block.
                    while (runCatching { socket.receive(packet) }.isSuccess) {
                        val data = packet.data.copyOf(packet.length)
                        // The DNS peer answers with the query's id and the response bit set.
                        if (port == 29183) data[2] = (data[2].toInt() or 0x80).toByte()
                        // The reply goes to the sender's own address and port.
                        socket.send(DatagramPacket(data, data.size, packet.socketAddress))
                    }
                }
            }
        }
        // Returned as AutoCloseable so that one call can close all four sockets, which ends their
        // threads.
        return listOf(tcp) + udp
    }

    @Test
    fun protocolMatrixCarriesDirectAndRefusesWhatTheCoreLacks() {
        val cases = File.createTempFile("cases", ".json")
        val peers = peers()
        try {
            // One direct case with UDP sizes 1 and 1200; the test expects two result lines for it,
            // each passed and closed.
            cases.writeText("""[{"name":"direct","outbound":{"type":"direct"},"udp_sizes":[1,1200]}]""")
            pass("reliability.PhoneProtocolInstrumentationTest#protocolMatrix", "cases" to cases.path)
            val results = File(Instrument.deviceDir(), "cache/phone-protocol-results.jsonl").readLines()
            assertEquals(2, results.size)
            assertTrue(results.all { it.contains("\"passed\":true") && it.contains("\"closed\":true") })
            // Port 1 on loopback with type hysteria2: the job must fail, and the results file must
            // say the type is unsupported.
            cases.writeText("""[{"name":"hy","outbound":{"type":"hysteria2","server":"127.0.0.1","server_port":1}}]""")
            val message = Device.failure("reliability.PhoneProtocolInstrumentationTest#protocolMatrix", "cases" to cases.path)
            assertTrue(message.contains("phone-protocol-results.jsonl"))
            assertTrue(File(Instrument.deviceDir(), "cache/phone-protocol-results.jsonl").readText().contains("unsupported outbound type: hysteria2"))
        } finally {
            // The finally block runs even when an assertion fails, so the fixed ports 29180 to
            // 29183 are free for the next test.
            peers.forEach(AutoCloseable::close)
            cases.delete()
        }
    }
}

package com.evmerel.wifiexplorer

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ids.ViewIds
import app.util.NetworkUtils
import com.evmerel.wifiexplorer.activities.DNSLookupActivity
import com.evmerel.wifiexplorer.activities.IPHostConvertorActivity
import com.evmerel.wifiexplorer.activities.PingActivity
import com.evmerel.wifiexplorer.activities.PortScanActivity
import com.evmerel.wifiexplorer.activities.TracerouteActivity
import com.evmerel.wifiexplorer.activities.WhoisActivity
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.minidns.dnsmessage.DnsMessage
import org.minidns.hla.DnssecResolverApi
import org.minidns.iterative.ReliableDnsClient
import org.minidns.record.A
import org.minidns.record.DNSKEY
import org.minidns.record.Data
import org.minidns.record.Record
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NetworkToolsTest {
    /**
     * Every test server binds only to loopback.
     */
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val opened = mutableListOf<Closeable>()

    @After
    fun tearDown() {
        // runCatching keeps one failed close from stopping the rest; closing the DNS socket also
        // ends its server thread, whose receive then throws.
        opened.forEach { runCatching { it.close() } }
        // DnssecResolverApi.INSTANCE is process-wide, so the mode and hardcoded-server flag that
        // startDnsServer changes are put back here for later tests.
        DnssecResolverApi.INSTANCE.dnssecClient.setMode(ReliableDnsClient.Mode.recursiveWithIterativeFallback)
        DnssecResolverApi.INSTANCE.dnssecClient.setUseHardcodedDnsServers(true)
    }

    private fun <T : Activity> open(cls: Class<T>): T = AppHost.start(cls)

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Returns the EditText's error text, or null when none is set.
     */
    private fun Activity.fieldError(id: Int) = findViewById<EditText>(id).error?.toString()

    private fun Activity.select(spinnerId: Int, position: Int) {
        // Idles after selecting, so any work the selection posts has run before the next step.
        findViewById<Spinner>(spinnerId).setSelection(position)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The rows the list's adapter renders, each as the texts of its row view. */
    @Suppress("UNCHECKED_CAST")
    private fun Activity.rows(listId: Int): List<String> {
        val list = findViewById<RecyclerView>(listId)
        // Holders are created and bound straight through the adapter, without layout, so every row
        // is read whatever the list's size; the cast lets any holder type be bound.
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map { position ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            // A row with texts a, b and c reads "a b c"; an empty TextView still adds its space.
            texts(holder.itemView).joinToString(" ")
        }
    }

    /**
     * Walks the view tree depth-first; views that are neither text nor groups add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun goOffline() {
        shadowOf(AppHost.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    }

    private fun internetDialogShown(): Boolean {
        val dialog = ShadowDialog.getLatestDialog() ?: return false
        // The connection dialog is recognised by having a tvClose view.
        return dialog.isShowing && dialog.findViewById<View>(R.id.tvClose) != null
    }

    /**
     * A port counts as free when a socket can be bound to it on loopback and closed again.
     */
    private fun freeServicePorts(): List<Int> = PortScanActivity.SERVICE_PORTS.keys.filter { port ->
        runCatching { ServerSocket(port, 1, loopback).close() }.isSuccess
    }

    /**
     * Serves DNS on 127.0.0.1:53, the device's resolver (net.dns1), answering each query with
     * answer(query) and recording the names asked; the resolver is kept to it.
     */
    private fun startDnsServer(answer: (DnsMessage) -> DnsMessage): List<String> {
        val asked = CopyOnWriteArrayList<String>()
        // Registered in opened, so tearDown's close ends the receive loop below.
        val socket = DatagramSocket(53, loopback).also { opened += it }
        thread(isDaemon = true) {
            // The buffer is reused, so each query is copied out at its real length before parsing,
            // and bytes left from a longer earlier packet are never read.
            val buffer = ByteArray(1500)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (e: Exception) {
                    break
                }
                val query = DnsMessage(packet.data.copyOf(packet.length))
                // Recorded as "name TYPE", e.g. "example.com A", which is the form the tests
                // compare against.
                asked += "${query.question.name} ${query.question.type}"
                val reply = answer(query).toArray()
                // The reply goes back to the sender's address and port, the ones the resolver's
                // query came from.
                socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
        }
        // recursiveOnly stops the client from falling back to iterative lookups, and turning off
        // hardcoded servers leaves it only the configured one, so every query reaches this server.
        ShadowSystemProperties.override("net.dns1", "127.0.0.1")
        DnssecResolverApi.INSTANCE.dnssecClient.setMode(ReliableDnsClient.Mode.recursiveOnly)
        DnssecResolverApi.INSTANCE.dnssecClient.setUseHardcodedDnsServers(false)
        // A CopyOnWriteArrayList is used because the server thread adds names while the test
        // thread reads them.
        return asked
    }

    private fun dnsReply(query: DnsMessage, code: DnsMessage.RESPONSE_CODE, vararg answers: Record<out Data>): DnsMessage {
        // The response builder keeps the query's id and question, so the resolver matches the
        // reply to its query.
        val reply = query.getResponseBuilder(code).setRecursionAvailable(true).setCheckingDisabled(true)
        reply.ednsBuilder.setUdpPayloadSize(1232).setDnssecOk()
        // With no answers passed, the reply carries only its response code, as in the NX_DOMAIN
        // case.
        answers.forEach { reply.addAnswer(it) }
        return reply.build()
    }

    /** Pinging 127.0.0.1 lists ping's reply lines and its summary, then brings Go back. */
    @Test
    fun pingListsReplies() {
        val screen = open(PingActivity::class.java)
        screen.type(ViewIds.etHost, "127.0.0.1")
        screen.tap(ViewIds.ivGo)
        // Go is hidden while ping runs and shown again when it ends, so its return marks
        // completion.
        assertTrue(AppHost.waitFor(15_000) { screen.shown(ViewIds.ivGo) })
        val lines = screen.rows(ViewIds.recyclerView)
        assertTrue(lines.toString(), lines.any { it.contains("bytes from 127.0.0.1") })
        // The summary line shows the app sends four echo requests.
        assertTrue(lines.toString(), lines.any { it.contains("4 packets transmitted, 4 received") })
        assertFalse(screen.shown(ViewIds.lottieLoading))
    }

    /** An empty ping host sets the field's enter-host error and starts nothing. */
    @Test
    fun pingEmptyHostSetsError() {
        val screen = open(PingActivity::class.java)
        screen.tap(ViewIds.ivGo)
        // Go stays visible, which shows no ping started.
        assertEquals(screen.getString(R.string.ping_enter_host), screen.fieldError(ViewIds.etHost))
        assertTrue(screen.shown(ViewIds.ivGo))
    }

    /** Offline, ping shows the internet-connection dialog instead of pinging. */
    @Test
    fun pingOfflineShowsConnectionDialog() {
        goOffline()
        val screen = open(PingActivity::class.java)
        screen.type(ViewIds.etHost, "127.0.0.1")
        screen.tap(ViewIds.ivGo)
        // The check comes before any ping, so the list stays empty.
        assertTrue(internetDialogShown())
        assertTrue(screen.shown(ViewIds.ivGo))
        assertEquals(emptyList<String>(), screen.rows(ViewIds.recyclerView))
    }

    /** A port of the scanned set that listens on 127.0.0.1 is listed with its service; a closed one is not. */
    @Test
    fun portScanListsOpenPort() {
        val free = freeServicePorts()
        // Two free ports are needed: one to open and one that stays closed.
        assertTrue("no two free service ports", free.size >= 2)
        val open = free.first()
        val closed = free.last()
        // Nothing ever accepts on this socket; listening alone lets the scanner's connects
        // succeed, queued in the backlog.
        opened += ServerSocket(open, 50, loopback)
        val screen = open(PortScanActivity::class.java)
        screen.type(ViewIds.etHost, "127.0.0.1")
        screen.tap(ViewIds.ivGo)
        assertTrue(AppHost.waitFor(15_000) { screen.shown(ViewIds.ivGo) })
        val lines = screen.rows(ViewIds.recyclerView)
        // Rows read "<port>  <service>", the service name taken from the same SERVICE_PORTS map.
        assertTrue(lines.toString(), lines.contains("$open  ${PortScanActivity.SERVICE_PORTS[open]}"))
        // The trailing space keeps, for example, a closed port 80 from matching a row for 8080.
        assertFalse(lines.toString(), lines.any { it.startsWith("$closed ") })
    }

    /** A host that is no host name or address gets the invalid-host error and no scan. */
    @Test
    fun portScanInvalidHostSetsError() {
        val screen = open(PortScanActivity::class.java)
        // The text contains spaces, so it is neither a host name nor an address.
        screen.type(ViewIds.etHost, "not a host")
        screen.tap(ViewIds.ivGo)
        assertEquals(screen.getString(R.string.invalid_host_ip), screen.fieldError(ViewIds.etHost))
        assertTrue(screen.shown(ViewIds.ivGo))
    }

    /** A traceroute to 127.0.0.1 lists exactly one hop, the target itself, and hides the loader. */
    @Test
    fun tracerouteToLoopbackListsOneHop() {
        val screen = open(TracerouteActivity::class.java)
        screen.type(ViewIds.edtHost, "127.0.0.1")
        screen.tap(ViewIds.ivGo)
        // Loopback answers at TTL 1 with a "time=" line, so TracerouteRunner records one hop and
        // stops; the loader is hidden once the trace ends.
        assertTrue(AppHost.waitFor(15_000) { !screen.shown(ViewIds.lottieProgress) })
        val hops = screen.rows(ViewIds.rvTraceroute)
        assertEquals(1, hops.size)
        // The row starts with the hop number and shows the address in parentheses.
        assertTrue(hops[0], hops[0].startsWith("1 ") && hops[0].contains("(127.0.0.1)"))
        assertTrue(screen.shown(ViewIds.ivGo))
    }

    /** An empty traceroute host sets the enter-host error and leaves the screen ready. */
    @Test
    fun tracerouteEmptyHostSetsError() {
        val screen = open(TracerouteActivity::class.java)
        screen.tap(ViewIds.ivGo)
        assertEquals(screen.getString(R.string.enter_traceroute_host), screen.fieldError(ViewIds.edtHost))
        assertFalse(screen.shown(ViewIds.lottieProgress))
        assertTrue(screen.shown(ViewIds.ivGo))
    }

    /** Back while a traceroute runs asks to discard it; confirming leaves the screen. */
    @Test
    fun tracerouteBackInProgressAsksToDiscard() {
        val screen = open(TracerouteActivity::class.java)
        screen.type(ViewIds.edtHost, "127.0.0.1")
        screen.tap(ViewIds.ivGo)
        // Back is pressed straight after Go, while the trace is still running on its coroutine.
        screen.tap(ViewIds.ivBack)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(
            screen.getString(R.string.do_you_want_to_discard_traceroute),
            dialog.findViewById<TextView>(R.id.tvMessage).text.toString()
        )
        assertFalse(screen.isFinishing)
        dialog.findViewById<View>(R.id.tvOk).performClick()
        assertTrue(screen.isFinishing)
        // The result is ignored; this only gives the started trace time to finish.
        AppHost.waitFor(15_000) { !screen.shown(ViewIds.lottieProgress) }
    }

    /** Whois with "Use default" asks whois.internic.net (127.0.0.1 in the test hosts) for "=host" on port 43 and shows its answer. */
    @Test
    fun whoisShowsChosenServersAnswer() {
        val answer = "Domain Name: EXAMPLE.COM\r\nRegistrar: Local Test\r\n"
        // The backlog is 1 and the thread below accepts a single connection, so one whois query is
        // served and then the thread ends.
        val server = ServerSocket(43, 1, loopback).also { opened += it }
        val asked = CopyOnWriteArrayList<String>()
        thread(isDaemon = true) {
            runCatching {
                // Reads the query's first line, writes the answer, then closes the connection,
                // which ends the reply for the client.
                server.accept().use { client ->
                    asked += client.getInputStream().bufferedReader().readLine()
                    client.getOutputStream().write(answer.toByteArray())
                }
            }
        }
        val screen = open(WhoisActivity::class.java)
        assertEquals("Use default", screen.findViewById<Spinner>(ViewIds.spinnerServer).selectedItem)
        screen.type(ViewIds.etHost, "example.com")
        screen.tap(ViewIds.ivGo)
        // layoutResult is expected to appear only once the answer is in.
        assertTrue(AppHost.waitFor(10_000) { screen.shown(ViewIds.layoutResult) })
        assertEquals(answer, screen.findViewById<TextView>(ViewIds.tvResult).text.toString())
        // Exactly one query line was sent, with "=" before the host; readLine strips its line
        // ending.
        assertEquals(listOf("=example.com"), asked)
        assertTrue(screen.shown(ViewIds.ivGo))
    }

    /** A whois host that is no host name or address gets the invalid-host error. */
    @Test
    fun whoisInvalidHostSetsError() {
        val screen = open(WhoisActivity::class.java)
        screen.type(ViewIds.etHost, "not a host")
        screen.tap(ViewIds.ivGo)
        assertEquals(screen.getString(R.string.invalid_host_ip), screen.fieldError(ViewIds.etHost))
        // No lookup starts, so the loader never shows.
        assertFalse(screen.shown(ViewIds.lottieLoading))
    }

    /** An A lookup asks the device's resolver and lists the answer, with the chosen type shown. */
    @Test
    fun dnsLookupListsAnswerOfChosenType() {
        // Every query gets one A record for the asked name.
        val asked = startDnsServer { query ->
            dnsReply(query, DnsMessage.RESPONSE_CODE.NO_ERROR,
                Record(query.question.name, Record.TYPE.A, Record.CLASS.IN, 60, A("192.0.2.10"), false))
        }
        val screen = open(DNSLookupActivity::class.java)
        // The spinner position is looked up by the record type's index, so the test follows that
        // list's order.
        screen.select(ViewIds.spinnerType, NetworkUtils.getRecordTypes().indexOf("A"))
        screen.type(ViewIds.etHost, "example.com")
        screen.tap(ViewIds.ivGo)
        // Polls by rendering the rows, since a non-empty list means the lookup has finished.
        assertTrue(AppHost.waitFor(10_000) { screen.rows(ViewIds.recyclerView).isNotEmpty() })
        assertEquals(listOf("192.0.2.10"), screen.rows(ViewIds.recyclerView))
        assertEquals(screen.getString(R.string.type_a), screen.findViewById<TextView>(ViewIds.tvSelectedType).text.toString())
        // Only one query was sent, for the chosen name with the chosen type.
        assertEquals(listOf("example.com A"), asked)
    }

    /** A name the resolver does not know gives the record-not-found line. */
    @Test
    fun dnsLookupUnknownNameGivesRecordNotFound() {
        startDnsServer { query -> dnsReply(query, DnsMessage.RESPONSE_CODE.NX_DOMAIN) }
        val screen = open(DNSLookupActivity::class.java)
        screen.select(ViewIds.spinnerType, NetworkUtils.getRecordTypes().indexOf("A"))
        screen.type(ViewIds.etHost, "missing.example.com")
        screen.tap(ViewIds.ivGo)
        assertTrue(AppHost.waitFor(10_000) { screen.rows(ViewIds.recyclerView).isNotEmpty() })
        // The single row is the not-found message instead of a record.
        assertEquals(listOf(screen.getString(R.string.record_not_found)), screen.rows(ViewIds.recyclerView))
    }

    /** A DNSKEY lookup asks for DNSKEY records and lists the key, with its type shown. */
    @Test
    fun dnsLookupAsksForChosenKeyType() {
        // The row text is expected to equal the record's own toString.
        val key = DNSKEY(DNSKEY.FLAG_ZONE, DNSKEY.PROTOCOL_RFC4034, 8.toByte(), byteArrayOf(1, 2, 3, 4))
        val asked = startDnsServer { query ->
            dnsReply(query, DnsMessage.RESPONSE_CODE.NO_ERROR, Record(query.question.name, Record.TYPE.DNSKEY, Record.CLASS.IN, 60, key, false))
        }
        val screen = open(DNSLookupActivity::class.java)
        screen.select(ViewIds.spinnerType, NetworkUtils.getRecordTypes().indexOf("DNSKEY"))
        screen.type(ViewIds.etHost, "example.com")
        screen.tap(ViewIds.ivGo)
        assertTrue(AppHost.waitFor(10_000) { screen.rows(ViewIds.recyclerView).isNotEmpty() })
        assertEquals(listOf(key.toString()), screen.rows(ViewIds.recyclerView))
        assertEquals(screen.getString(R.string.type_dnskey), screen.findViewById<TextView>(ViewIds.tvSelectedType).text.toString())
        assertEquals(listOf("example.com DNSKEY"), asked)
    }

    /** A DNS host that is no host name or address gets the invalid-host error and no lookup. */
    @Test
    fun dnsLookupInvalidHostSetsError() {
        val screen = open(DNSLookupActivity::class.java)
        screen.type(ViewIds.etHost, "not a host")
        screen.tap(ViewIds.ivGo)
        assertEquals(screen.getString(R.string.invalid_host_ip), screen.fieldError(ViewIds.etHost))
        // The host is rejected before any lookup, so no loader shows.
        assertFalse(screen.shown(ViewIds.lottieLoading))
    }

    /** Converting 127.0.0.1 shows the address and its host name. */
    @Test
    fun ipHostConverterShowsAddressAndName() {
        val screen = open(IPHostConvertorActivity::class.java)
        screen.type(ViewIds.etHost, "127.0.0.1")
        screen.tap(ViewIds.ivGo)
        assertTrue(AppHost.waitFor(10_000) { screen.shown(ViewIds.tvResult) })
        // The result text is the address, a newline, then the resolved name.
        val lines = screen.findViewById<TextView>(ViewIds.tvResult).text.split("\n")
        assertEquals("127.0.0.1", lines[0])
        // The test only checks that the name is non-blank, since what loopback resolves to depends
        // on the machine.
        assertTrue(lines.toString(), lines.size == 2 && lines[1].isNotBlank())
        assertFalse(screen.shown(ViewIds.loader))
    }

    /** An empty host in the converter sets the field's invalid-host error. */
    @Test
    fun ipHostConverterEmptyHostSetsError() {
        val screen = open(IPHostConvertorActivity::class.java)
        // Only spaces, which the screen treats like an empty host.
        screen.type(ViewIds.etHost, "  ")
        screen.tap(ViewIds.ivGo)
        assertEquals(screen.getString(R.string.invalid_host_ip), screen.fieldError(ViewIds.etHost))
        assertFalse(screen.shown(ViewIds.loader))
    }

    /** Offline, the converter shows the no-connectivity toast and looks nothing up. */
    @Test
    fun ipHostConverterOfflineShowsToast() {
        goOffline()
        val screen = open(IPHostConvertorActivity::class.java)
        screen.type(ViewIds.etHost, "127.0.0.1")
        screen.tap(ViewIds.ivGo)
        // Offline, this screen answers with a toast, unlike ping's dialog, and the result view
        // stays hidden.
        assertEquals(screen.getString(R.string.no_connectivity), ShadowToast.getTextOfLatestToast())
        assertFalse(screen.shown(ViewIds.tvResult))
    }
}

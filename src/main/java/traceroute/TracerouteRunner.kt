/*
 * Loops on an IO coroutine, calling the system ping once per TTL from 1 upward and parsing each
 * run to tell a silent hop, an intermediate router and the end of the route apart. Each hop is
 * reverse-resolved on that background thread and posted to the activity through addHop.
 * showResults is posted once the loop stops for any reason. Both are posted with runOnUiThread
 * from the same thread, so the activity receives every hop before showResults.
 */
package traceroute

import com.evmerel.wifiexplorer.activities.TracerouteActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress

/**
 * Traces the route to a host by running the system ping with a rising TTL, one hop per run.
 */
class TracerouteRunner(private val activity: TracerouteActivity) {

    private val scope = CoroutineScope(Dispatchers.IO)

    fun trace(host: String, maxHops: Int) {
        scope.launch {
            try {
                // With maxHops below 1 no ping runs, and only showResults is posted.
                for (ttl in 1..maxHops) {
                    val start = System.currentTimeMillis()
                    // Null when ping could not start; the trace ends there.
                    val lines = runPing(host, ttl) ?: break
                    // This is the wall time of the whole ping run, process start included; it
                    // serves as latency only when the reply carries no "time=" value.
                    val elapsed = (System.currentTimeMillis() - start).toString()
                    // No "PING" header means ping itself failed, e.g. an unknown host.
                    val header = lines.firstOrNull { it.startsWith("PING") } ?: break
                    val reply = lines.firstOrNull {
                        !it.startsWith("PING") && (it.contains("From") || it.contains("from"))
                    }
                    if (reply == null) {
                        // Nothing answered at this TTL ("100%" loss): mark the hop and go on.
                        addHop(TracerouteHop("*", "*", "*"))
                        continue
                    }
                    if (reply.contains("exceed")) {
                        addHop(hopFor(replyAddress(reply), elapsed))
                        continue
                    }
                    // Any other reply is the end of the route; with "time=" it is the target itself.
                    val latency = if (reply.contains("time="))
                        reply.substringAfter("time=").substringBefore(" ") else elapsed
                    val ip = if (reply.contains("time=") && header.contains("(") && header.contains(")"))
                        header.substringAfter("(").substringBefore(")") else replyAddress(reply)
                    addHop(hopFor(ip, latency))
                    break
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            activity.runOnUiThread { activity.showResults() }
        }
    }

    /**
     * Returns ping's output lines (stderr merged in), or null when the process cannot start.
     */
    private fun runPing(host: String, ttl: Int): List<String>? {
        return try {
            // -c 1 sends a single probe, -W 1 waits about a second for a reply, and -t sets the
            // probe's TTL.
            val process = ProcessBuilder("ping", "-c", "1", "-W", "1", "-t", ttl.toString(), host)
                .redirectErrorStream(true)
                .start()
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            // All output is read before waitFor, so a full pipe cannot stall the process.
            val lines = reader.readLines()
            reader.close()
            process.waitFor()
            lines
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Reads the replying address: the text in brackets when ping gives a name too, else the word
     * after "From"/"from" without a trailing colon.
     */
    private fun replyAddress(line: String): String {
        if (line.contains("(") && line.contains(")")) {
            return line.substringAfter("(").substringBefore(")")
        }
        val marker = if (line.contains("From ")) "From " else "from "
        return line.substringAfter(marker).trim().substringBefore(" ").trimEnd(':')
    }

    /**
     * Reverse lookup; if it throws, the host name is the address itself.
     */
    private fun hopFor(ip: String, latency: String): TracerouteHop {
        val host = try {
            InetAddress.getByName(ip).canonicalHostName
        } catch (e: Exception) {
            ip
        }
        return TracerouteHop(host, ip, latency)
    }

    private fun addHop(hop: TracerouteHop) {
        activity.runOnUiThread { activity.addHop(hop) }
    }
}

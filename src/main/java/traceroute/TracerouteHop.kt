package traceroute

/**
 * One traceroute hop: the replying host's name, its address and the round trip in milliseconds.
 */
class TracerouteHop(var host: String = "", var ip: String = "", var latency: String = "")

/*
 * Resolves the name once, while the object is built, so construction blocks on a reverse DNS
 * lookup. Any failure gives an empty string instead of an exception.
 */
package network

import java.net.InetAddress

/**
 * Looks up the device name behind an IP address.
 */
class IpAddressData(ip: String) {

    /**
     * The reverse-lookup host name, or "" when the lookup fails or only gives back the address.
     */
    val ipAddressToDeviceName: String = try {
        val name = InetAddress.getByName(ip).canonicalHostName
        if (name == null || name == ip) "" else name
    } catch (e: Exception) {
        ""
    }
}

/*
 * Drives the IP calculator screen the way a user would: calculate types the octets and an optional
 * prefix, taps Go, runs the looper and reads back ten result texts. Each test gets a fresh screen,
 * and some run two calculations on one screen to check what the second leaves behind. The expected
 * network is the address ANDed with the mask, and the broadcast is the network ORed with the
 * inverted mask.
 */
package com.evmerel.wifiexplorer

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.ids.ViewIds
import com.evmerel.wifiexplorer.activities.IPCalculateActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalculatorTest {
    private lateinit var screen: IPCalculateActivity

    /**
     * This is the order of calculate's result: network, mask, first host, last host and broadcast,
     * then the same five in binary.
     */
    private val resultIds = listOf(
        ViewIds.tvNetworkValue, ViewIds.tvSubnetMaskValue, ViewIds.tvFirstHostValue,
        ViewIds.tvLastHostValue, ViewIds.tvBroadcastValue,
        ViewIds.tvNetworkValueBinary, ViewIds.tvSubnetMaskValueBinary, ViewIds.tvFirstHostValueBinary,
        ViewIds.tvLastHostValueBinary, ViewIds.tvBroadcastValueBinary
    )

    @Before
    fun setUp() {
        screen = AppHost.start(IPCalculateActivity::class.java)
    }

    private fun calculate(address: String, prefix: String = ""): List<String> {
        // An empty octet survives the split: "192.168..10" gives four parts with an empty third.
        val octets = address.split(".")
        val fields = listOf(ViewIds.etFirstOctet, ViewIds.etSecondOctet, ViewIds.etThirdOctet, ViewIds.etFourthOctet, ViewIds.etPrefix)
        // zip stops at the shorter list, so the prefix is always the fifth text; an empty prefix
        // leaves the screen to use the class default.
        fields.zip(octets + prefix).forEach { (id, text) -> screen.findViewById<EditText>(id).setText(text) }
        screen.findViewById<View>(ViewIds.ivGo).performClick()
        // Runs everything queued on the main looper, so any work the click posted has finished
        // before the texts are read.
        shadowOf(Looper.getMainLooper()).idle()
        return resultIds.map { screen.findViewById<TextView>(it).text.toString() }
    }

    /**
     * Null when the error view is hidden, so a passing calculation expects null rather than an
     * empty text.
     */
    private fun error(): String? =
        screen.findViewById<TextView>(ViewIds.tvError).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /** A class C address without prefix gives its /24 network, mask, host range and broadcast, in decimal and binary. */
    @Test
    fun classCAddressWithoutPrefix() {
        assertEquals(
            listOf(
                "192.168.1.0", "255.255.255.0", "192.168.1.1", "192.168.1.254", "192.168.1.255",
                "11000000.10101000.00000001.00000000", "11111111.11111111.11111111.00000000",
                "11000000.10101000.00000001.00000001", "11000000.10101000.00000001.11111110",
                "11000000.10101000.00000001.11111111"
            ),
            calculate("192.168.1.10")
        )
        assertEquals(null, error())
    }

    /** A class A address without prefix gives its /8 results, the first octet padded to 8 bits. */
    @Test
    fun classAAddressWithoutPrefix() {
        assertEquals(
            listOf(
                "10.0.0.0", "255.0.0.0", "10.0.0.1", "10.255.255.254", "10.255.255.255",
                "00001010.00000000.00000000.00000000", "11111111.00000000.00000000.00000000",
                "00001010.00000000.00000000.00000001", "00001010.11111111.11111111.11111110",
                "00001010.11111111.11111111.11111111"
            ),
            calculate("10.1.2.3")
        )
    }

    /** A second calculation on the same screen shows only its own binary digits, none left over from the first. */
    @Test
    fun secondCalculationStartsFresh() {
        // The first run fills every field with a class A result, which the second must fully
        // replace.
        calculate("10.1.2.3")
        assertEquals(
            listOf(
                "192.168.1.0", "255.255.255.0", "192.168.1.1", "192.168.1.254", "192.168.1.255",
                "11000000.10101000.00000001.00000000", "11111111.11111111.11111111.00000000",
                "11000000.10101000.00000001.00000001", "11000000.10101000.00000001.11111110",
                "11000000.10101000.00000001.11111111"
            ),
            calculate("192.168.1.10")
        )
    }

    /** Prefix /0 covers the whole address space, every binary value 32 bits long. */
    @Test
    fun prefixZero() {
        assertEquals(
            listOf(
                "0.0.0.0", "0.0.0.0", "0.0.0.1", "255.255.255.254", "255.255.255.255",
                "00000000.00000000.00000000.00000000", "00000000.00000000.00000000.00000000",
                "00000000.00000000.00000000.00000001", "11111111.11111111.11111111.11111110",
                "11111111.11111111.11111111.11111111"
            ),
            calculate("10.1.2.3", "0")
        )
    }

    /** A prefix below 8 blocks the first octet: 9.1.1.1/6 lies in 8.0.0.0 to 11.255.255.255. */
    @Test
    fun prefixInFirstOctet() {
        // The mask octet 252 is 11111100, so 9 AND 252 = 8 gives the network and 8 OR 3 = 11 gives
        // the broadcast.
        assertEquals(
            listOf(
                "8.0.0.0", "252.0.0.0", "8.0.0.1", "11.255.255.254", "11.255.255.255",
                "00001000.00000000.00000000.00000000", "11111100.00000000.00000000.00000000",
                "00001000.00000000.00000000.00000001", "00001011.11111111.11111111.11111110",
                "00001011.11111111.11111111.11111111"
            ),
            calculate("9.1.1.1", "6")
        )
    }

    /** A prefix between 8 and 16 blocks the second octet: 172.37.1.1/12 lies in 172.32.0.0 to 172.47.255.255. */
    @Test
    fun prefixInSecondOctet() {
        // With mask 240 in the second octet, 37 AND 240 = 32 and 32 OR 15 = 47; the third and
        // fourth octets become 0 at the network and 255 at the broadcast.
        assertEquals(
            listOf(
                "172.32.0.0", "255.240.0.0", "172.32.0.1", "172.47.255.254", "172.47.255.255",
                "10101100.00100000.00000000.00000000", "11111111.11110000.00000000.00000000",
                "10101100.00100000.00000000.00000001", "10101100.00101111.11111111.11111110",
                "10101100.00101111.11111111.11111111"
            ),
            calculate("172.37.1.1", "12")
        )
    }

    /** A prefix between 16 and 24 blocks the third octet: 172.16.37.5/20 lies in 172.16.32.0 to 172.16.47.255. */
    @Test
    fun prefixInThirdOctet() {
        // The same arithmetic applies one octet later: 37 AND 240 = 32 and 32 OR 15 = 47, with the
        // fourth octet 0 at the network and 255 at the broadcast.
        assertEquals(
            listOf(
                "172.16.32.0", "255.255.240.0", "172.16.32.1", "172.16.47.254", "172.16.47.255",
                "10101100.00010000.00100000.00000000", "11111111.11111111.11110000.00000000",
                "10101100.00010000.00100000.00000001", "10101100.00010000.00101111.11111110",
                "10101100.00010000.00101111.11111111"
            ),
            calculate("172.16.37.5", "20")
        )
    }

    /** A prefix above 24 blocks the fourth octet: 192.168.1.70/26 lies in 192.168.1.64 to 192.168.1.127. */
    @Test
    fun prefixInFourthOctet() {
        // The mask octet 192 is 11000000, so 70 AND 192 = 64 and 64 OR 63 = 127, and the hosts run
        // from .65 to .126.
        assertEquals(
            listOf(
                "192.168.1.64", "255.255.255.192", "192.168.1.65", "192.168.1.126", "192.168.1.127",
                "11000000.10101000.00000001.01000000", "11111111.11111111.11111111.11000000",
                "11000000.10101000.00000001.01000001", "11000000.10101000.00000001.01111110",
                "11000000.10101000.00000001.01111111"
            ),
            calculate("192.168.1.70", "26")
        )
    }

    /** Prefix /32 makes the address its own network, host and broadcast. */
    @Test
    fun prefixThirtyTwo() {
        // With no host bits, the first and last host equal the address instead of lying one inside
        // the ends.
        val address = "00001010.00000001.00000010.00000011"
        assertEquals(
            listOf(
                "10.1.2.3", "255.255.255.255", "10.1.2.3", "10.1.2.3", "10.1.2.3",
                address, "11111111.11111111.11111111.11111111", address, address, address
            ),
            calculate("10.1.2.3", "32")
        )
    }

    /** An octet over 255 shows the range error and blanks the earlier results. */
    @Test
    fun octetOverRangeGivesErrorAndBlanksResults() {
        // A valid run comes first, so the test shows the error also clears results already on
        // screen.
        calculate("192.168.1.10")
        val results = calculate("192.168.256.10")
        assertEquals(screen.getString(R.string.every_octate_must_between), error())
        assertEquals(List(10) { "" }, results)
    }

    /** An empty octet shows the fill-every-octet error and blanks the results. */
    @Test
    fun emptyOctetGivesError() {
        calculate("192.168.1.10")
        // The third octet is empty, which the screen reports with a different message from an
        // out-of-range octet.
        val results = calculate("192.168..10")
        assertEquals(screen.getString(R.string.every_octate), error())
        assertEquals(List(10) { "" }, results)
    }

    /** A prefix over 32 shows the prefix error and blanks the results. */
    @Test
    fun prefixOverThirtyTwoGivesError() {
        calculate("192.168.1.10")
        // 33 is one over the largest prefix.
        val results = calculate("192.168.1.10", "33")
        assertEquals(screen.getString(R.string.invalid_0_32_dat), error())
        assertEquals(List(10) { "" }, results)
    }
}

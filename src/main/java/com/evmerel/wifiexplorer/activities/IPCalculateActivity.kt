/*
 * Computes IPv4 subnet details for an address typed into four octet fields and an optional
 * prefix-length field. It shows the network address, subnet mask, first host, last host and
 * broadcast address, both in dotted decimal and as dotted 8-bit binary. A click on ivGo runs
 * calculate, which first checks that the four octet fields hold text. With an empty prefix it
 * picks results by the first octet's address class; otherwise it turns the prefix into a 32-bit
 * mask and finds the address block inside the first partial mask octet. Intermediate numbers, bit
 * strings and zero-padding builders live in mutable fields shared between runs, so calculate
 * empties them before and after use. onCreate runs init, which sets the toolbar title, click
 * listeners, ads and text watchers that move focus between fields as they fill or empty.
 */
package com.evmerel.wifiexplorer.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import base.BaseActivity
import callback.ActivityCallback
import com.evmerel.wifiexplorer.R
import app.ids.ViewIds
import app.util.AdManager
import app.util.NetworkUtils

/**
 * Serves as its own ActivityCallback, returned by getPresenter, and as the View.OnClickListener
 * for the back and go images. All calculation state lives in the private fields below and is
 * overwritten by each calculate run rather than passed between methods as arguments, so a change
 * to one branch of calculate must keep the shared fields in the state the other branches expect.
 */
class IPCalculateActivity : BaseActivity(), ActivityCallback, View.OnClickListener {

    /**
     * Bounds of the address block inside the one mask octet that is partial. blockSize is 256
     * minus that mask octet, blockStart is the address octet rounded down to a multiple of
     * blockSize, and blockEnd is the block's last value. With mask octet 240 and address octet 37
     * they become 16, 32 and 47.
     */
    private var blockStart: Int = 0
    private var blockSize: Int = 0
    private var blockEnd: Int = 0
    /**
     * Integer values of the four octet fields, parsed anew by calculate on each run; a value above
     * 255 in any of them stops the run with an error message before any result is written.
     */
    private var octet1: Int = 0
    private var octet2: Int = 0
    private var octet3: Int = 0
    private var octet4: Int = 0
    /**
     * Mask as 32 characters of '1' and '0': prefixLength ones followed by zeros, copied out of
     * maskBuilder once the two building loops have finished.
     */
    private var maskBits: String = ""
    /**
     * Number of leading one bits in the mask, parsed from the prefix field; a value above 32 is
     * reported as an error and produces no results.
     */
    private var prefixLength: Int = 0
    /**
     * Successive 8-character slices of maskBits, one per mask octet, shown joined by dots in the
     * binary mask view and parsed in base 2 into maskOctet1 to maskOctet4.
     */
    private var mask1Bits: String = ""
    private var mask2Bits: String = ""
    private var mask3Bits: String = ""
    private var mask4Bits: String = ""
    /**
     * Decimal value of each mask slice; for a prefix of 20 the four values are 255, 255, 240 and
     * 0, and the branch chain in calculate tests them in this order to find the partial octet.
     */
    private var maskOctet1: Int = 0
    private var maskOctet2: Int = 0
    private var maskOctet3: Int = 0
    private var maskOctet4: Int = 0
    /**
     * Length of each octet's base-2 string, from 1 for the value 0 up to 8 for values 128 to 255;
     * the padding steps use it to work out how many zeros bring the octet to 8 digits.
     */
    private var bitLength1: Int = 0
    private var bitLength2: Int = 0
    /**
     * Number of leading zeros added for the first octet, 8 minus bitLength1; it is set back to 0
     * as soon as the padding is built, as are padCount2 to padCount4.
     */
    private var padCount1: Int = 0
    private var bitLength3: Int = 0
    private var bitLength4: Int = 0
    /**
     * Base-2 text of blockStart and blockEnd for the partial octet, without leading zeros, set to
     * an empty string again at the end of each block branch.
     */
    private var startBinary: String = ""
    private var endBinary: String = ""

    /**
     * Collects the mask bits one character at a time. As a field it keeps its text between runs,
     * so calculate empties it after the prefix path has read it; otherwise the next run would
     * append after the old 32 characters and substring would keep returning the old mask.
     */
    private var maskBuilder: StringBuilder = StringBuilder()
    /**
     * Leading zeros for startBinary and endBinary respectively, so a block value such as 32, whose
     * base-2 text is "100000", is displayed as "00100000"; each block branch empties both after
     * writing the views.
     */
    private var startPadBuffer: StringBuffer = StringBuffer()
    private var endPadBuffer: StringBuffer = StringBuffer()
    /**
     * Leading zeros for octets one to four in the binary views; octet value 10 has base-2 form
     * "1010", so its builder holds "0000" and the view shows "00001010". The values 128 to 255
     * leave the builder empty.
     */
    private var padBuilder1: StringBuilder = StringBuilder()
    private var padBuilder2: StringBuilder = StringBuilder()
    private var padBuilder3: StringBuilder = StringBuilder()
    private var padBuilder4: StringBuilder = StringBuilder()
    /**
     * Zero counts for octets two to four, used the same way as padCount1 and zeroed right after
     * their loops.
     */
    private var padCount2: Int = 0
    private var padCount3: Int = 0
    private var padCount4: Int = 0

    /**
     * Returns the activity itself, so the ActivityCallback behind the presenter is this class and
     * its onComplete override below.
     */
    override fun getPresenter(): ActivityCallback {
        return this
    }

    /**
     * Layout resource for the screen; the return type allows null, but this override returns
     * activity_ipcalculate on every call.
     */
    override fun getLayoutId(): Int? {
        return R.layout.activity_ipcalculate
    }

    /**
     * Runs the default back handling first and then asks AdManager to show its interstitial with
     * the activity as argument. The ivBack tap in onClick routes through here too, so both the
     * system back action and the toolbar image reach the interstitial call.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        AdManager.showInterstitial(this)
    }

    /**
     * Calls init only after super.onCreate has returned, so BaseActivity's own creation steps come
     * before init looks up any views by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * ActivityCallback completion hook; it calls setUpAds, the same ad setup that init performs
     * during onCreate.
     */
    override fun onComplete() {
        setUpAds()
    }

    /**
     * Dispatches taps from the two images registered in setUpClickListeners: ivBack leaves through
     * onBackPressed and ivGo runs calculate; any other id matches no branch and does nothing.
     */
    override fun onClick(view: View?) {
        // A null view yields a null id through the safe call, which matches neither branch, so
        // such a click is ignored.
        when (view?.let { it.getId() }) {
            R.id.ivBack -> {
                onBackPressed()
                return
            }

            R.id.ivGo -> {
                calculate()
                return
            }
        }
    }

    /**
     * Validates the fields and fills the ten result views. Any empty octet field falls through to
     * the message at the end; an empty prefix picks results by address class; otherwise the prefix
     * builds the mask, and the octet-aligned prefixes 0, 8, 16 and 24 are then written with fixed
     * strings. Every path that reports an error blanks all ten result views. SetTextI18n is
     * suppressed because results are built by string concatenation.
     */
    @SuppressLint("SetTextI18n")
    private fun calculate() {
        // Padding left by the previous calculation is dropped before this one appends its own.
        padBuilder1.setLength(0)
        padBuilder2.setLength(0)
        padBuilder3.setLength(0)
        padBuilder4.setLength(0)
        val firstOctetId = ViewIds.etFirstOctet
        // NetworkUtils.hideKeyboard is given the first octet field and runs before any check, so
        // it is called even when the run ends in an error message.
        NetworkUtils.hideKeyboard(this, findViewById(firstOctetId))
        // Four nested checks require text in each octet field in turn; if any of them is empty,
        // control skips every branch and reaches the error message at the bottom of the method.
        if (findViewById<AppCompatEditText>(firstOctetId).getText().toString().length != 0) {
            val secondOctetId = ViewIds.etSecondOctet

            if (findViewById<AppCompatEditText>(secondOctetId).getText().toString().length != 0) {
                val thirdOctetId = ViewIds.etThirdOctet
                if (findViewById<AppCompatEditText>(thirdOctetId).getText().toString().length != 0) {
                    val fourthOctetId = ViewIds.etFourthOctet
                    if (findViewById<AppCompatEditText>(fourthOctetId).getText().toString().length != 0) {
                        val prefixId = ViewIds.etPrefix
                        // No prefix length given: results follow the address class
                        if (findViewById<AppCompatEditText>(prefixId).getText().toString().length == 0) {
                            // Empty-prefix path: each field's text is parsed with toInt, so text
                            // with leading zeros such as "010" gives 10, while text that is not a
                            // decimal integer makes toInt throw NumberFormatException.
                            octet1 = findViewById<AppCompatEditText>(firstOctetId).getText().toString()
                                .toInt()
                            octet2 = findViewById<AppCompatEditText>(secondOctetId).getText().toString()
                                .toInt()
                            octet3 = findViewById<AppCompatEditText>(thirdOctetId).getText().toString()
                                .toInt()
                            octet4 = findViewById<AppCompatEditText>(fourthOctetId).getText().toString()
                                .toInt()
                            // Any octet above 255 shows the range message and blanks both the
                            // decimal and the binary results, then returns with the pad builders
                            // still as they were emptied at the top of the method.
                            if (octet1 > 255 || octet2 > 255 || octet3 > 255 || octet4 > 255) {
                                findViewById<AppCompatTextView>(ViewIds.tvError).visibility = View.VISIBLE
                                findViewById<AppCompatTextView>(ViewIds.tvError).setText(
                                    getString(
                                        R.string.every_octate_must_between
                                    )
                                )
                                // All ten result views are emptied so that values from an earlier
                                // successful run do not stay on screen beside the range message.
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValue).setText("")
                                findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValue).setText("")
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValue).setText("")
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValue).setText("")
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValue).setText("")

                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValueBinary).setText("")
                                findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValueBinary).setText("")
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValueBinary).setText("")
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValueBinary).setText("")
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValueBinary).setText("")
                                return
                            }
                            // Input has passed the range check, so any earlier error message is
                            // hidden before the results are written.
                            findViewById<AppCompatTextView>(ViewIds.tvError).visibility = View.GONE
                            // Integer.toString with radix 2 drops leading zeros: 5 becomes "101"
                            // and 192 becomes "11000000". The four lengths below feed the padding
                            // loops that follow.
                            val binaryString1: String = octet1.toString(2)
                            val binaryString2: String = octet2.toString(2);
                            val binaryString3: String = octet3.toString(2);
                            val binaryString4: String = octet4.toString(2);
                            bitLength1 = binaryString1.length
                            bitLength2 = binaryString2.length
                            bitLength3 = binaryString3.length;
                            bitLength4 = binaryString4.length;
                            // Appends 8 minus length zeros to padBuilder1; for octet1 = 10 the
                            // length is 4, so "0000" is added. Octets 128 to 255 already have 8
                            // digits and get no padding. The next three blocks do the same for
                            // octets two to four.
                            var length1 = bitLength1;
                            if (length1 < 8) {
                                padCount1 = (8 - length1);
                                for (i in 0 until padCount1) {
                                    padBuilder1.append("0")
                                }
                            }
                            var length2 = bitLength2;
                            if (length2 < 8) {
                                padCount2 = (8 - length2)
                                for (i in 0 until padCount2) {
                                    padBuilder2.append("0")
                                }
                            }
                            var length3 = bitLength3
                            if (length3 < 8) {
                                padCount3 = (8 - length3)
                                for (i in 0 until padCount3) {
                                    padBuilder3.append("0")
                                }
                            }
                            var length4 = bitLength4
                            if (length4 < 8) {
                                padCount4 = (8 - length4)
                                for (i in 0 until padCount4) {
                                    padBuilder4.append("0")
                                }
                            }
                            // The counts are only needed while the loops run; zeroing them keeps
                            // the fields from carrying a value into the next pass.
                            padCount1 = 0
                            padCount2 = 0
                            padCount3 = 0;
                            padCount4 = 0;

                            if (octet1 < 128) {
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValue).setText(
                                    findViewById<AppCompatEditText>(ViewIds.etFirstOctet).getText()
                                        .toString() + getString(
                                        R.string._0_0_0
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValue).setText(
                                    getString(
                                        R.string._255_0_0_0,

                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + getString(
                                        R.string._0_0_1
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + getString(
                                        R.string._255_255_254
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + getString(
                                        R.string._255_255_255
                                    )
                                )
                                // Binary network value: the padded first octet followed by a
                                // resource holding the three all-zero octets; for 10 the first
                                // group reads "00001010". The three host and broadcast lines below
                                // follow the same shape with different fixed tails.
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString1 + getString(
                                        R.string._00000000_00000000_00000000
                                    )
                                )
                                // The binary mask is a fixed resource here, unlike the prefix
                                // path, which builds it from maskBits.
                                findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValueBinary).setText(
                                    getString(
                                        R.string._11111111_00000000_00000000_00000000
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString1 + getString(
                                        R.string._00000000_00000000_00000001
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValueBinary).setText(
                                    padBuilder1.toString() + binaryString1 + getString(
                                        R.string._11111111_11111111_11111110
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValueBinary).setText(
                                    padBuilder1.toString() + binaryString1 + getString(
                                        R.string._11111111_11111111_11111111
                                    )
                                )
                                // Only padBuilder1 was read in this branch; padBuilder2 to
                                // padBuilder4 keep their zeros until the clearing at the start of
                                // the next run.
                                padBuilder1.setLength(0)


                            } else if (128 <= octet1 && octet1 < 192) {

                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString() + getString(
                                        R.string._0_0
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValue).setText(
                                    getString(
                                        R.string._255_255_0_0,

                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString()
                                            + ".0.1"
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString() + getString(
                                        R.string._255_254
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString() + getString(
                                        R.string._255_255
                                    )
                                )
                                // Binary forms join the first two padded octets and fixed
                                // resources for the last two; the StringBuilder operands are
                                // joined through their toString by string concatenation.
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString1 + "." + padBuilder2 + binaryString2 + getString(
                                        R.string._00000000_00000000
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValueBinary).setText(
                                    getString(
                                        R.string._11111111_11111111_00000000_00000000
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString1 + "." + padBuilder2 + binaryString2 + getString(
                                        R.string._00000000_00000001
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString1 + "." + padBuilder2 + binaryString2 + getString(
                                        R.string._11111111_11111110
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString1 + "." + padBuilder2 + binaryString2 + getString(
                                        R.string._11111111_11111111
                                    )
                                )
                                // Both pads read in this branch are emptied; the third and fourth
                                // are left for the next run's opening reset.
                                padBuilder1.setLength(0);
                                padBuilder2.setLength(0);

                            } else if (192 <= octet1 && octet1 < 224) {
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString()
                                            + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etThirdOctet
                                    ).getText().toString() + ".0"
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValue).setText(
                                    getString(
                                        R.string._255_255_255_0
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString()
                                            + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etThirdOctet
                                    ).getText().toString() + ".1"
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString()
                                            + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etThirdOctet
                                    ).getText().toString() + ".254"
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString()
                                            + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etThirdOctet
                                    ).getText().toString() + ".255"
                                )
                                // Three padded octets plus one fixed octet resource; the fourth
                                // octet's digits never appear in the class C binary results.
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString1 + "." + padBuilder2 + binaryString2 + "." + padBuilder3 + binaryString3 + getString(
                                        R.string._00000000
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValueBinary).setText(
                                    getString(
                                        R.string._11111111_11111111_11111111_00000000
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString1 + "." + padBuilder2 + binaryString2 + "." + padBuilder3 + binaryString3 + getString(
                                        R.string._00000001
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString1 + "." + padBuilder2 + binaryString2 + "." + padBuilder3 + binaryString3 + getString(
                                        R.string._11111110
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString1 + "." + padBuilder2 + binaryString2 + "." + padBuilder3 + binaryString3 + getString(
                                        R.string._11111111
                                    )
                                )
                                padBuilder1.setLength(0);
                                padBuilder2.setLength(0);
                                padBuilder3.setLength(0);

                            } else if (224 <= octet1 && octet1 < 240) {
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString()
                                            + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etThirdOctet
                                    ).getText()
                                        .toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etFourthOctet
                                    ).getText().toString()
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValue).setText(
                                    getString(
                                        R.string._255_255_255_255
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString()
                                            + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etThirdOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etFourthOctet
                                    ).getText()
                                        .toString()
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString()
                                            + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etThirdOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etFourthOctet
                                    ).getText()
                                        .toString()
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString()
                                            + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etThirdOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etFourthOctet
                                    ).getText()
                                        .toString()
                                )
                                // All four padded octets are used here, making this the one class
                                // branch that reads padBuilder4.
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString1 + "." + padBuilder2 + binaryString2 + "." + padBuilder3 + binaryString3 + "." + padBuilder4 + binaryString4
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValueBinary).setText(
                                    getString(
                                        R.string._11111111_11111111_11111111_11111111
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString1 + "." + padBuilder2 + binaryString2 + "." + padBuilder3 + binaryString3 + "." + padBuilder4 + binaryString4
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString1 + "." + padBuilder2 + binaryString2 + "." + padBuilder3 + binaryString3 + "." + padBuilder4 + binaryString4
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString1 + "." + padBuilder2 + binaryString2 + "." + padBuilder3 + binaryString3 + "." + padBuilder4 + binaryString4
                                )
                                padBuilder1.setLength(0);
                                padBuilder2.setLength(0);
                                padBuilder3.setLength(0);
                                padBuilder4.setLength(0);

                            } else if (240 <= octet1 && octet1 < 256) {

                                // First octet 240 to 255: every decimal and binary result shows
                                // the n_a string. Values above 255 have already returned at the
                                // range check, so this branch covers the rest of the octet range.
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValue).setText(
                                    getString(R.string.n_a)
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValue).setText(getString(R.string.n_a))
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValue).setText(getString(R.string.n_a))
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValue).setText(getString(R.string.n_a))
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValue).setText(getString(R.string.n_a))
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValueBinary).setText(getString(R.string.n_a))
                                findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValueBinary).setText(getString(R.string.n_a))
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValueBinary).setText(getString(R.string.n_a))
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValueBinary).setText(getString(R.string.n_a))
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValueBinary).setText(getString(R.string.n_a))
                                padBuilder1.setLength(0);
                                padBuilder2.setLength(0);
                                padBuilder3.setLength(0);
                                padBuilder4.setLength(0);
                            }
                            // Returning here keeps the empty-prefix path away from the prefix
                            // parsing below, where toInt on the empty prefix text would throw
                            // NumberFormatException.
                            return;
                        }

                        // Prefix path: the octets are parsed and range-checked the same way as in
                        // the empty-prefix path, with the same error display for values above 255.
                        octet1 = findViewById<AppCompatEditText>(firstOctetId).getText()
                            .toString().toInt()
                        octet2 =
                            findViewById<AppCompatEditText>(secondOctetId).getText().toString()
                                .toInt()
                        octet3 =
                            findViewById<AppCompatEditText>(thirdOctetId).getText().toString()
                                .toInt()
                        octet4 =
                            findViewById<AppCompatEditText>(fourthOctetId).getText().toString()
                                .toInt()
                        if (octet1 > 255 || octet2 > 255 || octet3 > 255 || octet4 > 255) {
                            findViewById<AppCompatTextView>(ViewIds.tvError).visibility = View.VISIBLE
                            findViewById<AppCompatTextView>(ViewIds.tvError).setText(
                                getString(
                                    R.string.every_octate_must_between
                                )
                            )
                            findViewById<AppCompatTextView>(ViewIds.tvNetworkValue).setText("")
                            findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValue).setText("")
                            findViewById<AppCompatTextView>(ViewIds.tvFirstHostValue).setText("")
                            findViewById<AppCompatTextView>(ViewIds.tvLastHostValue).setText("")
                            findViewById<AppCompatTextView>(ViewIds.tvBroadcastValue).setText("")

                            findViewById<AppCompatTextView>(ViewIds.tvNetworkValueBinary).setText("")
                            findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValueBinary).setText("")
                            findViewById<AppCompatTextView>(ViewIds.tvFirstHostValueBinary).setText("")
                            findViewById<AppCompatTextView>(ViewIds.tvLastHostValueBinary).setText("")
                            findViewById<AppCompatTextView>(ViewIds.tvBroadcastValueBinary).setText("")
                            return;
                        }

                        // The prefix text is parsed only after the octets pass. A prefix above 32
                        // shows the invalid_0_32_dat message and blanks every result; control then
                        // meets the aligned-prefix test below without a match and returns.
                        prefixLength =
                            findViewById<AppCompatEditText>(prefixId).getText().toString()
                                .toInt()
                        if (prefixLength > 32) {
                            findViewById<AppCompatTextView>(ViewIds.tvError).visibility = View.VISIBLE
                            findViewById<AppCompatTextView>(ViewIds.tvError).setText(
                                getString(
                                    R.string.invalid_0_32_dat
                                )
                            )
                            findViewById<AppCompatTextView>(ViewIds.tvNetworkValue).setText("")
                            findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValue).setText("")
                            findViewById<AppCompatTextView>(ViewIds.tvFirstHostValue).setText("")
                            findViewById<AppCompatTextView>(ViewIds.tvLastHostValue).setText("")
                            findViewById<AppCompatTextView>(ViewIds.tvBroadcastValue).setText("")

                            findViewById<AppCompatTextView>(ViewIds.tvNetworkValueBinary).setText("")
                            findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValueBinary).setText("")
                            findViewById<AppCompatTextView>(ViewIds.tvFirstHostValueBinary).setText("")
                            findViewById<AppCompatTextView>(ViewIds.tvLastHostValueBinary).setText("")
                            findViewById<AppCompatTextView>(ViewIds.tvBroadcastValueBinary).setText("")
                        } else if (prefixLength != 0 || prefixLength != 8 || prefixLength != 16 || prefixLength != 24) {
                            // Prefix not above 32: the error is hidden, then the prefix and octets
                            // are read from the fields again before the binary forms are rebuilt.
                            findViewById<AppCompatTextView>(ViewIds.tvError).visibility = View.GONE
                            prefixLength =
                                findViewById<AppCompatEditText>(prefixId).getText().toString()
                                    .toInt()

                            octet1 = findViewById<AppCompatEditText>(firstOctetId).getText()
                                .toString().toInt()
                            octet2 =
                                findViewById<AppCompatEditText>(secondOctetId).getText().toString()
                                    .toInt()
                            octet3 =
                                findViewById<AppCompatEditText>(thirdOctetId).getText().toString()
                                    .toInt();
                            octet4 =
                                findViewById<AppCompatEditText>(fourthOctetId).getText().toString()
                                    .toInt()
                            // Base-2 octet strings for the prefix path; the block branches below
                            // use them for the octets that come before the partial octet, and the
                            // aligned block later builds its own copies.
                            val binaryString5: String = octet1.toString(2)
                            val binaryString6: String = octet2.toString(2);
                            val binaryString7: String = octet3.toString(2);
                            val binaryString8: String = octet4.toString(2);
                            bitLength1 = binaryString5.length
                            bitLength2 = binaryString6.length
                            bitLength3 = binaryString7.length;
                            bitLength4 = binaryString8.length;
                            // Same padding as in the class path, filling padBuilder1 to
                            // padBuilder4 for octets one to four; with octet2 = 0, "0" has length
                            // 1 and seven zeros are added.
                            var length1 = bitLength1;
                            if (length1 < 8) {
                                padCount1 = (8 - length1);
                                for (i in 0 until padCount1) {
                                    padBuilder1.append("0")
                                }
                            }
                            var length2 = bitLength2;
                            if (length2 < 8) {
                                padCount2 = (8 - length2)
                                for (i in 0 until padCount2) {
                                    padBuilder2.append("0")
                                }
                            }
                            var length3 = bitLength3
                            if (length3 < 8) {
                                padCount3 = (8 - length3)
                                for (i in 0 until padCount3) {
                                    padBuilder3.append("0")
                                }
                            }
                            var length4 = bitLength4
                            if (length4 < 8) {
                                padCount4 = (8 - length4)
                                for (i in 0 until padCount4) {
                                    padBuilder4.append("0")
                                }
                            }
                            padCount1 = 0
                            padCount2 = 0
                            padCount3 = 0;
                            padCount4 = 0;

                            // Subnet mask as a 32-character bit string: prefixLength ones, then zeros
                            var oneIndex = 0

                            // For prefix 20 this loop appends 20 ones, then zeroIndex runs from 20
                            // to 31 adding 12 zeros, so the string has exactly 32 characters for
                            // any prefix from 0 to 32 when maskBuilder starts empty. Prefix 0
                            // gives 32 zeros and prefix 32 gives 32 ones.
                            while (oneIndex < prefixLength) {
                                maskBuilder.append("1")
                                 oneIndex++
                            }
                            var zeroIndex = prefixLength

                            while (zeroIndex < 32) {
                                maskBuilder.append("0")

                                zeroIndex++
                            }

                            maskBits = maskBuilder.toString();

                            // Slicing at 8, 16, 24 and 32 gives one slice per mask octet; prefix
                            // 20 yields "11111111", "11111111", "11110000" and "00000000".
                            mask1Bits = maskBits.substring(0, 8);

                            mask2Bits = maskBits.substring(8, 16);

                            mask3Bits = maskBits.substring(16, 24);

                            mask4Bits = maskBits.substring(24, 32);

                            // The binary mask view is written from the slices on every prefix
                            // path, before the block branch is chosen.
                            findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValueBinary).setText(
                                "" +
                                        mask1Bits + "." + mask2Bits + "." + mask3Bits + "." + mask4Bits
                            )

                            // Each slice is parsed in base 2: "11110000" is 240, "11111111" is 255
                            // and "00000000" is 0.
                            maskOctet1 = mask1Bits.toInt(2)

                            maskOctet2 = mask2Bits.toInt(2)

                            maskOctet3 = mask3Bits.toInt(2)

                            maskOctet4 = mask4Bits.toInt(2)

                            findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValue).setText(
                                "" +
                                        maskOctet1 + "." + maskOctet2 + "." + maskOctet3 + "." + maskOctet4
                            )
                            // The first mask octet that is neither 0 nor 255 decides the block
                            if (1 <= maskOctet1 && maskOctet1 < 255) {

                                // Mask octet 1 is partial for prefixes 1 to 7. The 1 to 254 test
                                // keeps blockSize between 2 and 255, so the division never divides
                                // by zero. Prefix 3 gives mask 224 and blockSize 32; octet1 = 100
                                // gives blockStart 96, since 100 / 32 is 3 in integer division,
                                // and blockEnd 96 + 31 = 127.
                                blockSize = 256 - maskOctet1
                                blockStart =
                                    (octet1 / blockSize) * blockSize
                                blockEnd =
                                    (blockStart + (255 - maskOctet1))
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValue).setText(
                                    blockStart.toString() +
                                            getString(
                                                R.string._0_0_0
                                            )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValue).setText(
                                    blockStart.toString() + getString(
                                        R.string._0_0_1
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValue).setText(
                                    blockEnd.toString() + getString(
                                        R.string._255_255_254
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValue).setText(
                                    blockEnd.toString() + getString(
                                        R.string._255_255_255
                                    )
                                )

                                // Block values are padded to 8 digits like the octets: 96 is
                                // "1100000", so one zero goes into startPadBuffer; 127 is
                                // "1111111" and gets one zero in endPadBuffer.
                                startBinary = blockStart.toString(2);
                                endBinary = blockEnd.toString(2);
                                if (startBinary.length < 8) {
                                    for (i in startBinary.length until 8) {
                                        startPadBuffer.append("0")

                                    }
                                }
                                if (endBinary.length < 8) {
                                    for (i in endBinary.length until 8) {
                                        endPadBuffer.append("0")
                                    }
                                }

                                // The network and first host share the start pad and bits, while
                                // the last host and broadcast share the end pad and bits, each
                                // followed by fixed resources for the lower three octets.
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValueBinary).setText(
                                    startPadBuffer.toString() +
                                            startBinary + getString(
                                        R.string._00000000_00000000_00000000
                                    )
                                )

                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValueBinary).setText(
                                    startPadBuffer.toString() +
                                            startBinary + getString(
                                        R.string._00000000_00000000_00000001
                                    )
                                )

                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValueBinary).setText(
                                    endPadBuffer.toString() + endBinary + getString(
                                        R.string._11111111_11111111_11111110
                                    )
                                )

                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValueBinary).setText(
                                    endPadBuffer.toString() + endBinary + getString(
                                        R.string._11111111_11111111_11111111
                                    )
                                )

                                // Both buffers and both strings are fields, so they are cleared
                                // here before the next run can append to them.
                                endPadBuffer.setLength(0);
                                startPadBuffer.setLength(0);

                                endBinary = ""
                                startBinary = ""

                            } else if (1 <= maskOctet2 && maskOctet2 < 255) {

                                // Mask octet 2 is partial for prefixes 9 to 15, where octet 1 is
                                // 255 and fails the first test. Prefix 12 gives 240 and blockSize
                                // 16; octet2 = 20 gives blockStart 16 and blockEnd 31.
                                blockSize = 256 - maskOctet2
                                blockStart =
                                    (octet2 / blockSize) * blockSize
                                blockEnd =
                                    (blockStart + (255 - maskOctet2))
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + blockStart
                                        .toString()
                                            + getString(
                                        R.string._0_0
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValue).setText(
                                    (findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + blockStart
                                        .toString()
                                            + ".0.1")
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValue).setText(
                                    (findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + blockEnd
                                        .toString()
                                            + getString(
                                        R.string._255_254
                                    ))
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValue).setText(
                                    (findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + blockEnd
                                        .toString()
                                            + getString(
                                        R.string._255_255
                                    ))
                                )

                                startBinary = blockStart.toString(2);
                                endBinary = blockEnd.toString(2);
                                if (startBinary.length < 8) {
                                    for (i in startBinary.length until 8) {
                                        startPadBuffer.append("0")
                                    }
                                }
                                if (endBinary.length < 8) {
                                    for (i in endBinary.length until 8) {
                                        endPadBuffer.append("0")
                                    }
                                }

                                // The first octet's binary is padBuilder1 plus binaryString5 from
                                // the padding step above; the partial octet uses the start or end
                                // pad and bits, followed by fixed resources for octets three and
                                // four.
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString5 + "." + startPadBuffer + startBinary + getString(
                                        R.string._00000000_00000000
                                    )
                                )

                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString5 + "." + startPadBuffer + startBinary + getString(
                                        R.string._00000000_00000001
                                    )
                                )

                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString5 + "." + endPadBuffer + endBinary + getString(
                                        R.string._11111111_11111110
                                    )
                                )

                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString5 + "." + endPadBuffer + endBinary + getString(
                                        R.string._11111111_11111111
                                    )
                                )

                                endPadBuffer.setLength(0);
                                startPadBuffer.setLength(0);

                                endBinary = ""
                                startBinary = ""

                                // padBuilder1 is the only octet pad read in this branch; all four
                                // are emptied again after the chain.
                                padBuilder1.setLength(0)

                            } else if (1 <= maskOctet3 && maskOctet3 < 255) {

                                blockSize = 256 - maskOctet3
                                blockStart =
                                    (octet3 / blockSize) * blockSize
                                blockEnd =
                                    (blockStart + (255 - maskOctet3))
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString() +
                                            "." + blockStart.toString() + ".0"
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValue).setText(
                                    (findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString() +
                                            "." + blockStart.toString() + ".1")
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValue).setText(
                                    (findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString() +
                                            "." + blockEnd.toString() + ".254")
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValue).setText(
                                    (findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString() +
                                            "." + blockEnd.toString() + ".255")
                                )

                                startBinary = blockStart.toString(2);
                                endBinary = blockEnd.toString(2);
                                if (startBinary.length < 8) {
                                    for (i in startBinary.length until 8) {
                                        startPadBuffer.append("0")
                                    }
                                }
                                if (endBinary.length < 8) {
                                    for (i in endBinary.length until 8) {
                                        endPadBuffer.append("0")
                                    }
                                }

                                // Octets one and two come from the padded prefix-path binaries;
                                // the partial octet is followed by a single fixed resource for
                                // octet four.
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString5 + "." + padBuilder2 + binaryString6 + "." + startPadBuffer + startBinary + getString(
                                        R.string._00000000
                                    )
                                )

                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString5 + "." + padBuilder2 + binaryString6 + "." + startPadBuffer + startBinary + getString(
                                        R.string._00000001
                                    )
                                )

                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString5 + "." + padBuilder2 + binaryString6 + "." + endPadBuffer + endBinary + getString(
                                        R.string._11111110
                                    )
                                )

                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString5 + "." + padBuilder2 + binaryString6 + "." + endPadBuffer + endBinary + getString(
                                        R.string._11111111
                                    )
                                )

                                endPadBuffer.setLength(0);
                                startPadBuffer.setLength(0);

                                endBinary = ""
                                startBinary = ""

                                padBuilder1.setLength(0)
                                padBuilder2.setLength(0);

                            } else if (1 <= maskOctet4 && maskOctet4 < 255) {

                                // Mask octet 4 is partial for prefixes 25 to 31, so the host
                                // numbers are computed rather than taken from resources. Prefix 26
                                // gives mask 192 and blockSize 64; octet4 = 130 gives blockStart
                                // 128 and blockEnd 191.
                                blockSize = 256 - maskOctet4
                                blockStart =
                                    octet4 / blockSize * blockSize;
                                blockEnd =
                                    (blockStart + (255 - maskOctet4))
                                // The last host is one below the broadcast value, 190 in the
                                // prefix 26 example, while the first host is blockStart + 1 = 129.
                                val lastHost = (blockEnd - 1);
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." +
                                            findViewById<AppCompatEditText>(
                                                ViewIds.etSecondOctet
                                            ).getText().toString() +
                                            "." + findViewById<AppCompatEditText>(
                                        ViewIds.etThirdOctet
                                    ).getText()
                                        .toString() + "." +
                                            blockStart.toString()
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValue).setText(
                                    (findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString() +
                                            "." + findViewById<AppCompatEditText>(
                                        ViewIds.etThirdOctet
                                    ).getText()
                                        .toString() + "." +
                                            (blockStart + 1).toString())
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValue).setText(
                                    (findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString() +
                                            "." + findViewById<AppCompatEditText>(
                                        ViewIds.etThirdOctet
                                    ).getText()
                                        .toString() + "." +
                                            (blockEnd - 1).toString(
                                            )
                                            )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValue).setText(
                                    (findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString() +
                                            "." + findViewById<AppCompatEditText>(
                                        ViewIds.etThirdOctet
                                    ).getText()
                                        .toString() + "." +
                                            blockEnd.toString()
                                            )
                                )

                                startBinary = blockStart.toString(2);
                                endBinary = blockEnd.toString(2);
                                // The host numbers need their own binary text and padding, kept in
                                // buffers local to this branch; 129 is already 8 digits
                                // ("10000001"), so its pad stays empty.
                                val firstHostBinary: String = (blockStart + 1).toString(2);
                                val lastHostBinary: String = lastHost.toString(2);

                                val firstHostPad = StringBuffer();
                                val lastHostPad = StringBuffer();
                                if (firstHostBinary.length < 8) {
                                    for (i in firstHostBinary.length until 8) {
                                        firstHostPad.append("0")
                                    }
                                }
                                if (lastHostBinary.length < 8) {
                                    for (i in lastHostBinary.length until 8) {
                                        lastHostPad.append("0")
                                    }
                                }
                                if (startBinary.length < 8) {
                                    for (i in startBinary.length until 8) {
                                        startPadBuffer.append("0")
                                    }
                                }
                                if (endBinary.length < 8) {
                                    for (i in endBinary.length until 8) {
                                        endPadBuffer.append("0")
                                    }
                                }

                                // Each binary result joins the three padded leading octets with
                                // the padded fourth octet derived from the block.
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString5 + "." + padBuilder2 + binaryString6 + "." + padBuilder3 + binaryString7 + "." + startPadBuffer + startBinary
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString5 + "." + padBuilder2 + binaryString6 + "." + padBuilder3 + binaryString7 + "." + firstHostPad.toString() + firstHostBinary
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString5 + "." + padBuilder2 + binaryString6 + "." + padBuilder3 + binaryString7 + "." + lastHostPad.toString() + lastHostBinary
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString5 + "." + padBuilder2 + binaryString6 + "." + padBuilder3 + binaryString7 + "." + endPadBuffer + endBinary
                                )
                                endPadBuffer.setLength(0);
                                startPadBuffer.setLength(0);

                                endBinary = ""
                                startBinary = ""

                                firstHostPad.setLength(0)
                                lastHostPad.setLength(0)
                                padBuilder1.setLength(0)
                                padBuilder2.setLength(0)
                                padBuilder3.setLength(0)

                            } else if (255 == maskOctet1 &&
                                255 == maskOctet2 &&
                                255 == maskOctet3 &&
                                255 == maskOctet4
                            ) {

                                // Prefix 32 makes every mask octet 255, so none of the partial
                                // tests match and this branch shows the typed address as network,
                                // both hosts and broadcast.
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString()
                                            + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etThirdOctet
                                    ).getText()
                                        .toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etFourthOctet
                                    ).getText().toString()
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValue).setText(
                                    getString(
                                        R.string._255_255_255_255,

                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString()
                                            + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etThirdOctet
                                    ).getText()
                                        .toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etFourthOctet
                                    ).getText().toString()
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString()
                                            + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etThirdOctet
                                    ).getText()
                                        .toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etFourthOctet
                                    ).getText().toString()
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString()
                                            + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etThirdOctet
                                    ).getText()
                                        .toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etFourthOctet
                                    ).getText().toString()
                                )

                                // The binary results use the four padded octets from the
                                // prefix-path padding step, the same text for all four views.
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString5 + "." + padBuilder2 + binaryString6 + "." + padBuilder3 + binaryString7 + "." + padBuilder4 + binaryString8
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString5 + "." + padBuilder2 + binaryString6 + "." + padBuilder3 + binaryString7 + "." + padBuilder4 + binaryString8
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString5 + "." + padBuilder2 + binaryString6 + "." + padBuilder3 + binaryString7 + "." + padBuilder4 + binaryString8
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString5 + "." + padBuilder2 + binaryString6 + "." + padBuilder3 + binaryString7 + "." + padBuilder4 + binaryString8
                                )

                                padBuilder1.setLength(0);
                                padBuilder2.setLength(0);
                                padBuilder3.setLength(0);
                                padBuilder4.setLength(0);
                            }

                            // Clearing maskBuilder here, after every outcome of the chain, lets
                            // the next prefix run start from an empty mask; the pads are cleared
                            // because the aligned block below rebuilds them from scratch.
                            maskBuilder.setLength(0)
                            padBuilder1.setLength(0)
                            padBuilder2.setLength(0)
                            padBuilder3.setLength(0)
                            padBuilder4.setLength(0)
                        }


                        // Octet-aligned prefixes are shown with fixed mask strings
                        if (prefixLength == 0 || prefixLength == 8 || prefixLength == 16 || prefixLength == 24) {


                            // Aligned prefixes get fresh binary strings and pads; the pads were
                            // just emptied, so each holds exactly 8 minus length zeros again.
                            val binaryString9: String = octet1.toString(2)
                            val binaryString10: String = octet2.toString(2);
                            val binaryString11: String = octet3.toString(2);
                            val binaryString12: String = octet4.toString(2);
                            bitLength1 = binaryString9.length
                            bitLength2 = binaryString10.length;
                            bitLength3 = binaryString11.length;
                            bitLength4 = binaryString12.length;

                            var length1 = bitLength1;
                            if (length1 < 8) {
                                padCount1 = (8 - length1);
                                for (i in 0 until padCount1) {
                                    padBuilder1.append("0")
                                }
                            }
                            var length2 = bitLength2;
                            if (length2 < 8) {
                                padCount2 = (8 - length2)
                                for (i in 0 until padCount2) {
                                    padBuilder2.append("0")
                                }
                            }
                            var length3 = bitLength3
                            if (length3 < 8) {
                                padCount3 = (8 - length3)
                                for (i in 0 until padCount3) {
                                    padBuilder3.append("0")
                                }
                            }
                            var length4 = bitLength4
                            if (length4 < 8) {
                                padCount4 = (8 - length4)
                                for (i in 0 until padCount4) {
                                    padBuilder4.append("0")
                                }
                            }
                            padCount1 = 0
                            padCount2 = 0
                            padCount3 = 0;
                            padCount4 = 0;


                            if (prefixLength == 0) {
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValue).setText(
                                    getString(R.string._0_0_0_0)
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValue).setText(
                                    getString(
                                        R.string._0_0_0_0,

                                        )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValue).setText(
                                    getString(
                                        R.string._0_0_0_1,

                                        )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValue).setText(
                                    getString(
                                        R.string._255_255_255_254,


                                        )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValue).setText(
                                    getString(
                                        R.string._255_255_255_255,

                                        )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValueBinary).setText(
                                    getString(
                                        R.string._00000000_00000000_00000000_00000000
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValueBinary).setText(
                                    getString(
                                        R.string._00000000_00000000_00000000_00000000
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValueBinary).setText(
                                    getString(
                                        R.string._00000000_00000000_00000000_00000001
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValueBinary).setText(
                                    getString(
                                        R.string._11111111_11111111_11111111_11111110
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValueBinary).setText(
                                    getString(
                                        R.string._11111111_11111111_11111111_11111111
                                    )
                                )


                            } else if (prefixLength == 8) {

                                // Prefix 8: mask octets 255, 0, 0, 0 fail every test in the chain
                                // above, so the address results come from here, built like the
                                // class A case from the typed first octet and binaryString9.
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + getString(
                                        R.string._0_0_0
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValue).setText(
                                    getString(
                                        R.string._255_0_0_0,

                                        )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + getString(
                                        R.string._0_0_1
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + getString(
                                        R.string._255_255_254
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + getString(
                                        R.string._255_255_255
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString9 + getString(
                                        R.string._00000000_00000000_00000000
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValueBinary).setText(
                                    getString(
                                        R.string._11111111_00000000_00000000_00000000
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString9 + getString(
                                        R.string._00000000_00000000_00000001
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString9 + getString(
                                        R.string._11111111_11111111_11111110
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString9 + getString(
                                        R.string._11111111_11111111_11111111
                                    )
                                )
                                padBuilder1.setLength(0);


                            } else if (prefixLength == 16) {

                                // Prefix 16 gives the same output as the class B case: the first
                                // two typed octets, then .0.0, .0.1, .255.254 and .255.255,
                                // whatever class the first octet falls in.
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString() + ".0.0"
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValue).setText(
                                    getString(
                                        R.string._255_255_0_0,

                                        )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString()
                                            + ".0.1"
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString() + getString(
                                        R.string._255_254
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString() + getString(
                                        R.string._255_255
                                    )
                                )
                                // The binary forms join the first two padded octets with fixed
                                // resources for the lower two.
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString9 + "." + padBuilder2 + binaryString10 + getString(
                                        R.string._00000000_00000000
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValueBinary).setText(
                                    getString(
                                        R.string._11111111_11111111_00000000_00000000
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString9 + "." + padBuilder2 + binaryString10 + getString(
                                        R.string._00000000_00000001
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString9 + "." + padBuilder2 + binaryString10 + getString(
                                        R.string._11111111_11111110
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString9 + "." + padBuilder2 + binaryString10 + getString(
                                        R.string._11111111_11111111
                                    )
                                )
                                padBuilder1.setLength(0);
                                padBuilder2.setLength(0);

                            } else if (prefixLength == 24) {

                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etThirdOctet
                                    ).getText().toString() + ".0"
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValue).setText(
                                    getString(
                                        R.string._255_255_255_0,

                                        )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etThirdOctet
                                    ).getText().toString() + ".1"
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etThirdOctet
                                    ).getText().toString() + ".254"
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValue).setText(
                                    findViewById<AppCompatEditText>(
                                        ViewIds.etFirstOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etSecondOctet
                                    ).getText().toString() + "." + findViewById<AppCompatEditText>(
                                        ViewIds.etThirdOctet
                                    ).getText().toString() + ".255"
                                )
                                // The binary forms join three padded octets and one fixed
                                // resource; padBuilder4 is built above but not read here.
                                findViewById<AppCompatTextView>(ViewIds.tvNetworkValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString9 + "." + padBuilder2 + binaryString10 + "." + padBuilder3 + binaryString11 + getString(
                                        R.string._00000000
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValueBinary).setText(
                                    getString(
                                        R.string._11111111_11111111_11111111_00000000
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvFirstHostValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString9 + "." + padBuilder2 + binaryString10 + "." + padBuilder3 + binaryString11 + getString(
                                        R.string._00000001
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvLastHostValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString9 + "." + padBuilder2 + binaryString10 + "." + padBuilder3 + binaryString11 + getString(
                                        R.string._11111110
                                    )
                                )
                                findViewById<AppCompatTextView>(ViewIds.tvBroadcastValueBinary).setText(
                                    padBuilder1.toString() +
                                            binaryString9 + "." + padBuilder2 + binaryString10 + "." + padBuilder3 + binaryString11 + getString(
                                        R.string._11111111
                                    )
                                )
                                padBuilder1.setLength(0);
                                padBuilder2.setLength(0);
                                padBuilder3.setLength(0);

                            }

                        }


                        // Every prefix-path outcome, the prefix error included, returns here so
                        // the empty-field message below is not shown.
                        return

                    }

                }

            }

        }

        // Reached only when one of the four octet fields is empty; the prefix field is not checked
        // on the way here. The every_octate message is shown and all results are blanked.
        findViewById<AppCompatTextView>(ViewIds.tvError).visibility = View.VISIBLE;

        findViewById<AppCompatTextView>(ViewIds.tvError).setText(
            getString(
                R.string.every_octate
            )
        );

        // Blanking both result columns keeps values from an earlier successful run from sitting
        // next to the error.
        findViewById<AppCompatTextView>(ViewIds.tvNetworkValue).setText("");
        findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValue).setText("");
        findViewById<AppCompatTextView>(ViewIds.tvFirstHostValue).setText("");
        findViewById<AppCompatTextView>(ViewIds.tvLastHostValue).setText("");
        findViewById<AppCompatTextView>(ViewIds.tvBroadcastValue).setText("");

        findViewById<AppCompatTextView>(ViewIds.tvNetworkValueBinary).setText("");
        findViewById<AppCompatTextView>(ViewIds.tvSubnetMaskValueBinary).setText("");
        findViewById<AppCompatTextView>(ViewIds.tvFirstHostValueBinary).setText("");
        findViewById<AppCompatTextView>(ViewIds.tvLastHostValueBinary).setText("");
        findViewById<AppCompatTextView>(ViewIds.tvBroadcastValueBinary).setText("");

    }

    /**
     * Passes the class's simple name to both AdManager calls, and the rlAds RelativeLayout to
     * showBanner.
     */
    private fun setUpAds() {
        AdManager.loadInterstitial(this, IPCalculateActivity::class.java.simpleName)
        AdManager.showBanner(this, findViewById<RelativeLayout>(ViewIds.rlAds), IPCalculateActivity::class.java.simpleName)
    }

    /**
     * Registers the activity as the listener for the back and go images; the safe call skips an
     * image that findViewById does not find.
     */
    private fun setUpClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivBack)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivGo)?.setOnClickListener(this)
    }

    /**
     * Adds focus-moving watchers: reaching 3 characters in an octet field moves focus to the next
     * field, and emptying any field but the first moves it back. The length is read from the field
     * itself in onTextChanged, so it already includes the edit.
     */
    private fun setUpTextWatchers() {
        findViewById<AppCompatEditText>(ViewIds.etFirstOctet).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Reads the field's current text, which equals s.
                if (findViewById<AppCompatEditText>(ViewIds.etFirstOctet).text.toString().length == 3) {
                    // Three characters is the most a decimal octet up to 255 needs, so focus
                    // advances to the second octet; the first field has no step back when emptied.
                    findViewById<AppCompatEditText>(ViewIds.etSecondOctet).requestFocus()
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        findViewById<AppCompatEditText>(ViewIds.etSecondOctet).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Length 3 advances to the third octet; length 0, for example after deleting the
                // last digit, returns focus to the first.
                if (findViewById<AppCompatEditText>(ViewIds.etSecondOctet).text.toString().length == 3) {
                    findViewById<AppCompatEditText>(ViewIds.etThirdOctet).requestFocus()
                } else if (findViewById<AppCompatEditText>(ViewIds.etSecondOctet).text.toString().length == 0) {
                    findViewById<AppCompatEditText>(ViewIds.etFirstOctet).requestFocus()
                }
            }

            override fun afterTextChanged(editable: Editable) {
            }
        })
        findViewById<AppCompatEditText>(ViewIds.etThirdOctet).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Same pattern: a full third octet moves on to the fourth, and an empty one moves
                // back to the second.
                if (findViewById<AppCompatEditText>(ViewIds.etThirdOctet).text.toString().length == 3) {
                    findViewById<AppCompatEditText>(ViewIds.etFourthOctet).requestFocus()
                } else if (findViewById<AppCompatEditText>(ViewIds.etThirdOctet).text.toString().length == 0) {
                    findViewById<AppCompatEditText>(ViewIds.etSecondOctet).requestFocus()
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        findViewById<AppCompatEditText>(ViewIds.etFourthOctet).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // A full fourth octet moves focus to the prefix field, and an empty one moves it
                // back to the third.
                if (findViewById<AppCompatEditText>(ViewIds.etFourthOctet).text.toString().length == 3) {
                    findViewById<AppCompatEditText>(ViewIds.etPrefix).requestFocus()
                } else if (findViewById<AppCompatEditText>(ViewIds.etFourthOctet).text.toString().length == 0) {
                    findViewById<AppCompatEditText>(ViewIds.etThirdOctet).requestFocus()
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        findViewById<AppCompatEditText>(ViewIds.etPrefix).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The prefix field only steps back: emptying it returns focus to the fourth octet,
                // and no length moves focus forward.
                if (findViewById<AppCompatEditText>(ViewIds.etPrefix).text.toString().length == 0) {
                    findViewById<AppCompatEditText>(ViewIds.etFourthOctet).requestFocus()
                }
            }

            override fun afterTextChanged(editable: Editable) {
            }
        })
    }

    /**
     * Setup order: toolbar title, click listeners, ads, then text watchers. calculate is private
     * and is called only from onClick, so it runs only after setUpClickListeners has registered
     * ivGo.
     */
    private fun init() {
        setUpToolbar()
        setUpClickListeners()
        setUpAds()
        setUpTextWatchers()
    }

    /**
     * Sets the title from the ip_calculator string; the safe call skips it when tvToolbarTitle is
     * not found.
     */
    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.setText(getString(R.string.ip_calculator))
    }
}

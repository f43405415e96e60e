package com.evmerel.wifiexplorer.activities

import app.adapter.PingInfoAdapter
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import base.BaseActivity
import callback.ActivityCallback
import com.airbnb.lottie.LottieAnimationView
import com.common.module.view.CustomRecyclerView
import com.evmerel.wifiexplorer.R
import app.ids.ViewIds
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.minidns.hla.DnssecResolverApi
import org.minidns.hla.ResolverApi
import org.minidns.record.A
import org.minidns.record.AAAA
import org.minidns.record.CNAME
import org.minidns.record.DLV
import org.minidns.record.DNSKEY
import org.minidns.record.DS
import org.minidns.record.Data
import org.minidns.record.InternetAddressRR
import org.minidns.record.MX
import org.minidns.record.NS
import org.minidns.record.NSEC
import org.minidns.record.NSEC3
import org.minidns.record.NSEC3PARAM
import org.minidns.record.OPENPGPKEY
import org.minidns.record.OPT
import org.minidns.record.PTR
import org.minidns.record.RRSIG
import org.minidns.record.SOA
import org.minidns.record.SRV
import org.minidns.record.TLSA
import org.minidns.record.TXT
import org.minidns.record.UNKNOWN
import app.util.AdManager
import app.util.AppConfig
import app.util.NetworkUtils
import app.util.showInternetConnectionDialog

/**
 * The activity is its own click listener, spinner-selection listener and ActivityCallback, so init
 * registers it directly and getPresenter returns it. Lookup state lives in the fields below and is
 * reused from one lookup to the next; nothing is reset per query except results.
 */
class DNSLookupActivity : BaseActivity(), View.OnClickListener, AdapterView.OnItemSelectedListener,
    ActivityCallback {

    /**
     * Assigned by runDnsLookup from the edit text before the WEB_URL check, so it can briefly hold
     * text that fails validation. Most query methods resolve this field for their first lookup and
     * use their own parameter only for the www fallback. It stays null until runDnsLookup first
     * runs with a connection.
     */
    private var host: String? = null
    /**
     * The single list the screen displays. PingInfoAdapter receives this object at setup and again
     * through each setPingResults call. runDnsLookup clears it on the main thread before a lookup,
     * and the query threads then append to it or clear and refill it.
     */
    private val results = ArrayList<String>()
    /**
     * Null until setUpRecyclerView runs during init. Every callback reaches it through ?., so a
     * null adapter silently skips the update instead of throwing.
     */
    private var adapter: PingInfoAdapter? = null
    /**
     * Runs each lookup's coroutine: dispatchLookup runs on the main thread, since it sets the type
     * label, and the queries it starts run on their own threads.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * The spinner's current item text, set in onItemSelected and compared in dispatchLookup
     * against the AppConfig record-type strings. While it is null, or holds a value equal to none
     * of them, Go starts no query.
     */
    private var selectedType: String? = null

    /**
     * Called from onCreate. It sets the title, the click listeners, the ads, the spinner and the
     * list, in that order. setUpRecyclerView must run before any lookup can finish, because every
     * callback updates the screen through the adapter field it assigns.
     */
    private fun init() {
        setUpToolbar()
        setClickListeners()
        // The same ad setup runs again from onComplete, so ads are loaded here at startup and
        // again whenever that callback fires.
        initViewTracking()
        // The spinner receives the record-type list. The recycler's adapter property is set later
        // in setUpRecyclerView.
        val typeAdapter: ArrayAdapter<String> = ArrayAdapter<String>(
            this,
            R.layout.spinner_item,
            NetworkUtils.getRecordTypes()
        )
        // Inside apply the receiver is the spinner. The labelled this@DNSLookupActivity is what
        // makes the activity, not the spinner, the selection listener.
        findViewById<AppCompatSpinner>(ViewIds.spinnerType).apply {
            this.adapter = typeAdapter
            this.onItemSelectedListener=this@DNSLookupActivity
        }

        setUpRecyclerView()
        // Places the cursor after any text already in the host field, so typing extends that text
        // rather than being inserted before it.
        findViewById<EditText>(ViewIds.etHost)?.apply {
            // Inside apply the receiver is the EditText, so this findViewById is that view's own
            // lookup. It returns the same EditText, because its id is the one searched for.
            val text = findViewById<AppCompatEditText>(ViewIds.etHost)?.text
            setSelection(text!!.length)
        }
    }

    /**
     * Reports the layout resource for this screen. The views looked up through ViewIds throughout
     * the class are searched for in this layout.
     */
    override fun getLayoutId(): Int? {
        return R.layout.activity_dnslookup
    }

    /**
     * Each start method hands its query to a new plain Thread, so the blocking resolver call stays
     * off the main thread. The thread is not kept anywhere, so a later Go tap starts another one
     * instead of waiting for or stopping this one.
     */
    private fun startNsQuery(host: String) {
        Thread {
            queryNs(host)
        }.start()
    }

    private fun startAQuery(host: String) {
        Thread {
            queryA(host)
        }.start()
    }

    private fun startSoaQuery(host: String) {
        Thread {
            querySoa(host)
        }.start()
    }

    private fun startCnameQuery(host: String) {
        Thread {
            queryCname(host)
        }.start()
    }

    private fun startPtrQuery(host: String) {
        Thread {
            queryPtr(host)
        }.start()
    }

    private fun startMxQuery(host: String) {
        Thread {
            queryMx(host)
        }.start()
    }

    private fun startTxtQuery(host: String) {
        Thread {
            queryTxt(host)
        }.start()
    }

    private fun startAaaaQuery(host: String) {
        Thread {
            queryAaaa(host)
        }.start()
    }

    private fun startDlvQuery(host: String) {
        Thread {
            queryDlv(host)
        }.start()
    }

    private fun startDnskeyQuery(host: String) {
        Thread {
            queryDnskey(host)
        }.start()
    }

    private fun startDsQuery(host: String) {
        Thread {
            queryDs(host)
        }.start()
    }

    /**
     * Unlike most queries, queryData resolves the name it receives here rather than the host
     * field.
     */
    private fun startDataQuery(host: String) {
        Thread {
            queryData(host)
        }.start()
    }

    /**
     * queryInternetAddress also resolves the passed name directly, with the same nested catch as
     * queryData.
     */
    private fun startInternetAddressQuery(host: String) {
        Thread {
            queryInternetAddress(host)
        }.start()
    }

    private fun startNsecQuery(host: String) {
        Thread {
            queryNsec(host)
        }.start()
    }

    private fun startNsec3Query(host: String) {
        Thread {
            queryNsec3(host)
        }.start()
    }

    private fun startNsec3ParamQuery(host: String) {
        Thread {
            queryNsec3Param(host)
        }.start()
    }

    private fun startOpenPgpKeyQuery(host: String) {
        Thread {
            queryOpenPgpKey(host)
        }.start()
    }

    private fun startOptQuery(host: String) {
        Thread {
            queryOpt(host)
        }.start()
    }

    private fun startRrsigQuery(host: String) {
        Thread {
            queryRrsig(host)
        }.start()
    }

    private fun startSrvQuery(host: String) {
        Thread {
            querySrv(host)
        }.start()
    }

    private fun startTlsaQuery(host: String) {
        Thread {
            queryTlsa(host)
        }.start()
    }

    /**
     * queryUnknown also takes the passed name directly, like queryData and queryInternetAddress.
     */
    private fun startUnknownQuery(host: String) {
        Thread {
            queryUnknown(host)
        }.start()
    }


    /**
     * Every done and failed callback does one thing: it hands the shared results list to the
     * adapter on the main thread. The queries already call these callbacks inside runOnUiThread.
     * On the main thread, runOnUiThread runs its block at once, so this inner call updates
     * immediately rather than queuing a second time.
     */
    private fun onNsQueryDone() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    /**
     * Reached only from queryNs's catch block, after the not-found text has been appended, so the
     * list shows that entry.
     */
    private fun onNsQueryFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onAQueryDone() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onAQueryFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onSoaQueryDone() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onSoaQueryFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onCnameQueryDone() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onCnameQueryFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onPtrQueryDone() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onPtrQueryFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onMxQueryDone() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onMxQueryFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onTxtQueryDone() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onTxtQueryFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onAaaaQueryDone() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onAaaaQueryFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onDlvQueryDone() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onDlvQueryFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onDnskeyQueryDone() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onDnskeyQueryFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onDsQueryDone() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onDsQueryFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    /**
     * Posted by queryData after the direct lookup or the www retry, whether or not any record was
     * found.
     */
    private fun onDataQueryDone() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    /**
     * Called from queryData's outer catch. onDataQueryFailed below is reached only if appending or
     * posting inside that catch throws.
     */
    private fun onDataFallbackFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onDataQueryFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onInternetAddressQueryDone() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    /**
     * Called from queryInternetAddress's outer catch. onInternetAddressQueryFailed is reached only
     * when that catch block itself throws.
     */
    private fun onInternetAddressFallbackFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onInternetAddressQueryFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onNsecQueryDone() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onNsecQueryFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onNsec3QueryDone() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onNsec3QueryFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onNsec3ParamQueryDone() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onNsec3ParamQueryFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onOpenPgpKeyQueryDone() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onOpenPgpKeyQueryFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onOptQueryDone() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onOptQueryFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onRrsigQueryDone() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onRrsigQueryFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onSrvQueryDone() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onSrvQueryFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onTlsaQueryDone() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onTlsaQueryFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onUnknownQueryDone() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    private fun onUnknownQueryFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }

    /**
     * Called from queryUnknown's outer catch. onUnknownQueryFailed runs only if adding the row or
     * posting inside that catch throws.
     */
    private fun onUnknownFallbackFailed() {
        runOnUiThread { adapter?.setPingResults(results) }
    }


    /**
     * Resolves NS records and writes their text into results, then posts onNsQueryDone. Any
     * exception instead adds the not-found string and posts onNsQueryFailed. The first lookup uses
     * the host field, while the www retry uses the host parameter. runDnsLookup sets both from the
     * same text before dispatch.
     */
    private fun queryNs(host: String) {
        try {
            // DnssecResolverApi.INSTANCE is a shared resolver object, so every query reuses it
            // instead of constructing its own.
            val resolver: ResolverApi = DnssecResolverApi.INSTANCE
            // resolve blocks until a response arrives or an error is raised, which is why this
            // runs on a worker thread. Errors surface as exceptions and land in the catch below.
            val result = resolver.resolve(this.host, NS::class.java)
            // A null result leaves success null. The !! in the next check then throws, and control
            // moves to the catch, which reports record_not_found.
            var success: Boolean? = null
            if (result != null) {
                success = result.wasSuccessful()
            }
            if (!success!!) {
                result.getResponseCode()
            }
            result!!.isAuthenticData()
            // Only a non-null, empty answer set takes the fallback branch. Any other case goes to
            // the else branch, including a null answer set, which leaves results cleared and
            // empty.
            if (result.getAnswers() != null && result.getAnswers().size == 0) {
                // No answer: retry without the leading "www.", or, without it, report no record
                if (host?.lowercase(Locale.ROOT)?.startsWith("www.".lowercase(Locale.ROOT))!!) {
                    val result2 = resolver.resolve(host.lowercase(Locale.ROOT).removePrefix("www."), NS::class.java)
                    if (!result.wasSuccessful()) {
                        result2!!.getResponseCode()
                    }
                    result.isAuthenticData()
                    // If the retry also has no answers, the user sees one not-found row. Otherwise
                    // each retried record's toString becomes one row.
                    if (result2!!.getAnswers().size == 0) {
                        results.add(getString(R.string.record_not_found))
                    } else {
                        for (record in result2.getAnswers()) {
                            results.add(record.toString())
                        }
                    }
                } else {
                    results.add(getString(R.string.record_not_found))
                }
            } else {
                // Drops anything already in results, so only this answer set is listed, even if
                // rows were added after runDnsLookup's clear.
                results.clear()
                if (result.getAnswers() != null) {
                    for (record in result.getAnswers()) {
                        // Each record's toString is the row text, shown as-is; no formatting is
                        // applied here.
                        results.add(record.toString())
                    }
                }
            }
            // Posted even when results holds only the not-found text, so the failed callback is
            // reached solely through the catch.
            runOnUiThread { onNsQueryDone() }
        } catch (e: Exception) {
            // Appended without clearing, so any rows a query added before throwing stay above this
            // entry.
            results.add(getString(R.string.record_not_found))
            runOnUiThread { onNsQueryFailed() }
        }
    }

    private fun queryA(host: String) {
        try {
            val resolver: ResolverApi = DnssecResolverApi.INSTANCE
            val result = resolver.resolve(this.host, A::class.java)
            var success: Boolean? = null
            if (result != null) {
                success = result.wasSuccessful()
            }
            if (!success!!) {
                result.getResponseCode()
            }
            result!!.isAuthenticData()
            if (result.getAnswers() != null && result.getAnswers().size == 0) {
                if (host?.lowercase(Locale.ROOT)?.startsWith("www.".lowercase(Locale.ROOT))!!) {
                    val result2 = resolver.resolve(host.lowercase(Locale.ROOT).removePrefix("www."), A::class.java)
                    if (!result.wasSuccessful()) {
                        result2!!.getResponseCode()
                    }
                    result.isAuthenticData()
                    if (result2!!.getAnswers().size == 0) {
                        results.add(getString(R.string.record_not_found))
                    } else {
                        for (record in result2.getAnswers()) {
                            results.add(record.toString())
                        }
                    }
                } else {
                    results.add(getString(R.string.record_not_found))
                }
            } else {
                // Reached for any answer set that is not empty, or is null. A null set leaves
                // results cleared and the list shows nothing.
                results.clear()
                if (result.getAnswers() != null) {
                    for (record in result.getAnswers()) {
                        results.add(record.toString())
                    }
                }
            }
            runOnUiThread { onAQueryDone() }
        } catch (e: Exception) {
            // Added in place of records when resolving or reading the response throws, for example
            // on a null result.
            results.add(getString(R.string.record_not_found))
            runOnUiThread { onAQueryFailed() }
        }
    }

    private fun querySoa(host: String) {
        try {
            val resolver: ResolverApi = DnssecResolverApi.INSTANCE
            val result = resolver.resolve(this.host, SOA::class.java)
            var success: Boolean? = null
            if (result != null) {
                success = result.wasSuccessful()
            }
            if (!success!!) {
                result.getResponseCode()
            }
            result!!.isAuthenticData()
            if (result.getAnswers() != null && result.getAnswers().size == 0) {
                if (host?.lowercase(Locale.ROOT)?.startsWith("www.".lowercase(Locale.ROOT))!!) {
                    val result2 = resolver.resolve(host.lowercase(Locale.ROOT).removePrefix("www."), SOA::class.java)
                    if (!result.wasSuccessful()) {
                        result2!!.getResponseCode()
                    }
                    result.isAuthenticData()
                    if (result2!!.getAnswers().size == 0) {
                        results.add(getString(R.string.record_not_found))
                    } else {
                        for (record in result2.getAnswers()) {
                            results.add(record.toString())
                        }
                    }
                } else {
                    results.add(getString(R.string.record_not_found))
                }
            } else {
                results.clear()
                if (result.getAnswers() != null) {
                    for (record in result.getAnswers()) {
                        results.add(record.toString())
                    }
                }
            }
            runOnUiThread { onSoaQueryDone() }
        } catch (e: Exception) {
            results.add(getString(R.string.record_not_found))
            runOnUiThread { onSoaQueryFailed() }
        }
    }

    /**
     * Requests CNAME records for the host field and fills results the same way. The done callback
     * fires after both the direct path and the retried path; the failed callback fires only from
     * the catch.
     */
    private fun queryCname(host: String) {
        try {
            val resolver: ResolverApi = DnssecResolverApi.INSTANCE
            val result = resolver.resolve(this.host, CNAME::class.java)
            var success: Boolean? = null
            if (result != null) {
                success = result.wasSuccessful()
            }
            if (!success!!) {
                result.getResponseCode()
            }
            result!!.isAuthenticData()
            if (result.getAnswers() != null && result.getAnswers().size == 0) {
                if (host?.lowercase(Locale.ROOT)?.startsWith("www.".lowercase(Locale.ROOT))!!) {
                    val result2 = resolver.resolve(host.lowercase(Locale.ROOT).removePrefix("www."), CNAME::class.java)
                    if (!result.wasSuccessful()) {
                        result2!!.getResponseCode()
                    }
                    result.isAuthenticData()
                    if (result2!!.getAnswers().size == 0) {
                        results.add(getString(R.string.record_not_found))
                    } else {
                        for (record in result2.getAnswers()) {
                            results.add(record.toString())
                        }
                    }
                } else {
                    results.add(getString(R.string.record_not_found))
                }
            } else {
                results.clear()
                if (result.getAnswers() != null) {
                    for (record in result.getAnswers()) {
                        results.add(record.toString())
                    }
                }
            }
            runOnUiThread { onCnameQueryDone() }
        } catch (e: Exception) {
            results.add(getString(R.string.record_not_found))
            runOnUiThread { onCnameQueryFailed() }
        }
    }

    /**
     * Resolves PTR records for the host field, passing the text through unchanged. No
     * reverse-lookup name is built here, so the input must already be the name to query. Results
     * and callbacks follow queryNs.
     */
    private fun queryPtr(host: String) {
        try {
            val resolver: ResolverApi = DnssecResolverApi.INSTANCE
            val result = resolver.resolve(this.host, PTR::class.java)
            var success: Boolean? = null
            if (result != null) {
                success = result.wasSuccessful()
            }
            if (!success!!) {
                result.getResponseCode()
            }
            result!!.isAuthenticData()
            if (result.getAnswers() != null && result.getAnswers().size == 0) {
                if (host?.lowercase(Locale.ROOT)?.startsWith("www.".lowercase(Locale.ROOT))!!) {
                    val result2 = resolver.resolve(host.lowercase(Locale.ROOT).removePrefix("www."), PTR::class.java)
                    if (!result.wasSuccessful()) {
                        result2!!.getResponseCode()
                    }
                    result.isAuthenticData()
                    if (result2!!.getAnswers().size == 0) {
                        results.add(getString(R.string.record_not_found))
                    } else {
                        for (record in result2.getAnswers()) {
                            results.add(record.toString())
                        }
                    }
                } else {
                    results.add(getString(R.string.record_not_found))
                }
            } else {
                results.clear()
                if (result.getAnswers() != null) {
                    for (record in result.getAnswers()) {
                        results.add(record.toString())
                    }
                }
            }
            runOnUiThread { onPtrQueryDone() }
        } catch (e: Exception) {
            results.add(getString(R.string.record_not_found))
            runOnUiThread { onPtrQueryFailed() }
        }
    }

    /**
     * Fetches MX records for the host field. Each record's toString becomes one row, in the order
     * getAnswers returns them; nothing here sorts by preference.
     */
    private fun queryMx(host: String) {
        try {
            val resolver: ResolverApi = DnssecResolverApi.INSTANCE
            val result = resolver.resolve(this.host, MX::class.java)
            var success: Boolean? = null
            if (result != null) {
                success = result.wasSuccessful()
            }
            if (!success!!) {
                result.getResponseCode()
            }
            result!!.isAuthenticData()
            if (result.getAnswers() != null && result.getAnswers().size == 0) {
                if (host?.lowercase(Locale.ROOT)?.startsWith("www.".lowercase(Locale.ROOT))!!) {
                    val result2 = resolver.resolve(host.lowercase(Locale.ROOT).removePrefix("www."), MX::class.java)
                    if (!result.wasSuccessful()) {
                        result2!!.getResponseCode()
                    }
                    result.isAuthenticData()
                    if (result2!!.getAnswers().size == 0) {
                        results.add(getString(R.string.record_not_found))
                    } else {
                        for (record in result2.getAnswers()) {
                            results.add(record.toString())
                        }
                    }
                } else {
                    results.add(getString(R.string.record_not_found))
                }
            } else {
                // The clear also runs when the first answer set is null, because the empty-set
                // test above requires a non-null set.
                results.clear()
                if (result.getAnswers() != null) {
                    for (record in result.getAnswers()) {
                        results.add(record.toString())
                    }
                }
            }
            runOnUiThread { onMxQueryDone() }
        } catch (e: Exception) {
            results.add(getString(R.string.record_not_found))
            runOnUiThread { onMxQueryFailed() }
        }
    }

    /**
     * Reads TXT records for the host field using queryNs's flow. Each record becomes one row
     * however many strings it holds, since only toString is used.
     */
    private fun queryTxt(host: String) {
        try {
            val resolver: ResolverApi = DnssecResolverApi.INSTANCE
            val result = resolver.resolve(this.host, TXT::class.java)
            var success: Boolean? = null
            if (result != null) {
                success = result.wasSuccessful()
            }
            if (!success!!) {
                result.getResponseCode()
            }
            result!!.isAuthenticData()
            if (result.getAnswers() != null && result.getAnswers().size == 0) {
                if (host?.lowercase(Locale.ROOT)?.startsWith("www.".lowercase(Locale.ROOT))!!) {
                    val result2 = resolver.resolve(host.lowercase(Locale.ROOT).removePrefix("www."), TXT::class.java)
                    if (!result.wasSuccessful()) {
                        result2!!.getResponseCode()
                    }
                    result.isAuthenticData()
                    if (result2!!.getAnswers().size == 0) {
                        results.add(getString(R.string.record_not_found))
                    } else {
                        for (record in result2.getAnswers()) {
                            results.add(record.toString())
                        }
                    }
                } else {
                    results.add(getString(R.string.record_not_found))
                }
            } else {
                results.clear()
                if (result.getAnswers() != null) {
                    for (record in result.getAnswers()) {
                        results.add(record.toString())
                    }
                }
            }
            runOnUiThread { onTxtQueryDone() }
        } catch (e: Exception) {
            results.add(getString(R.string.record_not_found))
            runOnUiThread { onTxtQueryFailed() }
        }
    }

    private fun queryAaaa(host: String) {
        try {
            val resolver: ResolverApi = DnssecResolverApi.INSTANCE
            val result = resolver.resolve(this.host, AAAA::class.java)
            var success: Boolean? = null
            if (result != null) {
                success = result.wasSuccessful()
            }
            if (!success!!) {
                result.getResponseCode()
            }
            result!!.isAuthenticData()
            if (result.getAnswers() != null && result.getAnswers().size == 0) {
                if (host?.lowercase(Locale.ROOT)?.startsWith("www.".lowercase(Locale.ROOT))!!) {
                    val result2 = resolver.resolve(host.lowercase(Locale.ROOT).removePrefix("www."), AAAA::class.java)
                    if (!result.wasSuccessful()) {
                        result2!!.getResponseCode()
                    }
                    result.isAuthenticData()
                    if (result2!!.getAnswers().size == 0) {
                        results.add(getString(R.string.record_not_found))
                    } else {
                        for (record in result2.getAnswers()) {
                            results.add(record.toString())
                        }
                    }
                } else {
                    results.add(getString(R.string.record_not_found))
                }
            } else {
                results.clear()
                if (result.getAnswers() != null) {
                    for (record in result.getAnswers()) {
                        results.add(record.toString())
                    }
                }
            }
            runOnUiThread { onAaaaQueryDone() }
        } catch (e: Exception) {
            results.add(getString(R.string.record_not_found))
            runOnUiThread { onAaaaQueryFailed() }
        }
    }

    /**
     * Requests DLV records for the host field, with the same success, fallback and failure
     * handling as queryNs. An empty answer yields a not-found row rather than an error.
     */
    private fun queryDlv(host: String) {
        try {
            val resolver: ResolverApi = DnssecResolverApi.INSTANCE
            val result = resolver.resolve(this.host, DLV::class.java)
            var success: Boolean? = null
            if (result != null) {
                success = result.wasSuccessful()
            }
            if (!success!!) {
                result.getResponseCode()
            }
            result!!.isAuthenticData()
            if (result.getAnswers() != null && result.getAnswers().size == 0) {
                if (host?.lowercase(Locale.ROOT)?.startsWith("www.".lowercase(Locale.ROOT))!!) {
                    val result2 = resolver.resolve(host.lowercase(Locale.ROOT).removePrefix("www."), DLV::class.java)
                    if (!result.wasSuccessful()) {
                        result2!!.getResponseCode()
                    }
                    result.isAuthenticData()
                    if (result2!!.getAnswers().size == 0) {
                        results.add(getString(R.string.record_not_found))
                    } else {
                        for (record in result2.getAnswers()) {
                            results.add(record.toString())
                        }
                    }
                } else {
                    results.add(getString(R.string.record_not_found))
                }
            } else {
                results.clear()
                if (result.getAnswers() != null) {
                    for (record in result.getAnswers()) {
                        results.add(record.toString())
                    }
                }
            }
            runOnUiThread { onDlvQueryDone() }
        } catch (e: Exception) {
            results.add(getString(R.string.record_not_found))
            runOnUiThread { onDlvQueryFailed() }
        }
    }

    /**
     * Same flow as queryNs, for DNSKEY records.
     */
    private fun queryDnskey(host: String) {
        // A resolver exception anywhere in this block skips straight to the catch. Any rows added
        // before the exception stay in results, ahead of the not-found text.
        try {
            val resolver: ResolverApi = DnssecResolverApi.INSTANCE
            // The first resolve uses the host field; the retry below uses the host parameter.
            val result = resolver.resolve(this.host, DNSKEY::class.java)
            var success: Boolean? = null
            if (result != null) {
                success = result.wasSuccessful()
            }
            if (!success!!) {
                result.getResponseCode()
            }
            result!!.isAuthenticData()
            if (result.getAnswers() != null && result.getAnswers().size == 0) {
                if (host?.lowercase(Locale.ROOT)?.startsWith("www.".lowercase(Locale.ROOT))!!) {
                    val result2 = resolver.resolve(host.lowercase(Locale.ROOT).removePrefix("www."), DNSKEY::class.java)
                    if (!result.wasSuccessful()) {
                        result2!!.getResponseCode()
                    }
                    result.isAuthenticData()
                    if (result2!!.getAnswers().size == 0) {
                        results.add(getString(R.string.record_not_found))
                    } else {
                        for (record in result2.getAnswers()) {
                            results.add(record.toString())
                        }
                    }
                } else {
                    results.add(getString(R.string.record_not_found))
                }
            } else {
                results.clear()
                if (result.getAnswers() != null) {
                    for (record in result.getAnswers()) {
                        results.add(record.toString())
                    }
                }
            }
            runOnUiThread { onDnskeyQueryDone() }
        } catch (e: Exception) {
            results.add(getString(R.string.record_not_found))
            runOnUiThread { onDnskeyQueryFailed() }
        }
    }

    /**
     * Fetches DS records for the host field and updates results and the adapter through
     * onDsQueryDone or onDsQueryFailed, mirroring queryNs step for step.
     */
    private fun queryDs(host: String) {
        try {
            val resolver: ResolverApi = DnssecResolverApi.INSTANCE
            val result = resolver.resolve(this.host, DS::class.java)
            var success: Boolean? = null
            if (result != null) {
                success = result.wasSuccessful()
            }
            if (!success!!) {
                result.getResponseCode()
            }
            result!!.isAuthenticData()
            if (result.getAnswers() != null && result.getAnswers().size == 0) {
                if (host?.lowercase(Locale.ROOT)?.startsWith("www.".lowercase(Locale.ROOT))!!) {
                    val result2 = resolver.resolve(host.lowercase(Locale.ROOT).removePrefix("www."), DS::class.java)
                    if (!result.wasSuccessful()) {
                        result2!!.getResponseCode()
                    }
                    result.isAuthenticData()
                    if (result2!!.getAnswers().size == 0) {
                        results.add(getString(R.string.record_not_found))
                    } else {
                        for (record in result2.getAnswers()) {
                            results.add(record.toString())
                        }
                    }
                } else {
                    results.add(getString(R.string.record_not_found))
                }
            } else {
                results.clear()
                if (result.getAnswers() != null) {
                    for (record in result.getAnswers()) {
                        results.add(record.toString())
                    }
                }
            }
            runOnUiThread { onDsQueryDone() }
        } catch (e: Exception) {
            results.add(getString(R.string.record_not_found))
            runOnUiThread { onDsQueryFailed() }
        }
    }

    /**
     * Differs from most record queries in three ways. It resolves the host parameter rather than
     * the field. It reads wasSuccessful and getAnswers without null checks, so a null at either
     * point throws into the catch. And its catch holds a nested try. Otherwise the same
     * empty-answer www retry applies, followed by onDataQueryDone.
     */
    private fun queryData(host: String) {
        try {
            val resolver: ResolverApi = DnssecResolverApi.INSTANCE
            val result = resolver.resolve(host, Data::class.java)
            if (!result.wasSuccessful()) {
                result.getResponseCode()
            }
            result.isAuthenticData()
            if (result.getAnswers().size == 0) {
                if (host.lowercase(Locale.ROOT).startsWith("www.".lowercase(Locale.ROOT))) {
                    val result2 = resolver.resolve(host.lowercase(Locale.ROOT).removePrefix("www."), Data::class.java)
                    if (!result.wasSuccessful()) {
                        result2!!.getResponseCode()
                    }
                    result.isAuthenticData()
                    if (result2!!.getAnswers().size == 0) {
                        results.add(getString(R.string.record_not_found))
                    } else {
                        for (record in result2.getAnswers()) {
                            results.add(record.toString())
                        }
                    }
                } else {
                    results.add(getString(R.string.record_not_found))
                }
            } else {
                // Clears before copying, so only this answer set appears in the list.
                results.clear()
                for (record in result.getAnswers()) {
                    results.add(record.toString())
                }
            }
            runOnUiThread { onDataQueryDone() }
        } catch (e: Exception) {
            // The outer catch appends the not-found row, posts onDataFallbackFailed and prints the
            // stack trace. The inner catch, with onDataQueryFailed, runs only if one of those
            // steps itself throws.
            try {
                results.add(getString(R.string.record_not_found))
                runOnUiThread { onDataFallbackFailed() }
                e.printStackTrace()
            } catch (ex: Exception) {
                results.add(getString(R.string.record_not_found))
                runOnUiThread { onDataQueryFailed() }
            }
        }
    }

    /**
     * Requests InternetAddressRR records for the host parameter, with the same structure as
     * queryData. There are no null checks before the answers are read, there is an empty-answer
     * www retry, and a nested catch leads to onInternetAddressFallbackFailed or, if that catch
     * throws, onInternetAddressQueryFailed.
     */
    private fun queryInternetAddress(host: String) {
        try {
            val resolver: ResolverApi = DnssecResolverApi.INSTANCE
            val result = resolver.resolve(host, InternetAddressRR::class.java)
            if (!result.wasSuccessful()) {
                result.getResponseCode()
            }
            result.isAuthenticData()
            if (result.getAnswers().size == 0) {
                if (host.lowercase(Locale.ROOT).startsWith("www.".lowercase(Locale.ROOT))) {
                    val result2 = resolver.resolve(host.lowercase(Locale.ROOT).removePrefix("www."), InternetAddressRR::class.java)
                    if (!result.wasSuccessful()) {
                        result2!!.getResponseCode()
                    }
                    result.isAuthenticData()
                    if (result2!!.getAnswers().size == 0) {
                        results.add(getString(R.string.record_not_found))
                    } else {
                        for (record in result2.getAnswers()) {
                            results.add(record.toString())
                        }
                    }
                } else {
                    results.add(getString(R.string.record_not_found))
                }
            } else {
                results.clear()
                for (record in result.getAnswers()) {
                    results.add(record.toString())
                }
            }
            runOnUiThread { onInternetAddressQueryDone() }
        } catch (e: Exception) {
            // Prints the original exception's stack trace after posting the fallback callback. The
            // user sees only the not-found row.
            try {
                results.add(getString(R.string.record_not_found))
                runOnUiThread { onInternetAddressFallbackFailed() }
                e.printStackTrace()
            } catch (ex: Exception) {
                results.add(getString(R.string.record_not_found))
                runOnUiThread { onInternetAddressQueryFailed() }
            }
        }
    }

    /**
     * Looks up NSEC records for the host field with queryNs's flow. The result rows or the
     * not-found row reach the screen through onNsecQueryDone, or through onNsecQueryFailed from
     * the catch.
     */
    private fun queryNsec(host: String) {
        try {
            val resolver: ResolverApi = DnssecResolverApi.INSTANCE
            val result = resolver.resolve(this.host, NSEC::class.java)
            var success: Boolean? = null
            if (result != null) {
                success = result.wasSuccessful()
            }
            if (!success!!) {
                result.getResponseCode()
            }
            result!!.isAuthenticData()
            if (result.getAnswers() != null && result.getAnswers().size == 0) {
                if (host?.lowercase(Locale.ROOT)?.startsWith("www.".lowercase(Locale.ROOT))!!) {
                    val result2 = resolver.resolve(host.lowercase(Locale.ROOT).removePrefix("www."), NSEC::class.java)
                    if (!result.wasSuccessful()) {
                        result2!!.getResponseCode()
                    }
                    result.isAuthenticData()
                    if (result2!!.getAnswers().size == 0) {
                        results.add(getString(R.string.record_not_found))
                    } else {
                        for (record in result2.getAnswers()) {
                            results.add(record.toString())
                        }
                    }
                } else {
                    results.add(getString(R.string.record_not_found))
                }
            } else {
                results.clear()
                if (result.getAnswers() != null) {
                    for (record in result.getAnswers()) {
                        results.add(record.toString())
                    }
                }
            }
            runOnUiThread { onNsecQueryDone() }
        } catch (e: Exception) {
            results.add(getString(R.string.record_not_found))
            runOnUiThread { onNsecQueryFailed() }
        }
    }

    /**
     * Queries NSEC3 records for the host field, handling empty answers, the www retry and
     * exceptions exactly as queryNs does.
     */
    private fun queryNsec3(host: String) {
        try {
            val resolver: ResolverApi = DnssecResolverApi.INSTANCE
            val result = resolver.resolve(this.host, NSEC3::class.java)
            var success: Boolean? = null
            if (result != null) {
                success = result.wasSuccessful()
            }
            if (!success!!) {
                result.getResponseCode()
            }
            result!!.isAuthenticData()
            if (result.getAnswers() != null && result.getAnswers().size == 0) {
                if (host?.lowercase(Locale.ROOT)?.startsWith("www.".lowercase(Locale.ROOT))!!) {
                    val result2 = resolver.resolve(host.lowercase(Locale.ROOT).removePrefix("www."), NSEC3::class.java)
                    if (!result.wasSuccessful()) {
                        result2!!.getResponseCode()
                    }
                    result.isAuthenticData()
                    if (result2!!.getAnswers().size == 0) {
                        results.add(getString(R.string.record_not_found))
                    } else {
                        for (record in result2.getAnswers()) {
                            results.add(record.toString())
                        }
                    }
                } else {
                    results.add(getString(R.string.record_not_found))
                }
            } else {
                results.clear()
                if (result.getAnswers() != null) {
                    for (record in result.getAnswers()) {
                        results.add(record.toString())
                    }
                }
            }
            runOnUiThread { onNsec3QueryDone() }
        } catch (e: Exception) {
            results.add(getString(R.string.record_not_found))
            runOnUiThread { onNsec3QueryFailed() }
        }
    }

    /**
     * Fetches NSEC3PARAM records for the host field. Non-empty answers replace results, and an
     * empty set adds a not-found row after any retry, as in queryNs.
     */
    private fun queryNsec3Param(host: String) {
        try {
            val resolver: ResolverApi = DnssecResolverApi.INSTANCE
            val result = resolver.resolve(this.host, NSEC3PARAM::class.java)
            var success: Boolean? = null
            if (result != null) {
                success = result.wasSuccessful()
            }
            if (!success!!) {
                result.getResponseCode()
            }
            result!!.isAuthenticData()
            if (result.getAnswers() != null && result.getAnswers().size == 0) {
                if (host?.lowercase(Locale.ROOT)?.startsWith("www.".lowercase(Locale.ROOT))!!) {
                    val result2 = resolver.resolve(host.lowercase(Locale.ROOT).removePrefix("www."), NSEC3PARAM::class.java)
                    if (!result.wasSuccessful()) {
                        result2!!.getResponseCode()
                    }
                    result.isAuthenticData()
                    if (result2!!.getAnswers().size == 0) {
                        results.add(getString(R.string.record_not_found))
                    } else {
                        for (record in result2.getAnswers()) {
                            results.add(record.toString())
                        }
                    }
                } else {
                    results.add(getString(R.string.record_not_found))
                }
            } else {
                results.clear()
                if (result.getAnswers() != null) {
                    for (record in result.getAnswers()) {
                        results.add(record.toString())
                    }
                }
            }
            runOnUiThread { onNsec3ParamQueryDone() }
        } catch (e: Exception) {
            results.add(getString(R.string.record_not_found))
            runOnUiThread { onNsec3ParamQueryFailed() }
        }
    }

    /**
     * Requests OPENPGPKEY records for the host field. Each returned record's toString becomes one
     * row, or one not-found row when neither the name nor its www-stripped form yields answers.
     */
    private fun queryOpenPgpKey(host: String) {
        try {
            val resolver: ResolverApi = DnssecResolverApi.INSTANCE
            val result = resolver.resolve(this.host, OPENPGPKEY::class.java)
            var success: Boolean? = null
            if (result != null) {
                success = result.wasSuccessful()
            }
            if (!success!!) {
                result.getResponseCode()
            }
            result!!.isAuthenticData()
            if (result.getAnswers() != null && result.getAnswers().size == 0) {
                if (host?.lowercase(Locale.ROOT)?.startsWith("www.".lowercase(Locale.ROOT))!!) {
                    val result2 = resolver.resolve(host.lowercase(Locale.ROOT).removePrefix("www."), OPENPGPKEY::class.java)
                    if (!result.wasSuccessful()) {
                        result2!!.getResponseCode()
                    }
                    result.isAuthenticData()
                    if (result2!!.getAnswers().size == 0) {
                        results.add(getString(R.string.record_not_found))
                    } else {
                        for (record in result2.getAnswers()) {
                            results.add(record.toString())
                        }
                    }
                } else {
                    results.add(getString(R.string.record_not_found))
                }
            } else {
                results.clear()
                if (result.getAnswers() != null) {
                    for (record in result.getAnswers()) {
                        results.add(record.toString())
                    }
                }
            }
            runOnUiThread { onOpenPgpKeyQueryDone() }
        } catch (e: Exception) {
            results.add(getString(R.string.record_not_found))
            runOnUiThread { onOpenPgpKeyQueryFailed() }
        }
    }

    /**
     * Asks the resolver for OPT records for the host field using queryNs's flow, reporting through
     * onOptQueryDone or onOptQueryFailed.
     */
    private fun queryOpt(host: String) {
        try {
            val resolver: ResolverApi = DnssecResolverApi.INSTANCE
            val result = resolver.resolve(this.host, OPT::class.java)
            var success: Boolean? = null
            if (result != null) {
                success = result.wasSuccessful()
            }
            if (!success!!) {
                result.getResponseCode()
            }
            result!!.isAuthenticData()
            if (result.getAnswers() != null && result.getAnswers().size == 0) {
                if (host?.lowercase(Locale.ROOT)?.startsWith("www.".lowercase(Locale.ROOT))!!) {
                    val result2 = resolver.resolve(host.lowercase(Locale.ROOT).removePrefix("www."), OPT::class.java)
                    if (!result.wasSuccessful()) {
                        result2!!.getResponseCode()
                    }
                    result.isAuthenticData()
                    if (result2!!.getAnswers().size == 0) {
                        results.add(getString(R.string.record_not_found))
                    } else {
                        for (record in result2.getAnswers()) {
                            results.add(record.toString())
                        }
                    }
                } else {
                    results.add(getString(R.string.record_not_found))
                }
            } else {
                results.clear()
                if (result.getAnswers() != null) {
                    for (record in result.getAnswers()) {
                        results.add(record.toString())
                    }
                }
            }
            runOnUiThread { onOptQueryDone() }
        } catch (e: Exception) {
            results.add(getString(R.string.record_not_found))
            runOnUiThread { onOptQueryFailed() }
        }
    }

    /**
     * Looks up RRSIG records for the host field. Rows come from record toString in answer order,
     * with the same fallback and failure rows as queryNs.
     */
    private fun queryRrsig(host: String) {
        try {
            val resolver: ResolverApi = DnssecResolverApi.INSTANCE
            val result = resolver.resolve(this.host, RRSIG::class.java)
            var success: Boolean? = null
            if (result != null) {
                success = result.wasSuccessful()
            }
            if (!success!!) {
                result.getResponseCode()
            }
            result!!.isAuthenticData()
            if (result.getAnswers() != null && result.getAnswers().size == 0) {
                if (host?.lowercase(Locale.ROOT)?.startsWith("www.".lowercase(Locale.ROOT))!!) {
                    val result2 = resolver.resolve(host.lowercase(Locale.ROOT).removePrefix("www."), RRSIG::class.java)
                    if (!result.wasSuccessful()) {
                        result2!!.getResponseCode()
                    }
                    result.isAuthenticData()
                    if (result2!!.getAnswers().size == 0) {
                        results.add(getString(R.string.record_not_found))
                    } else {
                        for (record in result2.getAnswers()) {
                            results.add(record.toString())
                        }
                    }
                } else {
                    results.add(getString(R.string.record_not_found))
                }
            } else {
                results.clear()
                if (result.getAnswers() != null) {
                    for (record in result.getAnswers()) {
                        results.add(record.toString())
                    }
                }
            }
            runOnUiThread { onRrsigQueryDone() }
        } catch (e: Exception) {
            results.add(getString(R.string.record_not_found))
            runOnUiThread { onRrsigQueryFailed() }
        }
    }

    /**
     * Fetches SRV records for the host field. The host text is used exactly as typed, apart from
     * the lowercase www-stripped retry, and results follows queryNs's rules.
     */
    private fun querySrv(host: String) {
        try {
            val resolver: ResolverApi = DnssecResolverApi.INSTANCE
            val result = resolver.resolve(this.host, SRV::class.java)
            var success: Boolean? = null
            if (result != null) {
                success = result.wasSuccessful()
            }
            if (!success!!) {
                result.getResponseCode()
            }
            result!!.isAuthenticData()
            if (result.getAnswers() != null && result.getAnswers().size == 0) {
                if (host?.lowercase(Locale.ROOT)?.startsWith("www.".lowercase(Locale.ROOT))!!) {
                    val result2 = resolver.resolve(host.lowercase(Locale.ROOT).removePrefix("www."), SRV::class.java)
                    if (!result.wasSuccessful()) {
                        result2!!.getResponseCode()
                    }
                    result.isAuthenticData()
                    if (result2!!.getAnswers().size == 0) {
                        results.add(getString(R.string.record_not_found))
                    } else {
                        for (record in result2.getAnswers()) {
                            results.add(record.toString())
                        }
                    }
                } else {
                    results.add(getString(R.string.record_not_found))
                }
            } else {
                results.clear()
                if (result.getAnswers() != null) {
                    for (record in result.getAnswers()) {
                        results.add(record.toString())
                    }
                }
            }
            runOnUiThread { onSrvQueryDone() }
        } catch (e: Exception) {
            results.add(getString(R.string.record_not_found))
            runOnUiThread { onSrvQueryFailed() }
        }
    }

    /**
     * Queries TLSA records for the host field with queryNs's steps. Exceptions leave a not-found
     * row and post onTlsaQueryFailed.
     */
    private fun queryTlsa(host: String) {
        try {
            val resolver: ResolverApi = DnssecResolverApi.INSTANCE
            val result = resolver.resolve(this.host, TLSA::class.java)
            var success: Boolean? = null
            if (result != null) {
                success = result.wasSuccessful()
            }
            if (!success!!) {
                result.getResponseCode()
            }
            result!!.isAuthenticData()
            if (result.getAnswers() != null && result.getAnswers().size == 0) {
                if (host?.lowercase(Locale.ROOT)?.startsWith("www.".lowercase(Locale.ROOT))!!) {
                    val result2 = resolver.resolve(host.lowercase(Locale.ROOT).removePrefix("www."), TLSA::class.java)
                    if (!result.wasSuccessful()) {
                        result2!!.getResponseCode()
                    }
                    result.isAuthenticData()
                    if (result2!!.getAnswers().size == 0) {
                        results.add(getString(R.string.record_not_found))
                    } else {
                        for (record in result2.getAnswers()) {
                            results.add(record.toString())
                        }
                    }
                } else {
                    results.add(getString(R.string.record_not_found))
                }
            } else {
                results.clear()
                if (result.getAnswers() != null) {
                    for (record in result.getAnswers()) {
                        results.add(record.toString())
                    }
                }
            }
            runOnUiThread { onTlsaQueryDone() }
        } catch (e: Exception) {
            results.add(getString(R.string.record_not_found))
            runOnUiThread { onTlsaQueryFailed() }
        }
    }

    /**
     * Requests UNKNOWN-typed records for the host parameter, built like queryData. The answers are
     * read without null checks, there is an empty-answer www retry, and a nested catch posts
     * onUnknownFallbackFailed, or onUnknownQueryFailed if that catch itself throws.
     */
    private fun queryUnknown(host: String) {
        try {
            val resolver: ResolverApi = DnssecResolverApi.INSTANCE
            val result = resolver.resolve(host, UNKNOWN::class.java)
            if (!result.wasSuccessful()) {
                result.getResponseCode()
            }
            result.isAuthenticData()
            if (result.getAnswers().size == 0) {
                if (host.lowercase(Locale.ROOT).startsWith("www.".lowercase(Locale.ROOT))) {
                    val result2 = resolver.resolve(host.lowercase(Locale.ROOT).removePrefix("www."), UNKNOWN::class.java)
                    if (!result.wasSuccessful()) {
                        result2!!.getResponseCode()
                    }
                    result.isAuthenticData()
                    if (result2!!.getAnswers().size == 0) {
                        results.add(getString(R.string.record_not_found))
                    } else {
                        for (record in result2.getAnswers()) {
                            results.add(record.toString())
                        }
                    }
                } else {
                    results.add(getString(R.string.record_not_found))
                }
            } else {
                results.clear()
                for (record in result.getAnswers()) {
                    results.add(record.toString())
                }
            }
            runOnUiThread { onUnknownQueryDone() }
        } catch (e: Exception) {
            // Adds the not-found row and posts the fallback callback before printing the stack
            // trace, so the list is updated even when printing fails.
            try {
                results.add(getString(R.string.record_not_found))
                runOnUiThread { onUnknownFallbackFailed() }
                e.printStackTrace()
            } catch (ex: Exception) {
                results.add(getString(R.string.record_not_found))
                runOnUiThread { onUnknownQueryFailed() }
            }
        }
    }

    /**
     * Stores the chosen spinner text. If parent is null, Kotlin's nullable toString gives the
     * string "null", which matches no record type, so Go then starts no query.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        try {
            selectedType = parent?.getItemAtPosition(position).toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Leaves selectedType as it was when the selection is cleared.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    /**
     * Only the back and Go images get this listener; onClick ignores any other view.
     */
    private fun setClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivBack)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivGo)?.setOnClickListener(this)
    }

    /**
     * Inside apply the receiver is the title view, so the inner findViewById is that view's own
     * lookup and returns it. The title is then set to the DNS lookup string.
     */
    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(ViewIds.tvTitle)?.apply {
            findViewById<AppCompatTextView>(ViewIds.tvTitle)?.text =
                getString(R.string.dns_lookup)
        }
    }

    /**
     * Passes results itself to the adapter, so the adapter and every query refer to the same list
     * object.
     */
    private fun setUpRecyclerView() {
        adapter = PingInfoAdapter(results)
        findViewById<CustomRecyclerView>(ViewIds.recyclerView).setAdapter(adapter)
    }


    /**
     * Does nothing without a connection. The Go handler has already shown the connection dialog in
     * that case, so this path adds no message of its own.
     */
    private fun runDnsLookup() {
        if (NetworkUtils.isInternetConnected(this)) {
            host = findViewById<AppCompatEditText>(ViewIds.etHost).text.toString()
            // Patterns.WEB_URL gates the lookup. Text it rejects gets the invalid_host_ip error on
            // the field, and no query starts.
            if (Patterns.WEB_URL.matcher(host).matches()) {
                // The loading animation replaces the clear and Go buttons while dispatchLookup
                // starts the query.
                findViewById<LottieAnimationView>(ViewIds.lottieLoading).visibility =
                    View.VISIBLE
                findViewById<AppCompatImageView>(ViewIds.ivClear)?.visibility = View.INVISIBLE
                findViewById<AppCompatImageView>(ViewIds.ivGo)?.visibility = View.INVISIBLE
                // Emptied on the main thread before any query thread exists, so a new lookup does
                // not show old rows. The empty-answer paths append without clearing and rely on
                // this.
                results.clear()
                // launch returns at once, so runDnsLookup finishes first. The main-thread block
                // then runs after the current click handling completes, and restores the buttons
                // as soon as the query thread has been started, not when its results arrive.
                scope.launch {
                    withContext(Dispatchers.Main){
                        // host!! cannot throw here, because the field was assigned a non-null
                        // string at the top of this method and is written only on the main thread.
                        dispatchLookup(host!!)
                        // Bring the input controls back once the query has been started
                        findViewById<LottieAnimationView>(ViewIds.lottieLoading).visibility =
                            View.GONE
                        findViewById<AppCompatImageView>(ViewIds.ivClear)?.visibility = View.VISIBLE
                        findViewById<AppCompatImageView>(ViewIds.ivGo)?.visibility = View.VISIBLE
                    }
                }
            } else {
                // The error shows on the field itself. Results, the loading animation and the
                // buttons are left as they were.
                findViewById<AppCompatEditText>(ViewIds.etHost).error =
                    getString(R.string.invalid_host_ip)
            }
        }
    }

    /**
     * Shows an interstitial after the default back handling runs. initViewTracking is what loaded
     * it.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        AdManager.showInterstitial(this)
    }

    /**
     * ActivityCallback hook that reloads the interstitial and banner through initViewTracking, the
     * same calls init makes at startup.
     */
    override fun onComplete() {
        initViewTracking()
    }

    /**
     * Dispatches on the R.id values of the tapped view. The Go branch checks connectivity before
     * hiding the keyboard, so with no connection only the dialog appears and runDnsLookup is not
     * called.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivBack -> {
                onBackPressed()
            }
            R.id.ivGo -> {
                if (NetworkUtils.isInternetConnected(this)) {
                    NetworkUtils.hideKeyboard(this, findViewById<AppCompatEditText>(ViewIds.etHost))
                    runDnsLookup()
                } else {
                    showInternetConnectionDialog(this)
                }
            }
        }
    }

    /**
     * Loads an interstitial and shows a banner inside layoutRoot, both tagged with this class's
     * simple name so AdManager can tell screens apart.
     */
    private fun initViewTracking() {
        AdManager.loadInterstitial(this, javaClass.simpleName)
        AdManager.showBanner(this, findViewById<RelativeLayout>(ViewIds.layoutRoot), javaClass.simpleName)
    }

    /**
     * Returns the activity itself as its ActivityCallback, matching the interface it implements.
     */
    override fun getPresenter(): ActivityCallback {
        return this

    }

    /**
     * init looks up views and sets listeners, so it follows super.onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    // Shows the chosen record type and starts the matching query
    private fun dispatchLookup(host: String) {
        // Each branch compares selectedType with an AppConfig constant, sets tvSelectedType to the
        // matching label and starts one query thread. There is no else branch, so a value equal to
        // none of the constants leaves the label unchanged and starts nothing.
        when (selectedType) {
            AppConfig.nsRecordType -> {
                findViewById<AppCompatTextView>(ViewIds.tvSelectedType).text =
                    getString(R.string.type_ns)
                startNsQuery(host)
            }
            AppConfig.aRecordType -> {
                findViewById<AppCompatTextView>(ViewIds.tvSelectedType).text =
                    getString(R.string.type_a)
                startAQuery(host)
            }
            AppConfig.cnameRecordType -> {
                findViewById<AppCompatTextView>(ViewIds.tvSelectedType).text =
                    getString(R.string.type_cname)
                startCnameQuery(host)
            }
            AppConfig.soaRecordType -> {
                findViewById<AppCompatTextView>(ViewIds.tvSelectedType).text =
                    getString(R.string.type_soa)
                startSoaQuery(host)
            }
            AppConfig.ptrRecordType -> {
                findViewById<AppCompatTextView>(ViewIds.tvSelectedType).text =
                    getString(R.string.type_ptr)
                startPtrQuery(host)
            }
            AppConfig.mxRecordType -> {
                findViewById<AppCompatTextView>(ViewIds.tvSelectedType).text =
                    getString(R.string.type_mx)
                startMxQuery(host)
            }
            AppConfig.txtRecordType -> {
                findViewById<AppCompatTextView>(ViewIds.tvSelectedType).text =
                    getString(R.string.type_txt)
                startTxtQuery(host)
            }
            AppConfig.aaaaRecordType -> {
                findViewById<AppCompatTextView>(ViewIds.tvSelectedType).text =
                    getString(R.string.type_aaaa)
                startAaaaQuery(host)
            }
            AppConfig.dlvRecordType -> {
                findViewById<AppCompatTextView>(ViewIds.tvSelectedType).text =
                    getString(R.string.type_dlv)
                startDlvQuery(host)
            }
            AppConfig.dnskeyRecordType -> {
                findViewById<AppCompatTextView>(ViewIds.tvSelectedType).text =
                    getString(R.string.type_dnskey)
                startDnskeyQuery(host)
            }
            AppConfig.dsRecordType -> {
                findViewById<AppCompatTextView>(ViewIds.tvSelectedType).text =
                    getString(R.string.type_ds)
                startDsQuery(host)
            }
            // The Data, InternetAddressRR and Unknown branches lead to queries that resolve the
            // host argument passed here; the others resolve the host field.
            AppConfig.dataRecordType -> {
                findViewById<AppCompatTextView>(ViewIds.tvSelectedType).text =
                    getString(R.string.type_data)
                startDataQuery(host)
            }
            AppConfig.internetAddressRecordType -> {
                findViewById<AppCompatTextView>(ViewIds.tvSelectedType).text =
                    getString(R.string.type_inter_address_rr)
                startInternetAddressQuery(host)
            }
            AppConfig.nsecRecordType -> {
                findViewById<AppCompatTextView>(ViewIds.tvSelectedType).text =
                    getString(R.string.type_nsec)
                startNsecQuery(host)
            }
            AppConfig.nsec3RecordType -> {
                findViewById<AppCompatTextView>(ViewIds.tvSelectedType).text =
                    getString(R.string.type_nsec3)
                startNsec3Query(host)
            }
            AppConfig.nsec3paramRecordType -> {
                findViewById<AppCompatTextView>(ViewIds.tvSelectedType).text =
                    getString(R.string.type_nsecparar)
                startNsec3ParamQuery(host)
            }
            AppConfig.openpgpkeyRecordType -> {
                findViewById<AppCompatTextView>(ViewIds.tvSelectedType).text =
                    getString(R.string.type_open_gp_key)
                startOpenPgpKeyQuery(host)
            }
            AppConfig.optRecordType -> {
                findViewById<AppCompatTextView>(ViewIds.tvSelectedType).text =
                    getString(R.string.type_otp)
                startOptQuery(host)
            }
            AppConfig.rrsigRecordType -> {
                findViewById<AppCompatTextView>(ViewIds.tvSelectedType).text =
                    getString(R.string.type_rrsig)
                startRrsigQuery(host)
            }
            AppConfig.srvRecordType -> {
                findViewById<AppCompatTextView>(ViewIds.tvSelectedType).text =
                    getString(R.string.type_srv)
                startSrvQuery(host)
            }
            AppConfig.tlsaRecordType -> {
                findViewById<AppCompatTextView>(ViewIds.tvSelectedType).text =
                    getString(R.string.type_tlsa)
                startTlsaQuery(host)
            }
            AppConfig.unknownRecordType -> {
                findViewById<AppCompatTextView>(ViewIds.tvSelectedType).text =
                    getString(R.string.type_unknown)
                startUnknownQuery(host)
            }
        }
    }

}

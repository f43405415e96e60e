/*
 * Robolectric tests that click rows on the settings screen and check what each click leads to.
 * Outcomes are read from the shadow application's queue of started intents, from the latest dialog
 * found through ShadowDialog, and from the latest toast. Where a row opens another screen, the
 * captured intent is used to start that screen, and its WebView's last loaded URL is checked.
 * Flags are written to AppPref before the settings screen is started, and the tests then expect
 * the rows' visibility to reflect them.
 */
package com.evmerel.wifiexplorer

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.common.module.activity.PrivacyPolicyActivity
import com.common.module.storage.AppPref
import com.evmerel.wifiexplorer.activities.LicenseDetailActivity
import com.evmerel.wifiexplorer.activities.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * A getter, so AppHost.app is read again on every access instead of being held by the test
     * instance.
     */
    private val app get() = AppHost.app

    /** The privacy row opens the policy screen with its url, and that screen loads it in its WebView. */
    @Test
    fun privacyRowOpensPolicyPage() {
        val settings = AppHost.start(SettingActivity::class.java)
        settings.findViewById<View>(R.id.llPrivacy).performClick()
        // nextStartedActivity removes and returns the oldest recorded intent, and gives null when
        // none is left.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PrivacyPolicyActivity::class.java.name, intent.component?.className)
        // The !! makes the test fail at once if the click sent no url extra.
        val url = intent.getStringExtra("url")!!
        assertTrue(url.startsWith("http"))
        // The captured intent is reused as-is, so the policy screen gets the same url extra the
        // settings row put in.
        val policy = AppHost.start(PrivacyPolicyActivity::class.java, intent)
        assertEquals(url, shadowOf(policy.findViewById<WebView>(R.id.wvAll)).lastLoadedUrl)
    }

    /** Offline, the privacy row gives the internet-connection dialog and opens nothing. */
    @Test
    fun offlinePrivacyShowsConnectionDialog() {
        val settings = AppHost.start(SettingActivity::class.java)
        // The network is dropped only after the screen has started, so only the click sees the
        // offline state.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        settings.findViewById<View>(R.id.llPrivacy).performClick()
        // Matching against every text in the dialog means the title is found whichever view in the
        // layout holds it.
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.dlg_internet_title)))
        // A null here shows the offline click queued no activity at all.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    /** The licences row opens the licences screen, which loads the bundled licences page. */
    @Test
    fun licencesRowOpensLicencesPage() {
        val settings = AppHost.start(SettingActivity::class.java)
        settings.findViewById<View>(R.id.llLicenses).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(LicenseDetailActivity::class.java.name, intent.component?.className)
        val licences = AppHost.start(LicenseDetailActivity::class.java, intent)
        assertEquals("file:///android_asset/license/licenses.html", shadowOf(licences.findViewById<WebView>(R.id.wvAll)).lastLoadedUrl)
    }

    /** Check-update shows the update dialog, whose Update now opens the store page and closes it. */
    @Test
    fun checkUpdateOpensStore() {
        val settings = AppHost.start(SettingActivity::class.java)
        settings.findViewById<View>(R.id.llCheckUpdate).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(texts(dialog).contains(app.getString(R.string.dlg_update_title)))
        // The button is looked up in the dialog's own views, not in the settings activity.
        dialog.findViewById<View>(R.id.tvUpdateNow).performClick()
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${app.packageName}", store.dataString)
        assertFalse(dialog.isShowing)
    }

    /** Share starts a chooser over a text carrying the store link. */
    @Test
    fun shareStartsChooser() {
        val settings = AppHost.start(SettingActivity::class.java)
        settings.findViewById<View>(R.id.llShareApp).performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra(String) is deprecated from API 33, but it still reads the chooser's
        // wrapped intent.
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://play.google.com/store/apps/details?id=${app.packageName}"))
    }

    /** For Play Store installs in the EEA the consent row shows, and the unavailable form is reported. */
    @Test
    fun consentRowReportsUnavailableForm() {
        AppPref.getInstance().setValue("IS_FROM_PLAY_STORE", true)
        AppPref.getInstance().setValue("EEA_USER", true)
        val settings = AppHost.start(SettingActivity::class.java)
        val consent = settings.findViewById<View>(R.id.llConsent)
        assertEquals(View.VISIBLE, consent.visibility)
        consent.performClick()
        // Idling the main looper runs callbacks queued by the consent click, so the toast exists
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.consent_form_unavailable), ShadowToast.getTextOfLatestToast())
    }

    /** Outside the EEA or off the Play Store the consent and buy rows are hidden. */
    @Test
    fun consentAndBuyRowsHiddenOffStore() {
        // Only the EEA flag is set and IS_FROM_PLAY_STORE is left unset, so here the rows are
        // hidden by the store flag alone.
        AppPref.getInstance().setValue("EEA_USER", true)
        val settings = AppHost.start(SettingActivity::class.java)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.llConsent).visibility)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.llInApp).visibility)
    }

    /** AppPref: a value set through setValue is read back both through its SharedPreferences and getPref. */
    @Test
    fun appPrefValueReadsBackBothWays() {
        AppPref.getInstance().setValue("isStatusChanged", true)
        assertTrue(AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false))
        assertTrue(AppPref.getInstance().getPref("isStatusChanged", false))
    }

    /**
     * Walks the dialog's view tree depth first from its decor view and collects every TextView's
     * text in tree order. The result is empty when no TextView exists. The window!! fails the test
     * if the dialog has no window.
     */
    private fun texts(dialog: Dialog): List<String> {
        val found = mutableListOf<String>()
        fun walk(view: View) {
            if (view is TextView) found += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(dialog.window!!.decorView)
        return found
    }
}

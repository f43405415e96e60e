package base

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import billing.PlayBilling
import callback.ActivityCallback
import com.common.module.storage.AppPref
import com.evmerel.wifiexplorer.datalayers.serverad.applyCachedAdConfig

/**
 * Every screen's base: sets the layout its subclass names, and tells the subclass's callback once
 * the purchase state and the cached server ad config are known.
 */
abstract class BaseActivity : AppCompatActivity() {

    abstract fun getLayoutId(): Int?

    abstract fun getPresenter(): ActivityCallback?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getLayoutId()?.let { setContentView(it) }
        PlayBilling.queryPurchases(::onPurchaseState)
    }

    private fun onPurchaseState(purchased: Boolean, pending: Boolean) {
        if (isFinishing || isDestroyed) return
        AppPref.getInstance().setValue("REMOVE_ADS_KEY", purchased)
        AppPref.getInstance().setValue("IS_PURCHASE_PENDING", pending)
        applyCachedAdConfig(this)
        getPresenter()?.onComplete()
    }

    fun launchActivity(intent: Intent) {
        startActivity(intent)
    }

    fun showMessage(message: String, isLong: Boolean) {
        Toast.makeText(this, message, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    /**
     * The runtime permissions the splash asks for before moving on; none by default.
     */
    open fun getPermissions(): Array<String> = arrayOf()

    fun getRequestCode(): Int = PERMISSION_REQUEST_CODE

    fun purchaseRemoveAds() {
        PlayBilling.launchPurchaseFlow(this, REMOVE_ADS_PRODUCT, ::onPurchaseState)
    }

    /**
     * Holds whether the app-open ad may show when the app comes back to the front.
     */
    class AppOpenManager {
        private var enabledFlag = false

        fun isEnabled(): Boolean = enabledFlag

        fun setEnabled(enabled: Boolean) {
            enabledFlag = enabled
        }
    }

    companion object {
        private const val PERMISSION_REQUEST_CODE = 101
        private const val REMOVE_ADS_PRODUCT = "remove_ads"
        val appOpenManager = AppOpenManager()
        // Whether the app-open ad may show over the current screen, and whether the screen has
        // just come back from an activity it started for a result.
        private var activeFlag = true
        private var openedForResultFlag = false

        fun setActive(active: Boolean) {
            activeFlag = active
        }

        fun setOpenedForResult(opened: Boolean) {
            openedForResultFlag = opened
        }
    }
}

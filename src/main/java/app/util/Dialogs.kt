/*
 * Builds and shows the app's modal dialogs, one top-level function per dialog, each inflating its
 * own layout into a fresh Dialog, sizing its window and wiring its buttons. Every function follows
 * the same order: set the content view, copy and adjust the window attributes, look up the
 * buttons, attach click listeners, then call show() last. Nothing is stored between calls, so each
 * call produces a new dialog whose only references live inside its own listeners. Caller actions
 * arrive as View.OnClickListener arguments and are invoked with the clicked view; the rate-us
 * dialog also chains star animations through the private showRateStar helper.
 */
package app.util

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.evmerel.wifiexplorer.R

/**
 * Shows a notice whose single button only closes it; because the dialog is made non-cancelable
 * below, that button is the only way out.
 */
fun showPendingBuyDialog(context: Context){
    val dialogPendingBuy = Dialog(context)
    dialogPendingBuy.setContentView(R.layout.dialog_buy_adfree_pending)
    // The attributes are built in a separate object, filled from the window's current ones and
    // assigned back in one step, so fields not touched here keep their existing values.
    val layoutParams: WindowManager.LayoutParams = WindowManager.LayoutParams()
    val window= dialogPendingBuy.window
    window?.apply {
        layoutParams.copyFrom(window.attributes)
        // A transparent window background means the window frame draws nothing behind the inflated
        // layout, leaving only the layout's own content visible.
        setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        // This later assignment replaces MATCH_PARENT, so the width ends up as the screen width
        // minus a tenth by integer division: a screenWidth of 1080 gives 1080 - 108 = 972 pixels,
        // and 1085 gives 1085 - 108 = 977. Height stays WRAP_CONTENT. Every dialog in this file
        // uses the same formula.
        layoutParams.width = AppConfig.screenWidth - (AppConfig.screenWidth / 10)
        attributes = layoutParams
    }
    // With cancel disabled, neither the back key nor a touch outside closes the dialog.
    dialogPendingBuy.setCancelable(false)
    // This id comes from com.module.R rather than this app's R, so the inflated layout must
    // contain a view with that id; the tvCancel lookups below work the same way.
    val tvBuy: AppCompatTextView = dialogPendingBuy.findViewById(com.module.R.id.tvBuy)
    tvBuy.setOnClickListener {
        dialogPendingBuy.dismiss()
    }

    dialogPendingBuy.show()
}

/**
 * Shows a titled confirmation with two buttons. Each button runs the caller's listener first and
 * dismisses afterwards, so the listener runs while the dialog is still showing. Because back and
 * outside touches are disabled, closing it from the user's side goes through one of the two
 * listeners.
 */
fun showConfirmDialog(context: Context?, title: String, message: String, onPositive: View.OnClickListener, onNegative: View.OnClickListener) {
    // A null context throws NullPointerException here, before any dialog exists; the other
    // functions taking Context? behave the same way.
    val dialogDiscardProcess = Dialog(context!!)
    dialogDiscardProcess.setContentView(R.layout.dialog_discard_process)
    val layoutParams: WindowManager.LayoutParams = WindowManager.LayoutParams()
    val window = dialogDiscardProcess.window
    window?.apply {
        layoutParams.copyFrom(window.attributes)
        setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.width = (AppConfig.screenWidth - AppConfig.screenWidth / 10)
        attributes = layoutParams
    }

    dialogDiscardProcess.setCancelable(false)

    val tvOk: AppCompatTextView = dialogDiscardProcess.findViewById(R.id.tvOk)
    val tvCancel: AppCompatTextView = dialogDiscardProcess.findViewById(com.module.R.id.tvCancel)
    val tvTitle: AppCompatTextView = dialogDiscardProcess.findViewById(R.id.tvTitle)
    val tvMessage: AppCompatTextView = dialogDiscardProcess.findViewById(R.id.tvMessage)

    tvTitle.text=title
    tvMessage.text =message

    // The view passed to onPositive is the tvOk view that was clicked.
    tvOk.setOnClickListener {
        onPositive.onClick(it)
        dialogDiscardProcess.dismiss()
    }
    tvCancel.setOnClickListener {
        onNegative.onClick(it)
        dialogDiscardProcess.dismiss()
    }

    dialogDiscardProcess.show()
}

/**
 * Shows a notice closed by one button. No cancel flags are changed, so the back key and outside
 * touches behave as the Dialog defaults. Inside with(context), this is the context.
 */
fun showEnableWifiDialog(context: Context): Unit = with(context) {
    val dialogEnableWifi = Dialog(this)
    dialogEnableWifi.setContentView(R.layout.dialog_enable_wifi)
    val layoutParams: WindowManager.LayoutParams = WindowManager.LayoutParams()
    val window = dialogEnableWifi.window
    window?.apply {
        layoutParams.copyFrom(window.attributes)
        setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.width = (AppConfig.screenWidth - AppConfig.screenWidth / 10)
        attributes = layoutParams
    }
    val tvClose: AppCompatTextView = dialogEnableWifi.findViewById(R.id.tvClose)

    tvClose.setOnClickListener {
        dialogEnableWifi.dismiss()
    }

    dialogEnableWifi.show()
}
/**
 * Offers an update now or later; both buttons close the dialog with cancel(), which also dismisses
 * it.
 */
fun showUpdateCheckDialog(context: Context): Unit = with(context) {
    val dialogUpdate = Dialog(this)
    dialogUpdate.setContentView(R.layout.dialog_update_check_temp)
    val layoutParams: WindowManager.LayoutParams = WindowManager.LayoutParams()
    val window = dialogUpdate.window
    window?.apply {
        layoutParams.copyFrom(window.attributes)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.width = (AppConfig.screenWidth - AppConfig.screenWidth / 10)
        attributes = layoutParams
    }

    val tvUpdateNow = dialogUpdate.findViewById<TextView>(R.id.tvUpdateNow)
    val tvLater = dialogUpdate.findViewById<TextView>(R.id.tvLater)

    // The context is handed to NetworkUtils.rateApp before the dialog is cancelled.
    tvUpdateNow.setOnClickListener {
        NetworkUtils.rateApp(context)
        dialogUpdate.cancel()
    }

    tvLater.setOnClickListener {
        dialogUpdate.cancel()
    }

    // Only outside touches are blocked; cancelable is left unchanged, so the back key can still
    // close the dialog.
    dialogUpdate.setCanceledOnTouchOutside(false)
    dialogUpdate.show()
}


/**
 * Shows a network's name and signal text with connect, forget and cancel buttons. Connect and
 * forget run the matching caller listener and then cancel the dialog; cancel only closes it and
 * calls no listener.
 */
fun showConnectWifiDialog(context: Context, wifiName: String, signalStrength: String, forgetClickListener: View.OnClickListener, connectClickListener: View.OnClickListener): Unit = with(context) {
    val dialogConnectWifi = Dialog(this)
    dialogConnectWifi.setContentView(R.layout.dialog_connect_wifi)
    val layoutParams: WindowManager.LayoutParams = WindowManager.LayoutParams()
    val window = dialogConnectWifi.window
    window?.apply {
        layoutParams.copyFrom(window.attributes)
        setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.width = (AppConfig.screenWidth - AppConfig.screenWidth / 10)
        attributes = layoutParams
    }

    val tvCancel: AppCompatTextView = dialogConnectWifi.findViewById(com.module.R.id.tvCancel)
    // These two lookups are nullable and written to with safe calls, so a layout lacking either
    // view skips that text instead of failing.
    val tvWifiName: AppCompatTextView? = dialogConnectWifi.findViewById(R.id.tvWifiName)
    val tvSignalStrength: AppCompatTextView? = dialogConnectWifi.findViewById(R.id.tvSignalStrengthValue)
    val tvConnect: AppCompatTextView = dialogConnectWifi.findViewById(R.id.tvConnect)
    val tvForget: AppCompatTextView = dialogConnectWifi.findViewById(R.id.tvForget)

    tvWifiName?.text = wifiName
    tvSignalStrength?.let {
        it.text = signalStrength
    }

    // The order is listener first, cancel second, for both connect and forget.
    tvConnect.setOnClickListener {
        connectClickListener.onClick(it)
        dialogConnectWifi.cancel()
    }
    tvForget.setOnClickListener {
        forgetClickListener.onClick(it)
        dialogConnectWifi.cancel()
    }
    tvCancel.setOnClickListener {
        dialogConnectWifi.cancel()
    }

    // Outside touches cannot close the dialog, but the back key still can, and in that case
    // neither caller listener runs.
    dialogConnectWifi.setCanceledOnTouchOutside(false)

    dialogConnectWifi.show()
}

/**
 * Asks for GPS permission. Only the OK button reports back through onClickListener; cancel closes
 * the dialog silently. Neither back nor an outside touch closes it.
 */
fun showGpsPermissionDialog(context: Context?, onClickListener: View.OnClickListener) {
    val dialogGpsPermission = Dialog(context!!)
    dialogGpsPermission.setContentView(R.layout.dialog_gps_permission)
    val layoutParams: WindowManager.LayoutParams = WindowManager.LayoutParams()
    val window = dialogGpsPermission.window
    window?.apply {
        layoutParams.copyFrom(window.attributes)
        setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.width = (AppConfig.screenWidth - AppConfig.screenWidth / 10)
        attributes = layoutParams
    }

    // Non-cancelable, so the dialog stays open until the user taps OK or cancel.
    dialogGpsPermission.setCancelable(false)

    val tvOk: AppCompatTextView = dialogGpsPermission.findViewById(R.id.tvOk)
    val tvCancel: AppCompatTextView = dialogGpsPermission.findViewById(com.module.R.id.tvCancel)

    tvOk.setOnClickListener {
        onClickListener.onClick(it)
        dialogGpsPermission.dismiss()
    }
    tvCancel.setOnClickListener {
        dialogGpsPermission.dismiss()
    }

    dialogGpsPermission.show()
}
/**
 * Shows a connection notice closed by one button, with default cancel behaviour.
 */
fun showInternetConnectionDialog(context: Context): Unit = with(context) {
    val dialogInternetConnection = Dialog(this)
    dialogInternetConnection.setContentView(R.layout.dialog_internet_connection)
    val layoutParams: WindowManager.LayoutParams = WindowManager.LayoutParams()
    val window = dialogInternetConnection.window
    window?.apply {
        layoutParams.copyFrom(window.attributes)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // WindowManager.LayoutParams extends ViewGroup.LayoutParams, so these inherited constants
        // are the same values the other functions use, and the later width assignment overrides
        // this one anyway.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams.width = (AppConfig.screenWidth - AppConfig.screenWidth / 10)
        attributes = layoutParams
    }

    val tvClose:AppCompatTextView = dialogInternetConnection.findViewById(R.id.tvClose)

    tvClose.setOnClickListener {
        dialogInternetConnection.dismiss()
    }
    dialogInternetConnection.show()
}
/**
 * Asks whether data usage access may be granted. OK calls onAllow and cancel calls onDeny, each
 * before dismissing. The dialog is non-cancelable, so the user's only way to close it is through
 * one of the two listeners.
 */
fun showDataUsagePermissionDialog(context: Context?, onAllow: View.OnClickListener, onDeny: View.OnClickListener) {
    val dialogDataUsagePermission = Dialog(context!!)
    dialogDataUsagePermission.setContentView(R.layout.dialog_data_usage_permission)
    val layoutParams: WindowManager.LayoutParams = WindowManager.LayoutParams()
    val window = dialogDataUsagePermission.window
    window?.apply {
        layoutParams.copyFrom(window.attributes)
        setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.width = (AppConfig.screenWidth - AppConfig.screenWidth / 10)
        attributes = layoutParams
    }

    dialogDataUsagePermission.setCancelable(false)

    val tvOk: AppCompatTextView = dialogDataUsagePermission.findViewById(R.id.tvOk)
    val tvCancel: AppCompatTextView = dialogDataUsagePermission.findViewById(com.module.R.id.tvCancel)

    tvOk.setOnClickListener {
        onAllow.onClick(it)
        dialogDataUsagePermission.dismiss()
    }
    tvCancel.setOnClickListener {
        onDeny.onClick(it)
        dialogDataUsagePermission.dismiss()
    }

    dialogDataUsagePermission.show()
}

//Rate us Dialog
fun showRateUsDialog(context: Context, onRateNow: View.OnClickListener): Unit = with(context) {
    // Shows a rate-us prompt whose five stars animate one after another. It is cancelable with the
    // back key but not by outside touches. Later dismisses without a callback, while rate-now
    // dismisses and then calls onRateNow.
    val dialogRateApp = Dialog(this)
    dialogRateApp.setContentView(R.layout.dialog_for_rate_us)
    dialogRateApp.setCancelable(true)
    dialogRateApp.setCanceledOnTouchOutside(false)
    val mWindow = dialogRateApp.window
    val winAtr = WindowManager.LayoutParams()
    // The same sizing as the other dialogs, written as an explicit null check instead of
    // window?.apply.
    if (null != mWindow) {
        winAtr.copyFrom(mWindow.attributes)
        mWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        winAtr.width = WindowManager.LayoutParams.MATCH_PARENT
        winAtr.height = WindowManager.LayoutParams.WRAP_CONTENT
        winAtr.width = (AppConfig.screenWidth - AppConfig.screenWidth / 10)
        mWindow.attributes = winAtr
    }
    val tvLater = dialogRateApp.findViewById<TextView>(R.id.tvLater)
    val tvRateNow = dialogRateApp.findViewById<TextView>(R.id.tvRateNow)
    val ivRate1 = dialogRateApp.findViewById<ImageView>(R.id.ivRate1)
    val ivRate2 = dialogRateApp.findViewById<ImageView>(R.id.ivRate2)
    val ivRate3 = dialogRateApp.findViewById<ImageView>(R.id.ivRate3)
    val ivRate4 = dialogRateApp.findViewById<ImageView>(R.id.ivRate4)
    val ivRate5 = dialogRateApp.findViewById<ImageView>(R.id.ivRate5)
    // Five separate Animation objects are loaded from the same resource, one per star, because
    // each carries its own listener that starts the next step; a single shared instance could hold
    // only one listener.
    val dialogAnim1 = AnimationUtils.loadAnimation(this, com.module.R.anim.zoom_in_home_flag)
    val dialogAnim2 = AnimationUtils.loadAnimation(this, com.module.R.anim.zoom_in_home_flag)
    val dialogAnim3 = AnimationUtils.loadAnimation(this, com.module.R.anim.zoom_in_home_flag)
    val dialogAnim4 = AnimationUtils.loadAnimation(this, com.module.R.anim.zoom_in_home_flag)
    val dialogAnim5 = AnimationUtils.loadAnimation(this, com.module.R.anim.zoom_in_home_flag)
    // Only the first star is started here. Each later star becomes visible and animates when the
    // previous star's animation ends, giving the order 1, 2, 3, 4, 5.
    ivRate1.visibility = View.VISIBLE
    ivRate1.clearAnimation()
    ivRate1.startAnimation(dialogAnim1)
    // When star 1 finishes, showRateStar clears it, then shows and starts star 2 with dialogAnim2,
    // whose own listener continues the chain.
    dialogAnim1.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {
            showRateStar(ivRate1, ivRate2, dialogAnim2)
        }

        override fun onAnimationRepeat(animation: Animation) {}
    })
    dialogAnim2.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {
            showRateStar(ivRate2, ivRate3, dialogAnim3)
        }

        override fun onAnimationRepeat(animation: Animation) {}
    })
    dialogAnim3.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {
            showRateStar(ivRate3, ivRate4, dialogAnim4)
        }

        override fun onAnimationRepeat(animation: Animation) {}
    })
    dialogAnim4.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {
            showRateStar(ivRate4, ivRate5, dialogAnim5)
        }

        override fun onAnimationRepeat(animation: Animation) {}
    })
    // The fifth listener does nothing, so the chain stops after star 5.
    dialogAnim5.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {}
        override fun onAnimationRepeat(animation: Animation) {}
    })
    tvLater.setOnClickListener { dialogRateApp.dismiss() }
    // Unlike the other dialogs, this button dismisses first and calls the caller's listener
    // afterwards.
    tvRateNow.setOnClickListener {
        dialogRateApp.dismiss()
        onRateNow.onClick(it)
    }

    dialogRateApp.show()
}

/**
 * Clears the finished animation from the current star, then makes the next star visible and
 * animates it.
 */
private fun showRateStar(finishedStar: ImageView, nextStar: ImageView, nextStarAnim: Animation) {
    // Clearing the star that just finished detaches its ended animation. Clearing the next star
    // before starting it means its animation always begins from the start.
    finishedStar.clearAnimation()
    nextStar.visibility = View.VISIBLE
    nextStar.clearAnimation()
    nextStar.startAnimation(nextStarAnim)

}

/**
 * Points the user to the Wi-Fi settings screen. OK runs okClickListener and then cancels the
 * dialog; cancel only closes it. Outside touches are blocked, but the back key can still close it
 * without calling the listener.
 */
fun showNavigateWifiSettingDialog(context: Context, okClickListener: View.OnClickListener): Unit = with(context) {
    val dialogWifiSetting = Dialog(this)
    dialogWifiSetting.setContentView(R.layout.dialog_navigate_wifi_setting_screen)
    val layoutParams: WindowManager.LayoutParams = WindowManager.LayoutParams()
    val window = dialogWifiSetting.window
    window?.apply {
        layoutParams.copyFrom(window.attributes)
        setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.width = (AppConfig.screenWidth - AppConfig.screenWidth / 10)
        attributes = layoutParams
    }

    val tvCancel: AppCompatTextView = dialogWifiSetting.findViewById(com.module.R.id.tvCancel)
    val tvOk: AppCompatTextView = dialogWifiSetting.findViewById(R.id.tvOk)


    tvOk.setOnClickListener {
        okClickListener.onClick(it)
        dialogWifiSetting.cancel()
    }
    tvCancel.setOnClickListener {
        dialogWifiSetting.cancel()
    }

    dialogWifiSetting.setCanceledOnTouchOutside(false)

    dialogWifiSetting.show()
}

/**
 * Offers the ad-free purchase. Buy runs the caller's listener and then dismisses; the close icon
 * dismisses without calling it. The back key closes the dialog, but outside touches do not.
 */
fun showBuyAdFreeDialog(context: Context, onClickListener: View.OnClickListener): Unit = with(context) {
    val dialogBuyAdFree = Dialog(this)
    dialogBuyAdFree.setContentView(R.layout.dialog_buy_adfree_new)
    dialogBuyAdFree.setCancelable(true)
    dialogBuyAdFree.setCanceledOnTouchOutside(false)
    val mWindow = dialogBuyAdFree.window
    val winAtr = WindowManager.LayoutParams()
    if (null != mWindow) {
        winAtr.copyFrom(mWindow.attributes)
        mWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        winAtr.width = WindowManager.LayoutParams.MATCH_PARENT
        winAtr.height = WindowManager.LayoutParams.WRAP_CONTENT
        winAtr.width = (AppConfig.screenWidth - AppConfig.screenWidth / 10)
        mWindow.attributes = winAtr
    }

    // The close control is an image view, the only button in this file that is not a text view.
    val ivCancel: AppCompatImageView = dialogBuyAdFree.findViewById(R.id.ivCancel)

    val tvBuy: AppCompatTextView = dialogBuyAdFree.findViewById(com.module.R.id.tvBuy)

    // The listener runs before dismiss, so it is called while the dialog is still showing.
    tvBuy.setOnClickListener {
        onClickListener.onClick(it)
        dialogBuyAdFree.dismiss()
    }
    ivCancel.setOnClickListener {
        dialogBuyAdFree.dismiss()
    }

    dialogBuyAdFree.show()
}

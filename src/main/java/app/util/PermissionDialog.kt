/*
 * Checks runtime permissions, asks for them, and shows a custom rationale dialog with allow and
 * skip buttons. One dialog reference at file level is shared by showPermissionDialog, which
 * creates it, and dismissDialog, which closes and clears it. Callers typically check with
 * hasAllPermissions or shouldShowRationale before showing the dialog or calling
 * requestPermissions.
 */
package app.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.view.View
import app.util.AppConfig.screenWidth
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.evmerel.wifiexplorer.R

/**
 * Holds only the latest dialog shown; an earlier one still on screen is no longer reachable
 * through this reference.
 */
private var dialog: Dialog? = null

/**
 * Returns the first permission that is not granted, or an empty string when all are granted or the
 * array is empty.
 */
private fun findFirstDeniedPermission(
    context: Context, permissions: Array<String>
): String {
    for (permission in permissions) {
        if (ContextCompat.checkSelfPermission(
                context, permission
            ) != PackageManager.PERMISSION_GRANTED) {
            return permission
        }
    }
    return ""
}

fun shouldShowRationale(activity: Activity, permissions: Array<String>): Boolean {
    var shouldShowRationale = false
    // Before API level M the rationale query is not used, so the result stays false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val deniedPermission = findFirstDeniedPermission(activity, permissions)
        // An empty string means nothing is denied, so no rationale is needed.
        if (!TextUtils.isEmpty(deniedPermission)) {
            shouldShowRationale = activity.shouldShowRequestPermissionRationale(deniedPermission)
        }
    }
    return shouldShowRationale
}

/**
 * An empty array yields true, since there is nothing left ungranted.
 */
fun hasAllPermissions(context: Context, permissions: Array<String>): Boolean {
    for (permission in permissions) {
        if (ContextCompat.checkSelfPermission(
                context, permission
            ) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
    }
    return true
}

fun dismissDialog() {
    try {
        if (dialog != null) {
            if (dialog!!.isShowing) dialog!!.dismiss()
        }
        // If dismiss throws, this line is skipped and the reference is kept; the exception is only
        // printed.
        dialog = null
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun requestPermissions(activity: Activity,
                       permissions: Array<String>,
                       requestCode: Int) {
    ActivityCompat.requestPermissions(
        activity, permissions, requestCode
    )
}

fun showPermissionDialog(
    activity: Activity, title: String,
    message: String, onAllow: View.OnClickListener,
    onDeny: View.OnClickListener
) {
    // Overwrites the shared reference without dismissing any dialog already showing.
    dialog = Dialog(activity)
    dialog!!.setContentView(R.layout.dialog_external_permisions)
    val lp = WindowManager.LayoutParams()
    dialog!!.window?.let {
        lp.copyFrom(it.attributes)
        it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // This overrides the MATCH_PARENT width with nine tenths of the stored screen width, using
        // integer division: for 1080 pixels, 1080 - 108 = 972.
        lp.width = (screenWidth -
                (screenWidth / 10))
        it.attributes = lp
    }
    val cvMain = dialog!!.findViewById<CardView>(R.id.cvMain)
    val tvAllow = dialog!!.findViewById<AppCompatTextView>(R.id.tvAllow)
    val tvSkip = dialog!!.findViewById<AppCompatTextView>(R.id.tvSkip)
    val tvPermissionTitle = dialog!!.findViewById<AppCompatTextView>(R.id.tvPermissionTitle)
    val tvPermissionMessage = dialog!!.findViewById<AppCompatTextView>(R.id.tvPermissionMessage)
    tvPermissionTitle.text = title
    tvPermissionMessage.text = message
    cvMain.startAnimation(
        AnimationUtils.loadAnimation(activity, R.anim.slide_out_bottom_coustom)
    )
    // Back presses and outside touches do not close the dialog, so only the two buttons close it.
    dialog!!.setCancelable(false)
    tvAllow.setOnClickListener { v: View ->
        dialog!!.dismiss()
        // The dialog is already dismissed when onAllow runs.
        onAllow.onClick(v)
    }
    tvSkip.setOnClickListener { v: View ->
        cvMain.startAnimation(
            AnimationUtils.loadAnimation(activity, R.anim.fade_out_transit)
        )
        // The delay gives the fade-out animation time to run. onDeny is called right away,
        // before the dialog closes.
        Handler().postDelayed({
            // Runs 206 milliseconds later on the looper of the thread that created the Handler,
            // and dismisses whichever dialog the shared reference holds at that moment.
            dialog!!.dismiss()
        }, 206)
        onDeny.onClick(v)
    }
    // The listeners above are set before the dialog is shown, so the buttons respond from the
    // first frame.
    dialog!!.show()
}

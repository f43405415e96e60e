/*
 * Stand-in for Google's User Messaging Platform consent form, which cannot be had here. No form is
 * ever available, so show answers false at once and the stored consent stays as it was.
 */
package consent

import android.app.Activity

object ConsentForm {
    fun show(activity: Activity, onResult: (shown: Boolean) -> Unit) {
        onResult(false)
    }
}

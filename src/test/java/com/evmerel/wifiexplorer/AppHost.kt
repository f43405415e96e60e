/*
 * Shared test harness. start and launcher build activities through Robolectric's full setup. run
 * and waitFor step the main looper, which runs only when told to, while real background threads
 * keep going. The remaining helpers read or capture the screen, and the frame bitmap is the only
 * state kept between calls.
 */
package com.evmerel.wifiexplorer

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Hosts the app in Robolectric as a device does: starts the providers its manifest declares,
 * creates each of its activities that the app starts, and runs the main looper in steps while
 * background work goes on.
 */
object AppHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun startProviders() {
        // Call this before starting the first activity, so that whatever these initializers set up
        // already exists, matching a device's order of providers before activities.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "${app.packageName}.lifecycle-process")
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible, so the
     * returned screen is fully shown.
     */
    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    @Suppress("UNCHECKED_CAST")
    fun launcher(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /**
     * Runs the main looper for up to maxMillis of app time, 50 ms a step, creating every activity
     * of this app that gets started, until done holds for the screen on top; returns that screen.
     */
    @Suppress("UNCHECKED_CAST")
    fun run(from: Activity, maxMillis: Long = 20_000, done: (Activity) -> Boolean): Activity {
        val screens = mutableListOf(from)
        var elapsed = 0L
        while (true) {
            // The newest screen that is not finishing counts as on top; when all are finishing,
            // the last one started counts.
            val top = screens.lastOrNull { !it.isFinishing } ?: screens.last()
            if (done(top) || elapsed >= maxMillis) return top
            // Each step advances the looper clock 50 ms, draws a frame, then sleeps 2 ms of real
            // time so background threads progress; elapsed counts app time, so the default 20_000
            // allows 400 steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            drawFrame(top)
            Thread.sleep(2)
            elapsed += 50
            while (true) {
                // Drains every start requested this step, skipping intents without a component and
                // other packages' activities, such as a settings screen, since only this app's
                // classes can be built.
                val intent = shadowOf(app).nextStartedActivity ?: break
                val name = intent.component?.className ?: continue
                if (!name.startsWith(app.packageName)) continue
                screens += start(Class.forName(name) as Class<Activity>, intent)
            }
        }
    }

    private var frame: Bitmap? = null

    /**
     * Draws the screen as the device's renderer does each frame (Robolectric draws nothing by
     * itself), so that views animated from their draw pass, such as MotionLayout, move on.
     */
    fun drawFrame(activity: Activity) {
        val root = activity.window.decorView
        // A zero-sized view cannot back a bitmap, so nothing is drawn before the first layout.
        if (root.width == 0 || root.height == 0) return
        val bitmap = frame?.takeIf { it.width == root.width && it.height == root.height }
            ?: Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { frame = it }
        root.draw(Canvas(bitmap))
    }

    /** Runs the main looper until condition holds, for up to maxMillis of real time. */
    fun waitFor(maxMillis: Long = 10_000, condition: () -> Boolean): Boolean {
        // Unlike run, the limit here is real time; each step advances the looper 20 ms and sleeps
        // 10 ms, and the condition is checked once more after the deadline.
        val end = System.currentTimeMillis() + maxMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return true
            Thread.sleep(10)
        }
        return condition()
    }

    /** Lays a list out at a fixed size, so that its rows exist to be read and tapped. */
    fun laidOut(list: RecyclerView): RecyclerView {
        // A height of 20000 px lets rows far down the list be laid out too, so
        // findViewHolderForAdapterPosition can return them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return list
    }

    /** The dialog on screen, checked to be showing and to hold the given text. */
    fun assertDialog(textRes: Int): Dialog {
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            if (view is TextView) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(dialog.window!!.decorView)
        assertTrue(texts.toString(), app.getString(textRes) in texts)
        return dialog
    }

    fun visibleTexts(activity: Activity): List<String> {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            // isShown is false when the view or any ancestor is not visible, so hidden subtrees
            // are skipped whole.
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }

    fun savePng(activity: Activity, file: File) {
        val root = activity.window.decorView
        // Sizes are raised to at least 1, so a screen never laid out still yields a 1x1 image
        // instead of failing.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

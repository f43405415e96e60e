/*
 * A single end-to-end run that goes through AppHost in a device's order: providers first, then the
 * launcher activity, then the looper until the splash screen gives way.
 */
package com.evmerel.wifiexplorer

import com.evmerel.wifiexplorer.activities.SplashActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (mvn test -Dtest=AppStart): starts the launcher activity, runs it
 * until it has moved on, then prints the screen showing and its visible texts and saves a PNG of
 * it (target/app-start.png, or the path in -Dapp.screenshot).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        AppHost.startProviders()
        val screen = AppHost.run(AppHost.launcher()) { it !is SplashActivity }
        // The condition never holds, so this just runs the looper for a full second of real time,
        // letting the new screen settle before it is read.
        AppHost.waitFor(1_000) { false }
        println("Screen: ${screen.javaClass.simpleName}")
        AppHost.visibleTexts(screen).forEach { println("  $it") }
        val file = File(System.getProperty("app.screenshot")?.takeIf { it.isNotBlank() } ?: "target/app-start.png")
        AppHost.savePng(screen, file)
        println("Saved ${file.absolutePath}")
    }
}

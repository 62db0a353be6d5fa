package app.selsalor

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README): runs the app as Android would, with Robolectric as the host, and
 * prints what the screen shows. Not part of the default test run (no "Test" in its name).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        var screen: Activity = Robolectric.buildActivity(PanelActivity::class.java).setup().get()
        // A fresh install goes on to the setup screen.
        shadowOf(screen).nextStartedActivity?.let { screen = Robolectric.buildActivity(MainActivity::class.java, it).setup().get() }
        // The host's part: the service that the panel started.
        shadowOf(app).nextStartedService?.let { Robolectric.buildService(BoxService::class.java, it).create().startCommand(0, 1) }
        idle()
        println("--- ${screen.javaClass.simpleName} ---")
        visibleTexts(screen.window.decorView).forEach(::println)
    }
}

/*
 * Checks the Application class. onCreate installs a crash handler that records the crash and hands
 * it on to the previous handler, and the crash shows up in the event log at the next Engine start.
 * Box preferences left in default storage become visible to Prefs only after an onCreate run with
 * the user unlocked.
 */
package app.selsalor

import android.content.Context
import android.os.UserManager
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelsalorAppTest {
    private val app = freshApp() as SelsalorApp
    private val original = Thread.getDefaultUncaughtExceptionHandler()

    // onCreate chains onto the JVM-wide handler; the next test must not inherit this one.
    @After fun restore() = Thread.setDefaultUncaughtExceptionHandler(original)

    @Test fun crashIsRecordedHandedOnAndReportedAtNextStart() {
        var handedOn: Throwable? = null
        // The handler set before onCreate must receive the very same throwable after the app
        // records it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        app.onCreate()
        val error = IllegalStateException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread(null, {}, "worker"), error)
        assertSame(error, handedOn)

        val engine = Engine(app) {}
        // Each start records a restart; the crash row carries the thread name in brackets before
        // the exception.
        engine.start("boot")
        engine.start("boot")
        // Reported once, after the restart that followed it.
        val events = eventRows(app)
        assertEquals(listOf("restart", "crash", "restart"), events.map { it.first })
        assertTrue(events[1].second!!.contains("[worker] java.lang.IllegalStateException: boom"))
    }

    @Test fun boxPrefsMoveToDeviceStorageOnceUnlocked() {
        // commit writes synchronously, so the value exists before onCreate runs.
        app.getSharedPreferences("box", Context.MODE_PRIVATE).edit()
            .putString("server_url", "http://127.0.0.1:8080").commit()
        val users = shadowOf(app.getSystemService(UserManager::class.java))
        // Credential storage cannot be read before the first unlock.
        users.setUserUnlocked(false)
        app.onCreate()
        assertNull(Prefs(app).serverUrl)
        users.setUserUnlocked(true)
        app.onCreate()
        assertEquals("http://127.0.0.1:8080", Prefs(app).serverUrl)
    }
}

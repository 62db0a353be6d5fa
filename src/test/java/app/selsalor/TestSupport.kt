package app.selsalor

import Backend
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app for a test, with the process-wide Db and NowPlaying that outlive Robolectric's per-test app reset. */
fun freshApp(): Application {
    Db::class.java.getDeclaredField("instance").apply { isAccessible = true }.run { (get(null) as Db?)?.close(); set(null, null) }
    NowPlaying.current = null
    return RuntimeEnvironment.getApplication()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Polls [get] (a background thread's result) for up to 30 s. */
fun <T : Any> until(get: () -> T?): T {
    repeat(1500) { get()?.let { return it }; Thread.sleep(20) }
    throw AssertionError("timed out")
}

/** The texts a person sees on [root], top to bottom: shown TextViews (a field's hint when empty). */
fun visibleTexts(root: View): List<String> = buildList {
    fun walk(v: View) {
        if (!v.isShown) return
        if (v is TextView) (v.text?.toString()?.ifEmpty { v.hint?.toString() })?.takeIf { it.isNotBlank() }?.let { add(it) }
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(root)
}

/** A fresh app whose box points at the stand-in backend, serving the files in [dir]. */
abstract class WithBackend {
    @get:Rule val tmp = TemporaryFolder()
    protected lateinit var app: Application
    protected lateinit var dir: File
    protected lateinit var backend: Backend
    protected lateinit var prefs: Prefs

    @Before fun startBackend() {
        app = freshApp()
        dir = tmp.newFolder()
        backend = Backend(0, dir.toPath(), "K7Q2").apply { start() }
        prefs = Prefs(app)
        prefs.serverUrl = "http://127.0.0.1:${backend.port()}"
    }

    @After fun stopBackend() = backend.stop()
}

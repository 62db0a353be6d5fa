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

/** The recorded events, oldest first, as type and reason. */
fun eventRows(app: Application): List<Pair<String, String?>> = Db.get(app).readableDatabase
    .rawQuery("select type, reason from event order by rowid", null).use { c ->
        buildList { while (c.moveToNext()) add(c.getString(0) to c.getString(1)) }
    }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Polls [get] (a background thread's result) for up to 30 s. */
fun <T : Any> until(get: () -> T?): T {
    repeat(1500) { get()?.let { return it }; Thread.sleep(20) }
    throw AssertionError("timed out")
}

/** This view and all below it, top to bottom. */
fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: listOf())

/** The texts a person sees on [root], top to bottom: shown TextViews (a field's hint when empty). */
fun visibleTexts(root: View): List<String> = root.tree().filter { it.isShown }.filterIsInstance<TextView>()
    .mapNotNull { v -> v.text?.toString()?.ifEmpty { v.hint?.toString() }?.takeIf { it.isNotBlank() } }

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

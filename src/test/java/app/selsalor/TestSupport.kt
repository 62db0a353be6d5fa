package app.selsalor

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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

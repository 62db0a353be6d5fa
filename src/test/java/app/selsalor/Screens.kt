package app.selsalor

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** The texts a person sees on [root], top to bottom: shown TextViews (a field's hint when empty). */
fun visibleTexts(root: View): List<String> = buildList {
    fun walk(v: View) {
        if (!v.isShown) return
        if (v is TextView) (v.text?.toString()?.ifEmpty { v.hint?.toString() })?.takeIf { it.isNotBlank() }?.let { add(it) }
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(root)
}

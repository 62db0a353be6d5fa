package app.selsalor

/** Un control de salud de la caja; problem es por defecto el título. */
data class Check(
    val key: String, val title: String, val ok: Boolean,
    val hint: String, val fix: Fix, val required: Boolean,
    val problem: String = title
)

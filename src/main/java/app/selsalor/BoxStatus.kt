package app.selsalor

/** Estado agregado de la caja: una frase resumen + la lista de hallazgos. */
data class BoxStatus(val level: Level, val headline: String, val issues: List<Issue>)
